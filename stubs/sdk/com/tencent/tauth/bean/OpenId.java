/*
 * Stand-in for the QQ Connect SDK's OpenId bean (com.tencent.tauth.bean), not the real one.
 */
package com.tencent.tauth.bean;

public class OpenId {
	private final String openId;

	public OpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}
}
