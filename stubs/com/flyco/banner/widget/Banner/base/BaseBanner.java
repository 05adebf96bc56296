package com.flyco.banner.widget.Banner.base;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.flyco.banner.widget.LoopViewPager.LoopViewPager;

/**
 * Stands in for FlycoBanner's com.flyco.banner.widget.Banner.base.BaseBanner (the app's copy had
 * goOnScroll2): a LoopViewPager with one page per item of the source list, made by
 * onCreateItemView. startScroll() shows the pages and pages forward every "delay" seconds on
 * the view's Handler, wrapping round after the last page; goOnScroll2() starts that timer over.
 * A tap on a page calls the OnItemClickL with its position.
 */
public abstract class BaseBanner<E, T extends BaseBanner<E, T>> extends RelativeLayout {

	public interface OnItemClickL {
		void onItemClick(int position);
	}

	protected List<E> list = new ArrayList<E>();
	private final LoopViewPager mViewPager;
	private long mDelay = 5;
	private OnItemClickL mOnItemClickL;

	private final Runnable mScrollTask = new Runnable() {
		@Override
		public void run() {
			int count = mViewPager.getAdapter().getCount();
			mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % count);
			postDelayed(this, mDelay * 1000);
		}
	};

	public BaseBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mViewPager = new LoopViewPager(context);
		addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The view of page {@code position}. */
	public abstract View onCreateItemView(int position);

	@SuppressWarnings("unchecked")
	public T setSource(List<E> list) {
		this.list = list;
		return (T) this;
	}

	/** Seconds between two pages. */
	@SuppressWarnings("unchecked")
	public T setDelay(long delay) {
		mDelay = delay;
		return (T) this;
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	public void setOnItemClickL(OnItemClickL onItemClickL) {
		mOnItemClickL = onItemClickL;
	}

	public void startScroll() {
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// One page per item with no looping, so a swipe stops at the last page and only
				// the timer wraps to the first; the library's looping pager lets a swipe wrap too.
				return list.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				View view = onCreateItemView(position);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnItemClickL != null) {
							mOnItemClickL.onItemClick(position);
						}
					}
				});
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		goOnScroll2();
	}

	public void goOnScroll2() {
		removeCallbacks(mScrollTask);
		postDelayed(mScrollTask, mDelay * 1000);
	}
}
