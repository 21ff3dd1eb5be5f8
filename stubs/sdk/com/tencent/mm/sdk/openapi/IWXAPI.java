/*
 * Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk.openapi), not the real one. See
 * WXAPIFactory for what it does instead of talking to WeChat.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);

	boolean isWXAppInstalled();

	int getWXAppSupportAPI();
}
