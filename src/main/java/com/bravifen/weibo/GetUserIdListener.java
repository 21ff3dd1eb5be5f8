/*
 * Callback pair through which an assistant reports a user's unique id, or that fetching it failed.
 */
package com.bravifen.weibo;

public interface GetUserIdListener {
	//获取用户唯一标识成功
	void getUserIdSuccess(String userId);
	
	//获取用户唯一标识失败
	void getUserIdFailed();

}
