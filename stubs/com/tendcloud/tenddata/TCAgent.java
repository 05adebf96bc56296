package com.tendcloud.tenddata;

import android.content.Context;

/**
 * Stands in for TalkingData's com.tendcloud.tenddata.TCAgent (analytics: a plain stand-in that
 * records and sends nothing).
 */
public class TCAgent {

	public static void onPageStart(Context context, String pageName) {
	}

	public static void onPageEnd(Context context, String pageName) {
	}
}
