/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics), not the real one.
 * It sends nothing anywhere: it keeps what the app reports in memory for the run to read.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobclickAgent {
	/** Page events, oldest first: "onResume " or "onPause " followed by the context's class name. */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	/** Errors reported through reportError, oldest first. */
	public static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

	public static void onResume(Context context) {
		events.add("onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		events.add("onPause " + context.getClass().getName());
	}

	public static void reportError(Context context, String error) {
		errors.add(error);
	}
}
