package com.handmark.pulltorefresh.library;

/**
 * Stands in for Android-PullToRefresh's com.handmark.pulltorefresh.library.LoadingLayoutProxy:
 * passes the labels on to the pull header of its PullToRefreshBase (none when the proxy was
 * asked for the end header only, which this stand-in does not have).
 */
public class LoadingLayoutProxy implements ILoadingLayout {
	private final PullToRefreshBase<?> mTarget;

	LoadingLayoutProxy(PullToRefreshBase<?> target) {
		mTarget = target;
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		if (mTarget != null) {
			mTarget.mPullLabel = pullLabel;
			mTarget.updateHeaderText();
		}
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		if (mTarget != null) {
			mTarget.mRefreshingLabel = refreshingLabel;
			mTarget.updateHeaderText();
		}
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		if (mTarget != null) {
			mTarget.mReleaseLabel = releaseLabel;
			mTarget.updateHeaderText();
		}
	}
}
