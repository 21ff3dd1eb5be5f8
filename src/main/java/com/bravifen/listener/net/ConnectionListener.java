/*
 * Callbacks for the connection lifecycle: opened, closed, reconnected, or reconnection failed with
 * an error text.
 */
package com.bravifen.listener.net;

public interface ConnectionListener {
	public void reConnectionSuccessful();
	public void connectionClosed();
	public void connectionOpend();
	public void reConnectionFailed(String error);
}
