/*
 * Every UmengShare uses one process-wide UMSocialService registered under "com.umeng.share"; an
 * instance only holds the activity used to register handlers, build images and show the board.
 * Content set by postShare stays on that shared controller until the next postShare.
 */
package com.cylalix.sc.share;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;

import com.cylalix.sc.model.ShareEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

/**
 * Shares through Umeng social: init() registers the platforms (process-wide), postShare() sets
 * what to share and shows the CustomShareBoard to pick a platform.
 */
public class UmengShare {
	private static final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");

	private Activity mActivity;

	public UmengShare(Activity activity) {
		mActivity = activity;
	}

	public static UmengShare getInstance(Activity activity) {
		// Returns a new object on every call; nothing is cached except the static controller.
		return new UmengShare(activity);
	}

	public void init() {
		// The platform handlers have to be registered through init before the board can share to
		// WeChat, QQ or Sina.
		new UMWXHandler(mActivity, "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET").addToSocialSDK();
		new UMQQSsoHandler(mActivity, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY").addToSocialSDK();
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
	}

	public void postShare(ShareEntity shareEntity) {
		// Title, text and link, each on its own line; empty ones are left out.
		StringBuilder text = new StringBuilder();
		// Example: title "T", empty content and link "L" give "T\nL".
		for (String part : new String[] { shareEntity.getTitle(), shareEntity.getContent(),
				shareEntity.getLink() }) {
			if (!TextUtils.isEmpty(part)) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(part);
			}
		}
		mController.setShareContent(text.toString());
		// The share media is null when there is no image URL.
		mController.setShareMedia(TextUtils.isEmpty(shareEntity.getImageUrl()) ? null
				: new UMImage(mActivity, shareEntity.getImageUrl()));
		// Anchored to the activity's decor view at the bottom with no offset.
		new CustomShareBoard(mActivity, mController).showAtLocation(
				mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}
}
