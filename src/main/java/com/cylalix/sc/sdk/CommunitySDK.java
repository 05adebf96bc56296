/*
 * Checks for a newer app on a background thread and reports back through the Handler passed in.
 * The thread gets a token, locally or from the server when none is stored, asks the version
 * endpoint, builds an AppVersionModel if the reply has a version, and compares that version with
 * the installed version name. One message with what 100 goes out whenever a handler exists,
 * whatever happened before it.
 */
package com.cylalix.sc.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.model.AppVersionModel;
import com.cylalix.sc.util.HttpUtil;
import com.cylalix.sc.util.RuleUtil;
import com.cylalix.sc.util.SystemUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App version / update check.
 */
public class CommunitySDK {

	private Context context;
	private Handler handler;

	public CommunitySDK(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * 当前安装的版本名
	 */
	public String getAppVersionName() {
		return SystemUtil.getAppVersionName(context);
	}

	/**
	 * 检查更新：发送100，obj为最新版本（失败时为null），有新版本时arg1=1
	 */
	public void checkUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppVersionModel model = null;
				int newer = 0;
				// Any exception, from the network or from parsing, is swallowed, and the message
				// is still sent with newer at 0.
				try {
					String access_token = Account.getAccessToken(context);
					if (RuleUtil.isNullOrEmpty(access_token)) {
						// Only reached when no token is stored locally; whatever the server call
						// returns, even "", goes into the request.
						access_token = Account.getAccessTokenFromServer(context);
					}
					String result = HttpUtil.doHttpGet(Config.getUrlHost()
							+ "/interface/version?access_token=" + access_token);
					JSONObject data = new JSONObject(result);
					if (data.has("version")) {
						model = new AppVersionModel();
						model.setVersion(data.getString("version"));
						JSONArray content = data.optJSONArray("version_content");
						if (content != null) {
							String[] arr = new String[content.length()];
							for (int i = 0; i < arr.length; i++) {
								arr[i] = content.getString(i);
							}
							model.setVersion_content(arr);
						}
						model.setUrl(data.optString("url", ""));
						// Strictly greater only: an equal or older server version leaves arg1 at
						// 0.
						if (compareVersion(model.getVersion(), getAppVersionName()) > 0) {
							newer = 1;
						}
					}
				} catch (Exception e) {
				}
				// With a null handler the check still runs, but its result is dropped.
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 100;
					msg.arg1 = newer;
					msg.obj = model;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * 按点分的数字逐段比较，如"1.10" > "1.9"
	 */
	private static int compareVersion(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		// The shorter version is padded with 0, so "1.2" equals "1.2.0".
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int x = i < pa.length ? toInt(pa[i]) : 0;
			int y = i < pb.length ? toInt(pb[i]) : 0;
			if (x != y) {
				return x > y ? 1 : -1;
			}
		}
		return 0;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			// A non-numeric segment counts as 0, so "1.2b" compares like "1.0".
			return 0;
		}
	}
}
