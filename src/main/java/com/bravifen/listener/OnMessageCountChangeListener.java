/*
 * Callback with no arguments, fired when a message count changes.
 */
package com.bravifen.listener;

public interface OnMessageCountChangeListener {
	public void onMessageCountChange();
}
