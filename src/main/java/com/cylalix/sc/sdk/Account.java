/*
 * Reads and writes one private SharedPreferences file named account through static helpers, except
 * saveLogin and clearLogin, which need an instance. Every write calls commit, so it is saved
 * before the call returns, and every read passes a default, so a missing key reads as that default
 * rather than null. A stored token is read locally, while getAccessTokenFromServer fetches a new
 * one over the network and stores it.
 */
package com.cylalix.sc.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.util.HttpUtil;
import com.cylalix.sc.util.SystemUtil;

import org.json.JSONObject;

/**
 * Login session, API token, last location and small settings, kept in SharedPreferences.
 */
public class Account {

	private static final String PREFS = "account";

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * 当前用户id，未登录时为""
	 */
	public static String getUser_Id(Context ctx) {
		return prefs(ctx).getString("user_id", "");
	}

	public static boolean isLogin(Context ctx) {
		// Any non-empty stored id counts as logged in; no server check is made.
		return getUser_Id(ctx).length() > 0;
	}

	public static String getPhone(Context ctx) {
		return prefs(ctx).getString("mobile", "");
	}

	public void saveLogin(Context ctx, String userId, String mobile) {
		// A null mobile is stored as "", so getPhone never returns null for it.
		prefs(ctx).edit().putString("user_id", userId).putString("mobile", mobile == null ? "" : mobile).commit();
	}

	public void clearLogin(Context ctx) {
		// Only the two login keys are removed; token, location and other settings stay.
		prefs(ctx).edit().remove("user_id").remove("mobile").commit();
	}

	/**
	 * 本地保存的token，没有时为""（不访问网络）
	 */
	public static String getAccessToken(Context ctx) {
		return prefs(ctx).getString("access_token", "");
	}

	/**
	 * 从服务端获取新的token并保存，失败时返回""
	 */
	public static String getAccessTokenFromServer(Context ctx) {
		String result = HttpUtil.doHttpGet(Config.getUrlHost() + "/interface/token?did="
				+ SystemUtil.getDeviceId(ctx));
		try {
			// A reply without access_token, or with an empty one, leaves the stored token
			// untouched and returns "".
			String token = new JSONObject(result).optString("access_token", "");
			if (token.length() > 0) {
				prefs(ctx).edit().putString("access_token", token).commit();
			}
			return token;
		} catch (Exception e) {
			// Anything thrown while parsing, such as a reply that is not JSON, ends here with ""
			// and nothing stored.
			return "";
		}
	}

	/**
	 * {lat, lon}，未定位时为{"0","0"}
	 */
	public static String[] getLocation(Context ctx) {
		SharedPreferences sp = prefs(ctx);
		return new String[] { sp.getString("lat", "0"), sp.getString("lon", "0") };
	}

	public static void saveLocation(Context ctx, double lat, double lon) {
		// Stored as text through String.valueOf, e.g. 31.2 becomes "31.2", which getLocation
		// returns as is.
		prefs(ctx).edit().putString("lat", String.valueOf(lat)).putString("lon", String.valueOf(lon)).commit();
	}

	public static String getString(Context ctx, String key) {
		return prefs(ctx).getString(key, "");
	}

	public static void saveString(Context ctx, String key, String value) {
		// Shares the file with the named keys, so passing a key such as user_id here overwrites
		// the login.
		prefs(ctx).edit().putString(key, value).commit();
	}

	/**
	 * 某版本的更新说明（空格分隔），没有时为""
	 */
	public static String getUpdateInfo(Context ctx, String versionName) {
		// One entry per version, e.g. the key "update_info_1.2.0" for version 1.2.0.
		return getString(ctx, "update_info_" + versionName);
	}

	public static void saveUpdateInfo(Context ctx, String text, String versionName) {
		saveString(ctx, "update_info_" + versionName, text);
	}

	public static void saveUpdateTime(Context ctx, long millis) {
		prefs(ctx).edit().putLong("update_time", millis).commit();
	}
}
