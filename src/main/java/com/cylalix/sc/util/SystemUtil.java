/*
 * Reads app and device facts from Android services, with fallbacks so that neither method returns
 * null.
 */
package com.cylalix.sc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * 系统信息
 */
public class SystemUtil {

	/**
	 * 当前安装的版本名，取不到时为""
	 */
	public static String getAppVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 设备标识：ANDROID_ID；取不到时用一次生成并保存的随机id
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!RuleUtil.isNullOrEmpty(id)) {
			return id;
		}
		// When ANDROID_ID is null or empty, a 32-character hex UUID with its dashes removed is
		// kept in the private "device" preferences. Later calls then return the same id until the
		// app's data is cleared.
		SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		id = sp.getString("device_id", "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "");
			// commit writes synchronously, so the id is stored before it is returned.
			sp.edit().putString("device_id", id).commit();
		}
		return id;
	}
}
