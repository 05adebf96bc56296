/*
 * Adds nothing to RelativeLayout, so it lays out its children exactly as its parent class does.
 */
package com.cylalix.sc.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Container for a Pullable content view. The app only declares a field of this type.
 */
public class PullToRefreshLayout extends RelativeLayout {

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
