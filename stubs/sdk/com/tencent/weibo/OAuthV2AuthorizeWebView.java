/*
 * Stand-in for the Tencent Weibo SDK's OAuthV2AuthorizeWebView (com.tencent.weibo), not the real
 * one. It shows no login page and reaches no Tencent server. Started for a result with the extra
 * "oauth" (an OAuthV2), it finishes at once with the authorisation the run set through
 * setNextAuthorization (used once): RESULT_CODE and the filled-in OAuthV2 (status 0) under
 * "oauth". With none set it finishes with RESULT_CANCELED, as when the user backs out. Declare it
 * in the manifest.
 */
package com.tencent.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OAuthV2AuthorizeWebView extends Activity {
	public static final int RESULT_CODE = 2;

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
		OAuthV2 oAuth = (OAuthV2) getIntent().getSerializableExtra("oauth");
		synchronized (OAuthV2AuthorizeWebView.class) {
			if (oAuth != null && nextAccessToken != null) {
				TAPI.grant(nextAccessToken, nextExpiresIn);
				oAuth.accessToken = nextAccessToken;
				oAuth.expiresIn = String.valueOf(nextExpiresIn);
				oAuth.openid = nextOpenId;
				oAuth.status = 0;
				setResult(RESULT_CODE, new Intent().putExtra("oauth", oAuth));
			} else {
				setResult(RESULT_CANCELED);
			}
			nextAccessToken = null;
			nextOpenId = null;
		}
		finish();
	}
}
