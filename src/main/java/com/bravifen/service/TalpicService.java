package com.bravifen.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.widget.Toast;

import com.bravifen.R;
import com.bravifen.base.Global;
import com.bravifen.data.database.impl.TalpicDataDAOImpl;
import com.bravifen.data.database.impl.TalpicMessageDAOImpl;
import com.bravifen.listener.net.ConnectionListener;
import com.bravifen.listener.net.OnMessageReceiveListener;
import com.bravifen.model.TalpicData;
import com.bravifen.model.TalpicMessage;
import com.bravifen.model.Version;
import com.bravifen.model.protoBuf.TalpicC2S_Item;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_CreateComment;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_CreateItem;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_DeleteItem;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_GetItemById;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_GetTagList.ItemTag;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_Item_Admin;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_LikeItem;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_QueryComment;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCA_UpdateItem;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCQ_CreateComment;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCQ_CreateItem;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCQ_DeleteItem;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCQ_GetItemById;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCQ_Item_Admin;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCQ_LikeItem;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCQ_QueryComment;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCQ_SearchItem;
import com.bravifen.model.protoBuf.TalpicC2S_Item.TCQ_UpdateItem;
import com.bravifen.model.protoBuf.TalpicC2S_Message;
import com.bravifen.model.protoBuf.TalpicC2S_Message.TCA_CleanOfflineMessage;
import com.bravifen.model.protoBuf.TalpicC2S_Message.TCA_GetOfflineMessage;
import com.bravifen.model.protoBuf.TalpicC2S_Message.TCA_SendChat;
import com.bravifen.model.protoBuf.TalpicC2S_Message.TCQ_CleanOfflineMessage;
import com.bravifen.model.protoBuf.TalpicC2S_Message.TCQ_GetOfflineMessage;
import com.bravifen.model.protoBuf.TalpicC2S_Message.TCQ_SendChat;
import com.bravifen.model.protoBuf.TalpicC2S_Misc;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCA_GetBanner;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCA_GetBanner.Banner;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCA_GetFile;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCQ_GetBanner;
import com.bravifen.model.protoBuf.TalpicC2S_Misc.TCQ_GetFile;
import com.bravifen.model.protoBuf.TalpicC2S_User;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_AddFollowers;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_ForgetPwd;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_GetUserAvatar;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_GetUserFans;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_GetUserFollowers;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_GetUserInfos;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_GetUserStatistics;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_Login;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_Logout;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_Ping;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_Register;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_RemoveFollowers;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_SearchUser;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_SetUserAudio;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_SetUserAvatar;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_SetUserInfo;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCA_SetUserName;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_AddFollowers;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_ForgetPwd;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_GetUserAvatar;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_GetUserFans;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_GetUserFollowers;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_GetUserInfos;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_GetUserStatistics;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_Login;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_Login.Type;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_Logout;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_Ping;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_Register;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_RemoveFollowers;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_SearchUser;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_SetUserAudio;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_SetUserAvatar;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_SetUserInfo;
import com.bravifen.model.protoBuf.TalpicC2S_User.TCQ_SetUserName;
import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.model.protoBuf.TalpicModel.TM_Comment;
import com.bravifen.model.protoBuf.TalpicModel.TM_Geo_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Item_Info;
import com.bravifen.model.protoBuf.TalpicModel.TM_Message;
import com.bravifen.model.protoBuf.TalpicModel.TM_Payload;
import com.bravifen.model.protoBuf.TalpicModel.TM_Result_Code;
import com.bravifen.model.protoBuf.TalpicModel.TM_Sex;
import com.bravifen.model.protoBuf.TalpicModel.TM_User;
import com.bravifen.net.TalpicClient;
import com.bravifen.util.AppConfigUtil;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.Debuger;
import com.bravifen.util.PhoneStatus;
import com.bravifen.util.StringUtils;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TalpicService extends Service {

	private OnMessageReceiveListener notifyReceiveListener;
	
	/**
	 * Listeners notified when no network information can be obtained.
	 */
	public List<ConnectionListener> conList = null;
	
	private TalpicClient client;
	private TalpicClient largeDataClient;

	private TalpicBinder binder = new TalpicBinder();
	private NetReceiver netReceiver;
	private HandlerThread netThread;
	
	private boolean isInit = false;
	private boolean serviceIsRun = false; 
	
	//用来检测用户是否需要重新登陆的定时检测器
	private Timer checkNetWorkTimer;
	private TimerTask checkNetWorkTask;
	private int checkTimes = 0;
	
	public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	private int networkType;

	private final int NET_WORK_WIFI = 1;
	private final int NET_WORK_MOBILE = 0;
	private final int NET_WORK_NONE = -1;
	
	/**
	 * The last seen SSID; null whenever there is no connection.
	 */
	private String wifiSsid;

	private Global global;
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		conList = new ArrayList<ConnectionListener>(0);
		serviceIsRun = true;
		global = (Global)getApplication();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system recreates the service after killing it and calls this again with a null
		// intent, which is ignored here.
		return START_STICKY;
	}

	/**
	 * Waits up to 100 × 200 ms = 20 s for both clients to initialise. The network receiver is
	 * registered only when both succeed.
	 */
	public boolean initNetWorkConnection() {
		initNetWorkInfo();
		
		// Existing clients are reused, and redial when they are not inited; only a missing one is created.
		if(!isInit || client == null || largeDataClient == null) {
			isInit = true;
			
			if (client == null ) {
		        client = new TalpicClient();
		    }
			
			if (largeDataClient == null ) {
				largeDataClient = new TalpicClient(3);
		    }
		} else {
			if (!client.isInited()) {
				client.reConnect();
			}
			if (!largeDataClient.isInited()) {
				largeDataClient.reConnect();
			}
		}
		
		int tryTime = 0 ;
		
		while (!client.isInited() || !largeDataClient.isInited()) {
	    	tryTime ++;
	    	try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	
	    	if(tryTime >= 100) {
	    		break;
	    	}
	    }
		
		boolean result = false;
		if(client.isInited() && largeDataClient.isInited()) {
			registerNetReceiver();
			result = true;
		} 
				
		return result;
	}

	@Override
	public void onDestroy() {
		// Cleared first so that a timer run already in progress returns without reconnecting.
		serviceIsRun = false;
		closeCheckNetWorkThread();
		if (client != null ) {
			logout(client);
			client.stop();
			client = null;
		}
		
		if (largeDataClient != null ) {
			logout(largeDataClient);
			largeDataClient.stop();
			largeDataClient = null;
		}
		
		unRegisterNetReceiver();
		
		super.onDestroy();
	}
	
	/**
	 * 定时查看当前的连接是否保持，如果中间断开了连接，那么就需要进行重新登陆操作
	 */
	public void openCheckNetWorkThread() {
		// A TimerTask that has been scheduled or cancelled cannot be scheduled again, so the old
		// timer and task are cancelled and both are rebuilt.
		if(checkNetWorkTimer == null) {
			checkNetWorkTimer = new Timer();
		} else {
			checkNetWorkTimer.cancel();
			checkNetWorkTimer = new Timer();
		}
		
		if(checkNetWorkTask == null) {
			checkNetWorkTask = new CheckNetWorkTimerTask();
		} else {
			checkNetWorkTask.cancel();
			checkNetWorkTask = new CheckNetWorkTimerTask();
		}
		// The first check runs 30 s after this call, then every 30 s.
		checkNetWorkTimer.schedule(checkNetWorkTask, 30000, 30000);
	}
	
	/**
	 * 关闭TimeTask后台任务线程，不进行数据请求的重连
	 */
	private void closeCheckNetWorkThread() {
		if(checkNetWorkTimer != null) {
			checkNetWorkTimer.cancel();
			checkNetWorkTimer = null;
		}
		if(checkNetWorkTask != null) {
			checkNetWorkTask.cancel();
			checkNetWorkTask = null;
		}
	}
	
	/**
	 * 后台定时标记任务类
	 * 定时询问后台用户当前状态，如果用户断开需要重新连接
	 */
	private final class CheckNetWorkTimerTask extends TimerTask {
		@Override
		public void run() {
			// A run may already be in progress at onDestroy, so each run checks this flag first.
			if(!serviceIsRun) {
				return;
			}
			synchronized(TalpicService.this) {
			// Even counts check client and odd counts check largeDataClient, so each client is
			// examined once every two runs, i.e. about every 60 s.
			int currentTimes = checkTimes;
			checkTimes ++;
			TalpicClient currentClient;
			int privilege;
			//轮流检测client和largeDataClient
			if(currentTimes % 2 == 0) {
				currentClient = client;
				// When the field is null, the fixed privilege 7 or 3 is passed so that
				// checkAndReconnectClientState stores the rebuilt client back into the matching
				// field.
				privilege = client != null? client.getFPrivilege():7;
			} else {
				currentClient = largeDataClient;
				privilege = largeDataClient != null? largeDataClient.getFPrivilege():3;
			}
			// Reconnect when the client is missing or not initialised, when it is not authed while
			// a user is held, or when it has sent no request for over 20 s (20000 ms). With the 30
			// s period, a client left idle is therefore checked on each of its turns.
			if(currentClient == null || !currentClient.isInited() || (!currentClient.isAuthed() && global.getUser_2() != null)
					|| (System.currentTimeMillis() - 
					currentClient.getLastRequestTime()) > 20000) {
				boolean state = checkAndReconnectClientState(currentClient, privilege);
				Debuger.getInstance().d("CheckNetWorkTimerTask", "CheckAndReconnectClientState : " + state);
			}
			}
		}
		
	}
	
	/**
	 * 检测当前网络状态是否连通，如果连通，则返回true，如果不连通，则尝试重新连接后台，并返回连接的结果
	 * false：连接失败
	 * true：连接成功
	 * @param currentClient
	 * @param privilege
	 * @return
	 */
	private boolean checkAndReconnectClientState(TalpicClient currentClient, int privilege) {
		// Returns true only if ping returns 1 or reLogin returns 0 or 1. Each path allows up to 10
		// retries (11 attempts), and each attempt may wait up to 300 × 200 ms = 60 s for
		// initialisation, so the calling thread can block for many minutes.
		boolean result = false;
		
		//如果Client为NULL，创建一个连接
		if(currentClient == null) {
			int retryCount = 0;
			boolean retryFlag;
			do {
				retryFlag = false;
				if(currentClient != null) {
					currentClient.stop();
				}
				// A fresh client is built on every attempt and written into its field before the
				// wait, so other callers see the new instance while it initialises.
				currentClient = new TalpicClient(privilege);
				currentClient.setNotifyReceiveListener(notifyReceiveListener);
				//7对应client，3对应largeDataClient
				if(privilege == 7) {
					client = currentClient;
				} else if(privilege == 3) {
					largeDataClient = currentClient;
				}
				int tryTime = 0 ;
				while (!currentClient.isInited()) {
			    	tryTime ++;
			    	try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			    	if(tryTime >= 300) {
			    		break;
			    	}
			    }
				if(currentClient.isInited()) {
					int reloginCode = reLogin(currentClient);
					//判断是否连接成功
					if(reloginCode == 0 || reloginCode == 1) {
						// The check timer is started only if it is absent; reConnection closes it
						// beforehand and reopens it afterwards itself.
						if(checkNetWorkTimer == null || checkNetWorkTask == null) {
							openCheckNetWorkThread();
						}
						result = true;
					} else {
						if(retryCount < 10) {
							retryCount++;
							retryFlag = true;
						}
					}
				}
			} while(retryFlag);
		} else {
			// -1 means "not initialised", so the ping is skipped and the full reconnect branch is
			// taken.
			int state = -1;
			if(currentClient.isInited()) {
				state = ping(currentClient);
			} 
			//如果当前的状态与初始化时的状态一致，则不操作
			if(state == 1) {
				result = true;
			} else {
				int retryCount = 0;
				boolean retryFlag;
				do {
					retryFlag = false;
					// state is set once before the loop and never updated, so a client that
					// answered 0 keeps retrying only the relogin and is never rebuilt here.
					if (state != 0 ) {
						//如果状态为-1，则连接不通，必须重新连接后台
						currentClient.stop();
						// Clearing the flag before reConnect makes the wait below block until the
						// reconnect completes, instead of passing on a stale true.
						currentClient.setInited(false);
						
						currentClient.reConnect();
						
						int tryTime = 0 ;
						while (!currentClient.isInited()) {
							tryTime ++;
							try {
								Thread.sleep(200);
							} catch ( InterruptedException e ) {
								e.printStackTrace();
							}
							if(tryTime >= 300) {
								break;
							}
						}
						if(currentClient.isInited()) {
							int reloginCode = reLogin(currentClient);
							//判断是否连接成功
							if(reloginCode == 0 || reloginCode == 1) {
								result = true;
							} else {
								if(retryCount < 10) {
									retryCount++;
									retryFlag = true;
								}
							}
						} 
					} else {
						//判断当前是否需要重新登陆后台
						int reloginCode = reLogin(currentClient);
						//判断是否连接成功
						if(reloginCode == 0 || reloginCode == 1) {
							result = true;
						} else {
							if(retryCount < 10) {
								retryCount++;
								retryFlag = true;
							}
						}
					}
				} while(retryFlag);
			} 
		}
		return result;
	}
	
	/**
	 * 使用保存的账号信息在指定的Client上重新登陆
	 * 0:表示不需要重新登陆
	 * -1:表示登陆失败
	 * 1:表示登陆OK
	 * @param currentClient
	 * @return
	 */
	private int reLogin(TalpicClient currentClient) {
		// 0 means no credentials were available and no login was tried. Callers count 0 as
		// success, so a client with no saved account passes the check.
		int loginResult = 0;
		
		String userLoginID;
		String userLoginPWD;
		int userLoginType;
		boolean needLogin = false;
		boolean withoutUserInfo = true; 
		// When a user is already held, withoutUserInfo stays true, so the server is asked not to
		// send user data and the held user is kept. Without a user it is false, and login fills in
		// the user.
		if(global.getUser_2() != null) {
			needLogin = true;
		} else {
			withoutUserInfo = false;
			userLoginID = global.getUserLoginID();
			userLoginPWD = global.getUserLoginPWD();
			userLoginType = global.getUserLoginType();
			
			// Credentials held in Global take priority; the saved preferences USER_ID, USER_PWD
			// and USER_ID_TYPE are used when any of the three is missing.
			if(StringUtils.isEmpty(userLoginID) || StringUtils.isEmpty(userLoginPWD) || userLoginType == -1) {
				SharedPreferences preference = AppConfigUtil.getConfigSharedPreferences(this);
				userLoginID = preference.getString("USER_ID", null);
				userLoginPWD = preference.getString("USER_PWD", null);
				userLoginType = preference.getInt("USER_ID_TYPE", -1);
			}
			
			if(StringUtils.isNotEmpty(userLoginID) && StringUtils.isNotEmpty(userLoginPWD) && userLoginType != -1) {
				needLogin = true;
			}
		}
		
		if(needLogin) {
			// The credentials are read again because the reads above only happen in the branch
			// where no user is held.
			userLoginID = global.getUserLoginID();
			userLoginPWD = global.getUserLoginPWD();
			userLoginType = global.getUserLoginType();
			
			if(StringUtils.isEmpty(userLoginID) || StringUtils.isEmpty(userLoginPWD) || userLoginType == -1) {
				SharedPreferences preference = AppConfigUtil.getConfigSharedPreferences(this);
				userLoginID = preference.getString("USER_ID", null);
				userLoginPWD = preference.getString("USER_PWD", null);
				userLoginType = preference.getInt("USER_ID_TYPE", -1);
			}
			
			if(StringUtils.isNotEmpty(userLoginID) && StringUtils.isNotEmpty(userLoginPWD) && userLoginType != -1) {
				Type type;
				if(userLoginType == -1) {
					type = Type.Account;
				} else {
					// A stored number with no matching Type gives null from the generated valueOf;
					// login then returns PARAM_ERROR and reLogin returns -1.
					type = Type.valueOf(userLoginType);
				}
				TM_Result_Code rc = login(currentClient, type, userLoginID, userLoginPWD, withoutUserInfo);
				loginResult = rc == TM_Result_Code.SUCCESS ? 1 : -1;
			}
		}
		
		return loginResult;
	}
	
	/**
	 * True only when both connections exist and are initialised.
	 */
	public boolean isInited(){
		boolean isInited = false;
		if(client != null) {
			isInited = client.isInited();
		}
		boolean result = false;
		if(isInited) {
			if(largeDataClient != null && largeDataClient.isInited()) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 用户登陆
	 */
	public TM_Result_Code login(Type type, String userId, String password) {
		return login(type, userId, password, false);
	}
	
	/**
	 * 用户登陆
	 */
	public TM_Result_Code login(Type type, String userId, String password, boolean withoutUserData) {
		// The large-data connection is logged in first; client is tried only after that succeeds.
		// Returns null if either request throws.
		TM_Result_Code rc = null;
		if (type != null && !StringUtils.isEmpty(userId)) {
			TCQ_Login.Builder loginBuilder = TCQ_Login.newBuilder();
			loginBuilder.setFType(type);
			loginBuilder.setFId(userId);
			if (password != null) {
				loginBuilder.setFPassword(password);
			}
			// The connect flag carries withoutUserData, so true asks for login without the user
			// record.
			loginBuilder.setFConnect(withoutUserData);
			try {
				TCA_Login resp_1 = (TCA_Login) largeDataClient.doRequest(loginBuilder.build());
				if(resp_1.getFCode() == TM_Result_Code.SUCCESS) {
					largeDataClient.setAuthed(true);
					TCA_Login resp = (TCA_Login) client.doRequest(loginBuilder.build());
					rc = resp.getFCode();
					
					// The credentials are stored once largeDataClient has accepted them, even if
					// the login on client then fails.
					global.setUserLoginID(userId);
					global.setUserLoginPWD(password);
					global.setUserLoginType(type.getNumber());
					
					if (rc == TM_Result_Code.SUCCESS) {
						client.setAuthed(true);
						if(withoutUserData == false) {
							global.setUser(resp.getFUser());
						}
					}
				} else {
					rc = resp_1.getFCode();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			rc = TM_Result_Code.PARAM_ERROR;
		}
		return rc;
	}
	
	/**
	 * 用户登陆
	 */
	public TM_Result_Code login(TalpicClient client, Type type, String userId, String password, boolean withoutUserData) {
		// The client parameter hides the field, so only the given connection is logged in and
		// marked authed.
		TM_Result_Code rc = null;
		if (type != null && !StringUtils.isEmpty(userId)) {
			TCQ_Login.Builder loginBuilder = TCQ_Login.newBuilder();
			loginBuilder.setFType(type);
			loginBuilder.setFId(userId);
			if (password != null) {
				loginBuilder.setFPassword(password);
			}
			loginBuilder.setFConnect(withoutUserData);
			try {
				TCA_Login resp = (TCA_Login) client.doRequest(loginBuilder.build());
				rc = resp.getFCode();
				if (rc == TM_Result_Code.SUCCESS) {
					client.setAuthed(true);
					// The user is filled in only if none is held, so a relogin never replaces the
					// current user object.
					if(withoutUserData == false && global.getUser_2() == null) {
						global.setUser(resp.getFUser());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			rc = TM_Result_Code.PARAM_ERROR;
		}
		return rc;
	}
	
	/**
	 * 新用户注册
	 */
	public TM_Result_Code register(String userEmail, String password) {
		TM_Result_Code rc = null;
		if (!StringUtils.isEmpty(userEmail) && !StringUtils.isEmpty(password)) {
			TCQ_Register.Builder builder = TCQ_Register.newBuilder();
			builder.setFEmail(userEmail);
			builder.setFPassword(password);
			try {
				TCA_Register resp =  (TCA_Register) client.doRequest(builder.build());
				rc = resp.getFCode();
				if (rc == TM_Result_Code.SUCCESS) {
					global.setUser(resp.getFUser());

					global.setUserLoginID(userEmail);
					global.setUserLoginPWD(password);
					// Email registration always records login type 1 for later relogins.
					global.setUserLoginType(1);
					
					client.setAuthed(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			rc = TM_Result_Code.PARAM_ERROR;
		}
		return rc;
	}
	
	/**
	 * 客户端注销，对登陆的用户进行注销操作
	 * 
	 * @return
	 */
	public boolean logout(){
		// Both connections are asked to log out; true if either succeeds.
		return logout(client) | logout(largeDataClient);
	}
	
	/**
	 * 客户端注销，对登陆的用户进行注销操作
	 * 
	 * @return
	 */
	public boolean logout(TalpicClient client){
		// The held user is cleared only on a SUCCESS reply; a thrown request returns false and
		// leaves it in place.
		boolean rt = false;
		TCQ_Logout.Builder builder = TCQ_Logout.newBuilder();
		
		try {
			TCA_Logout resp = (TCA_Logout) client.doRequest(builder.build());
			TM_Result_Code rc = resp.getFCode();
			if (rc == TM_Result_Code.SUCCESS) {
				global.setUser(null);
				rt = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rt;
	}
	
	/**
	 * 获取最新的可用版本号
	 * 如果没有新的可用版本，则返回当前版本；请求失败时返回NULL
	 */
	public Version getNewestVersion(){
		// Returns null when the request throws or the code is neither SUCCESS nor NOT_CHANGED.
		// NOT_CHANGED reports the installed version, without an update URL.
		TalpicC2S_Misc.TCQ_CheckVersion.Builder checkVersionBuilder = TalpicC2S_Misc.TCQ_CheckVersion.newBuilder();
		checkVersionBuilder.setFType(TalpicC2S_Misc.TCQ_CheckVersion.ClientType.android);
		checkVersionBuilder.setFCurrentVersion(CommonUtil.getAppVersionCode(getApplicationContext()));
		
		Version version = null;
		try {
			TalpicC2S_Misc.TCA_CheckVersion resp = (TalpicC2S_Misc.TCA_CheckVersion) client.doRequest(checkVersionBuilder.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				version = new Version();
				version.setVersionNumber(resp.getFNewVersion());
				version.setVersionString(resp.getFNewVerStr());
				
				String downloadUrl = resp.getFUpdateUrl();
				// A fixed download address is used when the server sends none.
				if(StringUtils.isEmpty(downloadUrl)) {
					downloadUrl = "http://downloads.example/static/android/app-latest.apk";
				}
				
				version.setUpdateUrl(downloadUrl);
				version.setExtraString(resp.getFExtra());
				
			} else if (resp.getFCode() == TM_Result_Code.NOT_CHANGED) {
				version = new Version();
				version.setVersionNumber(CommonUtil.getAppVersionCode(this));
				version.setVersionString(CommonUtil.getAppVersionName(this));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return version;
	}
	
	/**
	 * 获取并检测当前的连接状态
	 * 返回值 1，连接状态OK
	 * 返回值 0，连接状态没有登录
	 * 返回值-1，连接失败，没有连接后台，需要重新连接
	 */
	public int ping(TalpicClient client){
		// Mapping: a missing reply or state 0 gives 0 and marks the client unauthed. A state equal
		// to the client's privilege gives 1 and marks it inited and authed. Any other state gives
		// -1 and marks it uninited. A thrown request gives -1 and leaves the flags unchanged.
		int rt = -1;
		TCQ_Ping.Builder builer = TCQ_Ping.newBuilder();
		try {
			TCA_Ping resp = (TCA_Ping) client.doRequest(builer.build());
			int state = 0;
			if (resp != null ) {
				state = resp.getFState();
			}
			Debuger.getInstance().d("", "Ping State ：" + state);
			if (state == 0 ) {
				rt = 0;
				client.setAuthed(false);
			} else {
				if(state != client.getFPrivilege()) {
					rt = -1;
					client.setInited(false);
				} else {
					rt = 1;
					client.setInited(true);
					client.setAuthed(true);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rt;
	}
	
	/**
	 * 获取标签/分类列表
	 * @return
	 */
	public List<ItemTag> getTagList(){
		// The tag list is cached under data id 3. The cached version is sent so the server can
		// answer NOT_CHANGED, and the cache is rewritten only when there is no cache or the
		// version differs.
		TalpicData data = TalpicDataDAOImpl.getInstance(this).getData(3);
		TalpicC2S_Item.TCA_GetTagList tempTca = null;
		if(data != null) {
			try {
				tempTca = TalpicC2S_Item.TCA_GetTagList.parseFrom(data.getData());
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
		}
		
		List<TalpicC2S_Item.TCA_GetTagList.ItemTag> list = null;
		TalpicC2S_Item.TCQ_GetTagList.Builder tagListBuilder = TalpicC2S_Item.TCQ_GetTagList.newBuilder();
		if(tempTca != null) {
			tagListBuilder.setFCurrentVersion(tempTca.getFVersion());
		}
		
		try {
			TalpicC2S_Item.TCA_GetTagList tagListResp = (TalpicC2S_Item.TCA_GetTagList) client.doRequest(tagListBuilder.build());
			TM_Result_Code code = tagListResp.getFCode();
			if (code == TM_Result_Code.SUCCESS) {
				boolean saveTagToDB = false;
				if(tempTca == null) {
					saveTagToDB = true;
				} else {
					if(tempTca.getFVersion() != tagListResp.getFVersion()) {
						saveTagToDB = true;
					} else {
						saveTagToDB = false;
					}
				}
				
				if(saveTagToDB) {
					TalpicDataDAOImpl.getInstance(this).updateData("itemTag", 
							3, tagListResp.toByteArray(), System.currentTimeMillis());
				}
				
				list = tagListResp.getFTagsList();
				if(list != null) {
					global.setTagList(list);
				}
			} else if(code == TM_Result_Code.NOT_CHANGED) {
				// Returns null on failure, or on NOT_CHANGED when the cache is empty or
				// unreadable.
				if(tempTca != null) {
					list = tempTca.getFTagsList();
				}
				if(list != null) {
					global.setTagList(list);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 获取Banner列表
	 * @return
	 */
	public List<Banner> getBannerList(){
		// The banner list is cached under data id 30. Version -1 is sent when there is no usable
		// cache.
		TalpicData data = TalpicDataDAOImpl.getInstance(this).getData(30);
		TCA_GetBanner tempTca = null;
		if(data != null) {
			try {
				tempTca = TCA_GetBanner.parseFrom(data.getData());
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
		}
		
		List<TCA_GetBanner.Banner> list = null;
		TCQ_GetBanner.Builder bannerListBuilder = TCQ_GetBanner.newBuilder();
		if(tempTca != null) {
			bannerListBuilder.setFCurrentVersion(tempTca.getFVersion());
		} else {
			bannerListBuilder.setFCurrentVersion(-1);
		}
		
		try {
			TCA_GetBanner bannerListResp = (TCA_GetBanner) client.doRequest(bannerListBuilder.build());
			TM_Result_Code code = bannerListResp.getFCode();
			if (code == TM_Result_Code.SUCCESS) {
				boolean saveTagToDB = false;
				if(tempTca == null) {
					saveTagToDB = true;
				} else {
					if(tempTca.getFVersion() != bannerListResp.getFVersion()) {
						saveTagToDB = true;
					} else {
						saveTagToDB = false;
					}
				}
				
				if(saveTagToDB) {
					TalpicDataDAOImpl.getInstance(this).updateData("banner", 
							30, bannerListResp.toByteArray(), System.currentTimeMillis());
				}
				
				// On either accepted code an empty list is returned and stored instead of null;
				// null is returned only on another code or on an exception.
				list = bannerListResp.getFBannersList();
				if(list == null) {
					list = new ArrayList<Banner>();
				}
				global.setBannerList(list, bannerListResp.getFVersion());
			} else if(code == TM_Result_Code.NOT_CHANGED) {
				// With no cache the version stays -1, and that is passed to Global with an empty
				// list.
				int version = -1;
				if(tempTca != null) {
					list = tempTca.getFBannersList();
					version = tempTca.getFVersion();
				}
				if(list == null) {
					list = new ArrayList<Banner>();
				}
				global.setBannerList(list, version);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 获取帖子列表
	 * @param sortType	1=热度,2=时间,3=关注
	 * @param userId	用户ID(可不填)
	 * @param tag		标签ID
	 * @param startTime	查询开始时间
	 * @param direction	查询方向
	 * @param offset	查询偏移量
	 * @param limit		查询限制数量(默认20)
	 * @return
	 */
	public List<TM_Item_Info> getItems(Integer sortType, Long userId, Integer tag, Long startTime, Integer direction, Integer offset, Integer limit){
		TalpicC2S_Item.TCQ_QueryItem.Builder builder = TalpicC2S_Item.TCQ_QueryItem.newBuilder();
		// A sortType other than 1, 2 or 3 leaves the sort field unset.
		if(sortType != null) {
			if(sortType == 1) {
				builder.setFSortType(TalpicC2S_Item.TCQ_QueryItem.TCQ_QUERY_SORT_TYPE.HOT);
			} else if(sortType == 2) {
				builder.setFSortType(TalpicC2S_Item.TCQ_QueryItem.TCQ_QUERY_SORT_TYPE.TIME);
			} else if(sortType == 3) {
				builder.setFSortType(TalpicC2S_Item.TCQ_QueryItem.TCQ_QUERY_SORT_TYPE.FOLLOW);
			}
		}
		if(userId != null) {
			builder.setFAuthor(userId);
		}
		if(tag != null) {
			builder.setFTag(tag);
		}
		if(startTime != null) {
			builder.setFStartTime(startTime);
		}
		if(direction != null) {
			builder.setFDirection(direction);
		}
		if(offset != null) {
			builder.setFOffset(offset);
		}
		if(limit != null) {
			builder.setFLimit(limit);
		} else {
			builder.setFLimit(20);
		}
		List<TalpicModel.TM_Item_Info> list = null;
		try {
			TalpicC2S_Item.TCA_QueryItem resp = (TalpicC2S_Item.TCA_QueryItem) client.doRequest(builder.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				// The reply list is copied into an ArrayList because protobuf message lists cannot
				// be modified. null is returned on any non-SUCCESS code.
				List<TalpicModel.TM_Item_Info> tempList = resp.getFItemsList();
				if(tempList != null) {
					list = new ArrayList<TalpicModel.TM_Item_Info>(tempList.size());
					for(TalpicModel.TM_Item_Info item : tempList) {
						list.add(item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 使用关键字查询帖子列表
	 * @param keyword		查询关键字
	 * @param tag			标签ID
	 * @param gpsInfo		地理信息，按地理位置查询
	 * @param offset		查询偏移量
	 * @param limit			查询限制数量(默认20)
	 * @return
	 */
	public List<TM_Item_Info> searchItems(String keyword, Integer tag, TM_Geo_Info gpsInfo, Integer offset, Integer limit){
		TCQ_SearchItem.Builder builder = TCQ_SearchItem.newBuilder();
		if(StringUtils.isNotEmpty(keyword)) {
			builder.setFKeywords(keyword);
		}
		if(tag != null) {
			builder.setFTag(tag);
		}
		if(gpsInfo != null) {
			// The fixed distance limit of 20 is sent only together with a location.
			builder.setFMaxDistance(20);
			builder.setFGeo(gpsInfo);
		}
		if(offset != null) {
			builder.setFOffset(offset);
		}
		if(limit != null) {
			builder.setFLimit(limit);
		} else {
			builder.setFLimit(20);
		}
		List<TalpicModel.TM_Item_Info> list = null;
		try {
			TalpicC2S_Item.TCA_SearchItem resp = (TalpicC2S_Item.TCA_SearchItem) client.doRequest(builder.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				List<TalpicModel.TM_Item_Info> tempList = resp.getFItemsList();
				if(tempList != null) {
					list = new ArrayList<TalpicModel.TM_Item_Info>(tempList.size());
					for(TalpicModel.TM_Item_Info item : tempList) {
						list.add(item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	
	/**
	 * 发帖
	 * @param title
	 * @param tags
	 * @param files
	 * @param geoInfo
	 * @param isOpen
	 * @return
	 */
	public TCA_CreateItem createItem(String title, List<Integer> tags, List<TM_Payload> files, TM_Geo_Info geoInfo, boolean isOpen) {
		TCQ_CreateItem.Builder builder = TCQ_CreateItem.newBuilder();
		builder.setFTitle(title);
		
		if(tags != null) {
			for(Integer tagId : tags) {
				builder.addFTags(tagId);
			}
		}
		
		// Requires a held user. The call is outside the try, so a missing user throws to the
		// caller.
		builder.setFAuthorId(global.getUser_2().getFUid());
		
		if(files != null) {
			for(TM_Payload p : files) {
				builder.addFFiles(p);
			}
		}
		
		if(geoInfo != null) {
			builder.setFGeo(geoInfo);
		}
		
		// 0 marks the item as open and 1 as not open; updateItem uses the same mapping.
		builder.setFShareStatus(isOpen ? 0 : 1);
		
		TCA_CreateItem resp = null;
		try {
			resp = (TCA_CreateItem) client.doRequest(builder.build());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return resp;
	} 
	
	/**
	 * 修改帖子
	 * 
	 * @param itemId
	 * @param title
	 * @param tags
	 * @param files
	 * @param geoInfo
	 * @param isOpen
	 * @return
	 */
	public TCA_UpdateItem updateItem(String itemId, String title, List<Integer> tags, List<TM_Payload> files, TM_Geo_Info geoInfo, boolean isOpen) {
		TCQ_UpdateItem.Builder builder = TCQ_UpdateItem.newBuilder();
		builder.setFId(itemId);
		if (StringUtils.isNotEmpty(title)) {
			builder.setFTitle(title);
		}
		
		// An empty list is treated like null and leaves the field unset.
		if(tags != null && !tags.isEmpty()) {
			builder.addAllFTags(tags);
		}
		
		if(files != null && !files.isEmpty()) {
			builder.addAllFFiles(files);
		}
		
		if(geoInfo != null) {
			builder.setFGeo(geoInfo);
		}
		
		builder.setFShareStatus(isOpen ? 0 : 1);
		
		TCA_UpdateItem resp = null;
		try {
			resp = (TCA_UpdateItem) client.doRequest(builder.build());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return resp;
	} 
	
	/**
	 * 获取某个二进制对象
	 * @param fileType
	 * @param fileId
	 * @return
	 */
	public byte[] getFile(int fileType, String fileId){
		TCQ_GetFile.Builder builder = TCQ_GetFile.newBuilder();
		builder.setFId(fileId);
		// fileType must be a defined FileDataType number; otherwise valueOf gives null and the
		// builder throws before the request is sent.
		builder.setFType(TCQ_GetFile.FileDataType.valueOf(fileType));
		
		byte[] bytes = null;
		try {
			// File data goes over largeDataClient, as do avatars and audio.
			TCA_GetFile resp = (TCA_GetFile) largeDataClient.doRequest(builder.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				bytes = resp.getFData().toByteArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}
	
	/**
	 * 某个用户的头像
	 * @param userId
	 * @param avatarId
	 * @return
	 */
	public byte[] getUserAvatar(long userId, String avatarId){
		TCQ_GetUserAvatar.Builder builder = TCQ_GetUserAvatar.newBuilder();
		builder.setFUid(userId);
		if(StringUtils.isNotEmpty(avatarId)) {
			builder.setFId(avatarId);
		}
		byte[] bytes = null;
		try {
			TCA_GetUserAvatar resp = (TCA_GetUserAvatar) largeDataClient.doRequest(builder.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				bytes = resp.getFData().toByteArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}
	
	/**
	 * 获取用户统计信息
	 * @param userId
	 * @return
	 */
	public TCA_GetUserStatistics getUserStatistics(long userId){
		TCQ_GetUserStatistics.Builder builder = TCQ_GetUserStatistics.newBuilder();
		// Statistics are requested for a single uid.
		builder.addFUid(userId);
		TCA_GetUserStatistics rtn = null;
		try {
			rtn = (TCA_GetUserStatistics) client.doRequest(builder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}
	
	/**
	 * 删除某个帖子
	 * @param itemId
	 * @return
	 */
	public boolean deleteItemInfo(String itemId){
		boolean isSucess = false;
		TCQ_DeleteItem.Builder builder = TCQ_DeleteItem.newBuilder();
		builder.setFItemId(itemId);
		try {
			TCA_DeleteItem resp = (TCA_DeleteItem) client.doRequest(builder.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				isSucess = true;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSucess;
	}
	
	/**
	 * 获取某个用户的关注列表
	 * @param uid
	 * @param offsetTime
	 * @param count
	 * @return
	 */
	public List<TM_User> getUserFollowers(long uid, Long offsetTime, Integer count){
		TCQ_GetUserFollowers.Builder builder = TCQ_GetUserFollowers.newBuilder();
		if(offsetTime != null) {
			builder.setFOffset(offsetTime);
		}
		if(count != null) {
			builder.setFCount(count);
		} else {
			builder.setFCount(20);
		}
		builder.setFUid(uid);
		List<TM_User> list = null;
		try {
			TCA_GetUserFollowers resp = (TCA_GetUserFollowers) client.doRequest(builder.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				List<TM_User> tempList = resp.getFFollowerList();
				if(tempList != null) {
					list = new ArrayList<TM_User>(tempList.size());
					for(TM_User user : tempList) {
						list.add(user);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 获取某个用户的粉丝列表
	 * @param uid
	 * @param offset
	 * @param count
	 * @return
	 */
	public List<TM_User> getUserFans(long uid, Long offset, Integer count){
		TCQ_GetUserFans.Builder builder = TCQ_GetUserFans.newBuilder();
		if(offset != null) {
			builder.setFOffset(offset);
		}
		if(count != null) {
			builder.setFCount(count);
		} else {
			builder.setFCount(20);
		}
		builder.setFUid(uid);
		List<TM_User> list = null;
		try {
			TCA_GetUserFans resp = (TCA_GetUserFans) client.doRequest(builder.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				List<TM_User> tempList = resp.getFFanList();
				if(tempList != null) {
					list = new ArrayList<TM_User>(tempList.size());
					for(TM_User user : tempList) {
						list.add(user);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 搜索用户信息
	 * @param keywords
	 * @param geoInfo
	 * @param offset
	 * @param count
	 * @return
	 */
	public List<TM_User> searchUser(String keywords,TM_Geo_Info geoInfo,Integer offset,Integer count){
		TCQ_SearchUser.Builder builder = TCQ_SearchUser.newBuilder();
		if(StringUtils.isNotEmpty(keywords)) {
			builder.setFKeywords(keywords);
			
		}
		if(geoInfo != null) {
			builder.setFMaxDistance(20);
			builder.setFGeo(geoInfo);
		}
		if(offset != null) {
			builder.setFOffset(offset);
		}
		if(count != null) {
			builder.setFCount(count);
		}
		List<TM_User> list = null;
		try {
			TCA_SearchUser resp = (TCA_SearchUser) client.doRequest(builder.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				List<TM_User> tempList = resp.getFUserList();
				if(tempList != null) {
					list = new ArrayList<TM_User>(tempList.size());
					for(TM_User user : tempList) {
						list.add(user);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 喜欢某个帖子
	 * @param itemId
	 * @return
	 */
	public TM_Result_Code likeItem(String itemId){
		TM_Result_Code rtn = null;
		TCQ_LikeItem.Builder builder = TCQ_LikeItem.newBuilder();
		builder.setFItemId(itemId);
		try {
			TCA_LikeItem resp = (TCA_LikeItem) client.doRequest(builder.build());
			rtn = resp.getFCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}
	
	/**
	 * A missing extra is sent as 0, so the field is always present.
	 */
	public TM_Result_Code itemAdmin(String fid, TCQ_Item_Admin.TCQ_Admin_OP opType, Integer extra){
		TM_Result_Code rtn = null;
		TCQ_Item_Admin.Builder builder = TCQ_Item_Admin.newBuilder();
		builder.setFId(fid);
		builder.setFOp(opType);
		if(extra != null) {
			builder.setFExtra(extra);
		} else {
			builder.setFExtra(0);
		}
		try {
			TCA_Item_Admin resp = (TCA_Item_Admin) client.doRequest(builder.build());
			rtn = resp.getFCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}
	
	
	/**
	 * 获取帖子的评论、引用信息
	 * @param startTime 查询开始时间
	 * @param direction 查询方向
	 * @param offset 查询偏移量
	 * @param limit 查询限制数量(默认20)
	 * @return
	 */
	public List<TM_Comment> getItemComments(String itemId,Long startTime, Integer direction, Integer offset, Integer limit){
		TCQ_QueryComment.Builder builder = TCQ_QueryComment.newBuilder();
		builder.setFItemId(itemId);
		if(startTime != null) {
			builder.setFStartTime(startTime);
		}
		if(direction != null) {
			builder.setFDirection(direction);
		}
		if(offset != null) {
			builder.setFOffset(offset);
		}
		if(limit != null) {
			builder.setFLimit(limit);
		} else {
			builder.setFLimit(20);
		}
		List<TM_Comment> list = null;
		try {
			TCA_QueryComment resp = (TCA_QueryComment) client.doRequest(builder.build());
			List<TM_Comment> tempList = resp.getFCommentsList();
			if(tempList != null) {
				list = new ArrayList<TM_Comment>(tempList.size());
				for(TM_Comment c : tempList) {
					list.add(c);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 发送评论
	 * @param itemId
	 * @param itemAuthorId
	 * @param replyToUserId
	 * @param replayToCommentId
	 * @param text
	 * @param file
	 * @return
	 */
	public String publishComment(String itemId, long itemAuthorId, Long replyToUserId, String replayToCommentId, String text, TM_Payload file){
		TCQ_CreateComment.Builder builder = TCQ_CreateComment.newBuilder();
		builder.setFItemId(itemId);
		builder.setFAuthorId(itemAuthorId);
		if (StringUtils.isNotEmpty(text)) {
			builder.setFText(text);
		}
		
		if(replyToUserId != null) {
			builder.setFReplyToUserId(replyToUserId);
		}
		if(StringUtils.isNotEmpty(replayToCommentId)) {
			builder.setFReplyToCommId(replayToCommentId);
		}
		if(file != null) {
			builder.setFFile(file);
		}
		String commentId = null;
		try {
			TCA_CreateComment resp = (TCA_CreateComment) client.doRequest(builder.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				commentId = resp.getFCommId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return commentId;
	}
	
	/**
	 * 获取用户信息
	 * @param userId
	 * @return
	 */
	public TM_User getUserInfo(long userId){
		TCQ_GetUserInfos.Builder builder = TCQ_GetUserInfos.newBuilder();
		builder.addFUid(userId);
		TM_User user = null;
		try {
			TCA_GetUserInfos resp = (TCA_GetUserInfos) client.doRequest(builder.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				List<TM_User> list = resp.getFUserList();
				// Only the first user is returned; null if the list is empty or the code is not
				// SUCCESS.
				if(!list.isEmpty()) {
					user = list.get(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}
	
	/**
	 * 关注 / 取消关注用户
	 * @param followerId
	 * @param follow
	 * @return
	 */
	public TM_Result_Code followUser(long followerId, boolean follow){
		TM_Result_Code code = null;
		try {
			// follow selects add or remove; in both cases the reply code is returned as received,
			// or null on an exception.
			if(follow) {
				TCQ_AddFollowers.Builder b = TCQ_AddFollowers.newBuilder();
				b.addFFollowerId(followerId);
				TCA_AddFollowers resp = (TCA_AddFollowers) client.doRequest(b.build());
				code = resp.getFCode();
			} else {
				TCQ_RemoveFollowers.Builder b = TCQ_RemoveFollowers.newBuilder();
				b.addFFollowerId(followerId);
				TCA_RemoveFollowers resp = (TCA_RemoveFollowers) client.doRequest(b.build());
				code = resp.getFCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;
	}
	
	/**
	 * 获取离线消息
	 * @return
	 */
	public List<TM_Message> getOffLineMessage(){
		TCQ_GetOfflineMessage.Builder builder = TCQ_GetOfflineMessage.newBuilder();
		
		List<TM_Message> list = null;
		try {
			TCA_GetOfflineMessage resp = (TCA_GetOfflineMessage) client.doRequest(builder.build());
			
			List<TM_Message> listTemp = resp.getMessageList();
			
			if(listTemp != null) {
				TalpicMessageDAOImpl talpicMessageDao = (TalpicMessageDAOImpl)TalpicMessageDAOImpl.getInstance(this);
				// Requires a held user whose uid keys every stored message. This is read only when
				// the reply list is non-null.
				long currendUserId = global.getUser_2().getFUid();
				list = new ArrayList<TM_Message>(listTemp.size());
				for(TM_Message m : listTemp) {
					list.add(m);
					String keyId = String.valueOf(currendUserId);
					TalpicMessage msg = TalpicMessage.cloneFrom(m);
					msg.setKeyId(keyId);
					// Chat messages are saved through saveChat with type 10; every other message
					// is saved through saveMessage with type 12 and state 1.
					if(m.getFType() == TM_Message.Type.Chat) {
						msg.setMsgType(10);
						
						talpicMessageDao.saveChat(currendUserId, msg, 1);
					} else {
						msg.setMsgType(12);
						msg.setState(1);
						
						talpicMessageDao.saveMessage(keyId, msg);
					}
				}
				// The setting defaults to on, so the notification bar is used unless it has been
				// turned off explicitly. The message count is updated either way.
				if(global.getSetting("MESSAGE_NOTIFY_KEY", "MESSAGE_NOTIFY_VALUE_ON").equals("MESSAGE_NOTIFY_VALUE_ON")) {
					global.pushMessageOnNotifyBar(list);
				}
				global.computeMessageCount(list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * 清楚离线消息
	 * @return
	 */
	public boolean cleanOffLineMessage(){
		boolean issuccess = false;
		TCQ_CleanOfflineMessage.Builder builder = TCQ_CleanOfflineMessage.newBuilder();
		try {
			TCA_CleanOfflineMessage resp = (TCA_CleanOfflineMessage) client.doRequest(builder.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				issuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return issuccess;
	}
	
	/**
	 * 发送对话
	 * @param msg
	 * @return
	 */
	public String sendChat(TM_Message msg){
		String messageId = null;
		TCQ_SendChat.Builder builder = TCQ_SendChat.newBuilder();
		builder.setMessage(msg);
		try {
			TCA_SendChat resp = (TCA_SendChat) client.doRequest(builder.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				messageId = resp.getFMid();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return messageId;
	}
	
	/**
	 * 设置用户头像
	 * @param avatarPayload
	 * @return
	 */
	public String setUserAvatar(TM_Payload avatarPayload){
		String avatartId = null;
		TCQ_SetUserAvatar.Builder builder = TCQ_SetUserAvatar.newBuilder();
		builder.setFAvatar(avatarPayload);
		try {
			TCA_SetUserAvatar resp = (TCA_SetUserAvatar) largeDataClient.doRequest(builder.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				avatartId = resp.getFAvatarFid();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return avatartId;
	}
	
	/**
	 * 设置用户声音
	 * @param audioPayload
	 * @return
	 */
	public String setUserAudio(TM_Payload audioPayload){
		String audioId = null;
		TCQ_SetUserAudio.Builder builder = TCQ_SetUserAudio.newBuilder();
		builder.setFAudio(audioPayload);
		try {
			TCA_SetUserAudio resp = (TCA_SetUserAudio) largeDataClient.doRequest(builder.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				audioId = resp.getFAudioFid();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return audioId;
	}
	
	/**
	 * 移除用户声音
	 * @param audioPayloadId
	 * @return
	 */
	public boolean removeUserAudio(String audioPayloadId){
		boolean isSuccess = false;
		
		// Removal sends a payload that carries only the file id, using the same request as
		// setUserAudio.
		TM_Payload.Builder audioBuilder = TM_Payload.newBuilder();
		audioBuilder.setFFid(audioPayloadId);
		
		TCQ_SetUserAudio.Builder builder1 = TCQ_SetUserAudio.newBuilder();
		builder1.setFAudio(audioBuilder.build());
		try {
			TCA_SetUserAudio resp = (TCA_SetUserAudio) largeDataClient.doRequest(builder1.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
	
	/**
	 * 设置用户信息
	 * @param sex 性别
	 * @param signature 个性签名
	 * @param birthday 生日(时间戳)
	 * @param interest 兴趣爱好
	 * @return
	 */
	public boolean setUserInfo(TM_Sex sex, String signature, Long birthday, String interest){
		boolean success = false;
		TCQ_SetUserInfo.Builder b = TCQ_SetUserInfo.newBuilder();
		if(sex != null) {
			b.setFSex(sex);
		}
		if(signature != null) {
			b.setFSignature(signature);
		}
		if(birthday != null) {
			b.setFBirthday(birthday);
		}
		if(interest != null) {
			b.setFInterest(interest);
		}
		try {
			TCA_SetUserInfo resp = (TCA_SetUserInfo) client.doRequest(b.build());
			if(resp.getFCode() == TM_Result_Code.SUCCESS) {
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * 设置用户账号和显示名称
	 * @param account
	 * @param displayName
	 * @return
	 */
	public TM_Result_Code setUserName(String account, String displayName){
		TCQ_SetUserName.Builder builder = TCQ_SetUserName.newBuilder();
		if(StringUtils.isNotEmpty(account)) {
			builder.setFAccount(account);
		}
		if(StringUtils.isNotEmpty(displayName)) {
			builder.setFScreenName(displayName);
		}
		TM_Result_Code fCode;
		try {
			TCA_SetUserName resp = (TCA_SetUserName) client.doRequest(builder.build());
			fCode = resp.getFCode();
		} catch (Exception e) {
			e.printStackTrace();
			// null tells the caller that the request itself failed, as opposed to a server code.
			fCode = null;
		}
		return fCode;
	}
	
	public TM_Result_Code forgetPassword(String email) {
		TCQ_ForgetPwd.Builder builder = TCQ_ForgetPwd.newBuilder();
		// An empty email still sends the request, without the field.
		if(StringUtils.isNotEmpty(email)) {
			builder.setFEmail(email);
		}
		TM_Result_Code code = null;
		try {
			TCA_ForgetPwd resp = (TCA_ForgetPwd) client.doRequest(builder.build());
			if(resp != null) {
				code = resp.getFCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;
	}

	public TM_Item_Info getItemById(String itemId) {
		TCQ_GetItemById.Builder builder = TCQ_GetItemById.newBuilder();
		// An empty id still sends the request; the reply item is returned without checking the
		// code.
		if(StringUtils.isNotEmpty(itemId)) {
			builder.setFId(itemId);
		}
		TM_Item_Info itemInfo = null;
		try {
			TCA_GetItemById resp = (TCA_GetItemById) client.doRequest(builder.build());
			if(resp != null) {
				itemInfo = resp.getFItem();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemInfo;
	}
	
	/**
	 * 重新连接
	 */
	public synchronized void reConnection() {
		// The timer is stopped first so that its task cannot rebuild a client at the same time.
		// client is checked before largeDataClient, and the timer restarts with a fresh 30 s
		// delay.
		closeCheckNetWorkThread();
		boolean state1 = checkAndReconnectClientState(client, 7);
		Debuger.getInstance().d("reConnection_1", "CheckAndReconnectClientState : " + state1);
		boolean state2 = checkAndReconnectClientState(largeDataClient, 3);
		Debuger.getInstance().d("reConnection_2", "CheckAndReconnectClientState : " + state2);
		openCheckNetWorkThread();
	}
	
	/**
	 * 获取网络连接类型
	 */
	private void initNetWorkInfo(){
		// networkType becomes 1 for Wi-Fi, 0 for any other connected type, and -1 when there is no
		// connection. The SSID is kept so the receiver can detect a switch between Wi-Fi networks.
		NetworkInfo info = PhoneStatus.getNetworkInfo(this);
		networkType = -1;
		if(info != null) {
			int currentNetworkType = info.getType();
			if(currentNetworkType >= 0 && PhoneStatus.isConnected(this)) {
				if(currentNetworkType == ConnectivityManager.TYPE_WIFI) {
					currentNetworkType = NET_WORK_WIFI;
				} else {
					currentNetworkType = NET_WORK_MOBILE;
				}
				
				if(currentNetworkType == NET_WORK_WIFI) {
					WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
					WifiInfo wi = wm.getConnectionInfo();
					if(wi != null) {
						String ssid = wi.getSSID();
						wifiSsid = ssid;
					} 
				}
				
				networkType = currentNetworkType;
			}
		}
	}
	
	private void registerNetReceiver(){
		unRegisterNetReceiver();
		netReceiver = new NetReceiver();
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(CONNECTIVITY_CHANGE_ACTION);
    	// 1000 is the highest priority an application should request.
    	filter.setPriority(1000);
    	// The receiver waits for network info, so it runs on its own thread, not the main one.
    	netThread = new HandlerThread("NetReceiver");
    	netThread.start();
    	registerReceiver(netReceiver, filter, null, new Handler(netThread.getLooper()));
	}
	
	private void unRegisterNetReceiver(){
		// Unregistering a receiver that is not registered throws IllegalArgumentException; this is
		// ignored so that onDestroy can finish.
		try {
		if(netReceiver != null) {
				unregisterReceiver(netReceiver);
				netReceiver = null;
				netThread.quit();
			}
		} catch(Exception e) {
			
		}
	}
	
	
	/**
	 * Bound clients call getService to reach this instance directly.
	 */
	public class TalpicBinder extends Binder {
	    public TalpicService getService() { 
	        return TalpicService.this;
	    }
	}
	
	public class NetReceiver extends BroadcastReceiver {
		
		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			// Synchronized so that overlapping broadcasts update networkType and wifiSsid one at a
			// time.
			if(intent != null) {
				String action = intent.getAction();
				if(CONNECTIVITY_CHANGE_ACTION.equals(action)) {
					boolean needReconnect = false;
					NetworkInfo info = PhoneStatus.getNetworkInfo(TalpicService.this);
					int tryTime = 0;
					// Waits up to 30 polls of 500 ms (about 15 s) for network info to appear,
					// blocking the receiving thread meanwhile.
					while (info == null) {
						tryTime ++;
						info = PhoneStatus.getNetworkInfo(TalpicService.this);
						if(info != null || tryTime >= 30) {
							break;
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if(info != null) {
						Debuger.getInstance().e("NETWORK_NOTIFY", "network type: " + info);
						int currentNetworkType = info.getType();
						if(currentNetworkType >= 0) {
							if(currentNetworkType == ConnectivityManager.TYPE_WIFI) {
								currentNetworkType = NET_WORK_WIFI;
							} else {
								currentNetworkType = NET_WORK_MOBILE;
							}
							
							if(PhoneStatus.isConnected(TalpicService.this)) {
								String ssid = null;
								if(currentNetworkType == NET_WORK_WIFI) {
									WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
									WifiInfo wi = wm.getConnectionInfo();
									if(wi != null) {
										ssid = wi.getSSID();
									} 
								}
								
								// A reconnect is triggered on a change of type, including from -1
								// after a loss, or on a Wi-Fi SSID change. A null SSID never
								// triggers one.
								if(networkType != currentNetworkType) {
									needReconnect = true;
								} else {
									if(currentNetworkType == NET_WORK_WIFI) {
										if(ssid != null &&  !ssid.equals(wifiSsid)) {
											needReconnect = true;
										}
									}
								}
								networkType = currentNetworkType;
								wifiSsid = ssid;
								
							} else {
								networkType = -1;
								wifiSsid = null;
								CommonUtil.toast(TalpicService.this, R.string.network_dis_connect, Toast.LENGTH_LONG);
							}
						} else {
							networkType = -1;
							wifiSsid = null;
							CommonUtil.toast(TalpicService.this, R.string.network_dis_connect, Toast.LENGTH_LONG);
						}
						
						if(needReconnect) {
							global.serviceReConnect(TalpicService.this);
						}
					} else {
						// With no network info at all, activities are closed if the foreground
						// task belongs to another package; otherwise a toast is shown. Every
						// listener in conList is told the connection closed.
						networkType = -1;
						wifiSsid = null;
						Activity activity = global.currentActivity();
						if(activity != null && !talpicIsRunning(activity)) {
							global.popAllActivity();
						} else {
							CommonUtil.toast(TalpicService.this, R.string.network_dis_connect, Toast.LENGTH_LONG);
						}
						
						for(ConnectionListener c : conList) {
							c.connectionClosed();
						}
					}
				}
			}
		}
		
	};
	
	/**
	 * 设置实例时间消息通知的侦听器
	 * @param notifyReceiveListener
	 */
	public void setNotifyReceiveListener(OnMessageReceiveListener notifyReceiveListener) {
		// Order matters: the field is set first so that a client rebuilt here picks up the new
		// listener.
		this.notifyReceiveListener = notifyReceiveListener;
		if(client != null ) {
			client.setNotifyReceiveListener(notifyReceiveListener);
		} else {
			checkAndReconnectClientState(client, 7);
		}
		
		if(largeDataClient != null ) {
			largeDataClient.setNotifyReceiveListener(notifyReceiveListener);
		} else {
			checkAndReconnectClientState(largeDataClient, 3);
		}
	}
	
	/**
	 * 清楚实例事数据请求通知的侦听器
	 */
	public void removeNotifyReceiveListener() {
		if(client != null ) {
			client.removeNotifyReceiveListener();
		}
		
		if(largeDataClient != null ) {
			largeDataClient.removeNotifyReceiveListener();
		}
	}
	
	/**
	 * 判断当前前台任务是否为本应用
	 */
	protected static boolean talpicIsRunning(Activity activity) {
		try {
			String packageName = activity.getPackageName();
			ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the top task is needed. Any exception makes the method return false.
			List<ActivityManager.RunningTaskInfo> taskList =am.getRunningTasks(1);
			if (taskList.size() > 0 && packageName.equals(taskList.get(0).topActivity.getPackageName())) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
