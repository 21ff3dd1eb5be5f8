/*
 * Builds and caches one sharing assistant per platform constant, and routes authorize, user-id and
 * share requests to it. Callers get an assistant from getAssistant with the current Activity and
 * then hand it to authorize, getUserId or shareInfo. Each of those attaches the listener before
 * calling authorize, so the callback is in place when the flow ends.
 */
package com.bravifen.weibo;

import android.app.Activity;
import android.content.Context;

import com.bravifen.R;
import com.bravifen.weibo.impl.facebook.FaceBookAssistant;
import com.bravifen.weibo.impl.qq.QQAssistant;
import com.bravifen.weibo.impl.renren.RenrenAssistant;
import com.bravifen.weibo.impl.sina.SinaAssistant;
import com.bravifen.weibo.impl.tencent.TencentWeiboAssistant;

import java.util.HashMap;
import java.util.Map;

public class ShareUtil {
	public static final int SINA = 1;
	public static final int FACEBOOK = 2;
	public static final int RENREN = 3;
	public static final int QQ = 4;
	public static final int TENCENT = 5;
	private static ShareUtil shareUtil;
	/**
	 * Keyed by the platform constants above; entries live until destroy clears them.
	 */
	private Map<Integer, WeiboAssistant> assistants = new HashMap<Integer, WeiboAssistant>();
	
	public static ShareUtil getInstance() {
		if (shareUtil == null) {
			shareUtil = new ShareUtil();
		}
		return shareUtil;
	}
	
	private ShareUtil() {
		
	}
	
	/**
	 * An unknown target matches no case, so null is returned and nothing is cached; a cached
	 * assistant is reused but rebound to the caller's Activity.
	 */
	public WeiboAssistant getAssistant(int target, Activity mActivity){
		WeiboAssistant assistant = assistants.get(target);
		if (assistant == null) {
			switch (target) {
			case SINA:
				assistant = new SinaAssistant(mActivity);
				assistants.put(target, assistant);
				break;
			case FACEBOOK:
				assistant = new FaceBookAssistant(mActivity);
				assistants.put(target, assistant);
				break;
			case RENREN:
				assistant = new RenrenAssistant(mActivity);
				assistants.put(target, assistant);
				break;
			case QQ:
				assistant = new QQAssistant(mActivity);
				assistants.put(target, assistant);
				break;
			case TENCENT:
				assistant = new TencentWeiboAssistant(mActivity);
				assistants.put(target, assistant);
				break;
			}
		}else {
			assistant.setActivity(mActivity);
		}
		return assistant;
	}
	
	public void authorize(WeiboAssistant assistant, AuthorizeListener listener) {
		assistant.setAuthorizeListener(listener);
		assistant.authorize();
	}
	
	/**
	 * There is no separate id request: the id arrives through the listener once the assistant's
	 * authorization flow completes.
	 */
	public void getUserId(WeiboAssistant assistant, GetUserIdListener listener) {
		assistant.setGetUserIdListener(listener);
		assistant.authorize();
	}
	
	public void shareInfo(WeiboAssistant assistant, String... param) {
		assistant.shareItem(param);
	}
	
	/**
	 * After clearing, the next getAssistant builds fresh assistants, and those reload any saved
	 * session.
	 */
	public void destroy(){
		assistants.clear();
	}
	
	/**
	 * title is the first format argument and itemId the second, so the resource's placeholders
	 * must take them in that order.
	 */
	public String getShareInfo(Context context, String itemId, String title) {
		String shareInfo = context.getString(R.string.share_text);
		return String.format(shareInfo, title, itemId);
	}
	
	public String getShareImageUrl(Context context, String itemId) {
		String imageUrl = context.getString(R.string.image_url);
		return String.format(imageUrl, itemId);
	}
	
	public String getShareUrl(Context context, String itemId) {
		String imageUrl = context.getString(R.string.web_url);
		return String.format(imageUrl, itemId);
	}

}
