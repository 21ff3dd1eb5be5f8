/*
 * Progress bar that overlays its progress as a whole percentage in centred white 20-pixel text;
 * setProgress recomputes the label before passing the value on.
 */
package com.bravifen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 自定义进度条
 *
 */
public class TalpicProgressbar extends ProgressBar{
	private Paint mPaint;
	private String mText;
	
	public TalpicProgressbar(Context context) {
		super(context);
		initText();
	}

	public TalpicProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initText();
	}

	public TalpicProgressbar(Context context, AttributeSet attrs , int defStyle) {
		super(context, attrs , defStyle);
		initText();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Rect rect = new Rect();  
		mPaint.getTextBounds(mText, 0, mText.length(), rect);
		
		// Subtracting the text bounds' centre from the view's centre centres the glyphs both ways,
		// since the bounds are measured relative to the baseline origin.
		int x = (int) (getWidth() / 2 - rect.centerX());  
		int y = (int) (getHeight() / 2 - rect.centerY());  
		
		canvas.drawText(mText, x, y, mPaint);
	}

	@Override
	public synchronized void setProgress(int progress) {
		setText(progress);
		super.setProgress(progress);
	}

	private void initText() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(-1);
		mPaint.setTextSize(20);
	}
	
	private void setText(int progress) {
		// Truncates toward zero: progress 37 with max 200 gives 0.185 * 100 = 18.5, shown as 18%.
		int i = (int) ((progress * 1.0f / this.getMax()) * 100);
		mText = i + "%";
	}

}
