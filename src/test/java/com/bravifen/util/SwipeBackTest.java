/*
 * Feeds AboutActivity three-event gestures (down, a move at the midpoint, up, 50 ms apart) through
 * dispatchTouchEvent and takes isFinishing as the sign that swipe-back fired. The refused gestures
 * run first, since one accepted swipe finishes the activity and every later check would then read
 * true.
 */
package com.bravifen.util;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bravifen.activity.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CommonUtil's swipe-back detection, as the screens feed it from dispatchTouchEvent. */
@RunWith(RobolectricTestRunner.class)
public class SwipeBackTest {

	private static boolean swipe(Activity a, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
		return a.isFinishing();
	}

	@Test
	public void onlyALongMostlyLevelSwipeToTheRightGoesBack() {
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Only 50 px to the right.
		assertFalse("too short", swipe(about, 10, 100, 60, 100));
		// 290 px, but to the left.
		assertFalse("to the left", swipe(about, 300, 100, 10, 100));
		// 190 px right yet 390 px down.
		assertFalse("mostly downwards", swipe(about, 10, 10, 200, 400));
		// 290 px right with 20 px down is accepted.
		assertTrue(swipe(about, 10, 100, 300, 120));
	}
}
