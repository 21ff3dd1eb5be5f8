/*
 * Holds the Sina Weibo login used for sharing. The constructor restores a saved token, uid and
 * absolute expiry from the SINA_CONF preferences while that expiry has not passed. authorize opens
 * the Weibo login, whose AuthDialogListener saves the result and notifies the listeners.
 * reAuthorize forgets everything, and shareItem posts text with an optional picture.
 * isAuthorizeAction is true only between a successful load or login and the expiry.
 */
package com.bravifen.weibo.impl.sina;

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
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

import java.io.File;

public class SinaAssistant implements WeiboAssistant {
	private static final String TAG = "SinaAssistant";
	private static final String PRE_NAME = "SINA_CONF";
	private static final String ACCESS_TOKEN_KEY = "ACCESS_TOKEN";
	private static final String UID_KEY = "UID";
	private static final String EXPIRES_KEY = "EXPIRES";
	private Activity mActivity;
	public String mAccessToken;
	public String mUid;
	/**
	 * An absolute time in ms since the epoch, as both the constructor and AuthDialogListener store
	 * it.
	 */
	public long expiresIn;
	private SharedPreferences prefs;
	private AuthorizeListener authorizeListener;
	private GetUserIdListener getUserIdListener;
	private boolean needAuthorize = true;

	public SinaAssistant(Activity mActivity) {
		this.mActivity = mActivity;
		prefs = mActivity.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
		String accessToken = prefs.getString(ACCESS_TOKEN_KEY, "");
		long expiresTime = prefs.getLong(EXPIRES_KEY, 0);
		// A missing token reads as "" and a missing expiry as 0, so a login that was never saved
		// fails this test and the fields stay null.
		if (!TextUtils.isEmpty(accessToken) && System.currentTimeMillis() <= expiresTime) {
			this.mAccessToken = accessToken;
			this.mUid = prefs.getString(UID_KEY, "");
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
		Weibo.getInstance().authorize(mActivity, new AuthDialogListener());
	}

	@Override
	public void reAuthorize() {
		SharedPreferences.Editor editor = prefs.edit();
		// Empties the whole SINA_CONF file, so the next constructor also asks for a login.
		editor.clear();
		editor.commit();
		mAccessToken = null;
		mUid = null;
		expiresIn = 0;
		setNeedAuthorize(true);
	}

	//分享：param[0]为本地图片路径（可为空），param[1]为文字
	@Override
	public void shareItem(String... param) {
		String path = param[0];
		String text = param[1];
		String picPath = null;
		// The picture is sent only when the path is non-empty and the file exists; otherwise the
		// post is text only.
		if (!TextUtils.isEmpty(path) && new File(path).exists()) {
			picPath = path;
		}
		// On success a tip is shown only when the activity is a BaseActivity; an error is only
		// logged.
		Weibo.getInstance().update(mAccessToken, text, picPath, new Weibo.RequestListener() {
			@Override
			public void onComplete(String response) {
				if (mActivity instanceof BaseActivity) {
					((BaseActivity) mActivity).tip(24);
				}
			}

			@Override
			public void onError(WeiboException e) {
				Log.e(TAG, e.getStatusCode() + ": " + e.getMessage());
			}
		});
	}

	@Override
	public void setActivity(Activity mc) {
		mActivity = mc;
		// Reads the same SINA_CONF file through the new activity; the fields in memory are kept.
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

	/**
	 * An inner class, so it can write the assistant's fields and preferences directly.
	 */
	class AuthDialogListener implements WeiboDialogListener {
		@Override
		public void onComplete(Bundle values) {
			mAccessToken = values.getString("access_token");
			mUid = values.getString("uid");
			// expires_in arrives in seconds: "86400" becomes now plus 86,400,000 ms. If it is
			// missing or not a number, parseLong throws after the token and uid fields are set but
			// before anything is saved.
			expiresIn = System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(ACCESS_TOKEN_KEY, mAccessToken);
			editor.putString(UID_KEY, mUid);
			editor.putLong(EXPIRES_KEY, expiresIn);
			editor.commit();
			// The flag is set before the listeners run, so they already see isAuthorizeAction as
			// true.
			setNeedAuthorize(false);

			//授权完毕
			if (authorizeListener != null) {
				authorizeListener.onComplete();
			}

			//获取用户id完毕
			if (getUserIdListener != null) {
				getUserIdListener.getUserIdSuccess(mUid);
			}
		}

		@Override
		public void onCancel() {
			// A cancelled login also counts as a failure for the user-id listener; stored values
			// are left as they were.
			if (authorizeListener != null) {
				authorizeListener.onCancel();
			}
			if (getUserIdListener != null) {
				getUserIdListener.getUserIdFailed();
			}
		}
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
