/*
 * Signs the user in to Tencent Weibo through OAuth 2 and posts to it. The constructor restores a
 * saved token, open id and expiry time from private shared preferences. authorize() opens the
 * sign-in web view for request code 7, and BaseActivity hands the result to onActivityResult(). On
 * success that method saves the new values and tells both listeners; on failure it tells them too.
 * shareItem() posts on a background thread with whichever OAuthV2 is current when it is called.
 */
package com.bravifen.weibo.impl.tencent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.bravifen.base.BaseActivity;
import com.bravifen.weibo.AuthorizeListener;
import com.bravifen.weibo.GetUserIdListener;
import com.bravifen.weibo.WeiboAssistant;
import com.tencent.weibo.OAuthV2;
import com.tencent.weibo.OAuthV2AuthorizeWebView;
import com.tencent.weibo.TAPI;

import java.io.File;

import org.json.JSONObject;

public class TencentWeiboAssistant implements WeiboAssistant {
	private static final String TAG = "TencentWeiboAssistant";
	private static final String CLIENT_ID = "YOUR_TENCENT_WEIBO_APP_KEY";
	private static final String REDIRECT_URI = "YOUR_TENCENT_WEIBO_REDIRECT_URI";
	//BaseActivity只把这个请求码的结果转给tencentWeiboAssistant
	private static final int REQUEST_CODE = 7;
	private static final String PRE_NAME = "TENCENT_WEIBO_CONF";
	private static final String ACCESS_TOKEN_KEY = "ACCESS_TOKEN";
	private static final String OPEN_ID = "OPEN_ID";
	private static final String EXPIRES_KEY = "EXPIRES";
	private Activity mActivity;
	/**
	 * Holds the token that shareItem() posts with. A successful sign-in replaces it, and
	 * reAuthorize() resets it to an empty one.
	 */
	private OAuthV2 oAuth = new OAuthV2(CLIENT_ID, REDIRECT_URI);
	public String mAccessToken;
	public String mOpenId;
	/**
	 * Holds an absolute wall-clock time in milliseconds, not a length of time. Example: 3600
	 * seconds granted at now is stored as now + 3,600,000.
	 */
	public long expiresIn;
	private SharedPreferences prefs;
	private AuthorizeListener authorizeListener;
	private GetUserIdListener getUserIdListener;
	private boolean needAuthorize = true;

	public TencentWeiboAssistant(Activity mActivity) {
		this.mActivity = mActivity;
		prefs = mActivity.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
		String accessToken = prefs.getString(ACCESS_TOKEN_KEY, "");
		String openId = prefs.getString(OPEN_ID, "");
		long expiresTime = prefs.getLong(EXPIRES_KEY, 0);
		// A missing expiry reads as 0, so a first run always falls to the else branch. A stored
		// time already past does the same.
		if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId) && System.currentTimeMillis() <= expiresTime) {
			this.mAccessToken = accessToken;
			this.mOpenId = openId;
			this.expiresIn = expiresTime;
			oAuth.setAccessToken(accessToken);
			oAuth.setOpenid(openId);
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
		// Both checks are needed: a token restored as valid still stops counting once the clock
		// passes expiresIn.
		return !needAuthorize && System.currentTimeMillis() <= expiresIn;
	}

	//授权页面的结果经BaseActivity.onActivityResult回到本类；ShareSettingActivity和MicroBlogInviteActivity
	//各有同名私有字段，遮住了BaseActivity的tencentWeiboAssistant，所以由本类登记自己
	@Override
	public void authorize() {
		if (mActivity instanceof BaseActivity) {
			((BaseActivity) mActivity).tencentWeiboAssistant = this;
		}
		Intent intent = new Intent(mActivity, OAuthV2AuthorizeWebView.class);
		// A fresh OAuthV2 goes to the web view, so the current token stays in use until a
		// successful result replaces it.
		intent.putExtra("oauth", new OAuthV2(CLIENT_ID, REDIRECT_URI));
		mActivity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return;
		}
		OAuthV2 result = null;
		// Any other result code, or no data, leaves result null and takes the failure branch.
		if (resultCode == OAuthV2AuthorizeWebView.RESULT_CODE && data != null) {
			result = (OAuthV2) data.getSerializableExtra("oauth");
		}
		// Status 0 is the only status treated as success.
		if (result != null && result.getStatus() == 0) {
			oAuth = result;
			mAccessToken = result.getAccessToken();
			mOpenId = result.getOpenid();
			// getExpiresIn() is in seconds, so it is scaled to milliseconds and added to the
			// current time.
			expiresIn = System.currentTimeMillis() + Long.parseLong(result.getExpiresIn()) * 1000;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(ACCESS_TOKEN_KEY, mAccessToken);
			editor.putString(OPEN_ID, mOpenId);
			editor.putLong(EXPIRES_KEY, expiresIn);
			editor.commit();
			setNeedAuthorize(false);

			//授权完毕
			if (authorizeListener != null) {
				authorizeListener.onComplete();
			}

			//获取用户id完毕
			if (getUserIdListener != null) {
				getUserIdListener.getUserIdSuccess(mOpenId);
			}
		} else {
			//取消或授权失败
			if (authorizeListener != null) {
				// The cancel case is checked first, because a cancelled result also lands in this
				// failure branch.
				if (resultCode == Activity.RESULT_CANCELED) {
					authorizeListener.onCancel();
				} else {
					authorizeListener.onError("authorize failed: " + resultCode);
				}
			}
			if (getUserIdListener != null) {
				getUserIdListener.getUserIdFailed();
			}
		}
	}

	@Override
	public void reAuthorize() {
		SharedPreferences.Editor editor = prefs.edit();
		// This clears every key in TENCENT_WEIBO_CONF. A later constructor then finds no token and
		// needs sign-in again.
		editor.clear();
		editor.commit();
		oAuth = new OAuthV2(CLIENT_ID, REDIRECT_URI);
		mAccessToken = null;
		mOpenId = null;
		expiresIn = 0;
		setNeedAuthorize(true);
	}

	//分享：param[0]为文字，param[1]为图片的网址、本地路径或空
	@Override
	public void shareItem(String... param) {
		// param must hold at least the text.
		final String text = param[0];
		final String image = param.length > 1 ? param[1] : null;
		// The thread keeps this OAuthV2 even if a sign-in or reAuthorize() swaps oAuth while it
		// runs.
		final OAuthV2 auth = oAuth;
		new Thread() {
			@Override
			public void run() {
				TAPI tAPI = new TAPI();
				String response;
				// Example: "/sdcard/a.jpg" that does not exist, like an empty image, posts the
				// text alone.
				if (TextUtils.isEmpty(image)) {
					response = tAPI.add(auth, text);
				} else if (image.startsWith("http://") || image.startsWith("https://")) {
					response = tAPI.addPicUrl(auth, text, image);
				} else if (new File(image).exists()) {
					response = tAPI.addPic(auth, text, image);
				} else {
					response = tAPI.add(auth, text);
				}
				try {
					// Only a JSON reply with ret 0 counts as success. A reply that does not parse,
					// or a nonzero ret, ends at the Log.e below.
					if (new JSONObject(response).getInt("ret") == 0) {
						if (mActivity instanceof BaseActivity) {
							((BaseActivity) mActivity).tip(28);
						}
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.e(TAG, response);
			}
		}.start();
	}

	@Override
	public void setActivity(Activity mc) {
		mActivity = mc;
		// The same preference file is opened through the new activity, so the saved token carries
		// over.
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
