package com.bravifen.widget.minirecorder;

import com.bravifen.listener.media.OnStateChangedListener;

/**
 * MediaPlayer Interfae which describe player Capability method
 * @see com.bravifen.widget.minirecorder.PlayerInterface
 * @see com.bravifen.widget.minirecorder.RecorderInterface
 * @@implements com.bravifen.widget.minirecorder.impl.M4aMediaPlayer
 */
public interface MediaPlayer extends PlayerInterface,RecorderInterface{
	/**
	 * In M4aMediaPlayer this unregisters the receiver and releases the recorder, so it must be
	 * called once, and last.
	 */
	public void release();
	/**
	 * @param listener
	 */
	public void setOnStateChangedListener(OnStateChangedListener listener);

	/**
	 * set record file's path
	 * @param path the fil path to saved recordr data.
	 */
	public void setOutPutFile(String path);
}
