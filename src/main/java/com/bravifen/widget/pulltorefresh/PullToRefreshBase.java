package com.bravifen.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravifen.R;

/**
 * A refreshable view (list or grid) with a pull-down header. When the view is at its top, a drag
 * downwards opens the header; released past the header's height it starts a refresh and calls
 * OnRefreshListener.onRefresh(). The header stays open until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	static final int PULL_TO_REFRESH = 0;
	static final int RELEASE_TO_REFRESH = 1;
	static final int REFRESHING = 2;
	/** the header opens by half the finger's travel **/
	static final float FRICTION = 2.0f;

	protected T refreshableView;
	/** holds the header; 0 high while the header is GONE **/
	protected FrameLayout headerFrame;
	private View headerView;
	private TextView headerText;
	private View headerProgress;
	private View headerImage;
	/** how far the header must open before a release refreshes **/
	private int refreshHeight;

	private int state = PULL_TO_REFRESH;
	private String pullLabel;
	private String releaseLabel;
	private String refreshingLabel;

	private int touchSlop;
	private float initialMotionY;
	private boolean isBeingDragged = false;
	private OnRefreshListener onRefreshListener;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
		releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
		refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);

		headerFrame = new FrameLayout(context);
		headerView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, headerFrame, false);
		headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		headerProgress = headerView.findViewById(R.id.pull_to_refresh_progress);
		headerImage = headerView.findViewById(R.id.pull_to_refresh_image);
		headerFrame.addView(headerView);
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// At least 50dp, so a short jolt of the finger never refreshes.
		refreshHeight = Math.max(headerView.getMeasuredHeight(),
				(int) (50 * getResources().getDisplayMetrics().density));
		resetHeader();

		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		addHeaderFrame(headerFrame);
	}

	/**
	 * The list or grid inside; XML attributes of this view are passed to it.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * True when the refreshable view shows its top, so a pull may begin.
	 */
	protected abstract boolean isReadyForPull();

	/**
	 * Puts the header above the refreshable view; a ListView takes it as its own header instead.
	 */
	protected void addHeaderFrame(FrameLayout frame) {
		addView(frame, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void setPullLabel(String pullLabel) {
		this.pullLabel = pullLabel;
		if (state == PULL_TO_REFRESH) {
			headerText.setText(pullLabel);
		}
	}

	public void setReleaseLabel(String releaseLabel) {
		this.releaseLabel = releaseLabel;
		if (state == RELEASE_TO_REFRESH) {
			headerText.setText(releaseLabel);
		}
	}

	/**
	 * Closes the header after a refresh; may be called inside onRefresh().
	 */
	public void onRefreshComplete() {
		if (state != PULL_TO_REFRESH) {
			resetHeader();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			initialMotionY = event.getY();
			isBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Taken from the child at the first move past the touch slop, before the list
			// starts to scroll on the same move.
			if (!isBeingDragged && state != REFRESHING
					&& event.getY() - initialMotionY > touchSlop && isReadyForPull()) {
				isBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isBeingDragged = false;
			break;
		}
		return isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (state == REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch, e.g. an empty grid.
			initialMotionY = event.getY();
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			if (!isBeingDragged && event.getY() - initialMotionY > touchSlop) {
				isBeingDragged = true;
			}
			if (isBeingDragged) {
				pullEvent(event.getY());
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isBeingDragged) {
				isBeingDragged = false;
				if (state == RELEASE_TO_REFRESH) {
					setRefreshingInternal();
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh();
					}
				} else {
					resetHeader();
				}
			}
			return true;
		}
		return false;
	}

	private void pullEvent(float y) {
		int height = (int) Math.max(0, (y - initialMotionY) / FRICTION);
		setHeaderHeight(height);
		if (state == PULL_TO_REFRESH && height >= refreshHeight) {
			state = RELEASE_TO_REFRESH;
			headerText.setText(releaseLabel);
			rotateImage(180);
		} else if (state == RELEASE_TO_REFRESH && height < refreshHeight) {
			state = PULL_TO_REFRESH;
			headerText.setText(pullLabel);
			rotateImage(0);
		}
	}

	private void setRefreshingInternal() {
		state = REFRESHING;
		headerText.setText(refreshingLabel);
		if (headerImage != null) {
			headerImage.setVisibility(View.GONE);
		}
		if (headerProgress != null) {
			headerProgress.setVisibility(View.VISIBLE);
		}
		setHeaderHeight(LayoutParams.WRAP_CONTENT);
	}

	private void resetHeader() {
		state = PULL_TO_REFRESH;
		headerText.setText(pullLabel);
		if (headerProgress != null) {
			headerProgress.setVisibility(View.GONE);
		}
		if (headerImage != null) {
			headerImage.setVisibility(View.VISIBLE);
		}
		rotateImage(0);
		setHeaderHeight(0);
	}

	private void rotateImage(float degrees) {
		if (headerImage != null) {
			headerImage.setRotation(degrees);
		}
	}

	/**
	 * 0 hides the header; WRAP_CONTENT shows it whole.
	 */
	private void setHeaderHeight(int height) {
		if (height == 0) {
			headerView.setVisibility(View.GONE);
			return;
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) headerView.getLayoutParams();
		lp.height = height;
		headerView.setLayoutParams(lp);
		headerView.setVisibility(View.VISIBLE);
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}
}
