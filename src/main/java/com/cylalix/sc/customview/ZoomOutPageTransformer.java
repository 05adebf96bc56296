/*
 * Sets scale, alpha and a horizontal shift on each page from its position, where 0 is centred and
 * ±1 is one page away.
 */
package com.cylalix.sc.customview;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages shrink and fade as they slide away from the centre.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	public void transformPage(View view, float position) {
		if (position < -1 || position > 1) {
			// Off screen.
			view.setAlpha(0);
			return;
		}
		int w = view.getWidth(), h = view.getHeight();
		// Never below 0.85, e.g. position 0.1 gives 0.9 and position 0.5 already gives 0.85.
		float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
		float vMargin = h * (1 - scale) / 2;
		float hMargin = w * (1 - scale) / 2;
		// Pulls the shrunken page back towards the centre so the gap stays small.
		if (position < 0) {
			view.setTranslationX(hMargin - vMargin / 2);
		} else {
			view.setTranslationX(-hMargin + vMargin / 2);
		}
		view.setScaleX(scale);
		view.setScaleY(scale);
		// Maps scale 0.85 to 1.0 onto alpha 0.5 to 1.0, e.g. scale 0.9 gives about 0.67.
		view.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
	}
}
