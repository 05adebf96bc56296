package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SocializeConfig;

/**
 * Stands in for the Umeng social SDK's com.umeng.socialize.sso.UMSsoHandler: one platform's
 * sign-in handler. addToSocialSDK() puts it into the process-wide SocializeConfig.
 */
public abstract class UMSsoHandler {
	private final int mRequestCode;

	protected UMSsoHandler(int requestCode) {
		mRequestCode = requestCode;
	}

	public int getRequestCode() {
		return mRequestCode;
	}

	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}

	/**
	 * The platform app's answer to a sign-in. The stand-in's sign-in completes without opening
	 * another app, so no answer is ever waiting here.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
