package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Stands in for the Umeng social SDK's com.umeng.socialize.bean.SocializeConfig. The stand-in's
 * sign-in never opens another app, so no handler waits for an answer: none is kept.
 */
public class SocializeConfig {
	public void setSsoHandler(UMSsoHandler handler) {
	}

	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
