package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Stands in for Android-PullToRefresh's com.handmark.pulltorefresh.library.PullToRefreshWebView:
 * pull-to-refresh around a WebView.
 */
public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected WebView createRefreshableView(Context context, AttributeSet attrs) {
		WebView webView = new WebView(context, attrs);
		// Gets NO_ID here, while the library's PullToRefreshWebView gives its WebView a fixed id
		// of its own.
		webView.setId(NO_ID);
		return webView;
	}
}
