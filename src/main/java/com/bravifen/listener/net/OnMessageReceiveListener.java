/*
 * Callback that receives a batch of received TM_Message protobuf messages.
 */
package com.bravifen.listener.net;

import com.bravifen.model.protoBuf.TalpicModel;

import java.util.List;

public interface OnMessageReceiveListener {
	public void onMessageReceived(List<TalpicModel.TM_Message> mList);
}
