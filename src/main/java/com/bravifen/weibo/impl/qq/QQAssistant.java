/*
 * Authorizes through the tauth library's TAuthView screen and shares a titled link with an image
 * through TencentOpenAPI.addShare. The constructor reloads the token and open id from the QQ_CONF
 * preferences. authorize only starts TAuthView; the result comes back as a
 * com.tencent.auth.BROWSER broadcast. The caller must therefore call registerIntentReceivers
 * before authorize and unregisterIntentReceivers afterwards. AuthReceiver turns the expiry into an
 * absolute time, fetches the open id, stores all three values, notifies both listeners and clears
 * needAuthorize.
 */
package com.bravifen.weibo.impl.qq;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.bravifen.R;
import com.bravifen.base.BaseActivity;
import com.bravifen.weibo.AuthorizeListener;
import com.bravifen.weibo.GetUserIdListener;
import com.bravifen.weibo.WeiboAssistant;
import com.tencent.tauth.TAuthView;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;

public class QQAssistant implements WeiboAssistant {
	private static final String CALLBACK = "tencentauth://auth.qq.com";
	private static final String PRE_NAME = "QQ_CONF";
	private static final String ACCESS_TOKEN_KEY = "ACCESS_TOKEN";
	/**
	 * Preference key under which the open id is stored.
	 */
	private static final String OPEN_ID = "APP_ID";
	private static final String EXPIRES_KEY = "EXPIRES";
	private Activity mActivity;
	private String mAppid = "YOUR_QQ_APP_ID";
	private String scope = "get_user_info,get_user_profile,add_share,add_topic,list_album,upload_pic,add_album";
	public String mAccessToken;
	public String mOpenId;
	/**
	 * Absolute expiry in epoch milliseconds once AuthReceiver has computed it; the constructor
	 * does not reload it.
	 */
	public long expiresIn;
	private Dialog dialog;
	private AuthReceiver receiver;
	private SharedPreferences prefs;
	private AuthorizeListener authorizeListener;
	private GetUserIdListener getUserIdListener;
	private boolean needAuthorize = true;

