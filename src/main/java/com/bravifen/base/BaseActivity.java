/*
 * Base activity that the app's screens extend. It registers with the Global application object,
 * tracks the bound TalpicService, and passes service events to overridable hooks. Worker threads
 * report back through Handlers created with the activity, so version checks, tips and reconnect
 * status reach the UI thread as message codes. It also hosts three full-screen dialogs for audio
 * recording, login/register and password recovery. Each is built on first use, and all share one
 * click listener; their references are dropped in onDestroy. Incoming messages are pushed to the
 * notification bar and stored locally for the logged-in user.
 */
package com.bravifen.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravifen.R;
import com.bravifen.adapter.LoginRegisterViewPagerAdapter;
import com.bravifen.data.database.impl.TalpicMessageDAOImpl;
import com.bravifen.listener.OnServiceBindListener;
import com.bravifen.listener.media.OnStateChangedListener;
import com.bravifen.listener.net.OnMessageReceiveListener;
import com.bravifen.model.TalpicMessage;
import com.bravifen.model.Version;
import com.bravifen.model.protoBuf.TalpicC2S_Item;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.service.TalpicService;
import com.bravifen.util.AudioTool;
import com.bravifen.util.CameraTool;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.Debuger;
import com.bravifen.util.FileUtils;
import com.bravifen.util.StringUtils;
import com.bravifen.util.UpdateManager;
import com.bravifen.weibo.impl.tencent.TencentWeiboAssistant;
import com.umeng.analytics.MobclickAgent;

