/*
 * Stand-in for the old Facebook Android SDK's DialogError (com.facebook.android), not the real one.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
