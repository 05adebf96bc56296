package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

/**
 * Stands in for the Umeng social SDK's com.umeng.socialize.controller.UMSocialService (sign-in
 * and share services: a plain stand-in). Each call tells its listener onStart at once and posts
 * the outcome on the main looper: sign-in completes with a Bundle of "uid", "openid" and
 * "access_token" for the account id in the system property "sc.sso.openid" (default
 * "openid-demo", token "token-" + id); user info answers 200 with those and "screen_name";
 * sign-out and share answer 200.
 */
public class UMSocialService {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return new SocializeConfig();
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		final Bundle value = new Bundle();
		for (Map.Entry<String, Object> e : account().entrySet()) {
			value.putString(e.getKey(), (String) e.getValue());
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(value, platform);
			}
		});
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform,
			final SocializeListeners.UMDataListener listener) {
		listener.onStart();
		final Map<String, Object> info = account();
		info.put("screen_name", info.get("uid"));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(200, info);
			}
		});
	}

	public void deleteOauth(Context context, SHARE_MEDIA platform,
			final SocializeListeners.SocializeClientListener listener) {
		listener.onStart();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(200, null);
			}
		});
	}

	/**
	 * Ignored here, unlike the SDK, which keeps the text for the next share; postShare in this
	 * stub reports 200 with nothing sent.
	 */
	public void setShareContent(String content) {
	}

	public void setShareMedia(UMImage media) {
	}

	public void postShare(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(platform, 200, null);
			}
		});
	}

	private static Map<String, Object> account() {
		String id = System.getProperty("sc.sso.openid", "openid-demo");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("uid", id);
		map.put("openid", id);
		map.put("access_token", "token-" + id);
		return map;
	}
}
