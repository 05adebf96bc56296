/*
 * Launches the pay callback activity from the context it was built with. The constructor keeps
 * only that context, so every callPay starts the same screen whatever order values were passed.
 */
package com.cylalix.sc.wxpay;

import android.content.Context;
import android.content.Intent;

import com.cylalix.hyj.wxapi.WXPayEntryActivity;

/**
 * WeChat Pay launcher. WeChat Pay is a billing service that cannot be reached here, so this
 * stand-in never pays: callPay opens the pay callback screen, which answers "unpaid" through
 * the "WXPayEntry" broadcast that MessageWebActivity listens for. The order values are not sent
 * anywhere.
 */
public class WxPay {
	private Context context;

	public WxPay(Context activity, String orderId, String total, String body, String notify) {
		this.context = activity;
	}

	public void callPay() {
		context.startActivity(new Intent(context, WXPayEntryActivity.class));
	}
}
