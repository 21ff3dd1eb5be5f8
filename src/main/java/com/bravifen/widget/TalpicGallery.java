/*
 * Gallery that advances one item every five seconds while it is shown and has an adapter. A
 * java.util.Timer fires the task on its own thread, which hops to the UI thread through the
 * hosting Activity and simulates a right d-pad press; setAdapter, becoming visible and window
 * attach start the timer, while hiding or detaching cancels it.
 */
package com.bravifen.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import java.util.Timer;
import java.util.TimerTask;

public class TalpicGallery extends Gallery{
	
	private Activity mActivity;
	private Timer autoScrollTimer;
	private TimerTask autoScrollTimerTask;
	
	public TalpicGallery(Context context) {
		super(context);
		init(context);
	}

	public TalpicGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public TalpicGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
	
	private void init(Context context){
		// Without an Activity context mActivity stays null and each timer tick does nothing.
		if(context != null && (context instanceof Activity)){
			mActivity = (Activity) context;
		}
	}
	
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter);
		// Starts only when no timer pair exists, so calling setAdapter again while already
		// scrolling keeps the current schedule.
		if(getAdapter() != null && (autoScrollTimer == null || autoScrollTimerTask == null)){
			autoScroll();
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		if(visibility == View.VISIBLE){
			if(getAdapter() != null && (autoScrollTimer == null || autoScrollTimerTask == null)){
				autoScroll();
			}
		}else{
			cancelAutoScroll();
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(getVisibility() == View.VISIBLE && getAdapter() != null && (autoScrollTimer == null || autoScrollTimerTask == null)){
			autoScroll();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		cancelAutoScroll();
		super.onDetachedFromWindow();
	}
	
	private void cancelAutoScroll(){
		if(autoScrollTimer != null){
			autoScrollTimer.cancel();
			autoScrollTimer = null;
		}
		if(autoScrollTimerTask != null){
			autoScrollTimerTask.cancel();
			autoScrollTimerTask = null;
		}
	}
	
	private void autoScroll(){
		// The old timer and task are cancelled before being replaced so two schedules never run at
		// once.
		if(autoScrollTimer != null){
			autoScrollTimer.cancel();
		}
		autoScrollTimer = new Timer();
		
		if(autoScrollTimerTask != null){
			autoScrollTimerTask.cancel();
		}
		autoScrollTimerTask = new AutoScrollTimerTask();
		// First advance after 5000 ms, then every 5000 ms.
		autoScrollTimer.schedule(autoScrollTimerTask, 5000, 5000);
	}
	
	
	private class AutoScrollTimerTask extends TimerTask{
		
		@Override
		public void run() {
			if(mActivity != null){
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if(getSelectedItemPosition() + 1 >= 100000){
							
						}
						onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					}
				});
			}
		}
	};
	
}
