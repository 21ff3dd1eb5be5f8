package com.bravifen.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * The header is the ListView's only header view, so it scrolls with the rows while refreshing.
 * List positions count it: callers subtract getHeaderViewsCount().
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new ListView(context, attrs);
		// The XML id stays with this view, so findViewById finds it and not the list.
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected void addHeaderFrame(FrameLayout frame) {
		refreshableView.addHeaderView(frame, null, false);
		refreshableView.setHeaderDividersEnabled(false);
	}
}
