package com.bravifen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.bravifen.R;

/**
 * 圆形播放进度条
 * The play/pause icon is the view's background (set by the callers); the progress of the audio is
 * drawn over it as an arc that runs from the top, clockwise, over the play time.
 * Status: 0 idle, 1 waiting for the audio to load, 2 playing, 3 paused, 4 playing again after a
 * pause, 5 stopped or finished.
 * The play methods may be called from any thread; the arc moves and the listener is told on the
 * UI thread.
 */
public class RoundProgressBar extends View {

	private static final int STATUS_IDLE = 0;
	private static final int STATUS_WAIT_LOAD = 1;
	private static final int STATUS_PLAY = 2;
	private static final int STATUS_PAUSE = 3;
	private static final int STATUS_RESTART = 4;
	private static final int STATUS_STOP = 5;

	/** 刷新间隔 **/
	private static final int TICK = 50;

	private int max = 100;
	private boolean fill;
	private float paintWidth;
	private int paintColor = 0xFFFFFFFF;
	private boolean showBottom;
	private float insideInterval;

	private int progress;
	private int status = STATUS_IDLE;
	/** 总时长(毫秒) **/
	private int duration;
	/** time played before the current run **/
	private long played;
	/** uptime when the current run started, -1 while not running **/
	private long runStart = -1;
	private boolean drawProcessEnable = true;
	private OnStatusChangeListener onStatusChangeListener;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Paint mPaint;
	private RectF oval = new RectF();

	private final Runnable ticker = new Runnable() {
		public void run() {
			boolean finished;
			synchronized (RoundProgressBar.this) {
				if (runStart < 0) {
					return;
				}
				long now = played + SystemClock.uptimeMillis() - runStart;
				finished = now >= duration;
				progress = finished ? max : (int) (now * max / duration);
			}
			if (finished) {
				// The whole time has run: the bar stops by itself, as it would on stop().
				stop();
			} else {
				invalidate();
				handler.postDelayed(this, TICK);
			}
		}
	};

	public RoundProgressBar(Context context) {
		super(context);
		init();
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paintWidth = 2 * getResources().getDisplayMetrics().density;
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		max = array.getInt(R.styleable.RoundProgressBar_max, max);
		fill = array.getBoolean(R.styleable.RoundProgressBar_fill, false);
		paintWidth = array.getDimension(R.styleable.RoundProgressBar_Paint_Width, paintWidth);
		paintColor = array.getColor(R.styleable.RoundProgressBar_Paint_Color, paintColor);
		showBottom = array.getBoolean(R.styleable.RoundProgressBar_Show_Bottom, false);
		insideInterval = array.getDimension(R.styleable.RoundProgressBar_Inside_Interval, 0);
		array.recycle();
		if (max <= 0) {
			max = 100;
		}
		init();
	}

	private void init() {
		if (paintWidth <= 0) {
			paintWidth = 2 * getResources().getDisplayMetrics().density;
		}
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(paintWidth);
		mPaint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
	}

	/**
	 * Starts from 0 over durationMs milliseconds; status 2.
	 */
	public void play(int durationMs) {
		synchronized (this) {
			duration = durationMs > 0 ? durationMs : 1;
			played = 0;
			progress = 0;
			status = STATUS_PLAY;
			startRun();
		}
		notifyStatus(STATUS_PLAY);
	}

	/**
	 * Holds the progress where it is; status 3.
	 */
	public void pause() {
		synchronized (this) {
			stopRun();
			status = STATUS_PAUSE;
		}
		postInvalidate();
		notifyStatus(STATUS_PAUSE);
	}

	/**
	 * Goes on from where pause (or cloneProcessTo) left the progress; status 4.
	 */
	public void reStart() {
		synchronized (this) {
			if (duration > 0) {
				startRun();
			}
			status = STATUS_RESTART;
		}
		notifyStatus(STATUS_RESTART);
	}

