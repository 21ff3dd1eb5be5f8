/*
 * Base screen that combines text, emotion, camera, gallery and hold-to-record voice input in one
 * bar; subclasses override sendMessage, sendPicture and sendAudio to deliver each kind.
 * initMediaInputView must run before any click or touch arrives, since it binds the views and
 * creates the camera and audio tools. A press on the record button starts the recorder on a worker
 * thread. A shared Timer then ticks every 100 ms and posts elapsed time or playback progress to
 * the UI. Release stops recording and hands the file to recordHandler, which accepts it for
 * preview or rejects it. RECORD_AUDIO_STATE is shared by all these paths and selects what each tap
 * and tick does.
 */
package com.bravifen.base;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravifen.R;
import com.bravifen.adapter.EmotionGridAdapter;
import com.bravifen.listener.media.OnStateChangedListener;
import com.bravifen.util.AudioTool;
import com.bravifen.util.CameraTool;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.FileUtils;
import com.bravifen.util.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 简介：合并文本、照相和语音输入框
 */
public class MediaInputActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {

	protected View mediaInputLayout;
	protected View mediaInputText;
	protected ImageView mediaInputTextIcon;
	protected View mediaInputCamera;
	protected View mediaInputImage;
	protected View mediaInputFace;
	protected ImageView mediaInputFaceIcon;
	protected View mediaInputLocation;
	protected View buttonMediaInput;
	protected EditText inputText;
	protected View sendMessage;
	protected View faceGridViewLayout;
	protected EmotionGridAdapter emoAdapter;
	protected GridView faceGridView;
	/**
	 * Request code passed to the image chooser and matched in onActivityResult to tell gallery
	 * picks from camera results.
	 */
	public static final int REQUEST_CODE_GET_IMAGE_FROM_GALLERY = 0x457;
	private CameraTool cameraTool;
	protected TextView tapToRecord;// 长按录音
	protected View recordTipArea;// 录音提示区
	protected ImageView recordState;// 录音状态
	protected View releaseToStopRecord;// 停止录音
	protected TextView audioLength;// 录音时间长度
	protected View operaAudioArea;
	protected ProgressBar playProgressBar;// 播放进度
	protected View sendCancel;
	protected View sendConfirm;
	protected AnimationDrawable recordStateDrawable;
	// 上次播放或者录音的状态
	private int RECORD_AUDIO_STATE = 0; // 0 初始状态 1 正在录音 2 播放状态 3 正在播放 4
										// 播放暂停状态
	// 播放器
	private AudioTool msgAudioTool = null;
	/**
	 * Path of the last recording, set when recording ends; closeRecordWindow deletes the file and
	 * clears it. Playback and sending both read it.
	 */
	private String msgAudioPath = null;
	/**
	 * One timer and task drive both the recording clock and the playback progress bar;
	 * cancelAudioTimerTask nulls both, so every new start creates fresh ones.
	 */
	private Timer progressTimer = null;
	private TimerTask progressTask = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results send nothing, but super still receives every result.
		if (resultCode == RESULT_OK) {
			// 如果是直接从相册获取
			if (requestCode == REQUEST_CODE_GET_IMAGE_FROM_GALLERY
					&& data != null) {
				Uri uri = data.getData();
				if (cameraTool == null) {
					cameraTool = new CameraTool(this);
				}
				// A gallery Uri is turned into a file path and passed to resizePic. An empty
				// result means the image could not be used, so a toast is shown instead of calling
				// sendPicture.
				String fileName = CameraTool.getAbsoluteImagePath(uri, this);
				String picturePath = cameraTool.resizePic(fileName);
				if (StringUtils.isNotEmpty(picturePath)) {
					sendPicture(picturePath);
				} else {
					CommonUtil.toast(this, R.string.file_not_exist_or_type_error,
							Toast.LENGTH_LONG);
				}
			} else {
				if (cameraTool != null) {
					// Other request codes go to the camera tool; only a capture result reads its
					// cache path and sends it.
					cameraTool.onActivityResult(requestCode, resultCode, data);
					if (requestCode == CameraTool.REQUEST_CAPTURE_IMAGE) {
						String picturePath = cameraTool.getCachePath();
						if (StringUtils.isNotEmpty(picturePath)) {
							sendPicture(picturePath);
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Stops any running tick and releases the audio tool so no timer or player outlives the
		// activity.
		cancelAudioTimerTask();
		if (msgAudioTool != null) {
			msgAudioTool.destroy();
			msgAudioTool = null;
		}
		super.onDestroy();
	}

	/**
	 * 初始化多媒体输入界面
	 */
	protected void initMediaInputView(boolean isDefaultRecordInput) {
		mediaInputLayout = findViewById(R.id.mediaInputLayout);
		mediaInputText = findViewById(R.id.mediaInputText);
		mediaInputTextIcon = (ImageView) findViewById(R.id.mediaInputTextIcon);
		mediaInputCamera = findViewById(R.id.mediaInputCamera);
		mediaInputImage = findViewById(R.id.mediaInputImage);
		mediaInputFace = findViewById(R.id.mediaInputFace);
		mediaInputFaceIcon = (ImageView) findViewById(R.id.mediaInputFaceIcon);
		mediaInputLocation = findViewById(R.id.mediaInputLocation);
		buttonMediaInput = findViewById(R.id.buttonMediaInput);
		inputText = (EditText) findViewById(R.id.inputText);
		sendMessage = findViewById(R.id.sendMessage);
		faceGridViewLayout = findViewById(R.id.faceGridViewLayout);
		faceGridView = (GridView) findViewById(R.id.faceGridView);
		tapToRecord = (TextView) findViewById(R.id.tapToRecord);
		recordTipArea = findViewById(R.id.recordTipArea);
		recordState = (ImageView) findViewById(R.id.recordState);
		releaseToStopRecord = findViewById(R.id.releaseToStopRecord);
		audioLength = (TextView) findViewById(R.id.audioLength);
		operaAudioArea = findViewById(R.id.operaAudioArea);
		playProgressBar = (ProgressBar) findViewById(R.id.playProgressBar);
		sendCancel = findViewById(R.id.sendCancel);
		sendConfirm = findViewById(R.id.sendConfirm);

		// The record icon's background must be an AnimationDrawable; RecorderDialogTask starts it
		// while recording and closeRecordWindow stops it.
		recordStateDrawable = (AnimationDrawable) recordState.getBackground();
		// The flag picks the starting mode: the record button with a text-mode icon, or the text
		// box and send button with a record-mode icon.
		if (isDefaultRecordInput) {
			tapToRecord.setVisibility(View.VISIBLE);
			inputText.setVisibility(View.GONE);
			sendMessage.setVisibility(View.GONE);
			mediaInputTextIcon.setImageResource(R.drawable.icon_media_input_text);
		} else {
			tapToRecord.setVisibility(View.GONE);
			inputText.setVisibility(View.VISIBLE);
			sendMessage.setVisibility(View.VISIBLE);
			mediaInputTextIcon.setImageResource(R.drawable.icon_media_input_record);
		}
		Display display = this.getWindowManager().getDefaultDisplay();
		// Each of the four tool buttons gets a quarter of the screen width; for example, a 1080 px
		// display gives 270 px each.
		int width = display.getWidth() >> 2;
		mediaInputText.getLayoutParams().width = width;
		mediaInputCamera.getLayoutParams().width = width;
		mediaInputImage.getLayoutParams().width = width;
		mediaInputFace.getLayoutParams().width = width;

		mediaInputText.setOnClickListener(this);
		mediaInputCamera.setOnClickListener(this);
		mediaInputImage.setOnClickListener(this);
		mediaInputFace.setOnClickListener(this);
		mediaInputLocation.setOnClickListener(this);
		buttonMediaInput.setOnClickListener(this);
		sendMessage.setOnClickListener(this);
		tapToRecord.setOnTouchListener(this);
		recordState.setOnClickListener(this);
		sendCancel.setOnClickListener(this);
		sendConfirm.setOnClickListener(this);

		inputText.setOnTouchListener(this);
		inputText.setOnEditorActionListener(onEditorActionListener);

		faceGridView.setAdapter(emoAdapter = new EmotionGridAdapter(this));
		faceGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Inserts the emotion text at the caret and moves the caret past it; for example,
				// caret 5 and a 3-character item leave the caret at 8.
				int cursor = inputText.getSelectionStart();
				String facePic = emoAdapter.getItem(position).toString();
				inputText.getText().insert(cursor, facePic);
				cursor += facePic.length();
				inputText.setSelection(cursor);
			}
		});
		cameraTool = new CameraTool(this);
		msgAudioTool = new AudioTool(this);
		msgAudioTool.setOnStateChangedListener(new OnStateChangedListener() {

			public void onStateChanged(int state) {
				// When playback ends or stops while a recording exists, the state returns to 2
				// with the play icon. The next tap then restarts from the beginning instead of
				// resuming.
				if ((state == PLAY_OVER || state == PLAY_STOP)
						&& msgAudioPath != null) {
					RECORD_AUDIO_STATE = 2;
					recordState.setBackgroundResource(R.drawable.record_play);// 录音状态样式
				}
			}

			public void onError(int what) {

			}
		});
	}

	protected void sendMessage(String message) {
	}

	protected void sendPicture(String picturePath) {
	}

	protected void sendAudio(String audioPath) {
	}

	/**
	 * Clears the text box after a successful send.
	 */
	protected void sendSuccess() {
		this.inputText.setText("");
	}

	// 输入法发送键发送文本
	TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// With an anonymous user the login prompt is shown and false is returned, so the IME
			// handles the key itself. Otherwise the key is consumed even when the text is empty.
			if (actionId == EditorInfo.IME_ACTION_SEND && recordAreaShowing()) {
				if (isAnonymous()) {
					showLoginRegisterDialog();
					CommonUtil.toast(MediaInputActivity.this , R.string.no_login, Toast.LENGTH_LONG);
				} else {
					String message = inputText.getText().toString();
					if (StringUtils.isNotEmpty(message)) {
						CommonUtil.closeKeyboard(MediaInputActivity.this);
						sendMessage(message);
					}
					return true;
				}
			}
			return false;
		}
	};

	public void onClick(View view) {
		switch (view.getId()) {
		// Toggles between the record button and the text box. Switching to record hides the
		// keyboard and emotion grid; switching to text opens the keyboard with the caret at the
		// end.
		case R.id.mediaInputText:
			// Each bar control acts only while the record tip area is hidden, so the bar is inert
			// during recording and preview.
			if (recordAreaShowing()) {
				if (tapToRecord.getVisibility() != View.VISIBLE) {
					tapToRecord.setVisibility(View.VISIBLE);
					inputText.setVisibility(View.GONE);
					sendMessage.setVisibility(View.GONE);
					mediaInputTextIcon
							.setImageResource(R.drawable.icon_media_input_text);
					CommonUtil.closeKeyboard(this);
					closeFaceInput();
				} else {
					tapToRecord.setVisibility(View.GONE);
					inputText.setVisibility(View.VISIBLE);
					sendMessage.setVisibility(View.VISIBLE);
					mediaInputTextIcon
							.setImageResource(R.drawable.icon_media_input_record);
					CommonUtil.openKeyboard(this, inputText);
					inputText.setSelection(inputText.length());
					inputText.requestFocus();
				}
			}
			break;
		case R.id.mediaInputCamera:
			if (recordAreaShowing()) {
				if (isAnonymous()) {
					showLoginRegisterDialog();
					CommonUtil.toast(this , R.string.no_login, Toast.LENGTH_LONG);
				} else {
					cameraTool.takePicture();
				}
			}
			break;
		case R.id.mediaInputImage:
			if (recordAreaShowing()) {
				if (isAnonymous()) {
					showLoginRegisterDialog();
					CommonUtil.toast(this , R.string.no_login, Toast.LENGTH_LONG);
				} else {
					Intent innerIntent = new Intent();
					innerIntent.setType("image/*");
					innerIntent.setAction(Intent.ACTION_GET_CONTENT);
					Intent wrapperIntent = Intent.createChooser(innerIntent,
							getString(R.string.pic_chooser_title));
					startActivityForResult(wrapperIntent,
							REQUEST_CODE_GET_IMAGE_FROM_GALLERY);
				}
			}
			break;
		case R.id.mediaInputFace:
			if (recordAreaShowing()) {
				// Opening emotions forces text mode first, since emotions are inserted into the
				// text box.
				if (tapToRecord.getVisibility() != View.GONE) {
					tapToRecord.setVisibility(View.GONE);
					inputText.setVisibility(View.VISIBLE);
					sendMessage.setVisibility(View.VISIBLE);
					mediaInputTextIcon
							.setImageResource(R.drawable.icon_media_input_record);
				}
				if (faceGridViewLayout.getVisibility() != View.VISIBLE) {
					CommonUtil.closeKeyboard(this);
					faceGridViewLayout.setVisibility(View.VISIBLE);
					mediaInputFaceIcon
							.setImageResource(R.drawable.icon_media_input_keyboard);
				} else {
					// Leaving the emotion grid hands focus back to the text box and reopens the
					// keyboard.
					buttonMediaInput.setFocusable(false);
					buttonMediaInput.setFocusableInTouchMode(false);
					CommonUtil.openKeyboard(this, inputText);
					inputText.setSelection(inputText.length());
					inputText.requestFocus();
					faceGridViewLayout.setVisibility(View.GONE);
					mediaInputFaceIcon
							.setImageResource(R.drawable.icon_media_input_face);
				}
			}
			break;
		case R.id.mediaInputLocation:
			if (recordAreaShowing()) {

			}
			break;
		case R.id.buttonMediaInput:
			if (recordAreaShowing()) {
				// Expands or collapses the tool bar; collapsing also hides the keyboard and
				// emotion grid.
				if (mediaInputLayout.getVisibility() != View.VISIBLE) {
					mediaInputLayout.setVisibility(View.VISIBLE);
					buttonMediaInput
							.setBackgroundResource(R.drawable.button_media_down);
				} else {
					CommonUtil.closeKeyboard(this);
					closeFaceInput();
					mediaInputLayout.setVisibility(View.GONE);
					buttonMediaInput
							.setBackgroundResource(R.drawable.button_media_up);
				}
			}
			break;
		case R.id.sendMessage:
			if (recordAreaShowing()) {
				if (isAnonymous()) {
					showLoginRegisterDialog();
					CommonUtil.toast(this , R.string.no_login, Toast.LENGTH_LONG);
				} else {
					String message = inputText.getText().toString();
					if (StringUtils.isNotEmpty(message)) {
						CommonUtil.closeKeyboard(this);
						sendMessage(message);
					}
				}
			}
			break;
		case R.id.recordState:
			playOrPauseAudio();
			break;
		case R.id.sendCancel:
			closeRecordWindow();
			break;
		case R.id.sendConfirm:
			// Confirm is not gated by recordAreaShowing because it is pressed while the preview is
			// visible. The file is deleted by closeRecordWindow right after sendAudio returns, so
			// sendAudio must finish using the path before it returns.
			if (isAnonymous()) {
				showLoginRegisterDialog();
				CommonUtil.toast(this , R.string.no_login, Toast.LENGTH_LONG);
			} else {
				if (StringUtils.isNotEmpty(msgAudioPath)) {
					sendAudio(msgAudioPath);
				}
				closeRecordWindow();
			}
			break;
		}
	}

	private void playOrPauseAudio() {
		// States 2 (ready) and 4 (paused) start playback. A cancelled Timer and an already
		// scheduled TimerTask cannot be scheduled again, so both are recreated first.
		if (RECORD_AUDIO_STATE == 2 || RECORD_AUDIO_STATE == 4) {
			if (progressTimer == null) {
				progressTimer = new Timer();
			} else {
				progressTimer.cancel();
				progressTimer = new Timer();
			}
			if (progressTask == null) {
				progressTask = new RecorderDialogTask();
			} else {
				progressTask.cancel();
				progressTask = new RecorderDialogTask();
			}
			// Only a fresh play resets the bar; resuming from 4 keeps the progress reached before
			// the pause.
			if (RECORD_AUDIO_STATE == 2) {
				playProgressBar.setProgress(0);
			}
			msgAudioTool.playMedia(msgAudioPath);
			RECORD_AUDIO_STATE = 3;
			recordState.setBackgroundResource(R.drawable.record_pause);
			progressTimer.schedule(progressTask,
					100L,
					100L);
		} else if (RECORD_AUDIO_STATE == 3) {
			msgAudioTool.pauseMedia();
			RECORD_AUDIO_STATE = 4;
			recordState.setBackgroundResource(R.drawable.record_play);
			cancelAudioTimerTask();
		}
	}

	protected boolean recordAreaShowing() {
		// True when the record tip area is not visible, that is, when no recording or preview is
		// on screen.
		return recordTipArea.getVisibility() != View.VISIBLE;
	}

	private void closeFaceInput() {
		if (faceGridViewLayout.getVisibility() != View.GONE) {
			faceGridViewLayout.setVisibility(View.GONE);
			mediaInputFaceIcon.setImageResource(R.drawable.icon_media_input_face);
		}
	}

	/**
	 * 录音、长按输入框和编辑输入框
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean handleEvent = false;
		// Recording starts only from state 0. Returning false on that DOWN means Android sends no
		// further events of that gesture here, so a press during preview neither starts nor stops
		// anything.
		if (v.getId() == R.id.tapToRecord) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (RECORD_AUDIO_STATE == 0) {
					tapToRecord.setText(R.string.release_to_stop_record);
					openRecordWindow();
					handleEvent = true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			// Release or cancel always ends recording; other actions are consumed so the gesture
			// keeps reaching this view.
			case MotionEvent.ACTION_UP:
				tapToRecord.setText(R.string.tap_to_record);
				recordOver();
				handleEvent = true;
				break;
			default:
				handleEvent = true;
				break;
			}
		} else if (v.getId() == R.id.inputText) {
			// 隐藏表情div
			buttonMediaInput.setFocusable(false);
			buttonMediaInput.setFocusableInTouchMode(false);
			if (faceGridViewLayout.getVisibility() != View.GONE) {
				faceGridViewLayout.setVisibility(View.GONE);
				mediaInputFaceIcon.setImageResource(R.drawable.icon_media_input_face);
			}
		}
		return handleEvent;
	}

	/**
	 * 打开录音窗口
	 */
	private void openRecordWindow() {
		// Runs on a worker thread. If recorder() throws, the state stays 0 and no timer is
		// scheduled. The null tag restarts the elapsed-time count at zero.
		new Thread() {
			public void run() {
				if (progressTimer == null) {
					progressTimer = new Timer();
				}
				if (progressTask == null) {
					progressTask = new RecorderDialogTask();
				}
				try {
					isRecording = true;
					msgAudioTool.recorder();
					RECORD_AUDIO_STATE = 1;// 正在录音状态
					audioLength.setTag(null);
					progressTimer.schedule(progressTask,100L,100L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Message code sent from recordOver to recordHandler.
	 */
	private final int recordOver = 1;
	/**
	 * Set true on press and false on release; recordOver rechecks it after its delay.
	 */
	private boolean isRecording = false;
	private Handler recordHandler;
	{
		// Created in the instance initializer with the constructing thread's looper, the
		// activity's main thread, so recording results are applied to views there.
		recordHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case recordOver:
					try {
						msgAudioPath = msgAudioTool.getRecordPath();
						// 录音时间不够，则提示
						int timeOfVoice = CameraTool.timeOfVoice(msgAudioPath);
						// Clips of 500 ms or less are discarded with a toast; for example, a 400
						// ms clip is deleted, while 1250 ms shows its length and sets the progress
						// maximum to 1250.
						if (timeOfVoice > 500) {
							audioLength
									.setText(StringUtils.formatTime(timeOfVoice));
							playProgressBar.setMax(timeOfVoice);
							RECORD_AUDIO_STATE = 2;
							recordState
									.setBackgroundResource(R.drawable.record_play);// 录音状态样式
							operaAudioArea.setVisibility(View.VISIBLE);
							releaseToStopRecord.setVisibility(View.GONE);
						} else {
							closeRecordWindow();
							CommonUtil.toast(MediaInputActivity.this,
									R.string.audio_length_is_short, Toast.LENGTH_LONG);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		};
	}

	/**
	 * 结束录音
	 */
	private void recordOver() {
		isRecording = false;
		new Thread() {
			public void run() {
				try {
					// Waits 300 ms before stopping. If a new press sets isRecording true in that
					// time, this stop is skipped and the new recording carries on.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (isRecording == false) {
					cancelAudioTimerTask();
					try {
						// A failing stop is only logged; the handler still reads the file and
						// judges its length.
						msgAudioTool.stopRecorder();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					recordHandler.sendEmptyMessage(recordOver);
				}
			}
		}.start();
	}

	/**
	 * 关闭录音窗口
	 */
	private void closeRecordWindow() {
		// A playing preview's timer is stopped too, so the next recording schedules its own.
		if (RECORD_AUDIO_STATE == 3) {
			msgAudioTool.pauseMedia();
		}
		cancelAudioTimerTask();
		audioLength.setText("00:00");
		// Back to state 0 so the next press may record again. The recorded file is removed because
		// it was either sent or dropped.
		RECORD_AUDIO_STATE = 0;
		recordStateDrawable.stop();
		recordTipArea.setVisibility(View.GONE);
		if (StringUtils.isNotEmpty(msgAudioPath)) {
			FileUtils.deleteFile(msgAudioPath);
			msgAudioPath = null;
		}
	}

	private final void cancelAudioTimerTask() {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		if (progressTask != null) {
			progressTask.cancel();
			progressTask = null;
		}
	}

	/**
	 * 更新录音时间长度任务
	 */
	private class RecorderDialogTask extends TimerTask {

		/**
		 * Per task instance, so the tip area and animation are set up once for each recording.
		 */
		private boolean initRecordTipArea = false;

		/**
		 * Runs on the Timer's thread; each branch posts its view changes through handler so they
		 * happen on the UI thread.
		 */
		public void run() {
			if (RECORD_AUDIO_STATE == 1) {
				handler.post(new Runnable() {
					public void run() {
						Object tag = audioLength.getTag();
						int length = 0;
						// Elapsed milliseconds live in audioLength's tag, and each tick adds 100;
						// for example, five ticks give 500.
						if (tag != null && (tag instanceof Integer)) {
							length = (Integer) tag;
						}
						if (length < 0) {
							length = 0;
						} else {
							length += 100;
						}
						// The tip area appears only once 500 ms have elapsed. A very short tap
						// therefore never shows it.
						if (length >= 500
								&& !initRecordTipArea) {
							initRecordTipArea = true;
							recordTipArea.setVisibility(View.VISIBLE);
							operaAudioArea.setVisibility(View.GONE);
							releaseToStopRecord.setVisibility(View.VISIBLE);
							recordState
									.setBackgroundDrawable(recordStateDrawable);
							recordStateDrawable.start();
							audioLength.setText("00:00");
							playProgressBar.setMax(0);
						}
						if (RECORD_AUDIO_STATE == 1) {
							// Time is capped at 300000 ms, which is five minutes. Reaching the cap
							// cancels the timer, so the display stops at that value.
							if (length > 300000) {
								length = 300000;
							}
							audioLength.setTag(length);
							audioLength.setText(StringUtils.formatTime(length));
							if (length >= 300000) {
								// 强制停止
								cancelAudioTimerTask();
							}
						}
					}
				});
			} else if (RECORD_AUDIO_STATE == 3) {
				handler.post(new Runnable() {
					public void run() {
						// Each tick advances playback by 100 ms, clamped to the maximum; with max
						// 1250, 1200 becomes 1250 and the timer is cancelled.
						int progress = playProgressBar.getProgress()
								+ 100;
						int max = playProgressBar.getMax();
						if (progress > max) {
							progress = max;
						}
						playProgressBar.setProgress(progress);
						if (progress == max) {// 播放完成
							cancelAudioTimerTask();
						}
					}
				});
			}
		}
	}
}
