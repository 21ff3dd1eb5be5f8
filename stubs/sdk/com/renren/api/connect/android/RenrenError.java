/*
 * Stand-in for the Renren Connect Android SDK's RenrenError (com.renren.api.connect.android), not
 * the real one.
 */
package com.renren.api.connect.android;

public class RenrenError extends RuntimeException {
	private final int errorCode;

	public RenrenError(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
