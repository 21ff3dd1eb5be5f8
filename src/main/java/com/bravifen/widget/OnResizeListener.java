package com.bravifen.widget;

import android.view.View;

/**
 * Told by TalpicLinearLayout and TalpicRelativeLayout when their size changes, e.g. when the soft
 * keyboard opens or closes. v is the layout that changed.
 */
public interface OnResizeListener {
	public void onSizeChanged(View v, int w, int h, int oldw, int oldh);
}
