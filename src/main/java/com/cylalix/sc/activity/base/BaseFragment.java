/*
 * Base for the home tab fragments: it gives them the shared image loader and the same display
 * options as BaseActivity, and a loading dialog tied to the host activity.
 */
package com.cylalix.sc.activity.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 首页各Tab Fragment的基类：图片加载、加载提示（页面统计由各Fragment自己完成）
 */
public class BaseFragment extends Fragment {
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions defaultOptions = BaseActivity.defaultOptions;
	private ProgressDialog loadingDialog;

	public void showLoading() {
		Activity activity = getActivity();
		// getActivity() is null once the fragment is detached, so the call then does nothing.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(activity);
			loadingDialog.setCanceledOnTouchOutside(false);
			// The message is set only when the dialog is created; unlike BaseActivity, this
			// version takes no text.
			loadingDialog.setMessage("加载中...");
		}
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void shutLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
}
