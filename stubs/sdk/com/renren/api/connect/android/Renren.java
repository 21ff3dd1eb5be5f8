/*
 * Stand-in for the Renren Connect Android SDK (com.renren.api.connect.android), not the real one.
 * It shows no login dialog and reaches no Renren server. authorize() answers through the caller's
 * RenrenAuthListener on the main thread with the authorisation the run set through
 * setNextAuthorization (used once): access_token, expires_in (seconds, as text) and user_id; with
 * none set it calls onCancelAuth(), as when the user backs out. shareLink() accepts only tokens
 * granted so in this process: on a worker thread it keeps the link in sharedLinks for the run to
 * read and answers {"share_id":<its number>}, or fails with 2002 (invalid session).
 */
package com.renren.api.connect.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Renren {
	/** Links shared, oldest first. */
	public static final List<String> sharedLinks = Collections.synchronizedList(new ArrayList<String>());

	private static final Map<String, Long> granted = new HashMap<String, Long>();
	private static String nextAccessToken;
	private static String nextUserId;
	private static long nextExpiresIn;

	public Renren(String apiKey) {
	}

	/** The answer of the next login: a token for the user userId, valid for expiresInSeconds. */
	public static synchronized void setNextAuthorization(String accessToken, String userId, long expiresInSeconds) {
		nextAccessToken = accessToken;
		nextUserId = userId;
		nextExpiresIn = expiresInSeconds;
	}

	public void authorize(Activity activity, final RenrenAuthListener listener) {
		final Bundle values = new Bundle();
		synchronized (Renren.class) {
			if (nextAccessToken != null) {
				granted.put(nextAccessToken, System.currentTimeMillis() + nextExpiresIn * 1000);
				values.putString("access_token", nextAccessToken);
				values.putString("expires_in", String.valueOf(nextExpiresIn));
				values.putString("user_id", nextUserId);
			}
			nextAccessToken = null;
			nextUserId = null;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (values.isEmpty()) {
					listener.onCancelAuth();
				} else {
					listener.onComplete(values);
				}
			}
		});
	}

	public void shareLink(final String accessToken, final String url, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				Long until;
				synchronized (Renren.class) {
					until = granted.get(accessToken);
				}
				if (until == null || until < System.currentTimeMillis()) {
					listener.onRenrenError(new RenrenError(2002, "invalid session"));
					return;
				}
				int id;
				synchronized (sharedLinks) {
					sharedLinks.add(url);
					id = sharedLinks.size();
				}
				listener.onComplete("{\"share_id\":" + id + "}");
			}
		}.start();
	}

	public interface RequestListener {
		void onComplete(String response);

		void onRenrenError(RenrenError error);
	}
}
