/*
 * Acts as the app-wide Application object and the shared state for all screens. On start it
 * installs the uncaught-exception handler, chooses external storage or the internal cache as the
 * base path, prunes cached files on a background thread, and loads the device-keyed preference
 * sets. The bound TalpicService arrives through mServiceConn and is passed on to one
 * OnServiceBindListener. Unread private-message and notice counts are kept here, and one
 * OnMessageCountChangeListener is told when they change. setUser must run before the favorite and
 * follow lookups, because those sets are keyed by the user's uid. popAllActivity finishes every
 * tracked activity, clears state through recycle(), stops both services and kills the process.
 */
package com.bravifen.base;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.bravifen.R;
import com.bravifen.activity.ChatActivity;
import com.bravifen.activity.MessagesActivity;
import com.bravifen.data.BravifenPreferenceManager;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.data.database.impl.TalpicMessageDAOImpl;
import com.bravifen.exception.UnCatchHandler;
import com.bravifen.listener.OnMessageCountChangeListener;
import com.bravifen.listener.OnServiceBindListener;
import com.bravifen.model.TalpicData;
import com.bravifen.model.protoBuf.TalpicC2S_Item;
import com.bravifen.model.protoBuf.TalpicC2S_Misc;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.service.MediaService;
import com.bravifen.service.TalpicService;
import com.bravifen.util.FileUtils;
import com.bravifen.util.StringUtils;
import com.bravifen.util.TimeUtil;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class Global extends Application {
	/**
	 * Both statics are written in onCreate and keep their defaults of false and "" until then; the
	 * cleanup thread and StatFs read them.
	 */
	public static boolean HAS_SDCARD = false;
	public static String BASE_PATH = "";
	
	/**
	 * Type codes for freshTipCount: ALL recounts both numbers, and the other two recount only
	 * their own.
	 */
	public static final int FRESH_TIP_COUNT_TYPE_ALL = 0;
	public static final int FRESH_TIP_COUNT_TYPE_PRIVATE_MESSAGE = 1;
	public static final int FRESH_TIP_COUNT_TYPE_NOTICE = 2;
	
    /**
     * Set by mServiceConn when the service connects and set to null when it disconnects, so it is
     * null until a bind succeeds.
     */
    protected TalpicService service;
    private Intent bindIntent;
    
    private TalpicModel.TM_User user;
    private boolean checkedVersion;
    /**
     * Stays -1 until setUserLoginType is called.
     */
    private int userLoginType = -1;
    private String userLoginID;
    private String userLoginPWD;
    private BravifenPreferenceManager prefs = null;
    /**
     * Used as a stack: the last element is the current activity. It is created lazily by
     * pushActivity, and Vector synchronizes each single call.
     */
    private Vector<Activity> activityList = null;
    private List<TalpicC2S_Item.TCA_GetTagList.ItemTag> tagList;
    /**
     * Built lazily by getTagNameById from tagList and rebuilt only while it is null or empty.
     */
    private Map<Integer, String> tagPairMap;
    private int API_LEVEL = 0;
    private String deviceId;
    private List<TalpicC2S_Misc.TCA_GetBanner.Banner> bannerList;
    private int bannerVersion;
    private NotificationManager notificationManager;
    private int privateMessageCount;
    private int noticeCount;
    /**
     * Holds the id the next notification will use, so notificationId - 1 is the last one posted.
     * The first pushMessageOnNotifyBar call resets the initial 1000 to 0.
     */
    private int notificationId = 1000;
    private Object tempData;

    /**
     * Always true here, so onCreate always installs UnCatchHandler.
     */
    private boolean recordUnCatchExcption = true;
    /**
     * Set and tested only inside startReConnection under the Global lock, so at most one reconnect
     * runs at a time.
     */
    private volatile boolean reConnectionIsRunning = false;
    
    private OnMessageCountChangeListener onMessageCountChangeListener;
    /**
     * Becomes true after either connection callback fires, and lets setOnServiceBindListener
     * replay the current service to a newly set listener.
     */
    private boolean bindHasReturn = false;
    /**
     * Result of the last bindService call; it decides whether bindService and recycle must unbind
     * first.
     */
    private boolean hasBindService = false;
    
    private OnServiceBindListener onServiceBindListener;
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// The handler is installed before anything else, so exceptions thrown later in onCreate
    	// already reach it.
    	if (recordUnCatchExcption) {
	    	UnCatchHandler unHandler = UnCatchHandler.getInstance();
	    	unHandler.init(this);
	    	Thread.setDefaultUncaughtExceptionHandler(unHandler);
    	}
    	
        // Mounted external storage sets BASE_PATH and HAS_SDCARD; otherwise the internal cache
        // directory is used.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	BASE_PATH = Environment.getExternalStorageDirectory().toString();
        	HAS_SDCARD = true;	
        } else {
        	BASE_PATH = getCacheDir().toString();
        	HAS_SDCARD = false;
        }
    	
		// 判断内存是否足够，若不够，删除语音和缓存图片所占的磁盘
		new Thread("Delete_Cache_Thread") {
			// Each start deletes the sign-audio and head-image folders and DAO records 9 and 8
			// without any condition, then decides from free space whether to wipe the whole app
			// folder.
			public void run() {
				FileUtils.deleteFolder(FileUtils.FOLDER_SIGN_AUDIO);
				FileUtils.deleteFolder(FileUtils.FOLDER_IMAGE_HEAD);
				
				TalpicDataDAOImpl.getInstance(Global.this).deleteData(9);
				TalpicDataDAOImpl.getInstance(Global.this).deleteData(8);
				
				// 根据剩余空间删除缓存
				long min_storage_size = 1024 * 1024 * 3;
				// 3 MB (3,145,728 bytes) is the free-space floor. 10 MB is the cache size that
				// permits a wipe, raised to 50 MB when an SD card is used.
				long min_allow_storage_size = 1024 * 1024 * 10;
				
				if (Global.HAS_SDCARD) {
					// With an SD card, the talpic folder under the internal cache dir is no longer
					// needed, so it is removed.
					String cachePath = getCacheDir().toString();
					FileUtils.deleteFolder(cachePath + "/talpic");
					
					min_allow_storage_size = 1024 * 1024 * 50;
				}
				
				// StatFs is opened on BASE_PATH, so it measures the same volume chosen above.
				StatFs sf = new StatFs(Global.BASE_PATH);
				long blockSize = sf.getBlockSize();      		// SD卡的Block大小
				long availableBlocks = sf.getAvailableBlocks(); // 返回SD卡中剩余有效存储的Block数目
				// Example: 4096-byte blocks × 500 free blocks = 2,048,000 bytes, which is not
				// above 3,145,728, so the whole APP_BASE_PATH is deleted.
				long availableMemory = blockSize * availableBlocks;
               
                if (availableMemory <= min_storage_size) {
                	// 删除应用编辑的所有缓存文件，因为已经空间已经不够了
                	FileUtils.deleteFolder(FileUtils.APP_BASE_PATH);
                } else {
                	try {
		       			long blockCount = sf.getBlockCount();			// 返回SD卡中Block的数量
		       			long storageMemory = blockSize * blockCount;	// SD卡中储存器的总大小
		       			// Fraction of the volume that is still free, between 0 and 1.
		       			double scale = ((double) availableMemory) / storageMemory;
		       			
		       			// 只有当缓存达到最大缓存并且剩余空间小于10%才能清空缓存
		       			long fileSize = FileUtils.getFileSize(new File(FileUtils.APP_BASE_PATH));
		       			// Both conditions must hold. Example: 200 MB free of 4 GB gives scale ≈
		       			// 0.049, and with a 60 MB cache on SD (≥ 50 MB) the folder is deleted;
		       			// with a 40 MB cache it is kept.
		       			if (fileSize >= min_allow_storage_size && scale <= 0.1d) {
		       				FileUtils.deleteFolder(FileUtils.APP_BASE_PATH);
		       			}
		       		} catch (FileNotFoundException e) {
		       			e.printStackTrace();
		       		} catch (IOException e) {
		       			e.printStackTrace();
		       		}
                }
			}
		}.start();
		
		// Loads the device-keyed "counter" and "guide" sets, which isOperationed and
		// isThisAvtitivyHelpViewed read whether or not anyone is logged in.
		if (prefs == null) {
			prefs = new BravifenPreferenceManager(this);
			prefs.load(getDeviceId_2(), "counter"); // 加载计数信息
			prefs.load(getDeviceId_2(), "guide");	// 加载引导显示记录
		}
		
		// Cached once here so getApiLevel returns 0 only before onCreate.
		API_LEVEL = Build.VERSION.SDK_INT;
		
		TimeUtil.init(getApplicationContext());
    }
    
    /**
     * 绑定服务
     * 
     * @return
     */
    public boolean bindService() {
    	// The intent is created once and reused for each rebind.
    	if (bindIntent == null) {
	    	bindIntent = new Intent(this, TalpicService.class);
    	}
    	
    	// Any earlier binding of mServiceConn is dropped first so the same connection is not bound
    	// twice; errors from unbinding are ignored.
    	if (hasBindService) {
    		try { unbindService(mServiceConn); } catch (Exception e) {}
    	}
    	// Binds through the application context. The return value only says the system accepted
    	// the request, and the service itself arrives later in mServiceConn.onServiceConnected.
    	hasBindService = getApplicationContext().bindService(bindIntent, mServiceConn, BIND_AUTO_CREATE);
        return hasBindService;
    }
    
    /**
     * 设置当服务绑定状态改变时的事件侦听器
     * 
     * @param onServiceBindListener
     */
    public void setOnServiceBindListener(OnServiceBindListener onServiceBindListener) {
    	// A new, different listener gets the current service right away, but only once a bind
    	// callback has already fired; the value may be null after a disconnect. Passing null
    	// removes the listener.
    	if (onServiceBindListener != null && onServiceBindListener != this.onServiceBindListener && bindHasReturn) {
    		onServiceBindListener.onServiceChange(service);
    	}
    	
    	if (this.onServiceBindListener != onServiceBindListener) {
			this.onServiceBindListener = onServiceBindListener;
		}
    }
    
    /** 获取服务 */
    public TalpicService getService() {
    	return service;
    }
    
    /**
     * Recounts unread items from the message DAO on a worker thread and publishes any change to
     * the listener.
     */
    private class FreshRunnable implements Runnable {
    	private int freshTipType;
    	public void setFreshTipType(int freshTipType) {
    		this.freshTipType = freshTipType;
    	}
    	
		@Override
		public void run() {
			// Locks the same monitor as the synchronized methods of Global, so a recount never
			// interleaves with computeMessageCount or pushMessageOnNotifyBar. The listener runs on
			// this worker thread while the lock is held.
			synchronized (Global.this) {
			int privateMessageCount = Global.this.privateMessageCount;
			int noticeCount = Global.this.noticeCount;
			
			// No user means both counts become zero. With NOTICE only, the private count keeps its
			// current value, and the reverse holds for PRIVATE_MESSAGE.
			if (user != null) {
				if (freshTipType == FRESH_TIP_COUNT_TYPE_ALL || freshTipType == FRESH_TIP_COUNT_TYPE_PRIVATE_MESSAGE)
					privateMessageCount = TalpicMessageDAOImpl.getInstance(Global.this).getNoReadMessageCount(user.getFUid());
				
				if (freshTipType == FRESH_TIP_COUNT_TYPE_ALL || freshTipType == FRESH_TIP_COUNT_TYPE_NOTICE)
					noticeCount = TalpicMessageDAOImpl.getInstance(Global.this).getNoReadNoticeCount(user.getFUid());
				
			} else {
				privateMessageCount = 0;
				noticeCount = 0;
			}
			
			// The listener is called only when at least one count actually changed.
			if (privateMessageCount != Global.this.privateMessageCount || noticeCount != Global.this.noticeCount) {
				if (privateMessageCount != Global.this.privateMessageCount) {
					Global.this.privateMessageCount = privateMessageCount;
				}
				
				if (noticeCount != Global.this.noticeCount) {
					Global.this.noticeCount = noticeCount;
				}
				
				if (onMessageCountChangeListener != null)
					onMessageCountChangeListener.onMessageCountChange();
			}
			}
		}
    }
    
    private FreshRunnable freshMessageCountRunable = null;
    
    /** 刷新私信 消息提示框，主要是通知页面更新私信提示 */
    public synchronized void freshTipCount(int freshTipType) {
    	// Each call starts its own thread. The field keeps only the latest runnable, so earlier
    	// ones may still be running.
    	freshMessageCountRunable = new FreshRunnable();
    	freshMessageCountRunable.setFreshTipType(freshTipType);
    	new Thread(freshMessageCountRunable).start();
    }
    
    public void setOnMessageCountChangeListener(OnMessageCountChangeListener l) {
    	this.onMessageCountChangeListener = l;
    }
    
    /**
     * 低内存时触发
     */
    @Override
    public void onLowMemory() {
    	// Drops entries that are null or finishing. i and size are stepped back after each remove
    	// so the element that slid into slot i is not skipped.
    	if (activityList != null) {
    		int size = activityList.size();
    		for (int i = 0; i < size; i++) {
    			Activity a = activityList.get(i);
    			if (a == null || a.isFinishing()) {
    				// 清除不存在的 Activity，通常由于系统没有即时回收对象而导致的内存不足，而这些对象在 Application 是可以避免的。
    				activityList.remove(a);
    				i--;
    				size--;
    			}
    		}
    	}
    	// Requests a collection and finalization after pruning, before the superclass handler
    	// runs.
    	System.gc();
    	System.runFinalization();
    	
    	super.onLowMemory();
    }
    
    /**
     * 计算消息数。按类型将获取的消息分别累加到私信数和提示数
     * 
     * @param messageList
     */
    public synchronized void computeMessageCount(List<TalpicModel.TM_Message> messageList) {
    	// Null or empty lists change nothing and do not notify the listener.
    	if (messageList == null || messageList.isEmpty())
    		return;
    	
    	// Chat messages add to the private count and every other type adds to the notice count.
    	// For example, two Chat messages and one Comment give +2 and +1. The listener is called on
    	// the caller's thread.
    	for (TalpicModel.TM_Message m : messageList) {
    		if (m.getFType() == TalpicModel.TM_Message.Type.Chat) {
    			privateMessageCount++;
    		} else {
    			noticeCount++;
    		}
    	}
    	// 通知当前页面刷新消息提示
    	if (onMessageCountChangeListener != null)
    		onMessageCountChangeListener.onMessageCountChange();
    }
    
    /**
     * 设置私信数
     * @param privateMessageCount
     */
    public void setPrivateMessageCount(int privateMessageCount) {
    	// Negative values are ignored and leave the count unchanged.
    	if (privateMessageCount >= 0) {
    		this.privateMessageCount = privateMessageCount;
    	}
    }
    
    /**
     * 设置提示总数
     * @param noticeCount
     */
    public void setNoticeCount(int noticeCount) {
    	if (noticeCount >= 0) {
    		this.noticeCount = noticeCount;
    	}
    }
    
    /** 获取私信总数 */
    public int getPrivateMessageCount() {
    	return privateMessageCount;
    }
    
    /** 获取提示总数 */
    public int getNoticeCount() {
    	return noticeCount;
    }
    
    /** 获取提示与私信的总数 */
    public int getAllNotifyCount() {
    	return noticeCount + privateMessageCount;
    }
    
    /**
     * 在系统工具栏里面推送消息。
     * 
     * @param messages
     */
    public synchronized void pushMessageOnNotifyBar(List<TalpicModel.TM_Message> messages) {
    	// messages must be non-null; an empty list posts nothing.
    	int size = messages.size();
    	if (size == 0) {
    		return;
    	}
    	
    	// The number shown adds the new messages to the counts already known. Example: 1 new
    	// message with counts 2 and 1 gives 4.
    	size += privateMessageCount + noticeCount;
    	// The manager is fetched on first use and the id sequence restarts at 0.
    	if (notificationManager == null) {
    		notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    		notificationId = 0;
    	}
    	
    	// The previous notification is cancelled so at most one from this method stays visible.
    	if (notificationId > 0) {
    		notificationManager.cancel(notificationId - 1);
    	}
    	
    	Notification myInfoNotification = new Notification(R.drawable.icon_small, getString(R.string.notify_bar_tip_new_message), System.currentTimeMillis());
		myInfoNotification.defaults = Notification.DEFAULT_SOUND;	// 声音
		myInfoNotification.flags |= Notification.FLAG_AUTO_CANCEL;	// 当点过之后消失
		myInfoNotification.number = size;
		
		Intent intent = new Intent(getApplicationContext(), MessagesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	
    	String description = null;
    	// A single message text appears only when exactly one new message arrives and both counts
    	// are 0; anything more shows the count string.
    	if (size > 1) {
    		description = String.format(getString(R.string.notify_bar_tip_message_count), size);
    	} else {
    		// A chat message opens ChatActivity with a TM_User built from the sender's uid, plus
    		// the name when it is not empty.
    		TalpicModel.TM_Message m = messages.get(0);
    		if (m.getFType() == TalpicModel.TM_Message.Type.Chat) {
    			description = String.format(getString(R.string.notify_bar_tip_somebody_send_to_you), m.getFFromName());
    			
    			TalpicModel.TM_User.Builder userBuilder = TalpicModel.TM_User.newBuilder();
    			userBuilder.setFUid(m.getFFrom());
    			if (StringUtils.isNotEmpty(m.getFFromName())) userBuilder.setFName(m.getFFromName());
    			
    			intent.setClass(getApplicationContext(), ChatActivity.class);
    			intent.putExtra("INTENT_USER_INFO", userBuilder.build());
    		} else {
    			// Other types open MessagesActivity with INIT_OPEN_PAGE_NUMBER set to 1. A type
    			// not matched here leaves description null.
    			if (m.getFType() == TalpicModel.TM_Message.Type.Notify) {
    				description = m.getFFromName() + getString(R.string.follow_you);
    			} else if (m.getFType() == TalpicModel.TM_Message.Type.Comment) {
    				description = m.getFFromName() + getString(R.string.comment_you_work);
    			} else if (m.getFType() == TalpicModel.TM_Message.Type.Comment_Reply) {
    				description = m.getFFromName() + getString(R.string.reply_you);
    			}
    			
    			intent.putExtra("INIT_OPEN_PAGE_NUMBER", 1);
    		}
    	}
    	
    	// The fixed request code and FLAG_UPDATE_CURRENT make each post reuse one PendingIntent,
    	// replacing the extras of the earlier one.
    	PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
				R.string.tip, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		myInfoNotification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name),
				description, pendingIntent);
		// The id is used and then advanced, keeping notificationId - 1 pointing at the live
		// notification.
		notificationManager.notify(notificationId, myInfoNotification);
		notificationId++;
    }
    
    /**
     * 清除工具栏上的消息信息
     */
    public synchronized void clearNotificationBar() {
    	// Cancels the last posted notification and restarts ids at 0; nothing happens before the
    	// first push.
    	if (notificationManager != null && notificationId > 0) {
    		notificationManager.cancel(notificationId - 1);
    		notificationId = 0;
    	}
    }
    
    /** 获取系统的API LEVEL */
    public int getApiLevel() {
    	return API_LEVEL;
    }
    
    /**
	 * 服务重新连接的
	 * 
	 * @param service
	 */
    public void serviceReConnect(final TalpicService service) {
    	// 重连可能耗时较长，因此放在子线程中执行
    	new Thread("Service_Reconnect_Thread") {
    		// This synchronized locks the Thread object, not Global. Mutual exclusion comes from
    		// startReConnection, so a second call made while one is running simply ends.
    		public synchronized void run() {
    			if (startReConnection()) {
    				service.reConnection();
    				reConnectionIsRunning = false;
    			}
    		};
    	}.start();
    }
    
    /**
     * Atomic test-and-set under the Global lock: the first caller gets true and later callers get
     * false until the flag is cleared.
     */
    private synchronized boolean startReConnection() {
    	if (reConnectionIsRunning) return false;
    	reConnectionIsRunning = true;
    	return true;
    }
    
    /**
     * 设置用户
     * @param user
     */
    public void setUser(TalpicModel.TM_User user) {
    	// A non-null user loads that uid's "favorite" and "follow" sets and starts a full recount.
    	// Null clears both counts directly without notifying the listener. prefs must already
    	// exist.
    	this.user = user;
    	if (this.user != null) {
    		prefs.load(String.valueOf(this.user.getFUid()), "favorite");
    		prefs.load(String.valueOf(this.user.getFUid()), "follow");
    		
    		freshTipCount(FRESH_TIP_COUNT_TYPE_ALL);
    	} else {
    		privateMessageCount = 0;
    		noticeCount = 0;
    	}
    }

	/**
	 * 获取当前用户
	 * 
	 * @return
	 */
	public TalpicModel.TM_User getUser_2() {
		return user;
	}

	/**
	 * 设置用户登陆时的ID
	 * @param userLoginID
	 */
	public void setUserLoginID(String userLoginID) {
		this.userLoginID = userLoginID;
	}

	/**获取用户登陆时的ID*/
	public String getUserLoginID() {
		return userLoginID;
	}

	/**设置用户登陆时的密码*/
	public void setUserLoginPWD(String userLoginPWD) {
		this.userLoginPWD = userLoginPWD;
	}

	/**获取用户登陆时的密码*/
	public String getUserLoginPWD() {
		return userLoginPWD;
	}

	/**设置用户登陆类型*/
	public void setUserLoginType(int userLoginType) {
		this.userLoginType = userLoginType;
	}

	/**获取用户登陆类型*/
	public int getUserLoginType() {
		return userLoginType;
	}

	/**获取是否已经检测过版本更新信息*/
	public boolean isCheckedVersion() {
		return checkedVersion;
	}

	/**设置已经检测过版本更新信息*/
	public void setCheckedVersion(boolean checkedVersion) {
		this.checkedVersion = checkedVersion;
	}

    /**
     * 弹出所有Activity
     */
    public void popAllActivity() {
    	// Finishes activities from the top of the stack down, then clears state, stops both
    	// services and kills this process, so the call does not come back to normal flow.
    	while (activityList != null && !activityList.isEmpty()) {
    		Activity activity = currentActivity();
    		activity.finish();
    		activityList.remove(activity);
    	}
    	
    	recycle();
    	
		stopService(new Intent(this, TalpicService.class));
		stopService(new Intent(this, MediaService.class));
		android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /**
     * 弹出非指定Activity以外的Activity
     * @param act
     */
    public void popAllActivity(Activity act) {
    	if (activityList != null) {
    		
    		// act is removed first so the loop does not finish it. It is finished only after the
    		// services are stopped.
    		activityList.remove(act);
    		
			while (!activityList.isEmpty()) {
	    		Activity activity = currentActivity();
	    		activity.finish();
	    		activityList.remove(activity);
			}
    	}
    	
    	recycle();
    	
		stopService(new Intent(this, TalpicService.class));
		stopService(new Intent(this, MediaService.class));
		act.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /**
     * 添加Activity并生效
     * @param activity
     */
    public void pushActivity(Activity activity) {
    	if (activityList == null) {
    		activityList = new Vector<Activity>();
    	}
    	
    	// Duplicates are not checked, so one activity pushed twice is stored twice.
    	activityList.add(activity);
    }
    
    /**
     * 销毁Activity
     * @param activity
     */
    public void destoryActivity(Activity activity) {
    	// Removes only the first matching entry.
    	if (activityList != null && !activityList.isEmpty()) {
    		activityList.remove(activity);
    	}
    }
    
    /**
     * 获取当前激活的 Activity
     * @return
     */
    public Activity currentActivity() {
        // Returns the most recently pushed activity, or null when none are tracked.
        return (activityList == null || activityList.isEmpty()) ? null : activityList.get(activityList.size() - 1);
    }
    
    /**
     * 获取图标和TAGS列表
     * @return
     */
    public List<TalpicC2S_Item.TCA_GetTagList.ItemTag> getTagList() {
    	/** 如果内存中的 tagList 如果为空，则从从数据库中获取TAG_LIST缓存 */
    	if (this.tagList == null || this.tagList.isEmpty()) {
    		// When the list in memory is empty, the stored record read by getData(3) is parsed as
    		// a TCA_GetTagList, and its tags are appended to the existing list or to a new
    		// ArrayList. If parsing fails, the current value is returned, which may be null.
    		TalpicData data = TalpicDataDAOImpl.getInstance(this).getData(3);
    		if (data != null) {
    			byte[] dts = data.getData();
	    		if (dts != null && dts.length > 0) {
	    			try {
	    				TalpicC2S_Item.TCA_GetTagList ts = TalpicC2S_Item.TCA_GetTagList.parseFrom(dts);
	    				List<TalpicC2S_Item.TCA_GetTagList.ItemTag> list = ts.getFTagsList();
	    				if (list != null && !list.isEmpty()) {
	    					if (this.tagList == null) {
	    						this.tagList = new ArrayList<TalpicC2S_Item.TCA_GetTagList.ItemTag>();
	    					}
	    					
	    					this.tagList.addAll(list);
	    				}
	    			} catch (InvalidProtocolBufferException e) {
	    				e.printStackTrace();
	    			}
	    		}
	    	}
    	}
    	
    	return this.tagList;
    }

    /**
     * 设置图标和TAG列表
     */
    public void setTagList(List<TalpicC2S_Item.TCA_GetTagList.ItemTag> tagList) {
    	this.tagList = tagList;
    }
    
    /**
     * 设置banner信息
     * @param list
     */
    public void setBannerList(List<TalpicC2S_Misc.TCA_GetBanner.Banner> list, int version) {
    	bannerList = list;
    	bannerVersion = version;
    }
    
    /** 获取系统缓存中的 Banner 列表 */
    public List<TalpicC2S_Misc.TCA_GetBanner.Banner> getBannerList() {
    	return bannerList;
    }
    
    /**
     * 获取缓存中的 Banner 版本号
     * @return
     */
    public int getBannerVersion() {
    	return bannerVersion;
    }
    
    /**
     * 通过ID获取名称
     * @param id
     * @return
     */
    public String getTagNameById(int id) {
    	if (tagPairMap == null || tagPairMap.isEmpty()) {
    		tagPairMap = new HashMap<Integer, String>();
    		// The language is read only when the map is built, so a locale change is not reflected
    		// until the map is rebuilt.
    		boolean isCn = Locale.getDefault().getLanguage().startsWith("zh");
    		
    		// Reads the field directly rather than getTagList, so the stored cache is not
    		// consulted. A null list leaves the map empty, and the map is rebuilt on the next
    		// call.
    		if (tagList != null) {
	    		for (TalpicC2S_Item.TCA_GetTagList.ItemTag tag : tagList) {
	    			if (isCn) {
	    				tagPairMap.put(tag.getFId(), tag.getFNameCn());
	    			} else {
	    				tagPairMap.put(tag.getFId(), tag.getFNameEn());
	    			}
	    		}
    		}
    	}
    	
    	String categoryName = null;
    	if (tagPairMap != null) {
    		categoryName = tagPairMap.get(id);
    	}
    	
    	// Unknown ids and empty names both fall back to R.string.unKnow.
    	if (StringUtils.isEmpty(categoryName)) {
    		categoryName = getString(R.string.unKnow);
    	}
    	
    	return categoryName;
    }
    
    /**
     * 获取设备的ID，用于在用户未登陆时按设备保存本地的操作信息
     */
    public String getDeviceId_2() {
    	// Cached after the first non-null answer. A null result from TelephonyManager is asked for
    	// again on the next call.
    	if (deviceId == null) {
	    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    	deviceId = tm.getDeviceId();
    	}
    	
    	return deviceId;
    }

    /**
	 * 判断某一张图片在本地是否被操作过，其中包括喜欢，不喜欢
	 * 
	 * @param tid
	 * @return 如果操作过返回true，否则返回false
	 */
    public boolean isOperationed(String tid) {
    	// Keyed by device id, so these marks survive logout and are shared by all users on the
    	// device.
    	return prefs.exist(getDeviceId_2(), "counter", tid);
    }
    
    /**
     * 用户操作这张图片，例如：喜欢，不喜欢等等
     * @param tid
     */
    public void operation(String tid) {
    	prefs.put(getDeviceId_2(), "counter", tid);
    }
    
    /**
     * 移除用户操作过的TALPIC
     * @param tid
     */
    public void removeOperation(String tid) {
    	prefs.remove(getDeviceId_2(), "counter", tid);
    }
    
    /**
     * 用户是否喜欢这张图片
     * @param tid tid是该图片的ID
     * @return
     */
    public boolean isFavorite(String tid) {
    	// Favorites belong to the logged-in uid. Without a user, the check returns false and the
    	// add and remove calls do nothing.
    	if (user != null)
    		return prefs.exist(String.valueOf(user.getFUid()), "favorite", tid);
    	else
    		return false;
    }
    
    /**
     * 添加喜欢图片的ID
     */
    public void addFavorite(String tid) {
    	if (user != null)
    		prefs.put(String.valueOf(user.getFUid()), "favorite", tid);
    }
    
    /**
     * 移除某一个不喜欢的图片
     */
    public void removeFavorite(String tid) {
    	if (user != null)
    		prefs.remove(String.valueOf(user.getFUid()), "favorite", tid);
    }
    
    /**
     * 是否已经对当前用户关注
     * @param userName
     * @return
     */
    public boolean isFollow(String userName) {
    	// Names and ids share one "follow" set, with ids stored as decimal strings; for example,
    	// userId 42 is stored as "42".
    	if (user != null)
    		return prefs.exist(String.valueOf(user.getFUid()), "follow", userName);
    	else
    		return false;
    }
    
    /**
     * 是否已经对当前用户关注
     * @param userId
     * @return
     */
    public boolean isFollow(long userId) {
    	if (user != null)
    		return prefs.exist(String.valueOf(user.getFUid()), "follow", String.valueOf(userId));
    	else
    		return false;
    }
    
    /**
     * 添加关注的用户
     * @param userName
     */
    public void addFollow(String userName) {
    	if (user != null)
    		prefs.put(String.valueOf(user.getFUid()), "follow", userName);
    }
    
    /**
     * 添加关注的用户
     * @param userId
     */
    public void addFollow(long userId) {
    	if (user != null)
    		prefs.put(String.valueOf(user.getFUid()), "follow", String.valueOf(userId));
    }
    
    /**
     * 移除关注用户标识
     * @param userName
     */
    public void removeFollow(String userName) {
    	if (user != null)
    		prefs.remove(String.valueOf(user.getFUid()), "follow", userName);
    }
    
    /**
     * 移除关注用户标识
     * @param userId
     */
    public void removeFollow(long userId) {
    	if (user != null)
    		prefs.remove(String.valueOf(user.getFUid()), "follow", String.valueOf(userId));
    }
    
	/**
	 * 判断这个活动助手是否已经显示过一遍了
	 * @param activityName
	 * @return
	 */
	public boolean isThisAvtitivyHelpViewed(String activityName) {
		// Guide marks are keyed by device id, like the counter set.
		return prefs.exist(getDeviceId_2(), "guide", activityName);
	}
	
	/**
	 * 设置活动助手为已经显示过一遍了
	 * @param activityName
	 */
	public void activityHelpViewed(String activityName) {
		prefs.put(getDeviceId_2(), "guide", activityName);
	}
	
	/**
	 * 设置自定义信息
	 * @param key
	 * @param value
	 */
	public void setSetting(String key, String value) {
		// Delegates to prefs, so it requires that onCreate has run and that recycle has not yet
		// cleared prefs.
		prefs.setSetting(key, value);
	}
	
	/**
	 * 获取自定义信息
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public String getSetting(String key, String defaultValue) {
		return prefs.getSetting(key, defaultValue);
	}
	
	/**
	 * 设置临时数据
	 * @param tempData
	 */
	public void setTempData(Object tempData) {
		// One slot shared by the whole app; each set replaces the previous object.
		this.tempData = tempData;
	}
	
	/**
	 * 获取临时数据
	 * @return
	 */
	public Object getTempData() {
		return this.tempData;
	}
    
    /**
     * 服务邦定侦听
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        // Marks the bind as answered and passes null to the listener so it stops using the old
        // service.
        public void onServiceDisconnected(ComponentName name) {
        	bindHasReturn = true;
            service = null;
            
			if (onServiceBindListener != null) {
				onServiceBindListener.onServiceChange(service);
			}
        }

        public void onServiceConnected(ComponentName name, IBinder boundService) {
        	bindHasReturn = true;
            // The binder is cast to TalpicService.TalpicBinder, which works only for the
            // in-process TalpicService.
            service = ((TalpicService.TalpicBinder) boundService).getService();
            
			if (onServiceBindListener != null) {
				onServiceBindListener.onServiceChange(service);
			}
        }
    };
    
    /**
     * 释放资源
     */
    private void recycle() {
    	// Unbinds only if a bind was accepted, then drops the connection along with the user, tag,
    	// preference, activity and temp state. It is called only from popAllActivity, just before
    	// the process is killed.
    	if (mServiceConn != null) {
    		if (hasBindService) {
    			try { unbindService(mServiceConn); } catch (Exception e) {}
    		}
            mServiceConn = null;
        }
    	
        user = null;
        tagList = null;
        tagPairMap = null;
        prefs = null;
        activityList = null;
        tempData = null;
    }
}
