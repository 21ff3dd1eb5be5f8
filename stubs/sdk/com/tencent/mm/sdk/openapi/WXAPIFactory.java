/*
 * Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi), not the real one.
 * It never reaches WeChat. WeChat counts as not installed unless the run registers it by setting
 * installedSupportApi (the API level the installed WeChat supports; 553779201 and up can post to
 * the timeline). Requests sent while it is installed are kept in sentRequests for the run to read.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {
	/** API level of the WeChat the run registers as installed; 0 means not installed. */
	public static volatile int installedSupportApi = 0;

	/** Requests handed to the installed WeChat, oldest first. */
	public static final List<SendMessageToWX.Req> sentRequests = Collections.synchronizedList(new ArrayList<SendMessageToWX.Req>());

	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return isWXAppInstalled();
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				if (!isWXAppInstalled() || req == null || req.message == null) {
					return false;
				}
				sentRequests.add(req);
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return installedSupportApi > 0;
			}

			@Override
			public int getWXAppSupportAPI() {
				return installedSupportApi;
			}
		};
	}
}
