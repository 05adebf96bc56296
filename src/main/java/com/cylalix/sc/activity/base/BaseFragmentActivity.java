/*
 * Base for the fragment host activity: it reports session resume and pause to MobclickAgent but
 * starts no page, leaving page reports to the fragments.
 */
package com.cylalix.sc.activity.base;

import android.support.v4.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

/**
 * MainActivity的基类；页面统计由各Fragment自己完成
 */
public class BaseFragmentActivity extends FragmentActivity {
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计有关
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
