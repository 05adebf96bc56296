package com.bigkoo.convenientbanner.holder;

import android.content.Context;
import android.view.View;

/**
 * Stands in for ConvenientBanner's com.bigkoo.convenientbanner.holder.Holder (2.0.x spelling
 * UpdateUI): makes the view of one page and fills it with that page's data.
 */
public interface Holder<T> {

	View createView(Context context);

	void UpdateUI(Context context, int position, T data);
}
