package com.umeng.socialize.sso;

import android.content.Intent;

/**
 * Stands in for the Umeng social SDK's com.umeng.socialize.sso.UMSsoHandler: one platform's
 * sign-in handler. The stand-in's sign-in completes without opening another app, so there is
 * nothing to register and no answer to finish.
 */
public abstract class UMSsoHandler {

	public void addToSocialSDK() {
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
