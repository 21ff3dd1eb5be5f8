/*
 * RelativeLayout that strokes a rectangle around its full bounds in a default colour, switchable
 * to a highlight colour from XML through showBorder, and reports each size change to an optional
 * OnResizeListener once the superclass has processed it.
 */
package com.bravifen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.bravifen.R;

public class TalpicRelativeLayout extends RelativeLayout{
	
	private OnResizeListener onResizeListener;
	
	private Paint mPaints;
	private int defaultBorderColor, focusBorderColor;
	private float borderWidth;
	
	public TalpicRelativeLayout(Context context) {
		// Delegates with null attributes, so the view gets the same Paint setup and willNotDraw
		// flag as one inflated from XML, with colours and width at their defaults.
		this(context, null);
	}
	
	public TalpicRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.Border);
		defaultBorderColor = array.getColor(0 , 0);
		focusBorderColor = array.getColor(1 , 0);
		borderWidth = array.getDimension(2, 0);
		
		mPaints = new Paint();
		mPaints.setAntiAlias(true);
		mPaints.setStyle(Paint.Style.STROKE);
		mPaints.setStrokeWidth(borderWidth);
		mPaints.setColor(defaultBorderColor);
		setWillNotDraw(false);
		array.recycle();
	}
	
	public void setOnResizeListener(OnResizeListener mListener) {
	    onResizeListener = mListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);
	    // No callback is made when no listener was set; passing null to setOnResizeListener
	    // removes it.
	    if (onResizeListener != null) {
	        onResizeListener.onSizeChanged(this, w, h, oldw, oldh);
	    }
	}
	
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaints);
	};
	
	public void showBorder(boolean show){
		if(show){
			mPaints.setColor(focusBorderColor);
		}else{
			mPaints.setColor(defaultBorderColor);
		}
		invalidate();
	}
	
}
