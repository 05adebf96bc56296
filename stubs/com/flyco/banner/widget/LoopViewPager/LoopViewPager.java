/*
 * Plain ViewPager: swiping stops at the ends; the library's wraps round.
 */
package com.flyco.banner.widget.LoopViewPager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * Stands in for FlycoBanner's com.flyco.banner.widget.LoopViewPager.LoopViewPager (the app's
 * copy had setNoScroll): the banner's ViewPager; setNoScroll(true) stops paging by swipe.
 */
public class LoopViewPager extends ViewPager {
	private boolean mNoScroll;

	public LoopViewPager(Context context) {
		super(context);
	}

	public void setNoScroll(boolean noScroll) {
		mNoScroll = noScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !mNoScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !mNoScroll && super.onTouchEvent(ev);
	}
}
