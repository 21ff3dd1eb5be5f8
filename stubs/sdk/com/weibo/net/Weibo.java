/*
 * Stand-in for the Sina Weibo Android SDK (com.weibo.net), not the real one. It shows no login
 * dialog and reaches no Sina server. authorize() answers through the caller's WeiboDialogListener
 * on the main thread with the authorisation the run set through setNextAuthorization (used once):
 * access_token, expires_in (seconds, as text) and uid; with none set it calls onCancel(), as when
 * the user backs out. update() accepts only tokens granted so in this process: on a worker thread
 * it keeps the status in statuses for the run to read and answers {"id":<its number>}, or fails
 * with 21332 invalid_access_token.
 */
package com.weibo.net;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Weibo {
	/** Statuses accepted, oldest first: {text, picture path or null}. */
	public static final List<String[]> statuses = Collections.synchronizedList(new ArrayList<String[]>());

	private static final Map<String, Long> granted = new HashMap<String, Long>();
	private static String nextAccessToken;
	private static String nextUid;
	private static long nextExpiresIn;
	private static Weibo instance;

	public static synchronized Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	/** The answer of the next login: a token for the user uid, valid for expiresInSeconds. */
	public static synchronized void setNextAuthorization(String accessToken, String uid, long expiresInSeconds) {
		nextAccessToken = accessToken;
		nextUid = uid;
		nextExpiresIn = expiresInSeconds;
	}

	public void authorize(Activity activity, final WeiboDialogListener listener) {
		final Bundle values = new Bundle();
		synchronized (Weibo.class) {
			if (nextAccessToken != null) {
				granted.put(nextAccessToken, System.currentTimeMillis() + nextExpiresIn * 1000);
				values.putString("access_token", nextAccessToken);
				values.putString("expires_in", String.valueOf(nextExpiresIn));
				values.putString("uid", nextUid);
			}
			nextAccessToken = null;
			nextUid = null;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (values.isEmpty()) {
					listener.onCancel();
				} else {
					listener.onComplete(values);
				}
			}
		});
	}

	/** Posts text, with the local picture at picPath when it is not null. */
	public void update(final String accessToken, final String text, final String picPath, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				Long until;
				synchronized (Weibo.class) {
					until = granted.get(accessToken);
				}
				if (until == null || until < System.currentTimeMillis()) {
					listener.onError(new WeiboException("invalid_access_token", 21332));
					return;
				}
				int id;
				synchronized (statuses) {
					statuses.add(new String[] { text, picPath });
					id = statuses.size();
				}
				listener.onComplete("{\"id\":" + id + "}");
			}
		}.start();
	}

	public interface RequestListener {
		void onComplete(String response);

		void onError(WeiboException e);
	}
}
