package com.bravifen.widget.pulltorefresh;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {
	private Activity activity;
	private int refreshes;
	private int slop;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		slop = ViewConfiguration.get(activity).getScaledTouchSlop();
	}

	/** Fills the view with 50 rows, lays it out 480x800 and counts onRefresh calls. */
	private <T extends AbsListView> PullToRefreshAdapterViewBase<T> show(final PullToRefreshAdapterViewBase<T> v) {
		String[] rows = new String[50];
		for (int i = 0; i < rows.length; i++) rows[i] = "row " + i;
		v.getRefreshableView().setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		// The app's callers may end the refresh at once, inside onRefresh.
		v.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh() {
				refreshes++;
				v.onRefreshComplete();
			}
		});
		activity.setContentView(v);
		layout(v);
		return v;
	}

	private static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	/** Touches at y=100, drags down by dy in steps, then lifts the finger. */
	private void drag(View v, int dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
		for (int y = 100 + slop + 1; y < 100 + dy; y += 20) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, y, 0));
			layout(v);
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 100 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 100 + dy, 0));
		layout(v);
	}

	@Test
	public void pullDownAtTopRefreshesAgainAndAgain() {
		PullToRefreshListView v = new PullToRefreshListView(activity);
		show(v);
		// the loading header is the list's one header row
		assertEquals(1, v.getRefreshableView().getHeaderViewsCount());
		drag(v, 400);
		assertEquals(1, refreshes);
		drag(v, 400);
		assertEquals(2, refreshes);
	}

	@Test
	public void shortPullOrListAwayFromTopDoesNotRefresh() {
		PullToRefreshAdapterViewBase<?> v = show(new PullToRefreshListView(activity));
		// the header opens by half the drag: 60px is under the 50dp threshold
		drag(v, 60);
		assertEquals(0, refreshes);
		v.getRefreshableView().setSelection(20);
		layout(v);
		drag(v, 400);
		assertEquals(0, refreshes);
	}
}
