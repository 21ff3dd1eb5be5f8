/*
 * Authorizes with the Facebook Android SDK and posts a message, optionally with a photo, to the
 * user's feed. The constructor restores a saved session and decides whether login is needed;
 * authorize opens the SDK login dialog, and AuthDialogListener saves the session and relays the
 * outcome. If shareItem runs before authorization, a background thread blocks on mX until a
 * callback notifies it. It posts only if isEx shows no error; upload callbacks also set isEx and
 * notify mX.
 */
package com.bravifen.weibo.impl.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.bravifen.base.BaseActivity;
import com.bravifen.util.ImageUtil;
import com.bravifen.weibo.AuthorizeListener;
import com.bravifen.weibo.GetUserIdListener;
import com.bravifen.weibo.WeiboAssistant;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FaceBookAssistant implements WeiboAssistant {
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Cast to Activity in authorize, so it must be an Activity when login starts.
	 */
	private Context mContext;
	private Facebook mFB;
	private AuthorizeListener authorizeListener;
	private boolean needAuthorize = true;
	/**
	 * mX is the lock and isEx the result flag shared by the waiting share thread and all dialog
	 * and upload callbacks; isEx is only read or written while holding mX.
	 */
	private Object mX = new Object();
	private boolean isEx = false;

	public FaceBookAssistant(Context mContext) {
		this.mContext = mContext;
		init();
	}
	
	private void init() {
		mFB = new Facebook(APP_ID);
		SessionStore.restore(mFB, mContext);
        String accessToken = mFB.getAccessToken();
        long expiresTime = mFB.getAccessExpires();
		// A session counts only if a token exists and its expiry is not earlier than the current
		// time in milliseconds; an empty token or a past expiry both force login.
		if (!TextUtils.isEmpty(accessToken) && System.currentTimeMillis() <= expiresTime) {
			setNeedAuthorize(false);
		}else {
			setNeedAuthorize(true);
		}
	}
	
	private void setNeedAuthorize(boolean needAuthorize) {
		this.needAuthorize = needAuthorize;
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
		mFB.authorize((Activity) mContext, new String[] { "publish_stream" }, new AuthDialogListener());
	}

	@Override
	public void reAuthorize() {
		 // Clears WebView cookies and the saved session so the next login dialog cannot reuse the
		 // old sign-in; it does not start login itself.
		 CookieSyncManager.createInstance(mContext);
         CookieManager cookieManager = CookieManager.getInstance();
         cookieManager.removeAllCookie();
         SessionStore.clear(mContext);
         mFB.setAccessToken(null);
         needAuthorize = true;
	}

	@Override
	public void setActivity(Activity mc) {
		mContext = mc;
	}

	@Override
	public void setAuthorizeListener(AuthorizeListener listener) {
		this.authorizeListener = listener;
	}

	/**
	 * The listener is discarded, so this assistant never reports a user id.
	 */
	@Override
	public void setGetUserIdListener(GetUserIdListener listener) {

	}

	@Override
	public void shareItem(final String... param) {
		// param[0] is an image path and param[1] the message text; with fewer than two elements
		// nothing happens.
		if (param.length >= 2) {
			if (needAuthorize) {
				authorize();
				// The wait runs off the calling thread so the login dialog is not blocked; the
				// post goes out only if the notifying callback left isEx false.
				new Thread(new Runnable() {
					@Override
					public void run() {
						synchronized (mX) {
							try {
								mX.wait();
								if (!isEx) {
									shareInfo(param[0], param[1]);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			}else {
				shareInfo(param[0], param[1]);
			}
		}
	}
	
	/**
	 * Posts to me/feed by default; a path naming an existing file adds its bytes as source and
	 * switches to me/photos. Example: path "" and body "hi" send only message=hi to me/feed.
	 */
	private void shareInfo(String path, String body) {
		Bundle params = new Bundle();
		String graph = "feed";
		if (!TextUtils.isEmpty(body)) {
			params.putString("message", body);
		}
		if (!TextUtils.isEmpty(path)) {
			File img = new File(path);
			if (img.exists()) {
				params.putByteArray("source", ImageUtil.getBytes(img));
				graph = "photos";
			}
		}
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFB);
		mAsyncRunner.request("me/" + graph, params, "POST", new SampleUploadListener(), null);
	}

	class AuthDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			// Saving the session lets a later constructor restore it without a new login.
			SessionStore.save(mFB, mContext);
			//处于授权状态
			setNeedAuthorize(false);
			synchronized (mX) {
				isEx = false;
				mX.notify();
			}
			if (authorizeListener != null) {
				authorizeListener.onComplete();
			}
		}

		@Override
		public void onFacebookError(FacebookError e) {
			// Each failure sets isEx and notifies, so a waiting share thread wakes and skips the
			// post.
			synchronized (mX) {
				isEx = true;
				mX.notify();
			}
			if (authorizeListener != null) {
				authorizeListener.onError(e.getMessage());
			}
		}

		@Override
		public void onError(DialogError e) {
			synchronized (mX) {
				isEx = true;
				mX.notify();
			}
			if (authorizeListener != null) {
				authorizeListener.onError(e.getMessage());
			}
		}

		@Override
		public void onCancel() {
			synchronized (mX) {
				isEx = true;
				mX.notify();
			}
			if (authorizeListener != null) {
				authorizeListener.onCancel();
			}
		}
	}
	
	public class SampleUploadListener implements AsyncFacebookRunner.RequestListener {

        public void onComplete(String response, Object state) {
            Log.d("Facebook-Example", "Response: " + response.toString());
            synchronized (mX) {
            	isEx = false;
    			mX.notify();
			}
            // Tip 25 is shown only when the current context is a BaseActivity.
            if (mContext instanceof BaseActivity) {
            	((BaseActivity)mContext).tip(25);
    		}
        }

        public void onFacebookError(FacebookError e, Object state) {
            Log.e("Facebook", e.getMessage());
            synchronized (mX) {
            	isEx = true;
    			mX.notify();
			}
        }

        public void onFileNotFoundException(FileNotFoundException e,
                                            Object state) {
            Log.e("Facebook", e.getMessage());
            e.printStackTrace();
            synchronized (mX) {
            	isEx = true;
    			mX.notify();
			}
        }

        public void onIOException(IOException e, Object state) {
            Log.e("Facebook", e.getMessage());
            e.printStackTrace();
            synchronized (mX) {
            	isEx = true;
    			mX.notify();
			}
        }

        public void onMalformedURLException(MalformedURLException e,
                                            Object state) {
            Log.e("Facebook", e.getMessage());
            e.printStackTrace();
            synchronized (mX) {
            	isEx = true;
    			mX.notify();
			}
        }
    }

	@Override
	public String getAccessToken() {
		return mFB.getAccessToken();
	}

	@Override
	public long getExpiresTime() {
		return mFB.getAccessExpires();
	}
}
