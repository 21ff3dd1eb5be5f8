/*
 * Holds the Renren login used for sharing. The constructor restores a saved token, user id and
 * absolute expiry from the RENREN_CONF preferences while that expiry has not passed. authorize
 * runs the Renren login and saves its result before notifying the listeners, reAuthorize forgets
 * everything, and shareItem posts a link with the current token. isAuthorizeAction is true only
 * between a successful load or login and the expiry.
 */
package com.bravifen.weibo.impl.renren;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bravifen.base.BaseActivity;
import com.bravifen.weibo.AuthorizeListener;
import com.bravifen.weibo.GetUserIdListener;
import com.bravifen.weibo.WeiboAssistant;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.RenrenAuthListener;
import com.renren.api.connect.android.RenrenError;

public class RenrenAssistant implements WeiboAssistant {
	private static final String TAG = "RenrenAssistant";
	private static final String API_KEY = "YOUR_RENREN_API_KEY";
	private static final String PRE_NAME = "RENREN_CONF";
	private static final String ACCESS_TOKEN_KEY = "ACCESS_TOKEN";
	private static final String USER_ID_KEY = "USER_ID";
	private static final String EXPIRES_KEY = "EXPIRES";
	private Activity mActivity;
	private Renren renren = new Renren(API_KEY);
	public String mAccessToken;
	public String mUserId;
	/**
	 * An absolute time in ms since the epoch, as both the constructor and authorize store it.
	 */
	public long expiresIn;
	private SharedPreferences prefs;
	private AuthorizeListener authorizeListener;
	private GetUserIdListener getUserIdListener;
	private boolean needAuthorize = true;

	public RenrenAssistant(Activity mActivity) {
		this.mActivity = mActivity;
		prefs = mActivity.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
		String accessToken = prefs.getString(ACCESS_TOKEN_KEY, "");
		long expiresTime = prefs.getLong(EXPIRES_KEY, 0);
		// A missing token reads as "" and a missing expiry as 0, so a login that was never saved
		// fails this test and the fields stay null.
		if (!TextUtils.isEmpty(accessToken) && System.currentTimeMillis() <= expiresTime) {
			this.mAccessToken = accessToken;
			this.mUserId = prefs.getString(USER_ID_KEY, "");
			this.expiresIn = expiresTime;
			setNeedAuthorize(false);
		} else {
			setNeedAuthorize(true);
		}
	}

	@Override
	public String getAuthorizeAction() {
		return null;
	}

	@Override
	public boolean isAuthorizeAction() {
		return !needAuthorize && System.currentTimeMillis() <= expiresIn;
	}

	@Override
	public void authorize() {
		renren.authorize(mActivity, new RenrenAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				mAccessToken = values.getString("access_token");
				mUserId = values.getString("user_id");
				// expires_in arrives in seconds: "86400" becomes now plus 86,400,000 ms. If it is
				// missing or not a number, parseLong throws after the token and id fields are set
				// but before anything is saved.
				expiresIn = System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(ACCESS_TOKEN_KEY, mAccessToken);
				editor.putString(USER_ID_KEY, mUserId);
				editor.putLong(EXPIRES_KEY, expiresIn);
				editor.commit();
				// The flag is set before the listeners run, so they already see isAuthorizeAction
				// as true.
				setNeedAuthorize(false);

				//授权完毕
				if (authorizeListener != null) {
					authorizeListener.onComplete();
				}

				//获取用户id完毕
				if (getUserIdListener != null) {
					getUserIdListener.getUserIdSuccess(mUserId);
				}
			}

			@Override
			public void onCancelAuth() {
				// A cancelled login also counts as a failure for the user-id listener; stored
				// values are left as they were.
				if (authorizeListener != null) {
					authorizeListener.onCancel();
				}
				if (getUserIdListener != null) {
					getUserIdListener.getUserIdFailed();
				}
			}
		});
	}

	@Override
	public void reAuthorize() {
		SharedPreferences.Editor editor = prefs.edit();
		// Empties the whole RENREN_CONF file, so the next constructor also asks for a login.
		editor.clear();
		editor.commit();
		mAccessToken = null;
		mUserId = null;
		expiresIn = 0;
		setNeedAuthorize(true);
	}

	//分享：param[0]为作品的网页地址
	@Override
	public void shareItem(String... param) {
		// On success a tip is shown only when the activity is a BaseActivity; an error is only
		// logged.
		renren.shareLink(mAccessToken, param[0], new Renren.RequestListener() {
			@Override
			public void onComplete(String response) {
				if (mActivity instanceof BaseActivity) {
					((BaseActivity) mActivity).tip(26);
				}
			}

			@Override
			public void onRenrenError(RenrenError error) {
				Log.e(TAG, error.getErrorCode() + ": " + error.getMessage());
			}
		});
	}

	@Override
	public void setActivity(Activity mc) {
		mActivity = mc;
		// Reads the same RENREN_CONF file through the new activity; the fields in memory are kept.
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

	private void setNeedAuthorize(boolean needAuthorize) {
		this.needAuthorize = needAuthorize;
	}

	@Override
	public String getAccessToken() {
		return mAccessToken;
	}

	@Override
	public long getExpiresTime() {
		return expiresIn;
	}

}
