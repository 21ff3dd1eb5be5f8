package com.bravifen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bravifen.R;

/**
 * A row of round page dots, centred in the view. The selected page is drawn in the active colour,
 * the others in the normal colour.
 */
public class CircleIndicator extends View {

	private int count;
	private int selection;
	private int normalColor = 0x66FFFFFF;
	private int activeColor = 0xFFFFFFFF;
	private float radius;
	private Paint mPaint;

	public CircleIndicator(Context context) {
		super(context);
		init();
	}

	public CircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.Indicator);
		count = array.getInt(R.styleable.Indicator_count, 0);
		normalColor = array.getColor(R.styleable.Indicator_normal_color, normalColor);
		activeColor = array.getColor(R.styleable.Indicator_active_color, activeColor);
		array.recycle();
		init();
	}

	private void init() {
		// 4dp dots, one dot wide gaps between them.
		radius = 4 * getResources().getDisplayMetrics().density;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * The number of dots; the selection is kept inside 0..count-1.
	 */
	public void setCount(int count) {
		this.count = count < 0 ? 0 : count;
		setSelection(selection);
		requestLayout();
	}

	public void setSelection(int pageIndex) {
		if (pageIndex >= count) {
			pageIndex = count - 1;
		}
		selection = pageIndex < 0 ? 0 : pageIndex;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// wrap_content fits the dots exactly: count diameters plus count-1 gaps.
		int w = (int) (count > 0 ? radius * (4 * count - 2) : 0) + getPaddingLeft() + getPaddingRight();
		int h = (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (count <= 0) {
			return;
		}
		float step = radius * 4;
		float x = (getWidth() - step * count + radius * 2) / 2 + radius;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			mPaint.setColor(i == selection ? activeColor : normalColor);
			canvas.drawCircle(x + i * step, y, radius, mPaint);
		}
	}
}
