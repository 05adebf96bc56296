/*
 * Shows a drawable through two matrices: baseMatrix fits the picture into the view and is
 * recomputed on every layout or image change, while suppMatrix holds the user's zoom and pan on
 * top of it. Pinch, scroll and double tap each change suppMatrix, then call center to pull the
 * picture back into place and apply to push base-then-supp to the view. The zoom that getScale
 * reads is the scale of suppMatrix alone, so 1 always means fitted. The animated zoom steps
 * through runnables posted to the view rather than a timer.
 */
package com.cylalix.sc.imageedit.editimage.ui.imagezoom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.cylalix.sc.imageedit.editimage.ui.imagezoom.easing.Cubic;
import com.cylalix.sc.imageedit.editimage.ui.imagezoom.easing.Easing;
import com.cylalix.sc.imageedit.editimage.ui.imagezoom.graphic.IBitmapDrawable;
import com.cylalix.sc.imageedit.editimage.ui.imagezoom.utils.IDisposable;

/**
 * Zoomable image view: the picture is fitted into the view, then pinch zooms (1x to 4x),
 * dragging moves a zoomed picture, and a double tap zooms to 2x or back to 1x with a Cubic
 * ease-out. getBitmap hands back the shown bitmap; dispose releases it.
 */
public class ImageViewTouch extends ImageView implements IDisposable {
	/**
	 * Upper bound used by zoomTo; the lower bound is 1, the fitted size.
	 */
	private static final float MAX_SCALE = 4f;
	/**
	 * Length of the double-tap animation in milliseconds, measured with SystemClock.uptimeMillis.
	 */
	private static final long ZOOM_DURATION = 200;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	/**
	 * Scratch array for getScale, reused on each call so no array is allocated per read.
	 */
	private final float[] values = new float[9];
	private final Easing easing = new Cubic();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ImageViewTouch(Context context) {
		this(context, null);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX is the scale type under which setImageMatrix takes effect; other scale types
		// place the picture themselves.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// The target is the current zoom times this step's factor, so successive
						// steps compound; zoomTo clamps it to 1–4 and scales around the fingers'
						// focus point.
						zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(),
								detector.getFocusY());
						return true;
					}
				});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true claims the gesture from its first event.
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggles: any zoom above 1 animates back to 1, otherwise to 2, centred on the
				// tap; e.g. at 1.5 a double tap returns to 1.
				zoomAnimated(getScale() > 1f ? 1f : 2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// At scale 1 the picture fits the view, so dragging is ignored.
				if (getScale() > 1f) {
					// distanceX/Y are the previous position minus the current one, so they are
					// negated to move the picture with the finger; center then stops an edge being
					// dragged inside the view.
					suppMatrix.postTranslate(-distanceX, -distanceY);
					center();
					apply();
				}
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Wrapping in BitmapHolder is what lets getBitmap and dispose find the bitmap later; a
		// drawable set directly that is not an IBitmapDrawable gives null there.
		setImageDrawable(bm == null ? null : new BitmapHolder(getResources(), bm));
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Resetting suppMatrix before fitBase makes a new image start unzoomed, dropping the
		// previous zoom and pan.
		suppMatrix.reset();
		fitBase();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The view's size may have changed, so the fit is recomputed; suppMatrix is kept and
		// center re-clamps it against the new size.
		fitBase();
	}

	/** The shown bitmap, or null when none is shown. */
	public Bitmap getBitmap() {
		Drawable drawable = getDrawable();
		return drawable instanceof IBitmapDrawable ? ((IBitmapDrawable) drawable).getBitmap() : null;
	}

	/** Current zoom, 1 = fitted into the view. */
	public float getScale() {
		suppMatrix.getValues(values);
		// Scaling is always uniform, so the X scale alone is the zoom.
		return values[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event; the gesture detector is skipped during a pinch so a
		// two-finger zoom does not also scroll or count as a tap.
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		// Always consuming the event keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	public void dispose() {
		// The bitmap is read before the drawable is cleared and recycled only afterwards, so the
		// view never holds a recycled bitmap.
		Bitmap bitmap = getBitmap();
		setImageDrawable(null);
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	/**
	 * Recomputes baseMatrix only; it needs both a drawable and a laid-out view.
	 */
	private void fitBase() {
		Drawable drawable = getDrawable();
		// Before the first layout width and height are 0; onLayout calls again once they are
		// known.
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// CENTER keeps the aspect ratio: a 2000×1000 picture in a 1000×1000 view is scaled by 0.5
		// to 1000×500 with 250 px above and below.
		baseMatrix.setRectToRect(
				new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		center();
		apply();
	}

	private void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.max(1f, Math.min(MAX_SCALE, scale));
		// postScale multiplies, so the step is the ratio to the current zoom: at 3.5 with a pinch
		// factor of 1.5 the target 5.25 is clamped to 4 and delta is about 1.143.
		float delta = scale / getScale();
		suppMatrix.postScale(delta, delta, centerX, centerY);
		center();
		apply();
	}

	private void zoomAnimated(final float target, final float centerX, final float centerY) {
		final float start = getScale();
		final long startTime = SystemClock.uptimeMillis();
		post(new Runnable() {
			@Override
			public void run() {
				// Capping elapsed time at the duration makes the final step pass exactly
				// ZOOM_DURATION, after which no further run is posted.
				long time = Math.min(ZOOM_DURATION, SystemClock.uptimeMillis() - startTime);
				// Each step sets an absolute scale computed from start, so a late frame skips
				// ahead instead of piling up error; the arguments are elapsed, start, change and
				// duration.
				zoomTo((float) easing.easeOut(time, start, target - start, ZOOM_DURATION),
						centerX, centerY);
				if (time < ZOOM_DURATION) {
					post(this);
				}
			}
		});
	}

	/** Keeps the picture centred when smaller than the view, and its edges at the view's otherwise. */
	private void center() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		// Maps the picture's own bounds through base then supp to find where it lands on screen.
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(suppMatrix);
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		m.mapRect(rect);
		suppMatrix.postTranslate(shift(rect.left, rect.right, getWidth()),
				shift(rect.top, rect.bottom, getHeight()));
	}

	/**
	 * Offset along one axis that brings the span start..end into place in a view of length size.
	 */
	private static float shift(float start, float end, int size) {
		if (end - start <= size) {
			// The span fits, so it is centred: start 0, end 500, size 1000 gives 250.
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			// Larger than the view with a gap before it: move back by start, e.g. 100..2100 gives
			// -100.
			return -start;
		} else if (end < size) {
			// Gap after it: move forward to close it, e.g. -1200..800 in 1000 gives 200.
			return size - end;
		}
		return 0;
	}

	/**
	 * Every change to either matrix must end with this call to become visible.
	 */
	private void apply() {
		// Rebuilt from scratch each time, base first and supp after, so supp's translations are in
		// view pixels.
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		setImageMatrix(displayMatrix);
	}

	/** A BitmapDrawable that gives its bitmap back through IBitmapDrawable. */
	private static class BitmapHolder extends BitmapDrawable implements IBitmapDrawable {
		/**
		 * BitmapDrawable's own getBitmap fulfils IBitmapDrawable, so the class adds no methods.
		 */
		BitmapHolder(Resources res, Bitmap bitmap) {
			super(res, bitmap);
		}
	}
}
