/*
 * Stand-in for the QQ Connect SDK's TencentOpenAPI (com.tencent.tauth), not the real one. It
 * reaches no QQ server: it knows only the tokens TAuthView granted in this process, and keeps
 * shares in memory (shares) for the run to read. Callbacks come on a worker thread, as the real
 * HTTP calls' do; an unknown or expired token fails with 100016.
 */
package com.tencent.tauth;

import android.os.Bundle;

import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TencentOpenAPI {
	/** Shares accepted, oldest first: the caller's parameters. */
	public static final List<Bundle> shares = Collections.synchronizedList(new ArrayList<Bundle>());

	private static final Map<String, String> openIds = new HashMap<String, String>();
	private static final Map<String, Long> expires = new HashMap<String, Long>();

	static synchronized void grant(String accessToken, String openId, long expiresInSeconds) {
		openIds.put(accessToken, openId);
		expires.put(accessToken, System.currentTimeMillis() + expiresInSeconds * 1000);
	}

	private static synchronized String openIdOf(String accessToken) {
		Long until = expires.get(accessToken);
		return until != null && until >= System.currentTimeMillis() ? openIds.get(accessToken) : null;
	}

	public static void openid(final String accessToken, final Callback callback) {
		new Thread() {
			@Override
			public void run() {
				String openId = openIdOf(accessToken);
				if (openId != null) {
					callback.onSuccess(new OpenId(openId));
				} else {
					callback.onFail(100016, "access token check failed");
				}
			}
		}.start();
	}

	public static void addShare(final String accessToken, String appId, final String openId, final Bundle params, final Callback callback) {
		new Thread() {
			@Override
			public void run() {
				String owner = openIdOf(accessToken);
				if (owner != null && owner.equals(openId)) {
					Bundle share = new Bundle(params);
					shares.add(share);
					callback.onSuccess(share);
				} else {
					callback.onFail(100016, "access token check failed");
				}
			}
		}.start();
	}
}
