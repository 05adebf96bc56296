/*
 * Supplies BaseBanner with one page per ad; BaseBanner owns the ad list and the paging.
 */
package com.cylalix.sc.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.model.AdModel;
import com.flyco.banner.widget.Banner.base.BaseBanner;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Looping banner of ads: each page shows the ad's picture (Config.getUrlHost() + pic_url).
 */
public class SimpleImageBanner extends BaseBanner<AdModel, SimpleImageBanner> {

	public SimpleImageBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View onCreateItemView(int position) {
		ImageView iv = new ImageView(getContext());
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// list is the ad list held by BaseBanner; no display options are passed, so the loader's
		// default options apply.
		ImageLoader.getInstance().displayImage(Config.getUrlHost() + list.get(position).getPic_url(), iv);
		return iv;
	}
}
