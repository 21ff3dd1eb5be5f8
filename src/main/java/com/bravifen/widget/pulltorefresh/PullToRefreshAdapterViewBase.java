package com.bravifen.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

/**
 * Pull-to-refresh for a list or grid: a pull may begin when it is empty or scrolled to its top.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean isReadyForPull() {
		Adapter adapter = refreshableView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (refreshableView.getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = refreshableView.getChildAt(0);
		return first == null || first.getTop() >= refreshableView.getPaddingTop();
	}
}
