/*
 * Stand-in for the WeChat SDK's WXWebpageObject (com.tencent.mm.sdk.openapi), not the real one.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
