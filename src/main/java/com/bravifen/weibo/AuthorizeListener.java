package com.bravifen.weibo;

public interface AuthorizeListener {
	//授权完成
	void onComplete();
	
	//授权发生异常
	void onError(String e);
	
	//授权异常
    void onWeiboException(String e);
    
    //取消授权
	void onCancel();

}
