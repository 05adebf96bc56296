/*
 * Keeps its text handling from TextView and only replaces the background with a rounded shape.
 */
package com.cylalix.sc.customview;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Unread-count badge: a TextView on a rounded, coloured background.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Rounded background with corners of dipRadius dp in badgeColor.
	 */
	public void setBackground(int dipRadius, int badgeColor) {
		// Converts dp to pixels, e.g. 8 dp at density 2.0 gives 16 px.
		float r = dipRadius * getResources().getDisplayMetrics().density;
		// Eight values, an x and a y radius for each of the four corners, so all corners are the
		// same circular arc.
		float[] radii = new float[] { r, r, r, r, r, r, r, r };
		ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
		drawable.getPaint().setColor(badgeColor);
		setBackgroundDrawable(drawable);
	}
}
