/*
 * Stand-in for the old Facebook Android SDK's Facebook class (com.facebook.android), not the real
 * one. It shows no login dialog and reaches no Facebook server. authorize() answers through the
 * caller's DialogListener on the main thread with the authorisation the run set through
 * setNextAuthorization (used once); with none set it calls onCancel(), as when the user backs out.
 * Only tokens granted so in this process count as valid (see AsyncFacebookRunner).
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class Facebook {
	private static final Map<String, Long> granted = new HashMap<String, Long>();
	private static String nextAccessToken;
	private static long nextExpiresIn;

	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
	}

	/** The answer of the next login: a token valid for expiresInSeconds. */
	public static synchronized void setNextAuthorization(String accessToken, long expiresInSeconds) {
		nextAccessToken = accessToken;
		nextExpiresIn = expiresInSeconds;
	}

	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		final String token;
		final long expiresIn;
		synchronized (Facebook.class) {
			token = nextAccessToken;
			expiresIn = nextExpiresIn;
			nextAccessToken = null;
			if (token != null) {
				granted.put(token, System.currentTimeMillis() + expiresIn * 1000);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token == null) {
					listener.onCancel();
					return;
				}
				setAccessToken(token);
				setAccessExpires(System.currentTimeMillis() + expiresIn * 1000);
				Bundle values = new Bundle();
				values.putString("access_token", token);
				values.putString("expires_in", String.valueOf(expiresIn));
				listener.onComplete(values);
			}
		});
	}

	public boolean isSessionValid() {
		synchronized (Facebook.class) {
			Long until = accessToken == null ? null : granted.get(accessToken);
			long now = System.currentTimeMillis();
			return until != null && until >= now && accessExpires >= now;
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
