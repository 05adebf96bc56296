/*
 * Base for the app's page activities: it reports page starts and ends to MobclickAgent under the
 * subclass's page name, gives subclasses the shared image loader and display options, and manages
 * one reusable loading dialog. Each subclass sets mPageName in initPageName(), which onCreate
 * calls before any onResume report.
 */
package com.cylalix.sc.activity.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.cylalix.sc.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

/**
 * 所有页面Activity的基类：页面统计、图片加载、加载提示
 */
public abstract class BaseActivity extends Activity {
	/** 页面名称，在页面统计时用到 */
	protected String mPageName;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Static, so every activity and every BaseFragment shares one options object; RGB_565 uses 2
	 * bytes per pixel instead of 4.
	 */
	protected static DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_image)
			.showImageForEmptyUri(R.drawable.default_image)
			.showImageOnFail(R.drawable.default_image)
			.cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
	private ProgressDialog loadingDialog;

	/** 设置mPageName */
	protected abstract void initPageName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs in onCreate, so mPageName is set before onResume passes it to onPageStart.
		initPageName();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计有关
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPageEnd runs before onPause, the reverse of the order in onResume, so the page is
		// closed before the session is paused.
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	public void showLoading() {
		showLoading("加载中...");
	}

	/**
	 * Creates the dialog only on the first call and reuses it afterwards; each call replaces the
	 * message, even while the dialog is already showing.
	 */
	public void showLoading(String text) {
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setCanceledOnTouchOutside(false);
		}
		loadingDialog.setMessage(text);
		// Does not show the dialog while the activity is finishing, because its window may already
		// be gone.
		if (!loadingDialog.isShowing() && !isFinishing()) {
			loadingDialog.show();
		}
	}

	public void shutLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
}
