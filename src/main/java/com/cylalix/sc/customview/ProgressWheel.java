/*
 * Draws a full ring and, over it, an arc that starts at the top and runs clockwise; setProgress
 * may be called from any thread because it uses postInvalidate.
 */
package com.cylalix.sc.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress: a grey ring with a coloured arc of the current sweep (0 to 360 degrees).
 */
public class ProgressWheel extends View {
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int progress = 0;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Both strokes are 4 dp, e.g. 8 px at density 2.
		float stroke = 4 * getResources().getDisplayMetrics().density;
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(stroke);
		rimPaint.setColor(0x66FFFFFF);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(stroke);
		barPaint.setColor(0xFF33B5E5);
	}

	/**
	 * Sets (not adds) the sweep in degrees, 0 to 360.
	 */
	public void setProgress(int value) {
		progress = value;
		// postInvalidate lets a background thread request the redraw.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Insets by half the stroke so the stroke stays inside the view.
		float half = rimPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
		// For a 200×100 view at 8 px stroke: size 100, left 50, top 0, so bounds are (54, 4, 146,
		// 96).
		bounds.set(left + half, top + half, left + size - half, top + size - half);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		// -90 degrees is the top; a progress of 180 draws the right half.
		canvas.drawArc(bounds, -90, progress, false, barPaint);
	}
}
