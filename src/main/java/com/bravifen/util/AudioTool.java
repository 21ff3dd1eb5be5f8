/*
 * Wraps one M4aMediaPlayer for both recording and playback. recorder records to a path from
 * CameraTool and keeps it for getRecordPath. The play, pause and stop calls forward to the player;
 * after destroy releases it they do nothing until recorder creates a new one.
 */
package com.bravifen.util;

import android.content.Context;

import com.bravifen.R;
import com.bravifen.listener.media.OnStateChangedListener;
import com.bravifen.widget.minirecorder.MediaPlayer;
import com.bravifen.widget.minirecorder.impl.M4aMediaPlayer;

import java.io.IOException;

/**
 * 视音频
 * 
 */
public class AudioTool {

	private MediaPlayer mplayer;
	/**
	 * Last recording path; null if storage was missing on the last recorder call.
	 */
	private String myRecAudioFilePath;
	private Context context;

	public AudioTool(Context context) {
		this.context = context;
		mplayer = new M4aMediaPlayer(this.context);
	}

	public void setOnStateChangedListener(OnStateChangedListener l) {
		mplayer.setOnStateChangedListener(l);
	}

	/**
	 * 录音
	 * 
	 * @throws IOException
	 * @throws IllegalStateException
	 */
	public void recorder() throws IllegalStateException, IOException {
		try {
			// Recreates the player if destroy released it.
			if (mplayer == null)
				mplayer = new M4aMediaPlayer(this.context);
			myRecAudioFilePath = CameraTool.getRecordPath();
			if (myRecAudioFilePath == null) {
				// No storage path: a message is shown and nothing is recorded.
				CommonUtil.toast(context, R.string.sd_not_exist);
			} else {
				mplayer.setOutPutFile(myRecAudioFilePath);
				mplayer.recorder();
			}
		} catch (IllegalStateException e) {
			// Both exception types are rethrown unchanged to the caller.
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	public void stopRecorder() {
		if (mplayer != null)
			mplayer.stopRecorder();
	}

	public String getRecordPath() {
		return myRecAudioFilePath;
	}

	public void destroy() {
		if (mplayer != null) {
			mplayer.release();
			mplayer = null;
		}
	}

	/**
	 * 播放音频
	 * 
	 * @param mediaPath
	 */
	public void playMedia(String mediaPath) {
		if (mplayer != null)
			mplayer.play(mediaPath);
	}

	/**
	 * 暂停音频播放
	 */
	public void pauseMedia() {
		if (mplayer != null)
			mplayer.pause();
	}

	/**
	 * 停止音频播放
	 */
	public void stopMedia() {
		if (mplayer != null)
			mplayer.stop();
	}
}
