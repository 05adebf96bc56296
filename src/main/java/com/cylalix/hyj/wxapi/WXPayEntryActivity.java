/*
 * Turns any launch by WeChat into an in-app "cancelled" result: onCreate builds the broadcast,
 * hands it to LocalBroadcastManager for receivers registered on "WXPayEntry", and finishes without
 * ever setting a layout.
 */
package com.cylalix.hyj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * WeChat Pay result screen (WeChat calls an activity of this package and class name). Payment is
 * not available here, so it always reports errCode "-2" (cancelled, not paid) with the
 * "WXPayEntry" broadcast, kept inside the app (LocalBroadcastManager), and closes.
 */
public class WXPayEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent("WXPayEntry");
		intent.putExtra("errCode", "-2");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}
}
