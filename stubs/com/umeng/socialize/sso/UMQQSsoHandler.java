package com.umeng.socialize.sso;

import android.app.Activity;

/**
 * Stands in for the Umeng social SDK's com.umeng.socialize.sso.UMQQSsoHandler (QQ). The app id
 * and key are not needed by the stand-in.
 */
public class UMQQSsoHandler extends UMSsoHandler {

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
	}
}
