package com.bravifen.widget.minirecorder;

import android.net.Uri;

import java.io.IOException;

/**
 * The interface describe Recorder's capability
 */
public interface RecorderInterface {
	/**
	 * get Record file saved path
	 * @return Uri
	 * @see android.net.Uri
	 */
	public Uri getData();		
	/**
	 * start Recorder
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public void recorder() throws IllegalStateException, IOException;
	
	/**
	 * stop Recorder
	 */
	public void stopRecorder();
}
