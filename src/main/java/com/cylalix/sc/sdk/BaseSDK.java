/*
 * SDK classes inherit two session-ending helpers and one request helper from here. logout and
 * freeze both clear the stored login and then broadcast a "broadmess" intent, differing only in
 * which extra they set to "1". httpGet turns a URL and parameters into a blocking GET and folds
 * the reply into a ResEntity.
 */
package com.cylalix.sc.sdk;

import android.content.Context;
import android.content.Intent;

import com.cylalix.sc.model.ResEntity;
import com.cylalix.sc.util.HttpUtil;
import com.cylalix.sc.util.StatusCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared by the SDK classes: session end on err_code 9 / 11 and a GET that returns a ResEntity.
 */
public class BaseSDK {

	/**
	 * 账号在其他设备登录（err_code 9）：退出登录并通知界面
	 */
	protected void logout(Context context) {
		// Clearing first means anything reacting to the broadcast already finds the user logged
		// out.
		new Account().clearLogin(context);
		Intent intent = new Intent("broadmess");
		intent.putExtra("logout", "1");
		context.sendBroadcast(intent);
	}

	/**
	 * 账号被禁用（err_code 11）：退出登录并通知界面
	 */
	protected void freeze(Context context) {
		new Account().clearLogin(context);
		Intent intent = new Intent("broadmess");
		intent.putExtra("freeze", "1");
		context.sendBroadcast(intent);
	}

	/**
	 * GET url?k=v&...（参数值原样发送），在调用者的线程上执行。errCode为返回的err_code（没有时为0），
	 * 请求失败时为本地错误码；data为返回内容。
	 */
	protected ResEntity httpGet(Context context, String url, HashMap<String, String> params) {
		StringBuilder sb = new StringBuilder(url);
		// Continues an existing query with & instead of starting a second ?; e.g. "/a" with p=1
		// and q=2 gives "/a?p=1&q=2", with HashMap order deciding which pair comes first.
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
			sep = '&';
		}
		ResEntity ent = new ResEntity();
		String body = HttpUtil.doHttpGet(sb.toString());
		ent.setData(body);
		// An empty body is treated as a failed request.
		if (body.length() == 0) {
			ent.setErrCode(StatusCode.RequestFaild);
		} else {
			try {
				// A JSON body without err_code counts as success, 0.
				ent.setErrCode(new JSONObject(body).optInt("err_code", 0));
			} catch (JSONException e) {
				ent.setErrCode(StatusCode.DataConvertFaild);
			}
		}
		return ent;
	}
}
