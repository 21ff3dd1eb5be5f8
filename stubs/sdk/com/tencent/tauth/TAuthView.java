/*
 * Stand-in for the QQ Connect SDK's TAuthView (com.tencent.tauth), not the real one. It shows no
 * QQ login page and reaches no QQ server. When started it answers at once, through the broadcast
 * "com.tencent.auth.BROWSER" the real page sends, with the authorisation the run set through
 * setNextAuthorization (used once): access_token and expires_in (seconds, as text). With none set
 * it sends error "access_denied", as when the user cancels. Declare it in the manifest.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TAuthView extends Activity {
	private static String nextAccessToken;
	private static String nextOpenId;
	private static long nextExpiresIn;

	/** The answer of the next login: a token for the user openId, valid for expiresInSeconds. */
	public static synchronized void setNextAuthorization(String accessToken, String openId, long expiresInSeconds) {
		nextAccessToken = accessToken;
		nextOpenId = openId;
		nextExpiresIn = expiresInSeconds;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent("com.tencent.auth.BROWSER");
		result.setPackage(getPackageName());
		synchronized (TAuthView.class) {
			if (nextAccessToken != null) {
				TencentOpenAPI.grant(nextAccessToken, nextOpenId, nextExpiresIn);
				result.putExtra("access_token", nextAccessToken);
				result.putExtra("expires_in", String.valueOf(nextExpiresIn));
			} else {
				result.putExtra("error", "access_denied");
				result.putExtra("error_description", "user cancelled");
			}
			nextAccessToken = null;
			nextOpenId = null;
		}
		sendBroadcast(result);
		finish();
	}
}
