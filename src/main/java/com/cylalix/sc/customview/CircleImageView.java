/*
 * Clips the canvas to a circle before ImageView draws, so only the round centre of the picture is
 * shown.
 */
package com.cylalix.sc.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture cut to the largest circle that fits the view.
 */
public class CircleImageView extends ImageView {
	/**
	 * Reused on every draw so onDraw allocates no new Path.
	 */
	private final Path clipPath = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		clipPath.reset();
		// A 200×100 view gives centre (100, 50) and radius 50.
		clipPath.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
		// save and restore limit the clip to this draw, so later drawing on the same canvas is not
		// clipped.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
