/*
 * Stand-in for the WeChat SDK's WXTextObject (com.tencent.mm.sdk.openapi), not the real one.
 */
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}
