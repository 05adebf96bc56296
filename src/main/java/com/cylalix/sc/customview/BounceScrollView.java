/*
 * Moves the first child with setTranslationY while the scroll position is at an end, and consumes
 * those moves. On release it resets the offset and animates the child back.
 */
package com.cylalix.sc.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

/**
 * ScrollView whose content follows the finger by half the distance when pulled past its top or
 * bottom, and slides back when released.
 */
public class BounceScrollView extends ScrollView {

	/**
	 * Y of the previous event, so each move is measured from the last one.
	 */
	private float lastY;
	/**
	 * True while the child is shifted, so release knows to animate it back.
	 */
	private boolean dragging;

	public BounceScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View inner = getChildCount() > 0 ? getChildAt(0) : null;
		if (inner != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float y = ev.getY();
				float dy = y - lastY;
				lastY = y;
				// Largest scroll offset; 0 when the content is shorter than the view.
				int range = Math.max(0, inner.getHeight() - getHeight());
				float shift = inner.getTranslationY();
				// The pull starts only at the top going down or at the bottom going up, and then
				// continues while any shift remains.
				if (shift != 0 || (getScrollY() == 0 && dy > 0) || (getScrollY() >= range && dy < 0)) {
					// Half the finger's travel, e.g. dy = 40 px at the top gives a shift of 20.
					float next = shift + dy / 2;
					// Crossing zero ends the pull and hands the moves back to normal scrolling.
					if ((shift > 0 && next < 0) || (shift < 0 && next > 0)) {
						// E.g. shift 10 with dy -30 would give -5, so it becomes 0.
						next = 0;
					}
					inner.setTranslationY(next);
					dragging = next != 0;
					if (dragging) {
						// Consuming the move stops ScrollView from also scrolling while the
						// content is shifted.
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					float from = inner.getTranslationY();
					// Reset first, so the view rests at 0 and the animation only draws it moving
					// back from the old offset.
					inner.setTranslationY(0);
					TranslateAnimation back = new TranslateAnimation(0, 0, from, 0);
					back.setDuration(200);
					inner.startAnimation(back);
					dragging = false;
				}
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
