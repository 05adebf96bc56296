/*
 * Builds a themed confirmation dialog inside an Activity and picks one of two layouts in the
 * constructor. A title containing 版本更新 selects the download layout, which has image buttons and
 * banner images sized to a fixed width. Any other title selects the plain layout with text
 * buttons. Callers then attach click handlers through setOnPositiveListener and
 * setOnNegativeListener, which route to whichever button pair the chosen layout filled in. dismiss
 * only acts while the host Activity is still running.
 */
package com.cylalix.sc.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.util.DensityUtil;
import com.cylalix.sc.util.RuleUtil;

public class MyAlertDialog extends Dialog {
	private View		mView;
	private TextView	contentText, title;
	private Button		positiveButton, negativeButton;
	// 版本更新
	private ImageView	mImgBtnConfirm;
	private ImageView	mImgBtnCancel;

	private LinearLayout line;

	Activity			mParentActivity;

	public MyAlertDialog(Context context, String message) {
		this(context, message, null, null, null);
	}

	public MyAlertDialog(Context context, String message, String title) {
		this(context, message, title, null, null);
	}

	public MyAlertDialog(Context context, String message, String ok, String cancel) {
		this(context, message, null, ok, cancel);
	}

	public MyAlertDialog(Context context, String message, String title, String ok, String cancel) {
		super(context, R.style.customDialog);
		// The context must be an Activity or this cast throws; the activity supplies resources and
		// density, and the dismiss guard checks it.
		mParentActivity = (Activity) context;
		if (title != null && title.contains("版本更新")) {
			// Drops the 4-character marker and everything before it, so "X版本更新abc" becomes "abc";
			// that remainder is what the title view shows.
			title = title.substring(title.indexOf("版本更新") + 4);
			mView = LayoutInflater.from(getContext()).inflate(R.layout.my_download_dialog_layout, null);

			ImageView imgDownloadTitle = (ImageView) mView.findViewById(R.id.img_download_title);
			Bitmap bitmapTitle = BitmapFactory.decodeResource(mParentActivity.getResources(), R.drawable.download_dialog_title);
			fitWidth(bitmapTitle, imgDownloadTitle);

			ImageView imgDownloadBottom = (ImageView) mView.findViewById(R.id.img_download_bottom);
			Bitmap bitmapBottom = BitmapFactory.decodeResource(mParentActivity.getResources(), R.drawable.download_dialog_bottom);
			fitWidth(bitmapBottom, imgDownloadBottom);

			// Only this branch fills the image buttons; positiveButton and negativeButton stay
			// null here, so the label setting below is skipped.
			mImgBtnConfirm = (ImageView) mView.findViewById(R.id.positiveButton);
			mImgBtnCancel = (ImageView) mView.findViewById(R.id.negativeButton);
		} else {
			mView = LayoutInflater.from(getContext()).inflate(R.layout.my_dialog_layout, null);
			positiveButton = (Button) mView.findViewById(R.id.positiveButton);
			negativeButton = (Button) mView.findViewById(R.id.negativeButton);
		}
		contentText = (TextView) mView.findViewById(R.id.content);
		this.title = (TextView) mView.findViewById(R.id.title);
		line = (LinearLayout) mView.findViewById(R.id.divider_line_orange);
		contentText.setText(message);
		// Lets a message longer than the text view scroll inside it.
		contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
		this.title.setText(title);
		// With no title, both the title and its orange divider are hidden. This also applies to a
		// download title that is empty once the marker is cut.
		if (RuleUtil.isNullOrEmpty(title)) {
			this.title.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}
		// Blank or null labels fall back to 确定 and 取消.
		if (RuleUtil.isNullOrEmpty(ok)) {
			ok = "确定";
		}
		if (RuleUtil.isNullOrEmpty(cancel)) {
			cancel = "取消";
		}
		if (positiveButton != null) {
			positiveButton.setText(ok);
		}
		if (negativeButton != null) {
			negativeButton.setText(cancel);
		}
		super.setContentView(mView);
	}

	/**
	 * Prefers the text button and falls back to the download layout's image button; if neither was
	 * found, the listener is not attached anywhere.
	 */
	public void setOnPositiveListener(View.OnClickListener listener) {
		if (positiveButton != null) {
			positiveButton.setOnClickListener(listener);
		} else if (mImgBtnConfirm != null) {
			mImgBtnConfirm.setOnClickListener(listener);
		}
	}

	public void setOnNegativeListener(View.OnClickListener listener) {
		if (negativeButton != null) {
			negativeButton.setOnClickListener(listener);
		} else if (mImgBtnCancel != null) {
			mImgBtnCancel.setOnClickListener(listener);
		}
	}

	@Override
	public void dismiss() {
		// Skips the dismiss when the host Activity is null or already finishing.
		if (mParentActivity != null && !mParentActivity.isFinishing()) {
			super.dismiss();
		}
	}

	/**
	 * Sizes the image view to 300 dp wide, converted to pixels, and scales the height by the
	 * bitmap's aspect ratio; the bitmap is only read for its size.
	 */
	private void fitWidth(Bitmap bitmap, ImageView imageView) {
		int orgWid = bitmap.getWidth();
		int orgHeight = bitmap.getHeight();
		int newWid = DensityUtil.dip2px(mParentActivity, 300);
		// Rounds to nearest: a 400x100 bitmap with newWid 600 gives 600 / 400 * 100 + 0.5 = 150.5,
		// stored as 150.
		int newHeight = (int) ((double) newWid / orgWid * orgHeight + 0.5);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newWid, newHeight);
		imageView.setLayoutParams(params);
	}
}
