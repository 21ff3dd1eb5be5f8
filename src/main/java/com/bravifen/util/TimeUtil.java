package com.bravifen.util;

import android.content.Context;

import com.bravifen.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times for display. init must run once (Global.onCreate) before getDisplayString, which
 * reads its texts from the resources.
 */
public class TimeUtil {

	private static final long SECOND = 1000;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;

	private static Context context = null;

	public static void init(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	/**
	 * The application context from init, or null before it.
	 */
	static Context getContext() {
		return context;
	}

	/**
	 * How long ago ms was: "just now" under 10 s (and for times a little ahead of this clock),
	 * seconds under a minute, minutes under an hour, then "today HH:mm", "yesterday HH:mm",
	 * "MM-dd HH:mm" within this year and "yyyy-MM-dd" before. 0 or less is unknown.
	 */
	public static String getDisplayString(long ms) {
		if (ms <= 0) {
			return context.getString(R.string.time_util_unknow);
		}
		long now = System.currentTimeMillis();
		long diff = now - ms;
		if (diff < 10 * SECOND) {
			if (diff > -MINUTE) {
				return context.getString(R.string.time_util_now);
			}
		} else if (diff < MINUTE) {
			return context.getString(R.string.time_util_second, (int) (diff / SECOND));
		} else if (diff < HOUR) {
			return context.getString(R.string.time_util_minute, (int) (diff / MINUTE));
		}

		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long startOfToday = today.getTimeInMillis();
		int thisYear = today.get(Calendar.YEAR);
		Date date = new Date(ms);
		String hourMinute = new SimpleDateFormat("HH:mm", Locale.US).format(date);
		if (ms >= startOfToday && diff >= 0) {
			return context.getString(R.string.time_util_format_today, hourMinute);
		}
		today.add(Calendar.DAY_OF_MONTH, -1);
		if (ms >= today.getTimeInMillis() && diff >= 0) {
			return context.getString(R.string.time_util_format_yesterday, hourMinute);
		}
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(ms);
		if (then.get(Calendar.YEAR) == thisYear) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}

	/**
	 * "yyyy / MM / dd" in local time, as the birthday picker writes it.
	 */
	public static String formatBirthday(long ms) {
		return new SimpleDateFormat("yyyy / MM / dd", Locale.US).format(new Date(ms));
	}
}