	public QQAssistant(Activity mActivity) {
		this.mActivity = mActivity;
		prefs = mActivity.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
		String accessToken = prefs.getString(ACCESS_TOKEN_KEY, "");
		String openId = prefs.getString(OPEN_ID, "");
		long expiresTime = prefs.getLong(EXPIRES_KEY, 0);
		// All three checks must pass; a stored token with an empty open id still forces
		// authorization.
		if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId) && System.currentTimeMillis() <= expiresTime) {
			this.mAccessToken = accessToken;
			this.mOpenId = openId;
			setNeedAuthorize(false);
		}else {
			setNeedAuthorize(true);
		}
	}
	
	@Override
	public String getAuthorizeAction() {
		return null;
	}
	
	@Override
	public boolean isAuthorizeAction() {
		return !needAuthorize;
	}

	@Override
	public void authorize() {
		auth(mAppid, "_slef");
	}

	@Override
	public void setActivity(Activity mc) {
		mActivity = mc;
		// Preferences are re-fetched from the new activity; the later commits in AuthReceiver and
		// reAuthorize go through this object.
		prefs = mActivity.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public void setAuthorizeListener(AuthorizeListener listener) {
		this.authorizeListener = listener;
	}
	
	@Override
	public void setGetUserIdListener(GetUserIdListener listener) {
		this.getUserIdListener = listener;
	}

	/**
	 * Expects param[0] title, param[1] url and param[2] image; fewer than three elements throw
	 * ArrayIndexOutOfBoundsException. The request uses mAccessToken and mOpenId as they stand, as
	 * set by the constructor or AuthReceiver.
	 */
	@Override
	public void shareItem(String... param) {
		String title = param[0];
		String url = param[1];
		String image = param[2];
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("url", url);
		bundle.putString("images", image);
		bundle.putString("type", "4");
		TencentOpenAPI.addShare(mAccessToken, mAppid, mOpenId, bundle, new Callback() {
			@Override
			public void onSuccess(final Object obj) {
				// Results are posted to the UI thread before they touch the activity.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mActivity instanceof BaseActivity) {
							((BaseActivity) mActivity).tip(27);
						}
					}
				});
			}
			
			@Override
			public void onFail(final int ret, final String msg) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TDebug.msg(ret + ": " + msg, mActivity);
					}
				});
			}
		});
	}

	/**
	 * Must run before authorize, on the same activity later passed to unregisterIntentReceivers.
	 * From API 33 the RECEIVER_NOT_EXPORTED flag limits delivery to broadcasts from this app;
	 * older releases take no flag.
	 */
	public void registerIntentReceivers() {
		receiver = new AuthReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tencent.auth.BROWSER");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mActivity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mActivity.registerReceiver(receiver, filter);
		}

	}

	/**
	 * Failures, such as unregistering a receiver that was never registered, are printed and
	 * swallowed.
	 */
	public void unregisterIntentReceivers() {
		try {
			mActivity.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reAuthorize() {
		// Clears WebView cookies and every key in QQ_CONF, so nothing stored survives to the next
		// constructor.
		endSession();
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		needAuthorize = true;
	}

	private void setNeedAuthorize(boolean needAuthorize) {
		this.needAuthorize = needAuthorize;
	}

	private void endSession() {
		CookieSyncManager.createInstance(mActivity);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	public boolean satisfyConditions() {
		// True only when the token, app id and open id are all non-null and non-empty.
		return mAccessToken != null && mAppid != null && mOpenId != null && !mAccessToken.equals("") && !mAppid.equals("") && !mOpenId.equals("");
	}

	private void auth(String clientId, String target) {
		Intent intent = new Intent(mActivity, TAuthView.class);
		intent.putExtra("client_id", clientId);
		intent.putExtra("scope", scope);
		intent.putExtra("target", target);
		intent.putExtra("callback", CALLBACK);

		mActivity.startActivity(intent);
	}

	private void showDialog() {
		// Any previous dialog is dismissed first so two never stack, and show is skipped while the
		// activity is finishing.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		dialog = new ProgressDialog(mActivity);
		((ProgressDialog) dialog)
				.setMessage(mActivity.getText(R.string.server_request));
		if(!mActivity.isFinishing())
			dialog.show();

	}

	private void dissmissDialog() {
		dialog.dismiss();
	}

	public class AuthReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle exts = intent.getExtras();
			String access_token = exts.getString("access_token");
			String expires_in = exts.getString("expires_in");

			String error_ret = exts.getString("error");
			String error_des = exts.getString("error_description");
	
			// An error extra wins: its description goes to onError and nothing is stored.
			if (error_ret != null) {
				if (authorizeListener != null) {
					authorizeListener.onError(error_des);
				}
			} else {
				// With neither an error nor a token, no listener is called.
				if (access_token != null) {
					mAccessToken = access_token;
					// expires_in is in seconds from now; "3600" becomes now + 3,600,000 ms. A null
					// or non-numeric value makes parseLong throw.
					expiresIn = Long.parseLong(expires_in);
					expiresIn = System.currentTimeMillis()
							+ expiresIn * 1000;

					showDialog();
					TencentOpenAPI.openid(access_token, new Callback() {
						@Override
						public void onSuccess(final Object obj) {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dissmissDialog();
									SharedPreferences.Editor editor = prefs.edit();

									editor.putString(ACCESS_TOKEN_KEY, mAccessToken);
									editor.putLong(EXPIRES_KEY, expiresIn);
									String userId = ((OpenId) obj).getOpenId();
									mOpenId = userId;
									editor.putString(OPEN_ID, userId);
									editor.commit();
									
									//授权完毕
									if (authorizeListener != null) {
										authorizeListener.onComplete();
									}
									
									//获取用户id完毕
									if (getUserIdListener != null) {
										getUserIdListener.getUserIdSuccess(userId);
									}
									
									// The flag is cleared after the listeners run, so
									// isAuthorizeAction still returns false inside their
									// callbacks.
									setNeedAuthorize(false);
								}
							});
						}

						@Override
						public void onFail(int ret, final String msg) {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Failure stores nothing; both listeners are told, the id
									// listener without a reason.
									dissmissDialog();
									TDebug.msg(msg, mActivity);
									
									//授权失败
									if (authorizeListener != null) {
										authorizeListener.onError(msg);
									}
									
									//获取用户id失败
									if (getUserIdListener != null) {
										getUserIdListener.getUserIdFailed();
									}
								}
							});

						}

					});
				}
			}
		}
	}

	@Override
	public String getAccessToken() {
		return null;
	}

	@Override
	public long getExpiresTime() {
		return 0;
	}

}
