/*
 * Stand-in for the QQ Connect SDK's TDebug (com.tencent.tauth.http), not the real one: it logs
 * the message and shows it in a toast.
 */
package com.tencent.tauth.http;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class TDebug {
	public static void msg(String msg, Context context) {
		Log.i("TDebug", String.valueOf(msg));
		Toast.makeText(context, String.valueOf(msg), Toast.LENGTH_SHORT).show();
	}
}
