/*
 * Gives access to one named shared-preferences store whose entries are keyed by the public
 * constants, and clears the saved login (id, password, id type) from it.
 */
package com.bravifen.util;

import android.content.ContextWrapper;
import android.content.SharedPreferences;

public class AppConfigUtil {

	public static final String USER_ID = "USER_ID";
	public static final String USER_PWD = "USER_PWD";
	public static final String USER_ID_TYPE = "USER_ID_TYPE";
	public static final String SHORTCUT_ICON = "SHORTCUT_ICON";

	private static final String FILE_NAME = "APP_CONFIGIG";
	private static final int FILE_MODE = 0x8000;

	public static SharedPreferences getConfigSharedPreferences(
			ContextWrapper wrapper) {
		return wrapper.getSharedPreferences(FILE_NAME, 0x8000);
	}
	
	public static boolean clearUserAutoLoginInfo(ContextWrapper wrapper) {
		SharedPreferences sharedPreference = getConfigSharedPreferences(wrapper);
		SharedPreferences.Editor editor = sharedPreference.edit();
		editor.remove(USER_ID);
		editor.remove(USER_PWD);
		editor.remove(USER_ID_TYPE);
		// commit writes at once and returns false on failure; SHORTCUT_ICON stays untouched.
		return editor.commit();
	}
}
