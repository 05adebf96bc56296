package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stands in for the Umeng social SDK's com.umeng.socialize.weixin.view.WXCallbackActivity, the
 * screen WeChat answers to. The stand-in's sign-in and share never go through WeChat, so there
 * is no answer to hand on: it closes at once.
 */
public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
