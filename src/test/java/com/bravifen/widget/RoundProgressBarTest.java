package com.bravifen.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoundProgressBarTest {
	private final List<Integer> told = new ArrayList<Integer>();

	private RoundProgressBar bar() {
		RoundProgressBar b = new RoundProgressBar(RuntimeEnvironment.getApplication());
		b.setOnStatusChangeListener(new RoundProgressBar.OnStatusChangeListener() {
			public void onStatusChange(RoundProgressBar roundProgressBar, int status) {
				// callers change the view's background here, so only the UI thread may call
				assertTrue(Looper.myLooper() == Looper.getMainLooper());
				told.add(status);
			}
		});
		return b;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playFromWorkerThreadPausesResumesAndFinishes() throws Exception {
		final RoundProgressBar b = bar();
		// audio loaders call play() off the UI thread
		Thread t = new Thread() {
			public void run() {
				b.play(1000);
			}
		};
		t.start();
		t.join();
		assertEquals(2, b.getStatus());
		idle(400);
		b.pause();
		idle(1000);
		assertEquals(3, b.getStatus());
		b.reStart();
		idle(500);
		assertEquals(4, b.getStatus());
		// 400ms + 500ms played of 1000ms: still going; the rest ends it by itself
		idle(200);
		assertEquals(5, b.getStatus());
		assertEquals(List.of(2, 3, 4, 5), told);
	}

	@Test
	public void cloneMovesPlayingProgressToRecycledBar() {
		RoundProgressBar old = bar(), shown = bar();
		old.play(1000);
		idle(600);
		old.cloneProcessTo(shown);
		old.cancel();
		assertEquals(2, shown.getStatus());
		shown.reStart();
		// the played 600ms move with it: 400ms more finish the new bar, the cancelled one stays
		idle(450);
		assertEquals(5, shown.getStatus());
		assertEquals(2, old.getStatus());
		shown.resetStatus();
		assertEquals(0, shown.getStatus());
		assertEquals(List.of(2, 4, 5), told);
	}
}
