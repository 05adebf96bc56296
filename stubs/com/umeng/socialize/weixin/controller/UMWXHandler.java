package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Stands in for the Umeng social SDK's com.umeng.socialize.weixin.controller.UMWXHandler
 * (WeChat). The app id and secret are not needed by the stand-in.
 */
public class UMWXHandler extends UMSsoHandler {

	public UMWXHandler(Context context, String appId, String appSecret) {
	}

	/** The stand-in's tokens never expire, so there is nothing to refresh. */
	public void setRefreshTokenAvailable(boolean available) {
	}
}
