/*
 * Builds the popup in code: a row of equal-width platform buttons above a full-width cancel
 * button. Each platform button carries its SHARE_MEDIA in its tag. One onClick handles every
 * button: it dismisses the popup and then posts the share through the controller passed in by the
 * caller, reporting the outcome in a toast.
 */
package com.cylalix.sc.share;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * Share-platform picker at the bottom of the screen. A platform tap shares the content set on the
 * UMSocialService; after a successful share the host activity is told through
 * OnCustomShareBoardListener when it implements it.
 */
public class CustomShareBoard extends PopupWindow implements View.OnClickListener {

	/**
	 * Never registered; after a successful share onClick checks the host activity with instanceof
	 * and calls it.
	 */
	public interface OnCustomShareBoardListener {
		void onCustomShareAction();
	}

	private Activity mActivity;
	private UMSocialService mController;

	public CustomShareBoard(Activity activity, UMSocialService controller) {
		super(activity);
		mActivity = activity;
		mController = controller;

		LinearLayout platforms = new LinearLayout(activity);
		addPlatform(platforms, "微信", SHARE_MEDIA.WEIXIN);
		addPlatform(platforms, "朋友圈", SHARE_MEDIA.WEIXIN_CIRCLE);
		addPlatform(platforms, "QQ", SHARE_MEDIA.QQ);
		addPlatform(platforms, "新浪微博", SHARE_MEDIA.SINA);
		Button cancel = new Button(activity);
		cancel.setText("取消");
		cancel.setOnClickListener(this);

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(platforms, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable with a background drawable, so the back key or a tap outside the popup
		// dismisses it.
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	private void addPlatform(LinearLayout platforms, String name, SHARE_MEDIA platform) {
		Button button = new Button(mActivity);
		button.setText(name);
		// The tag is the only way onClick tells the platforms apart; the cancel button has no tag.
		button.setTag(platform);
		button.setOnClickListener(this);
		// Zero width with weight 1 splits the row equally among the four platform buttons.
		platforms.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
	}

	@Override
	public void onClick(View v) {
		// Dismissed for every button; the cancel button's null tag ends the click here.
		dismiss();
		SHARE_MEDIA platform = (SHARE_MEDIA) v.getTag();
		if (platform == null) {
			return;
		}
		mController.postShare(mActivity, platform, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// Only code 200 counts as success and notifies the host activity; any other code
				// shows the failure toast.
				if (eCode == 200) {
					Toast.makeText(mActivity, "分享成功", Toast.LENGTH_SHORT).show();
					if (mActivity instanceof OnCustomShareBoardListener) {
						((OnCustomShareBoardListener) mActivity).onCustomShareAction();
					}
				} else {
					Toast.makeText(mActivity, "分享失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
