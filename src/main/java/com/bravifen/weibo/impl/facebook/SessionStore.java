/*
 * Saves a Facebook session's token and expiry, restores them into a session and reports whether
 * they are still usable, or wipes them.
 */
package com.bravifen.weibo.impl.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook token and its expiry (ms since the epoch) in the FACEBOOK_CONF preferences.
 */
public class SessionStore {
	private static final String PRE_NAME = "FACEBOOK_CONF";
	private static final String ACCESS_TOKEN_KEY = "ACCESS_TOKEN";
	private static final String EXPIRES_KEY = "EXPIRES";

	//保存授权信息
	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(ACCESS_TOKEN_KEY, session.getAccessToken());
		editor.putLong(EXPIRES_KEY, session.getAccessExpires());
		// Returns whether commit wrote the values to storage.
		return editor.commit();
	}

	//恢复授权信息，返回是否仍然有效
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
		session.setAccessToken(prefs.getString(ACCESS_TOKEN_KEY, null));
		session.setAccessExpires(prefs.getLong(EXPIRES_KEY, 0));
		// With nothing saved, the token is null and the expiry 0, so this returns false; the
		// session still receives whatever was read.
		return !TextUtils.isEmpty(session.getAccessToken()) && System.currentTimeMillis() <= session.getAccessExpires();
	}

	//清除授权信息
	public static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE).edit();
		// Removes every key of FACEBOOK_CONF, so a later restore returns false.
		editor.clear();
		editor.commit();
	}
}
