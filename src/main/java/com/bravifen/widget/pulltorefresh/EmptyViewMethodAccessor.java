/*
 * Declares two methods for attaching an empty-state View to a component.
 */
package com.bravifen.widget.pulltorefresh;

import android.view.View;

public interface EmptyViewMethodAccessor {
    public void setEmptyView(View emptyView);
    public void setEmptyViewInternal(View emptyView);  
}
