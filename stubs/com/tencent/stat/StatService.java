package com.tencent.stat;

import android.content.Context;

/**
 * Stands in for Tencent MTA's com.tencent.stat.StatService (analytics: a plain stand-in that
 * records and sends nothing).
 */
public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void trackBeginPage(Context context, String pageName) {
	}

	public static void trackEndPage(Context context, String pageName) {
	}
}
