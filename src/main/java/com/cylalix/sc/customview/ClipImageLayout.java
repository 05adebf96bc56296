/*
 * Stacks a PhotoView and a BorderView that fills the same area; both compute the frame from the
 * current size, padding and mHeight on each draw, so a setter only needs to redraw the children.
 */
package com.cylalix.sc.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import uk.co.senab.photoview.PhotoView;

/**
 * A zoomable picture under a crop frame. The frame spans the width less the horizontal padding on
 * each side and is centred vertically; its height is mHeight, or square when none is set.
 * clip() returns the part of the picture inside the frame as it is shown.
 */
public class ClipImageLayout extends RelativeLayout {
	private PhotoView mZoomImageView;
	private int mHorizontalPadding;
	/**
	 * Negative means no height was set, which gives a square frame.
	 */
	private int mHeight = -1;

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default padding is 20 dp, e.g. 60 px at density 3.
		mHorizontalPadding = (int) (20 * getResources().getDisplayMetrics().density);
		mZoomImageView = new PhotoView(context);
		mZoomImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mZoomImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(new BorderView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setHorizontalPadding(int px) {
		mHorizontalPadding = px;
		// Only redraws; frame() is computed again on each draw or clip.
		invalidateFrame();
	}

	public void setmHeight(int px) {
		mHeight = px;
		invalidateFrame();
	}

	public void setImageBitmap(Bitmap bitmap) {
		mZoomImageView.setImageBitmap(bitmap);
	}

	/**
	 * Renders the PhotoView as it is shown into a bitmap of the whole layout and cuts out the
	 * frame. It must run after layout, since Bitmap.createBitmap rejects a width or height of 0.
	 */
	public Bitmap clip() {
		Bitmap whole = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		mZoomImageView.draw(new Canvas(whole));
		Rect f = frame();
		return Bitmap.createBitmap(whole, f.left, f.top, f.width(), f.height());
	}

	private void invalidateFrame() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).invalidate();
		}
	}

	private Rect frame() {
		// E.g. width 1080 and padding 60 give a 960 px wide frame.
		int w = getWidth() - 2 * mHorizontalPadding;
		// With no mHeight and a layout 1500 high, h = min(960, 1500) = 960 and top = 270, so the
		// frame is (60, 270, 1020, 1230); mHeight is capped at the layout height.
		int h = mHeight > 0 ? Math.min(mHeight, getHeight()) : Math.min(w, getHeight());
		int top = (getHeight() - h) / 2;
		return new Rect(mHorizontalPadding, top, mHorizontalPadding + w, top + h);
	}

	/** Dims everything outside the frame and outlines the frame. */
	private class BorderView extends View {
		private final Paint paint = new Paint();

		BorderView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Rect f = frame();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xAA000000);
			// Four rectangles, above, below, left and right of the frame, shade the outside
			// without covering the frame.
			canvas.drawRect(0, 0, getWidth(), f.top, paint);
			canvas.drawRect(0, f.bottom, getWidth(), getHeight(), paint);
			canvas.drawRect(0, f.top, f.left, f.bottom, paint);
			canvas.drawRect(f.right, f.top, getWidth(), f.bottom, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setColor(0xFFFFFFFF);
			// Outlines the frame with a 2 px stroke.
			canvas.drawRect(f, paint);
		}
	}
}
