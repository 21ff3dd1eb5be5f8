/*
 * Clickable view that acts as a checkbox by swapping its background: each click toggles the
 * checked flag, and setChecked redraws only when the flag changes, showing either the checked
 * drawable from XML or the background the view had when init ran.
 */
package com.bravifen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.bravifen.R;

/**
 * 自定义控件model
 *
 */
public class TalpicCheckBox extends View{

	private boolean mChecked = false;
	private Drawable mCheckedBGDrawable = null;
	private Drawable mDefaultBGDrawable = null;
	
	public TalpicCheckBox(Context context) {
		super(context);
		init();
	}
	public TalpicCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 0 gives the initial checked state and index 1 the checked-state drawable; init
		// runs after this so the first background already matches mChecked.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CheckBox);
		mChecked = array.getBoolean(0, false);
		mCheckedBGDrawable = array.getDrawable(1);
		array.recycle();
		
		init();
	}
	public TalpicCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		setClickable(true);
		// Captured once here, so this is the drawable restored whenever the box is unchecked.
		mDefaultBGDrawable = getBackground();
		drawBackgroundWithState();
	}
	
	public boolean performClick() {
	    toggle();
	    return super.performClick();
	}
	
	public void setChecked(boolean checked){
		if(mChecked != checked){
			this.mChecked = checked;
			drawBackgroundWithState();
		}
	}

	public boolean isChecked() {
	    return mChecked;
	}
	
	public void toggle(){
		setChecked(!mChecked);
	}

	private void drawBackgroundWithState(){
		if(mChecked){
			setBackgroundDrawable(mCheckedBGDrawable);
		}else{
			setBackgroundDrawable(mDefaultBGDrawable);
		}
	}

}
