/*
 * Text field that strokes a rectangular border around its visible area, using a colour from XML
 * that switches to a second colour while the field has focus, then draws the text itself on top.
 */
package com.bravifen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.bravifen.R;

public class TalpicEditText extends EditText{
	private Paint mPaints;
	private int defaultBorderColor, focusBorderColor;
	private float borderWidth;
	
	public TalpicEditText(Context context) {
		super(context);
		init();
	}

	public TalpicEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.Border);
		defaultBorderColor = array.getColor(0 , 0);
		// The focus colour falls back to the default colour, so with only a default set both
		// states look the same.
		focusBorderColor = array.getColor(1 , defaultBorderColor);
		borderWidth = array.getDimension(2, 0);
		
		mPaints = new Paint();
		mPaints.setAntiAlias(true);
		mPaints.setStyle(Paint.Style.STROKE);
		mPaints.setStrokeWidth(borderWidth);
		mPaints.setColor(defaultBorderColor);
		setWillNotDraw(false);
		array.recycle();
		
		init();
	}

	private void init(){
		
	}
	
	protected void onDraw(Canvas canvas) {
		if(defaultBorderColor != 0 && focusBorderColor != 0){
			if(isFocused()){
				mPaints.setColor(focusBorderColor);
			}else{
				mPaints.setColor(defaultBorderColor);
			}
			
			// Offsetting by the scroll position keeps the border on the visible frame when the
			// text content scrolls.
			int x = getScrollX();
			int y = getScrollY();
			int right = x + getWidth();
			int bottom = y + getHeight();
			
			canvas.drawRect(x, y, right, bottom, mPaints);
		}
		super.onDraw(canvas);
	};
	
	
}
