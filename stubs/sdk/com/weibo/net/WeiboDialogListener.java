/*
 * Stand-in for the Sina Weibo Android SDK's WeiboDialogListener (com.weibo.net), not the real one.
 */
package com.weibo.net;

import android.os.Bundle;

public interface WeiboDialogListener {
	void onComplete(Bundle values);

	void onCancel();
}
