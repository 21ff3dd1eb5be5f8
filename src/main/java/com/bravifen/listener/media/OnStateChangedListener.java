/*
 * Callback contract for recording and playback: onStateChanged receives one of the state
 * constants, and onError receives one of the RECORDER_ERROR codes.
 */
package com.bravifen.listener.media;

public interface OnStateChangedListener {
	public final static int IDLE_STATE = 0;

	public final static int RECORDER_START = 1;
	public final static int RECORDER_STOP = 2;

	public final static int PLAY_STOP = 5;
	public final static int PLAY_OVER = 6;

	/**
	 * Error codes reuse the numbers 1, 2 and 5 that the states also use, so a value means only
	 * what its callback says it means.
	 */
	public final static int RECORDER_ERROR_UNKNOW = 1;
	public final static int RECORDER_ERROR_OUTPUT_EMPTY = 2;
	public final static int RECORDER_ERROR_PREPEAR_FAILED = 3;
	public final static int RECORDER_ERROR_CALL_IN = 4;
	public final static int RECORDER_ERROR_NO_START = 5;
	public final static int RECORDER_ERROR_INPUT_EMPTY = 6;
	public final static int RECORDER_ERROR_STOP_FAILED = 7;

	public void onStateChanged(int state);

	public void onError(int error);
}
