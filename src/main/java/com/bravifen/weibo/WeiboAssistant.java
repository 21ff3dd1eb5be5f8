/*
 * Contract the platform assistants share: ShareUtil rebinds the activity, attaches listeners and
 * calls authorize, then shareItem with platform-specific strings; token and expiry can be read
 * afterwards.
 */
package com.bravifen.weibo;

import android.app.Activity;

public interface WeiboAssistant {
	//获取授权的action
	String getAuthorizeAction();
	
	//是否是授权动作
	boolean isAuthorizeAction();
	
	//授权
	void authorize();
	
	//重新授权
	void reAuthorize();
	
	//分享信息
	void shareItem(String... param);
	
	//设置新的activity
	void setActivity(Activity activity);
	
	//设置授权的监听器
	void setAuthorizeListener(AuthorizeListener listener);
	
	//设置获取用户唯一标识的监听器
	void setGetUserIdListener(GetUserIdListener listener);
	
	//获取用户授权令牌
	String getAccessToken();
	
	//获取用户授权令牌的过期时间
	long getExpiresTime();

}
