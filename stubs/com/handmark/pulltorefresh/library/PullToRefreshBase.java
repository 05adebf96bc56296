package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stands in for Android-PullToRefresh's com.handmark.pulltorefresh.library.PullToRefreshBase
 * (the app's copy had setFRICTION). A vertical LinearLayout: a pull header (one TextView) above
 * the refreshable view that a subclass makes in createRefreshableView. When the refreshable view
 * is at its top, dragging down opens the header (drag distance / friction); releasing past the
 * threshold starts a refresh and calls the OnRefreshListener; onRefreshComplete() closes it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int HEADER_HEIGHT_DP = 60;

	CharSequence mPullLabel = "下拉刷新";
	CharSequence mReleaseLabel = "松开刷新";
	CharSequence mRefreshingLabel = "正在刷新...";

	private final T mRefreshableView;
	private final TextView mHeader;
	private final int mThreshold;
	private final int mTouchSlop;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mScrollingWhileRefreshing = true;
	private float mFriction = 2.0f;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mInitialY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mThreshold = (int) (HEADER_HEIGHT_DP * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setVisibility(View.GONE);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setPullToRefreshEnabled(boolean enable) {
		setMode(enable ? Mode.PULL_FROM_START : Mode.DISABLED);
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
		mScrollingWhileRefreshing = allowScrollingWhileRefreshing;
	}

	public final void setFRICTION(float friction) {
		mFriction = friction;
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return getLoadingLayoutProxy(true, true);
	}

	public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		return new LoadingLayoutProxy(includeStart ? this : null);
	}

	private void setRefreshing() {
		if (mRefreshing) {
			return;
		}
		mRefreshing = true;
		setHeaderHeight(mThreshold);
		// Called at once, while the library calls it only after the header has scrolled open.
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	public final void onRefreshComplete() {
		if (mRefreshing) {
			mRefreshing = false;
			// The header snaps shut, where the library scrolls it back smoothly.
			setHeaderHeight(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return !mScrollingWhileRefreshing;
		}
		if (mMode == Mode.DISABLED) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getY() - mInitialY > mTouchSlop && !mRefreshableView.canScrollVertically(-1)) {
				mPulling = true;
			}
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return !mScrollingWhileRefreshing;
		}
		if (mMode == Mode.DISABLED) {
			return false;
		}
		int distance = Math.round(Math.max(ev.getY() - mInitialY, 0) / mFriction);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mPulling && distance > 0 && !mRefreshableView.canScrollVertically(-1)) {
				mPulling = true;
			}
			if (mPulling) {
				setHeaderHeight(distance);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				mPulling = false;
				if (distance >= mThreshold && ev.getAction() == MotionEvent.ACTION_UP) {
					setRefreshing();
				} else {
					setHeaderHeight(0);
				}
			}
			return true;
		}
		return false;
	}

	void updateHeaderText() {
		int height = mHeader.getLayoutParams().height;
		mHeader.setText(mRefreshing ? mRefreshingLabel : height >= mThreshold ? mReleaseLabel : mPullLabel);
	}

	private void setHeaderHeight(int height) {
		mHeader.getLayoutParams().height = height;
		mHeader.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
		updateHeaderText();
		mHeader.requestLayout();
	}
}
