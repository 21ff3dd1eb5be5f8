/*
 * Drives the play/pause icon and progress bar of the audio item now playing inside a container
 * view, next to playback through the activity's AudioTool. Views are found by tag: AUDIO_ICON_TAG
 * or AUDIO_PROCESS_TAG plus the play id. palyAudio starts a Timer that adds 100 to progress every
 * 100 ms up to the bar's max. pauseAudio stops the timer but keeps the state, and replayAudio
 * restarts it from the held progress. clearPlayState resets everything, either when the player
 * reports an end state or when the bar fills.
 */
package com.bravifen.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bravifen.R;
import com.bravifen.base.BaseActivity;
import com.bravifen.listener.media.OnStateChangedListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 语音播放效果工具
 *
 */
public class AudioProgressUtil {

	private Activity mActivity = null;
	private View container = null;
	/** 播放语音文件的定时器 **/
	private Timer playTimer;
	/** 播放语音文件的任务 **/
	private TimerTask playTask;
	/** 当前播放进度 **/
	private int progress;
	/** 当前播放的ProgressBar **/
	private ProgressBar currentProcessBar;
	/** 每次进度增量 **/
	private int processIncremental = 100;
	/** 当前播放的ProgressBar的TAG **/
	public static final String AUDIO_PROCESS_TAG = "AUDIO_PROCESS";
	/** 播放动画图标的TAG **/
	public static final String AUDIO_ICON_TAG = "AUDIO_ICON";
	/** 当前播放动画 **/
	private View itemAudioIcon;
	/** 当前播放的消息ID **/
	private String currentPlayId;
	/** 播放状态 **/
	private int playState;
	/** 当前播放的音频路径 **/
	private String currentAudioPath;
	/** 播放状态:都没有播放 **/
	public static final int PLAY_STATE_NONE = 0;
	/** 播放状态:播放结束 **/
	public static final int PLAY_STATE_ALREADY = 1;
	/** 播放状态:播放中 **/
	public static final int PLAY_STATE_PLAYING = 2;
	/** 播放状态:播放暂停 **/
	public static final int PLAY_STATE_PAUSE = 3;
	/** 播放状态:播放停止 **/
	public static final int PLAY_STATE_STOP = 4;
	/** 播放状态:完成播放 **/
	public static final int PLAY_STATE_OVER = 5;
	/** 音频播放工具类 **/
	private AudioTool audioTool;

	/**
	 * 
	 * @param context
	 *            当前上下文
	 * @param container
	 *            包含语音播放部分的视图
	 */
	public AudioProgressUtil(BaseActivity context, ViewGroup container) {
		this.mActivity = context;
		this.container = container;
		this.audioTool = context.getSubAudioTool();

		audioTool.setOnStateChangedListener(new OnStateChangedListener() {

			public void onError(int which) {
			}

			public void onStateChanged(int state) {
				// Player states 5 and 6 both reset the display through playOver; other states and
				// errors are ignored.
				switch (state) {
				// 播放结束
				case 6:
					playOver();
					break;
				// 完成播放
				case 5:
					playOver();
					break;
				}
			}

		});
	}

	public String getCurrentPlayId() {
		return currentPlayId;
	}

	public void setCurrentPlayId(String currentPlayId) {
		this.currentPlayId = currentPlayId;
	}

	/** 切换视图 **/
	public void setContainerView(View viewContainer) {
		this.container = viewContainer;
	}

	public View getContainer() {
		return container;
	}

	/** 判断当前是否在播放音频文件 **/
	public boolean isPlaying() {
		return playState == PLAY_STATE_PLAYING;
	}

	/** 获取播放状态 **/
	public int getPlayState() {
		return playState;
	}

	/** 设置播放状态 **/
	public void setPlayState(int playState) {
		this.playState = playState;
	}

	/** 设置当前播放进度 **/
	public void setProgress(int progress) {
		this.progress = progress;
	}

	/** 获取当前播放进度 **/
	public int getProgress() {
		return this.progress;
	}

	/** 设置进度条 **/
	public void setCurrentProcessBar(ProgressBar processBar) {
		this.currentProcessBar = processBar;
	}

	public ProgressBar getCurrentProcessBar() {
		return this.currentProcessBar;
	}

	public void setItemAudioIcon(View itemAudioIcon) {
		this.itemAudioIcon = itemAudioIcon;
	}

	public View getItemAudioIcon() {
		return this.itemAudioIcon;
	}

	public void setAudioTool(AudioTool audioTool) {
		this.audioTool = audioTool;
	}

	public AudioTool getAudioTool() {
		return this.audioTool;
	}