	/**
	 * Back to no progress; status 5.
	 */
	public void stop() {
		synchronized (this) {
			stopRun();
			played = 0;
			progress = 0;
			status = STATUS_STOP;
		}
		postInvalidate();
		notifyStatus(STATUS_STOP);
	}

	/**
	 * The audio is being fetched before it can play; status 1.
	 */
	public void waitLoad() {
		synchronized (this) {
			stopRun();
			played = 0;
			progress = 0;
			status = STATUS_WAIT_LOAD;
		}
		postInvalidate();
		notifyStatus(STATUS_WAIT_LOAD);
	}

	/**
	 * Stops the timer without a status change or a call to the listener, e.g. before the playing
	 * audio moves to another (recycled) bar.
	 */
	public synchronized void cancel() {
		stopRun();
	}

	/**
	 * Copies progress, play time, duration and status to the other bar, which then goes on with
	 * reStart() or pause(). Nothing is started here.
	 */
	public void cloneProcessTo(RoundProgressBar other) {
		if (other == null || other == this) {
			return;
		}
		int p, s, d;
		long t;
		synchronized (this) {
			p = progress;
			s = status;
			d = duration;
			t = runStart < 0 ? played : played + SystemClock.uptimeMillis() - runStart;
		}
		synchronized (other) {
			other.stopRun();
			other.progress = p;
			other.status = s;
			other.duration = d;
			other.played = t;
		}
		other.postInvalidate();
	}

	public void setDrawProcessEnable(boolean enable) {
		drawProcessEnable = enable;
		postInvalidate();
	}

	/**
	 * Back to status 0 with no progress and no timer, without telling the listener.
	 */
	public void resetStatus() {
		synchronized (this) {
			stopRun();
			played = 0;
			duration = 0;
			progress = 0;
			status = STATUS_IDLE;
		}
		postInvalidate();
	}

	public synchronized void setProgress(int progress) {
		this.progress = progress < 0 ? 0 : (progress > max ? max : progress);
		postInvalidate();
	}

	public synchronized int getStatus() {
		return status;
	}

	public boolean hasOnStatusChangeListener() {
		return onStatusChangeListener != null;
	}

	public void setOnStatusChangeListener(OnStatusChangeListener l) {
		onStatusChangeListener = l;
	}

	private void startRun() {
		handler.removeCallbacks(ticker);
		runStart = SystemClock.uptimeMillis();
		handler.post(ticker);
	}

	private void stopRun() {
		handler.removeCallbacks(ticker);
		if (runStart >= 0) {
			played += SystemClock.uptimeMillis() - runStart;
			runStart = -1;
		}
	}

	private void notifyStatus(final int s) {
		final OnStatusChangeListener l = onStatusChangeListener;
		if (l == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			l.onStatusChange(this, s);
		} else {
			handler.post(new Runnable() {
				public void run() {
					l.onStatusChange(RoundProgressBar.this, s);
				}
			});
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!drawProcessEnable) {
			return;
		}
		float inset = insideInterval + (fill ? 0 : paintWidth / 2);
		float r = Math.min(getWidth(), getHeight()) / 2f - inset;
		if (r <= 0) {
			return;
		}
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		oval.set(cx - r, cy - r, cx + r, cy + r);
		mPaint.setColor(paintColor);
		if (showBottom) {
			// The whole circle, faint, under the progress.
			mPaint.setAlpha(Math.max(1, (paintColor >>> 24) / 4));
			canvas.drawArc(oval, 0, 360, fill, mPaint);
			mPaint.setAlpha(paintColor >>> 24);
		}
		int p;
		synchronized (this) {
			p = progress;
		}
		if (p > 0) {
			canvas.drawArc(oval, -90, 360f * p / max, fill, mPaint);
		}
	}

	public interface OnStatusChangeListener {
		public void onStatusChange(RoundProgressBar roundProgressBar, int status);
	}
}
