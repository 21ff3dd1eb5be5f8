/*
 * Stand-in for the Tencent Weibo SDK's OAuthV2 (com.tencent.weibo), not the real one: the OAuth 2
 * state that travels to and from OAuthV2AuthorizeWebView. Status 0 means authorised.
 */
package com.tencent.weibo;

import java.io.Serializable;

public class OAuthV2 implements Serializable {
	private final String clientId;
	private final String redirectUri;
	String accessToken;
	String expiresIn;
	String openid;
	int status = 1;

	public OAuthV2(String clientId, String redirectUri) {
		this.clientId = clientId;
		this.redirectUri = redirectUri;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/** Seconds, as text. */
	public String getExpiresIn() {
		return expiresIn;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public int getStatus() {
		return status;
	}
}
