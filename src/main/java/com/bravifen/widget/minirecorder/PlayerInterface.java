package com.bravifen.widget.minirecorder;

/**
 * The interface describe player capability
 *
 */
public interface PlayerInterface{
	/**
	 * @param path
	 */
	public void play(String path);
	
	public void pause();
	
	/**
	 * In M4aMediaPlayer this does nothing until play has been given a path.
	 */
	public void stop();
			
}
