/*
 * Stand-in for the QQ Connect SDK's Callback (com.tencent.tauth.http), not the real one.
 */
package com.tencent.tauth.http;

public interface Callback {
	void onSuccess(Object obj);

	void onFail(int ret, String msg);
}
