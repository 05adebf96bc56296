package com.handmark.pulltorefresh.library;

/**
 * Stands in for Android-PullToRefresh's com.handmark.pulltorefresh.library.ILoadingLayout:
 * the texts the pull header shows while pulling, once past the threshold, and while refreshing.
 */
public interface ILoadingLayout {

	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);
}
