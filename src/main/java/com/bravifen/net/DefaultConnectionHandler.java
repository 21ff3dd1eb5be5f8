/*
 * Fallback ConnectionHandler that only logs: exceptions go to standard error, and connect and
 * close events go to Debuger at verbose and error level.
 */
package com.bravifen.net;

import com.bravifen.model.protoBuf.TalpicModel;
import com.bravifen.util.Debuger;

import java.util.List;

public class DefaultConnectionHandler implements ConnectionHandler {
	public void onException(Exception e) {
		e.printStackTrace(System.err);
	}

	public void onConnected() {	
		Debuger.getInstance().v("DefaultConnectionHandler.onConnected", "connection connected");
	}

	public void onClosed() {
		Debuger.getInstance().e("DefaultConnectionHandler.onClosed", "connection closed");
	}

	/**
	 * Expects at least one message, since only the first entry's getFToName value is logged.
	 */
	public void onReceivePushMessage(List<TalpicModel.TM_Message> mList) {
		Debuger.getInstance().d("DefaultConnectionHandler.onReceivePushMessage",mList.get(0).getFToName());
	}
}
