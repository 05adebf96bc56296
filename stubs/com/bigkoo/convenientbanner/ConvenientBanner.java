package com.bigkoo.convenientbanner;

import java.util.List;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;

/**
 * Stands in for com.bigkoo.convenientbanner.ConvenientBanner (the app's copy had setDuration,
 * leftPage and rightPage): a ViewPager whose pages are made by Holders over a list. leftPage and
 * rightPage go one page back or forward, wrapping round at the ends; setManualPageable(false)
 * stops paging by swipe.
 */
public class ConvenientBanner<T> extends LinearLayout {
	private final BannerViewPager mViewPager;

	public ConvenientBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mViewPager = new BannerViewPager(context);
		addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public ConvenientBanner setPages(final CBViewHolderCreator<? extends Holder<T>> holderCreator,
			final List<T> datas) {
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// One page per item, so a swipe stops at the first and last pages; the library's
				// adapter loops by default, so there a swipe wraps round.
				return datas.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Holder<T> holder = holderCreator.createHolder();
				View view = holder.createView(getContext());
				holder.UpdateUI(getContext(), position, datas.get(position));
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
		return this;
	}

	/** The page-change speed; this stand-in keeps the ViewPager's own. */
	public void setDuration(int duration) {
	}

	public void setManualPageable(boolean manualPageable) {
		mViewPager.mManualPageable = manualPageable;
	}

	public void leftPage() {
		int count = mViewPager.getAdapter().getCount();
		mViewPager.setCurrentItem((mViewPager.getCurrentItem() - 1 + count) % count);
	}

	public void rightPage() {
		int count = mViewPager.getAdapter().getCount();
		mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % count);
	}

	private static class BannerViewPager extends ViewPager {
		boolean mManualPageable = true;

		BannerViewPager(Context context) {
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return mManualPageable && super.onInterceptTouchEvent(ev);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return mManualPageable && super.onTouchEvent(ev);
		}
	}
}
