/*
 * Stand-in for the old Facebook Android SDK's FacebookError (com.facebook.android), not the real one.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
