/*
 * Stand-in for the Sina Weibo Android SDK's WeiboException (com.weibo.net), not the real one.
 */
package com.weibo.net;

public class WeiboException extends Exception {
	private final int statusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
