package com.flyco.banner.widget.Banner;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.flyco.banner.widget.Banner.base.BaseBanner;

/**
 * Stands in for FlycoBanner's com.flyco.banner.widget.Banner.BaseIndicatorBanner: a BaseBanner
 * whose indicator is a row of dots, one per page, the current one white.
 */
public abstract class BaseIndicatorBanner<E, T extends BaseIndicatorBanner<E, T>> extends BaseBanner<E, T> {
	private LinearLayout mDots;

	public BaseIndicatorBanner(Context context) {
		super(context);
	}

	public BaseIndicatorBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View onCreateIndicator() {
		int size = (int) (6 * getResources().getDisplayMetrics().density);
		mDots = new LinearLayout(getContext());
		mDots.setPadding(size, size, size, size);
		for (int i = 0; i < list.size(); i++) {
			View dot = new View(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.leftMargin = size / 2;
			lp.rightMargin = size / 2;
			mDots.addView(dot, lp);
		}
		return mDots;
	}

	@Override
	public void setCurrentIndicator(int position) {
		for (int i = 0; i < mDots.getChildCount(); i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == position ? 0xffffffff : 0x80888888);
			mDots.getChildAt(i).setBackground(dot);
		}
	}
}
