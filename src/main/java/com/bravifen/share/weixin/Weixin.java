/*
 * Shares web links, text and thumbnails through the SDK's IWXAPI, which the constructor creates
 * and registers with APP_ID for the given Activity. The send methods check that the app is
 * installed before they build a WXMediaMessage. They wrap it in a SendMessageToWX.Req stamped with
 * the current time as its transaction and pass it to api.sendReq. sendToWx and sendToWxTimeLine
 * share getWeixinMsg, which adds localized text and a scaled thumbnail. The timeline variant also
 * needs a minimum supported API level and sets the timeline scene. The AndTip checks show a toast
 * when their check fails.
 */
package com.bravifen.share.weixin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.bravifen.R;
import com.bravifen.util.CommonUtil;
import com.bravifen.util.ImageUtil;
import com.bravifen.util.StringUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class Weixin {

	private static final String	APP_ID	= "YOUR_WEIXIN_APP_ID";
	private static final int THUMB_SIZE						= 150;
	/**
	 *  支持朋友圈的最小版本号
	 */
	private static final int TIME_LINE_MIN_VERSION			= 553779201;
	private IWXAPI				api;
	private Activity			context	= null;

	public Weixin(Activity context) {
		this.context = context;
		this.api = WXAPIFactory.createWXAPI(this.context, APP_ID, false);
		api.registerApp(APP_ID);
	}
	
	public void sendUrlToWX(String url, String title, String description) {
		if (isInstalledAndTip()) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			WXMediaMessage mediaMessage = new WXMediaMessage(webpage);
			mediaMessage.title = title;
			mediaMessage.description = description;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The millisecond timestamp is the request's transaction string, so two sends in the
			// same millisecond share one.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = mediaMessage;

			api.sendReq(req);
		}
	}

	public void sendMessageToWx(String message) {
		if (isInstalledAndTip()) {
			WXTextObject textObj = new WXTextObject();
			textObj.text = message;
			WXMediaMessage msg = new WXMediaMessage(textObj);
			msg.title = message;
			msg.description = message;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;

			api.sendReq(req);
		}
	}

	public void sendPictureToWx(String url, String itemName, String description) {
		if (isInstalledAndTip()) {
			
		}
	}

	/**
	 * 分享到微信会话
	 * 
	 * @param url
	 *            分享的Talpic URL
	 * @param talUrl
	 *            未使用
	 * @param bitmap
	 *            缩略图
	 * @param itemTitle
	 *            分享photo的标题
	 */
	public void sendToWx(String url, String talUrl, Bitmap bitmap, String itemTitle) {
		// Uses the silent isInstalled check, so no toast appears, and it sends nothing when there
		// is neither a URL nor a bitmap.
		if (isInstalled() && (!StringUtils.isEmpty(url) || bitmap != null)) {
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = getWeixinMsg(url, talUrl, bitmap, itemTitle);
			api.sendReq(req);
		}
	}

	/**
	 * 分享到朋友圈
	 * 
	 * @param url
	 *            分享的URL
	 * @param talUrl
	 *            未使用
	 * @param bitmap
	 *            缩略图
	 * @param itemTitle
	 *            分享photo的标题
	 */
	public void sendToWxTimeLine(String url, String talUrl, Bitmap bitmap, String itemTitle) {
		// Both checks are silent, so a client below TIME_LINE_MIN_VERSION gets no request and no
		// toast.
		if (isInstalled() && isSupportTimeLine()) {
			if (!StringUtils.isEmpty(url) || bitmap != null) {
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = getWeixinMsg(url, talUrl, bitmap, itemTitle);
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				api.sendReq(req);
			}
		}
	}
	
	/**
	 * 生成微信消息实体
	 * @param url			Talpic中分享照片的URL
	 * @param talUrl		未使用
	 * @param bitmap		Talpic中分享照片的 缩略图
	 * @param itemTitle		Talpic中分享照片的 标题
	 */
	private WXMediaMessage getWeixinMsg(String url, String talUrl, Bitmap bitmap, String itemTitle) {
		WXMediaMessage msg = new WXMediaMessage();
		// The share_weixin_title resource is used as a format string, with itemTitle inserted into
		// it.
		String title = String.format(context.getString(R.string.share_weixin_title), itemTitle);
		msg.title = title;
		msg.description = context.getString(R.string.share_weixin_description);
		
		WXMediaMessage.IMediaObject mediaObject;
		// The media object is always a webpage holding url, even when the caller gave only a
		// bitmap.
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		mediaObject = webpage;
		if(bitmap != null){
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int w = width >= height ? width:height;
			// sampleSize is the ceiling of the longer side divided by THUMB_SIZE. For 1000x600
			// that is 1000/150 = 6 with a remainder, so 7; 300x200 gives exactly 2; 100x80 gives 0
			// plus 1, so 1.
			int sampleSize = w % THUMB_SIZE == 0 ? w / THUMB_SIZE: w / THUMB_SIZE + 1;
			// Only a bitmap whose longer side is 0 gets here with 0, because 0 % 150 and 0 / 150
			// are both 0; it is raised to 1.
			sampleSize = sampleSize < 1 ? 1: sampleSize;
			Bitmap thumbBmp = ImageUtil.getBitmapWidthSize(bitmap, THUMB_SIZE, THUMB_SIZE, sampleSize);
			msg.setThumbImage(thumbBmp);
		}
		
		msg.mediaObject = mediaObject;
		return msg;
	}
	
	/**
	 * 检查微信是否已安装
	 */
	public boolean isInstalled(){
		return this.api.isWXAppInstalled();
	}
	
	public boolean isSupportTimeLine(){
		// The installed client's reported API level is compared with the fixed minimum; equal
		// counts as supported.
		int sdkVersion = this.api.getWXAppSupportAPI();
		return sdkVersion >= TIME_LINE_MIN_VERSION;
	}
	
	public boolean isInstalledAndTip(){
		boolean rtn = isInstalled();
		if(!rtn){
			// The toast goes through runOnUiThread, so these checks can be called from a
			// background thread.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CommonUtil.toast(context, R.string.weixin_no_installed, Toast.LENGTH_LONG);
				}
			});
		}
		return rtn;
	}
	
	public boolean isSupportTimeLineAndTip(){
		boolean rtn = isSupportTimeLine();
		if(!rtn){ context.runOnUiThread(new Runnable() {
				@Override public void run() {
					CommonUtil.toast(context, R.string.weixin_not_support_time_line, Toast.LENGTH_LONG);
				}
			});
		}
		return rtn;
	}
}