	/**
	 * 开始播放语音文件
	 * 
	 * @param playId
	 *            音频文件对应的消息ID
	 * @param currentView
	 *            当前的视图
	 */
	public void palyAudio(String playId, View currentView, String path) {
		// A cancelled Timer or TimerTask cannot be scheduled again, so both are replaced with new
		// ones each time play starts.
		if (playTimer != null) {
			playTimer.cancel();
			playTimer.purge();
			playTimer = null;
		}
		playTimer = new Timer();
		if (playTask != null) {
			playTask.cancel();
			playTask = null;
		}
		playTask = new PlayAudioTimerTask();

		// 重置之前的动画
		if (itemAudioIcon != null) {
			itemAudioIcon.setBackgroundResource(R.drawable.button_play);
		}
		// The previous item's bar is reset before the fields are pointed at the new item.
		if (currentProcessBar != null)
			currentProcessBar.setProgress(0);

		// 设置新的动画
		itemAudioIcon = currentView;
		// With no view passed, the icon is looked up by tag, e.g. play id 42 gives AUDIO_ICON42; a
		// view with that tag must exist, as the next line uses it.
		if (currentView == null)
			itemAudioIcon = container.findViewWithTag(AUDIO_ICON_TAG + playId);
		itemAudioIcon.setBackgroundResource(R.drawable.button_pause);

		// If no bar has this tag the field is null; ticks still raise progress but nothing is
		// drawn, and the end then comes only from the player's state events.
		currentProcessBar = (ProgressBar) container.findViewWithTag(AUDIO_PROCESS_TAG + playId);
		progress = 0;
		currentPlayId = playId;
		playState = PLAY_STATE_PLAYING;
		currentAudioPath = path;
		// The first tick runs at once, then every 100 ms, so progress reads 100 immediately.
		playTimer.schedule(playTask, 0L, processIncremental);
		audioTool.playMedia(currentAudioPath);
	}

	/**
	 * 暂停音频文件的播放
	 * 
	 * @param playId
	 *            音频文件对应的消息ID
	 * @param currentView
	 *            当前的视图
	 */
	public void pauseAudio(String playId, View currentView) {
		// Only the timer stops here; progress, bar, play id and path are kept for replayAudio.
		if (playTimer != null) {
			playTimer.cancel();
			playTimer.purge();
			playTimer = null;
		}
		if (playTask != null) {
			playTask.cancel();
			playTask = null;
		}

		audioTool.pauseMedia();
		itemAudioIcon = currentView;
		if (currentView == null)
			itemAudioIcon = container.findViewWithTag(AUDIO_ICON_TAG + playId);
		playState = PLAY_STATE_PAUSE;
		itemAudioIcon.setBackgroundResource(R.drawable.button_play);
	}

	/**
	 * 重新开始播放音频文件
	 * 
	 * @param playId
	 *            音频文件对应的消息ID
	 * @param currentView
	 *            当前的视图
	 */
	public void replayAudio(String playId, View currentView) {
		if (playTimer != null) {
			playTimer.cancel();
			playTimer.purge();
			playTimer = null;
		}
		playTimer = new Timer();
		if (playTask != null) {
			playTask.cancel();
			playTask = null;
		}
		playTask = new PlayAudioTimerTask();

		itemAudioIcon = currentView;
		if (currentView == null)
			itemAudioIcon = container.findViewWithTag(AUDIO_ICON_TAG + playId);
		itemAudioIcon.setBackgroundResource(R.drawable.button_pause);
		playState = PLAY_STATE_PLAYING;
		playTimer.schedule(playTask, 0L, processIncremental);
		// Progress is not reset, so the bar continues from where pause left it; currentAudioPath
		// is null after clearPlayState, so this serves only to resume after pauseAudio.
		audioTool.playMedia(currentAudioPath);
	}

	/** 音频文件播放结束之后 **/
	public void playOver() {
		clearPlayState();
	}

	/** 清除播放状态显示 **/
	public synchronized void clearPlayState() {
		if (playTimer != null) {
			playTimer.cancel();
			playTimer.purge();
			playTimer = null;
		}
		if (playTask != null) {
			playTask.cancel();
			playTask = null;
		}
		if (currentProcessBar != null) {
			// The thread holds its own reference to the bar, so clearing currentProcessBar below
			// does not stop the reset.
			new SetProgressThread(currentProcessBar).start();
		}

		if (itemAudioIcon != null) {
			itemAudioIcon.setBackgroundResource(R.drawable.button_play);
		}
		progress = 0;
		currentProcessBar = null;
		itemAudioIcon = null;
		currentPlayId = null;
		// Afterwards isPlaying is false and replayAudio has no path until palyAudio runs again.
		playState = PLAY_STATE_NONE;
		currentAudioPath = null;
	}

	private class PlayAudioTimerTask extends TimerTask {
		@Override
		public void run() {
			// Ticks after pause or clear do nothing, since playState is no longer PLAYING.
			if (playState == PLAY_STATE_PLAYING) {
				// 设置当前进度
				progress += processIncremental;
				ProgressBar bar = currentProcessBar;
				if (bar != null) {
					int max = bar.getMax();
					// Example: max 950 gives 100, 200, ... 900, then 1000 capped to 950, which
					// ends playback on the tenth tick.
					if (progress > max)
						progress = max;
					bar.setProgress(progress);

					// 判断是否完成
					if (progress == max) {
						if (playTimer != null) {
							// 关闭定时器
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									clearPlayState();
								}
							});
						}
					}
				}
			}
		}
	}

	private class SetProgressThread extends Thread {
		private ProgressBar processBar;

		public SetProgressThread(ProgressBar currentProcessBar) {
			processBar = currentProcessBar;
		}

		@Override
		public void run() {
			super.run();
			// Drops its reference after the reset so the bar is not kept alive by the thread.
			processBar.setProgress(0);
			processBar = null;
		}

	}
}
