package com.bravifen.util;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.bravifen.R;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String checks and formats shared by the screens.
 */
public class StringUtils {

	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * Letters (including Chinese characters), digits and "_"; no spaces or other signs. The
	 * length 4 to 16 is checked by the callers.
	 */
	private static final Pattern USER_NAME_PATTERN = Pattern.compile("^[\\p{L}0-9_]+$");

	/**
	 * True for null or "". Callers trim first when blanks should count as empty.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isEmail(String str) {
		return str != null && EMAIL_PATTERN.matcher(str).matches();
	}

	public static boolean checkUserName(String userName) {
		return userName != null && USER_NAME_PATTERN.matcher(userName).matches();
	}

	/**
	 * A length in milliseconds as "mm:ss", rounded to the second: 65400 gives "01:05".
	 */
	public static String formatTime(int ms) {
		int seconds = (Math.max(ms, 0) + 500) / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * The short form for grid cells: 8400 gives 8", 65400 gives 1'05".
	 */
	public static String formatTime2(int ms) {
		int seconds = (Math.max(ms, 0) + 500) / 1000;
		if (seconds < 60) {
			return seconds + "\"";
		}
		return String.format(Locale.US, "%d'%02d\"", seconds / 60, seconds % 60);
	}

	/**
	 * The text in the given colour, for setText or append; "" for null.
	 */
	public static CharSequence getTitleWithColor(String title, int color) {
		if (title == null) {
			return "";
		}
		SpannableString spannable = new SpannableString(title);
		spannable.setSpan(new ForegroundColorSpan(color), 0, title.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * The item's web page from the template R.string.web_url, as ShareUtil.getShareUrl builds it.
	 * With encode the id is URL-encoded first. Null before TimeUtil.init has run.
	 */
	public static String getItemInfoUrl(String itemId, boolean encode) {
		Context context = TimeUtil.getContext();
		if (context == null || itemId == null) {
			return null;
		}
		return String.format(context.getString(R.string.web_url), encode ? Uri.encode(itemId) : itemId);
	}

	/**
	 * The audio file's address on the same web host as getItemInfoUrl: "/audio/" plus the file
	 * id.
	 */
	public static String getAudioUrl(String fileId) {
		String itemUrl = getItemInfoUrl("", false);
		if (itemUrl == null || fileId == null) {
			return null;
		}
		Uri uri = Uri.parse(itemUrl);
		return uri.buildUpon().encodedPath("/audio/" + Uri.encode(fileId)).clearQuery().fragment(null)
				.build().toString();
	}
}
