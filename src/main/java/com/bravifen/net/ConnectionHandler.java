/*
 * Callbacks that a connection reports to: exceptions, connect and close events, and batches of
 * pushed TM_Message messages.
 */
package com.bravifen.net;

import com.bravifen.model.protoBuf.TalpicModel;

import java.util.List;

public interface ConnectionHandler {
	public void onException(Exception e);
	public void onConnected();
	public void onClosed();
	public void onReceivePushMessage(List<TalpicModel.TM_Message> mList);
}