import dalvik.system.VMRuntime;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends Activity implements OnMessageReceiveListener, OnServiceBindListener {
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;
	protected Global global = null;
	protected TalpicService service;
	protected Version version;
	
	protected Handler handler = new Handler();
	/**
	 * Handles only code 4, which callHandler posts after the background version query in
	 * onServiceChange. It was created on the activity's thread, so the update manager is driven
	 * from the UI thread.
	 */
	private Handler callBackHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 4:
				if (version != null) {
					// Stays 0 when the stored setting is missing or not a number, so any remote
					// version number other than 0 is offered.
					int ignoreVersionCode = 0;
					try {
						ignoreVersionCode = Integer.parseInt(global.getSetting(
								"IGNORE_VERSION_CODE", "0"));
					} catch (Exception e) {
					}
					// The prompt is skipped only when the remote version number equals the one the
					// user chose to ignore. Only an offered update marks the check as done; an
					// ignored version is queried again by the next screen that asks.
					if (version.getVersionNumber() != ignoreVersionCode) {
						mUpdateManager = UpdateManager.getInstance();
						mUpdateManager.init(BaseActivity.this);
						mUpdateManager.setRemoteVersion(version);
						mUpdateManager.checkUpdateInfo();
						global.setCheckedVersion(true);
					}
				}
				break;
			}
		}
	};
	/**
	 * Each dialog is built on first use and reused afterwards; clearMemory drops all three in
	 * onDestroy.
	 */
	private FullScreenDialog getPasswordDialog, recordDialog, loginRegisterDialog;
	private EditText userEmailTxt;
	/**
	 * Volatile because the reconnect thread clears it while the UI thread reads it; it keeps a
	 * second poller from starting while one is running.
	 */
	private volatile boolean isCheckNetWork;
	private UpdateManager mUpdateManager;
	
	// 显示连接中的对话框
	private ProgressDialog reconnctDialog;
	// 显示获取密码的对话框
	private ProgressDialog getPasswordTipDialog;
	/**
	 * Message codes for serverIsConnectingHandler: isServerConnected sends START, and the poll
	 * thread answers with SUCCESS or TIMEOUT.
	 */
	private static final int SERVER_IS_CONNECT_TIMEOUT = -1;
	private static final int SERVER_IS_CONNECT_START = 0;
	private static final int SERVER_IS_CONNECT_SUCCESS = 1;
	/** 服务器重连状态处理 **/
	private Handler serverIsConnectingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SERVER_IS_CONNECT_START:
				// A BadTokenException here means the activity's window can no longer host a
				// dialog; the dialog is skipped but the poll still starts.
				try {
					if (reconnctDialog == null) {
						reconnctDialog = ProgressDialog.show(BaseActivity.this, getString(R.string.tip),
								getString(R.string.server_is_reconnecting));
						reconnctDialog.setCancelable(true);
					}
					if (!reconnctDialog.isShowing()) {
						reconnctDialog.show();
					}
				} catch (WindowManager.BadTokenException e) {
				}
				if (!isCheckNetWork) {
					isCheckNetWork = true;
					new CheckNetWorkConntectThread().start();
				}
				break;
			// Both outcomes run the overridable hook first, then close the progress dialog if it
			// is showing.
			default:
				if (msg.what == SERVER_IS_CONNECT_SUCCESS) {
					reconnectSuccess();
				} else if (msg.what == SERVER_IS_CONNECT_TIMEOUT) {
					reconnectTimeout();
				}
				if (reconnctDialog != null && reconnctDialog.isShowing()) {
					reconnctDialog.dismiss();
				}
				break;
			}
		}
	};
	/**
	 * Maps codes sent through tip(int) to toast strings, some with LENGTH_LONG; unknown codes are
	 * ignored. Because tip only posts a message, worker threads can call it.
	 */
	private Handler tipHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int infoId = msg.what;
			switch (infoId) {
			// Code 8 formats the logged-in user's name into the text, so getUser_2() must be
			// non-null when this message is handled.
			case 8:
				String format = String.format(getString(R.string.tip_login_suc),
						global.getUser_2().getFName());
				CommonUtil.toast(getApplicationContext(), format);
				break;
			case 9:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_login_failed, Toast.LENGTH_LONG);
				break;
			case 23:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_logout_success);
				break;
			case 11:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_server_connect_failed);
				break;
			case 1:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_download_ing);
				break;
			case 2:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_download_failed);
				break;
			case 4:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_file_load_failed, Toast.LENGTH_LONG);
				break;
			case 3:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_file_save_failed, Toast.LENGTH_LONG);
				break;
			case 5:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_delete_ing);
				break;
			case 6:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_delete_failed, Toast.LENGTH_LONG);
				break;
			case 7:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_delete_suc);
				break;
			case 10:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_send_comment_failed, Toast.LENGTH_LONG);
				break;
			case 12:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_service_conn_failed, Toast.LENGTH_LONG);
				break;
			case 13:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_publish_audio_failed, Toast.LENGTH_LONG);
				break;
			case 29:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_publish_audio_success);
				break;
			case 14:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_publish_picture_failed, Toast.LENGTH_LONG);
				break;
			case 30:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_publish_picture_success);
				break;
			case 15:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_please_login_to_comment);
				break;
			case 16:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_opera_failed, Toast.LENGTH_LONG);
				break;
			case 31:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_reconnect_success);
				break;
			case 32:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_reconnect_timeout);
				break;
			case 17:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_search_no_result);
				break;
			case 18:
				CommonUtil
						.toast(getApplicationContext(), R.string.tip_no_keywords);
				break;
			case 33:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_audio_file_error);
				break;
			case 19:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_favorite_item_success);
				break;
			case 20:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_favorite_item_failed, Toast.LENGTH_LONG);
				break;
			case 21:
				CommonUtil
						.toast(getApplicationContext(),
								R.string.tip_un_favorite_item_success);
				break;
			case 22:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_un_favorite_item_failed,
						Toast.LENGTH_LONG);
				break;
			case 24:
				CommonUtil
						.toast(getApplicationContext(),
								R.string.tip_sina_weibo_share_success);
				break;
			case 25:
				CommonUtil
						.toast(getApplicationContext(),
								R.string.tip_facebook_share_success);
				break;
			case 26:
				CommonUtil
						.toast(getApplicationContext(),
								R.string.tip_renren_share_success);
				break;
			case 27:
				CommonUtil
						.toast(getApplicationContext(),
								R.string.tip_qq_share_success);
				break;
			case 28:
				CommonUtil.toast(getApplicationContext(),
						R.string.tip_tencent_weibo_share_success);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Heap tuning runs before super.onCreate: target utilization 0.75 and a minimum heap of
		// 5,242,880 bytes (5 MiB).
		VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);
		VMRuntime.getRuntime().setMinimumHeapSize(5242880L);
		super.onCreate(savedInstanceState);
		global = (Global) getApplication();
		// Adds this activity to Global's stack; onDestroy removes it through destoryActivity.
		global.pushActivity(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (global == null) {
			global = (Global) getApplication();
		}
		// With a service already known, this activity becomes its message listener only for a
		// logged-in user. Otherwise it asks Global to call onServiceChange once a service is
		// bound.
		if (service != null) {
			if (!isAnonymous()) {
				service.setNotifyReceiveListener(this);
			}
		} else {
			global.setOnServiceBindListener(this);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 7 goes only to the Tencent Weibo helper and is dropped when that helper is
		// null; every other code gets the default handling.
		if (requestCode == 7) {
			if (tencentWeiboAssistant != null) {
				tencentWeiboAssistant.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Screens that require login close when no user is set, and the analytics resume call is
		// then skipped.
		if (mustLogin() && global.getUser_2() == null) {
			finish();
		} else if (isAddStatistics()) {
			MobclickAgent.onResume(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (isAddStatistics()) {
			MobclickAgent.onPause(this);
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**是否进行统计**/
	protected boolean isAddStatistics() {
		return true;
	}
	
	/**是否需要强制登录系统才能访问**/
	protected boolean mustLogin() {
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// clearRecordState touches the record dialog's views, so it runs only when that dialog was
		// built; it also deletes an unsaved recording.
		if (recordDialog != null) {
			clearRecordState();
		}
		// Runs after the recordDialog check above, because it nulls that reference.
		clearMemory();
		global.destoryActivity(this);
		super.onDestroy();
		if (audioTool != null) {
			audioTool.destroy();
		}
		if (subAudioTool != null) {
			subAudioTool.destroy();
		}
	}
	
	/**
	 * Two independent audio tools, each created on demand by its getter and released in onDestroy;
	 * the record dialog keeps a separate instance of its own.
	 */
	private AudioTool audioTool;
	private AudioTool subAudioTool;
	
	public AudioTool getAudioTool() {
		if (audioTool == null) {
			audioTool = new AudioTool(this);
		}
		return audioTool;
	}
	
	public AudioTool getSubAudioTool() {
		if (subAudioTool == null) {
			subAudioTool = new AudioTool(this);
		}
		return subAudioTool;
	}
	
	/** 服务变更时回调 **/
	@Override
	public void onServiceChange(TalpicService talpicService) {
		// Global calls this whenever the bound service changes, possibly with null, and the
		// reference is stored even then.
		service = talpicService;
		if (talpicService != null && !isAnonymous()) {
			service.setNotifyReceiveListener(this);
		}
		// The version query calls the service, so it runs on a worker thread. Its result lands in
		// version and is handed to callBackHandler as code 4. Only subclasses returning true from
		// isNeedCheckNewVersion start it, and only until Global records a completed check.
		if (talpicService != null && isNeedCheckNewVersion() && !global.isCheckedVersion()) {
			new Thread(new Runnable() {
				public void run() {
					version = service.getNewestVersion();
					callHandler(4);
				}
			}).start();
		}
		if (talpicService != null) {
			bindServiceSuccess();
		}
	}
	
	protected void bindServiceSuccess() {
		
	}
	
	/**调用Handler**/
	public void callHandler(int type) {
		// Any thread may call this; callBackHandler acts only on code 4 and ignores others.
		callBackHandler.sendEmptyMessage(type);
	}
	
	public Global getGlobal() {
		return global;
	}
	
	/**判断服务是否连接上**/
	public boolean isServerConnected() {
		// Returns true only for a bound and initialised service. A bound but uninitialised service
		// triggers a toast, the reconnect dialog with its poll thread, and a reconnect through
		// Global. With no service it asks Global to bind. Both failing paths return false
		// immediately without waiting. Callers on worker threads reach the UI only through
		// handlers.
		boolean flag = false;
		if (service != null && service.isInited()) {
			flag = true;
		} else if (service != null) {
			tip(11);
			serverIsConnectingHandler.sendEmptyMessage(0);
			global.serviceReConnect(service);
		} else {
			Debuger.getInstance().e("BaseActivity.isServerConnected", "service is not bind!");
			global.bindService();
		}
		return flag;
	}
	
	/**
	 * Default reconnect hooks only toast; subclasses that override them replace the toast.
	 */
	protected void reconnectSuccess() {
		CommonUtil.toast(getApplicationContext(), R.string.tip_reconnect_success);
	}
	
	protected void reconnectTimeout() {
		CommonUtil.toast(getApplicationContext(), R.string.tip_reconnect_timeout);
	}
	
	public TalpicService getTalpicService() {
		return service;
	}
	
	/**判断当前Activity是否匿名使用**/
	public boolean isAnonymous() {
		// Anonymous means Global holds no user, so the answer changes after login or logout.
		return global.getUser_2() == null;
	}
	
	/**是否要绑定服务**/
	protected boolean shouldBindService() {
		return true;
	}
	
	/**是否需要检测新的升级版本**/
	protected boolean isNeedCheckNewVersion() {
		return false;
	}
	
	/**是否拦截返回键**/
	protected boolean interceptBackKey() {
		return true;
	}
	
	/**登录回调**/
	protected void loginCallback(TalpicModel.TM_User user, boolean isSuccess) {
		
	}
	
	/**注销回调**/
	protected void logoutCallback(boolean isSuccess) {
		
	}
	
	/**获取分类标签回调**/
	protected void getCategoryCallback(boolean isSuccess, List<TalpicC2S_Item.TCA_GetTagList.ItemTag> tagList) {
		
	}
	
	/**弹出提示**/
	public void tip(int tipType) {
		tipHandler.sendEmptyMessage(tipType);
	}
	
	/**清理内存**/
	private void clearMemory() {
		getPasswordDialog = null;
		recordDialog = null;
		loginRegisterDialog = null;
	}
	
	/**检测服务器连接线程**/
	private class CheckNetWorkConntectThread extends Thread {
		@Override
		public void run() {
			isCheckNetWork = true;
			boolean successed = false;
			int times = 0;
			// Polls every 200 ms. The loop ends after the 201st failed check, when times reaches
			// 201, so a timeout is reported after about 40.2 s of sleeping. An interrupt only cuts
			// one sleep short.
			while (times <= 200) {
				if (service != null && service.isInited()) {
					successed = true;
					break;
				} else {
					times++;
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (successed) { // 如果上面跳出循环时，表示服务重连成功
				serverIsConnectingHandler.sendEmptyMessage(SERVER_IS_CONNECT_SUCCESS);
			} else {
				serverIsConnectingHandler.sendEmptyMessage(SERVER_IS_CONNECT_TIMEOUT);
			}
			// Cleared last so the UI thread can start a new poller on the next failed connection
			// check.
			isCheckNetWork = false;
		}
	}
	
	protected void goBack() {
		finish();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event of Back is consumed, so a held key does not call goBack
		// repeatedly; subclasses opt out through interceptBackKey.
		if (interceptBackKey() && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/****************dialog record audio start****************/
	private ImageView recordState;
	private TextView audioTimeCount;
	private View operaAudioArea;
	private ProgressBar playProgressBar;
	private View recordReset, recordSave;
	private String dialogAudioPath;
	private AudioTool dialogRecordAudioTool;
	
	/**
	 * Record dialog states: 0 idle, 1 recording, 2 recorded and stopped, 3 playing, 4 paused.
	 * recordStateClick advances them and clearRecordState returns to 0.
	 */
	private int RECORD_DIALOG_AUDIO_STATE = 0;
	
	/**
	 * cancelAudioTimerTask cancels and nulls both, because a cancelled Timer or TimerTask cannot
	 * be scheduled again; recordStateClick then creates fresh ones.
	 */
	private Timer progressTimer = null;
	private TimerTask progressTask = null;
	
	public void showRecordDialog() {
		// The dialog and its views are looked up once; later calls just show it again, keeping the
		// current recording state.
		if (recordDialog == null) {
			recordDialog = new FullScreenDialog(this);
			recordDialog.setContentView(R.layout.record);
			recordDialog.setAnimations(R.style.Android_Animations_Right);
			recordDialog.show();
			recordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Save and every other dismissal end here. A saved recording is first reported
					// to recordAudioSuccess, then clearRecordState keeps the file but forgets its
					// path; otherwise the file is deleted. The tool is nulled after
					// clearRecordState, which may still need it to stop recording or playback.
					if (saveRecord && StringUtils.isNotEmpty(dialogAudioPath)) {
						recordAudioSuccess(dialogAudioPath);
					}
					clearRecordState();
					dialogRecordAudioTool = null;
				}
			});
			recordState = (ImageView) recordDialog.findViewById(R.id.recordState);
			audioTimeCount = (TextView) recordDialog.findViewById(R.id.audioTimeCount);
			operaAudioArea = recordDialog.findViewById(R.id.operaAudioArea);
			playProgressBar = (ProgressBar) recordDialog.findViewById(R.id.playProgressBar);
			recordReset = recordDialog.findViewById(R.id.recordReset);
			recordSave = recordDialog.findViewById(R.id.recordSave);
			recordState.setOnClickListener(dialogOnClickListener);
			recordReset.setOnClickListener(dialogOnClickListener);
			recordSave.setOnClickListener(dialogOnClickListener);
		} else {
			recordDialog.show();
		}
	}
	
	/**
	 * Unsaved recordings are deleted. A saved one stays on disk; its path and the save flag are
	 * cleared. Then any running recorder or player is stopped and the UI returns to state 0.
	 */
	private final void clearRecordState() {
		if (!saveRecord && StringUtils.isNotEmpty(dialogAudioPath)) {
			FileUtils.deleteFile(dialogAudioPath);
			dialogAudioPath = null;
		} else {
			saveRecord = false;
			dialogAudioPath = null;
		}
		// dialogRecordAudioTool is non-null whenever the state is not 0, since only
		// recordStateClick leaves state 0 and it creates the tool first.
		if (RECORD_DIALOG_AUDIO_STATE == 1) {
			dialogRecordAudioTool.stopRecorder();
		}
		if (RECORD_DIALOG_AUDIO_STATE == 3 || RECORD_DIALOG_AUDIO_STATE == 4) {
			dialogRecordAudioTool.stopMedia();
		}
		RECORD_DIALOG_AUDIO_STATE = 0;
		playProgressBar.setMax(0);
		playProgressBar.setProgress(0);
		audioTimeCount.setText(R.string.audio_time_0);
		// A tag of -1 makes the next recording tick show 0 before counting up.
		audioTimeCount.setTag(Integer.valueOf(-1));
		recordState.setImageResource(R.drawable.record_record);
		operaAudioArea.setVisibility(View.GONE);
		cancelAudioTimerTask();
	}
	
	/**
	 * Set by the Save button just before dismissing, read by the dismiss listener and reset by
	 * clearRecordState.
	 */
	private boolean saveRecord;
	
	/**录音成功后的回调**/
	protected void recordAudioSuccess(String audioPath) {
		
	}
	
	/**
	 * One button steps the state machine. 0 starts recording and the timer. 1 stops it and sets
	 * the bar's max from the file's length. 2 or 4 plays, with 2 restarting the bar from 0 and 4
	 * resuming. 3 pauses and stops the timer. Exceptions are printed and end the branch at the
	 * failing step.
	 */
	private final void recordStateClick() {
		if (dialogRecordAudioTool == null) {
			dialogRecordAudioTool = new AudioTool(this);
			dialogRecordAudioTool.setOnStateChangedListener(new OnStateChangedListener() {
				@Override
				public void onStateChanged(int state) {
					// When playback ends or stops, the button returns to play (state 2) if a
					// recording exists; a state of 6 also fills the bar to its max.
					if (state == PLAY_OVER || state == PLAY_STOP) {
						if (dialogAudioPath != null) {
							RECORD_DIALOG_AUDIO_STATE = 2;
							recordState.setImageResource(R.drawable.record_play);
						}
						if (state == 6) {
							playProgressBar.setProgress(playProgressBar.getMax());
						}
					}
				}
				
				@Override
				public void onError(int error) {
				}
			});
		}
		// Recreated here after cancelAudioTimerTask nulls them, since schedule rejects cancelled
		// instances.
		if (progressTimer == null) {
			progressTimer = new Timer();
		}
		if (progressTask == null) {
			progressTask = new RecorderDialogTask();
		}
		try {
			if (RECORD_DIALOG_AUDIO_STATE == 0) {
				dialogRecordAudioTool.recorder();
				RECORD_DIALOG_AUDIO_STATE = 1;
				recordState.setImageResource(R.drawable.record_stop);
				audioTimeCount.setText("00:00");
				playProgressBar.setMax(0);
				// Starting a new recording deletes the previous unsaved file.
				if (dialogAudioPath != null) {
					FileUtils.deleteFile(dialogAudioPath);
					dialogAudioPath = null;
				}
				// The 100 ms period drives RecorderDialogTask, which advances the elapsed-time
				// counter.
				progressTimer.schedule(progressTask, 100, 100);// 开启计时器
			} else if (RECORD_DIALOG_AUDIO_STATE == 1) {
				dialogRecordAudioTool.stopRecorder();
				dialogAudioPath = dialogRecordAudioTool.getRecordPath();
				// The length timeOfVoice reports becomes the bar's max; playback ticks then add
				// 100 per tick against it.
				int time = CameraTool.timeOfVoice(dialogAudioPath);
				audioTimeCount.setText(StringUtils.formatTime(time));
				playProgressBar.setMax(time);
				RECORD_DIALOG_AUDIO_STATE = 2;
				recordState.setImageResource(R.drawable.record_play);
				cancelAudioTimerTask();
				operaAudioArea.setVisibility(View.VISIBLE);
			} else if (RECORD_DIALOG_AUDIO_STATE == 2 || RECORD_DIALOG_AUDIO_STATE == 4) {
				if (RECORD_DIALOG_AUDIO_STATE == 2) {
					playProgressBar.setProgress(0);
				}
				dialogRecordAudioTool.playMedia(dialogAudioPath);
				RECORD_DIALOG_AUDIO_STATE = 3;
				recordState.setImageResource(R.drawable.record_pause);
				progressTimer.schedule(progressTask, 100, 100);// 开启计时器
			} else if (RECORD_DIALOG_AUDIO_STATE == 3) {
				dialogRecordAudioTool.pauseMedia();
				RECORD_DIALOG_AUDIO_STATE = 4;
				recordState.setImageResource(R.drawable.record_play);
				cancelAudioTimerTask();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null checks let this run when nothing is scheduled, as it does from clearRecordState and
	 * from the tick limits.
	 */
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
	
	private class RecorderDialogTask extends TimerTask {
		@Override
		public void run() {
			// Timer threads must not touch views, so each tick posts its work to handler, which
			// runs on the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// While recording, the elapsed time lives in the counter's tag: -1 becomes 0,
					// then each tick adds 100, capped at 300000. Tick n therefore shows (n-1)*100,
					// so the 3001st tick reaches 300000 and stops the timer.
					if (RECORD_DIALOG_AUDIO_STATE == 1) {
						Object tag = audioTimeCount.getTag();
						int time = 0;
						if (tag != null && tag instanceof Integer) {
							time = (Integer) tag;
						}
						if (time < 0) {
							time = 0;
						} else {
							time += 100;
						}
						if (time > 300000) {
							time = 300000;
						}
						audioTimeCount.setTag(Integer.valueOf(time));
						audioTimeCount.setText(StringUtils.formatTime(time));
						if (time >= 300000) {
							cancelAudioTimerTask();
						}
					} else if (RECORD_DIALOG_AUDIO_STATE == 3) {
						// During playback the bar moves 100 per tick and is clamped to max, and
						// reaching max ends the timer. With a max of 2500, the 25th tick from 0
						// fills it.
						int progress = playProgressBar.getProgress() + 100;
						int max = playProgressBar.getMax();
						if (progress > max) {
							progress = max;
						}
						playProgressBar.setProgress(progress);
						if (progress >= max) {
							cancelAudioTimerTask();
						}
					}
				}
			});
		}
	}
	
	/****************dialog record audio end****************/
	/**************login register dialog start**************/
	private ViewPager viewpager;
	private View indicator;
	private int loginRegisterIndicatorStartLocation;
	/**
	 * Set false before a programmatic page change so the resulting onPageSelected skips the slide;
	 * that callback sets it back to true.
	 */
	private boolean loginRegisterAnimate = true;
	
	public void showLoginRegisterDialog() {
		showLoginRegisterDialog(0);
	}
	
	/**0表示显示登录，1表示显示注册**/
	public void showLoginRegisterDialog(int indicatorFlag) {
		if (loginRegisterDialog == null) {
			// -1 marks a freshly built dialog whose indicator has not moved yet.
			loginRegisterIndicatorStartLocation = -1;
			loginRegisterDialog = new FullScreenDialog(this);
			loginRegisterDialog.setContentView(R.layout.login_register);
			loginRegisterDialog.setAnimations(R.style.Android_Animations_Left);
			viewpager = (ViewPager) loginRegisterDialog.findViewById(R.id.viewpager);
			indicator = loginRegisterDialog.findViewById(R.id.loginRegisterIndicator);
			final TextView loginBtn = (TextView) loginRegisterDialog.findViewById(R.id.loginBtn);
			final TextView registerBtn = (TextView) loginRegisterDialog.findViewById(R.id.registerBtn);
			View loginRegisterMenuBack = loginRegisterDialog.findViewById(R.id.loginRegisterMenuBack);
			LoginRegisterViewPagerAdapter pagerAdapter = new LoginRegisterViewPagerAdapter(this, null);
			pagerAdapter.setTalpicService(service);
			viewpager.setAdapter(pagerAdapter);
			viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// end is the offset from the indicator's laid-out left edge to the chosen
					// button. The animation slides from the last offset to end, and fillAfter
					// keeps it there. Example: indicator left 0 and register button left 200, so
					// selecting page 1 animates from 0 to 200.
					if (loginRegisterIndicatorStartLocation == -1) {
						loginRegisterIndicatorStartLocation = 0;
					}
					int end = 0;
					if (position == 0) {
						end = loginBtn.getLeft() - indicator.getLeft();
					} else if (position == 1) {
						end = registerBtn.getLeft() - indicator.getLeft();
					}
					if (loginRegisterAnimate && loginRegisterIndicatorStartLocation != end) {
						TranslateAnimation animation = new TranslateAnimation(loginRegisterIndicatorStartLocation, end, 0, 0);
						animation.setDuration(200);
						animation.setFillAfter(true);
						indicator.clearAnimation();
						indicator.startAnimation(animation);
						loginRegisterIndicatorStartLocation = end;
					}
					loginRegisterAnimate = true;
					// The active tab gets its own colour and the other goes to light gray
					// (242,242,242).
					if (position == 0) {
						loginBtn.setTextColor(Color.rgb(248, 127, 13));
						registerBtn.setTextColor(Color.rgb(242, 242, 242));
					} else {
						registerBtn.setTextColor(Color.rgb(80, 180, 240));
						loginBtn.setTextColor(Color.rgb(242, 242, 242));
					}
				}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			loginBtn.setOnClickListener(dialogOnClickListener);
			registerBtn.setOnClickListener(dialogOnClickListener);
			loginRegisterMenuBack.setOnClickListener(dialogOnClickListener);
			if (indicatorFlag == 0) {
				loginBtn.setTextColor(Color.rgb(248, 127, 13));
				registerBtn.setTextColor(Color.rgb(242, 242, 242));
			} else {
				registerBtn.setTextColor(Color.rgb(80, 180, 240));
				loginBtn.setTextColor(Color.rgb(242, 242, 242));
			}
			loginRegisterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onLoginRegisterDialogDismiss();
				}
			});
			loginRegisterDialog.show();
		} else {
			loginRegisterDialog.show();
		}
		// Each call re-anchors the indicator by layout rule to the requested button and resets the
		// offset to 0, discarding any earlier translation.
		indicator.clearAnimation();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
		if (indicatorFlag == 0) {// 登录的index
			if (lp.getRules()[RelativeLayout.ALIGN_LEFT] != R.id.loginBtn) {
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.loginBtn);
			}
			loginRegisterIndicatorStartLocation = 0;
		} else {// 注册的index
			if (lp.getRules()[RelativeLayout.ALIGN_LEFT] != R.id.registerBtn) {
				lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.registerBtn);
			}
			loginRegisterIndicatorStartLocation = 0;
		}
		// onPageSelected fires only on an actual page change, so the flag is lowered only then; if
		// the page already matches, it stays true.
		if (indicatorFlag != viewpager.getCurrentItem()) {
			loginRegisterAnimate = false;
			viewpager.setCurrentItem(indicatorFlag);
		}
	}
	
	/**
	 * After login or registration a user exists, so this activity becomes the service's message
	 * listener. Dismissing the dialog then runs onLoginRegisterDialogDismiss.
	 */
	public void loginOrRegisterSuccess() {
		if (!isAnonymous()) {
			service.setNotifyReceiveListener(this);
		}
		if (loginRegisterDialog != null) {
			loginRegisterDialog.dismiss();
		}
	}
	
	/**登录注册dialog关闭回调**/
	protected void onLoginRegisterDialogDismiss() {
		
	}
	/**************login register dialog end**************/
	/**************get password start**************/
	public void getPasswordDialog() {
		if (getPasswordDialog == null) {
			getPasswordDialog = new FullScreenDialog(this);
			getPasswordDialog.setContentView(R.layout.get_password);
			getPasswordDialog.setAnimations(R.style.Android_Animations_Alpha);
			getPasswordDialog.show();
			// The e-mail field is kept for the confirm handler, which reads it on each press.
			userEmailTxt = (EditText) getPasswordDialog.findViewById(R.id.userEmailTxt);
			getPasswordDialog.findViewById(R.id.cancelBtn).setOnClickListener(dialogOnClickListener);
			getPasswordDialog.findViewById(R.id.confirmBtn).setOnClickListener(dialogOnClickListener);
		} else {
			getPasswordDialog.show();
		}
	}
	/**************get password end**************/
	
	/**********************dialogOnClickListener start************************/
	private View.OnClickListener dialogOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.recordState:
				recordStateClick();
				break;
			case R.id.confirmBtn:
				// An invalid address only toasts. A valid one shows the progress dialog and calls
				// forgetPassword on a worker thread, since isServerConnected and the service call
				// must stay off the UI thread.
				final String userEmailStr = userEmailTxt.getText().toString().trim();
				if (StringUtils.isEmail(userEmailStr)) {
					if (getPasswordTipDialog == null) {
						getPasswordTipDialog = new ProgressDialog(BaseActivity.this);
						getPasswordTipDialog.setTitle(R.string.tip);
						getPasswordTipDialog.setMessage(getString(R.string.validate_email_ing));
					}
					getPasswordTipDialog.show();
					new Thread() {
						@Override
						public void run() {
							// Stays 0 when the server is not connected, so only the progress
							// dialog is dismissed with no result toast; isServerConnected has
							// already shown its own tip.
							int string = 0;
							if (isServerConnected()) {
								TalpicModel.TM_Result_Code code = service.forgetPassword(userEmailStr);
								if (code == TalpicModel.TM_Result_Code.SUCCESS) {
									string = R.string.get_password_success;
								} else if (code == TalpicModel.TM_Result_Code.USER_NOT_EXIST) {
									string = R.string.get_password_failed_user_not_exist;
								} else {
									string = R.string.get_password_failed;
								}
							}
							final int tipString = string;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getPasswordTipDialog.dismiss();
									if (tipString > 0) {
										CommonUtil.toast(BaseActivity.this, tipString);
									}
								}
							});
						}
					}.start();
				} else {
					CommonUtil.toast(BaseActivity.this, R.string.email_input_error);
				}
				break;
			case R.id.cancelBtn:
				getPasswordDialog.dismiss();
				break;
				//--------------------login_register----------------
			case R.id.loginBtn:
				if (viewpager != null) {
					viewpager.setCurrentItem(0);
				}
				break;
			case R.id.registerBtn:
				if (viewpager != null) {
					viewpager.setCurrentItem(1);
				}
				break;
			case R.id.loginRegisterMenuBack:
				loginRegisterDialog.dismiss();
				break;
			// Reset deletes an unsaved recording and returns the dialog to idle without closing
			// it.
			case R.id.recordReset:
				clearRecordState();
				break;
			case R.id.recordSave:
				// The flag is set before dismiss so the dismiss listener keeps the file and
				// reports its path.
				saveRecord = true;
				recordDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};
	/***********************dialogOnClickListener end*************************/
	
	/**收到新消息后回调**/
	@Override
	public void onMessageReceived(List<TalpicModel.TM_Message> messageList) {
		// Nothing is shown, counted or stored for an empty batch or when no user is logged in.
		if (messageList.isEmpty() || isAnonymous()) {
			return;
		}
		// Notifications default to on when the setting is absent, and subclasses opt out through
		// registerPushMessageToNotifyBar. The count update and local save happen either way.
		String notify = global.getSetting("MESSAGE_NOTIFY_KEY", "MESSAGE_NOTIFY_VALUE_ON");
		boolean pushSign = registerPushMessageToNotifyBar()
				&& notify.equals("MESSAGE_NOTIFY_VALUE_ON");
		if (pushSign) {
			global.pushMessageOnNotifyBar(messageList); // 推送通知
		}
		global.computeMessageCount(messageList);
		// 保存消息到本地
		TalpicMessageDAOImpl talpicMessageDao = (TalpicMessageDAOImpl)TalpicMessageDAOImpl.getInstance(this);
		// Every message is keyed by the current user's id as a string.
		long currendUserId = global.getUser_2().getFUid();
		String keyId;
		TalpicMessage msg;
		for (TalpicModel.TM_Message m : messageList) {
			keyId = String.valueOf(currendUserId);
			msg = TalpicMessage.cloneFrom(m);
			msg.setKeyId(keyId);
			// Chat messages are stored with type 10 through saveChat; all others are stored with
			// type 12 and state 1 through saveMessage.
			if (m.getFType() == TalpicModel.TM_Message.Type.Chat) {
				msg.setMsgType(10);
				talpicMessageDao.saveChat(currendUserId, msg, 1);
			} else {
				msg.setMsgType(12);
				msg.setState(1);
				talpicMessageDao.saveMessage(keyId, msg);
			}
		}
	}
	
	/**是否推送消息到通知栏**/
	protected boolean registerPushMessageToNotifyBar() {
		return true;
	}
	
	/**
	 * onActivityResult forwards request code 7 to this helper when it is non-null.
	 */
	public TencentWeiboAssistant tencentWeiboAssistant;
}
