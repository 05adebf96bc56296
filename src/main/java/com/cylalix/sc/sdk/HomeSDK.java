/*
 * Fetches home-page ads and start-page settings from the server, each on its own background
 * thread, through one shared instance. Both requests get an access token from the stored account
 * and fall back to the server when none is stored. getHome parses the JSON array into AdModel
 * rows, saves them through HomeDBManager and reports to the handler that was current when the
 * request began. getStartPage writes two Account settings and sends no message.
 */
package com.cylalix.sc.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.db.HomeDBManager;
import com.cylalix.sc.model.AdModel;
import com.cylalix.sc.util.HttpUtil;
import com.cylalix.sc.util.RuleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home-page data: ads and the start page.
 */
public class HomeSDK {

	/**
	 * Created on the first getInstance call from the application context, so it never keeps an
	 * Activity alive.
	 */
	private static HomeSDK instance;
	private Context context;
	private Handler handler;

	private HomeSDK(Context context) {
		this.context = context;
	}

	/**
	 * 共用一个实例，handler取最近一次传入的（可为null）
	 */
	public static synchronized HomeSDK getInstance(Context ctx, Handler handler) {
		if (instance == null) {
			instance = new HomeSDK(ctx.getApplicationContext());
		}
		// Each call replaces the handler, so the newest caller's handler gets results from the
		// requests it starts; passing null silences them.
		instance.handler = handler;
		return instance;
	}

	private String getToken() {
		String access_token = Account.getAccessToken(context);
		if (RuleUtil.isNullOrEmpty(access_token)) {
			access_token = Account.getAccessTokenFromServer(context);
		}
		return access_token;
	}

	/**
	 * 获取首页广告，存入tb_ad后发送101（arg1=1表示已更新）
	 */
	public void getHome(final double lat, final double lon) {
		// Captured before the thread starts, so a getInstance call from another screen during the
		// request does not redirect this result.
		final Handler h = handler;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays 0 when the request, parsing or saving throws. HttpUtil returns "" on
				// failure, and JSONArray rejects that, so a network error also ends with arg1 = 0.
				int ok = 0;
				try {
					String result = HttpUtil.doHttpGet(Config.getUrlHost() + "/interface/home?access_token="
							+ getToken() + "&lat=" + lat + "&lon=" + lon);
					JSONArray items = new JSONArray(result);
					List<AdModel> list = new ArrayList<AdModel>();
					for (int i = 0; i < items.length(); i++) {
						JSONObject obj = items.getJSONObject(i);
						AdModel ad = new AdModel();
						ad.setAd_id(obj.optString("ad_id", ""));
						ad.setTitle(obj.optString("title", ""));
						ad.setSub_title(obj.optString("sub_title", ""));
						ad.setPic_url(obj.optString("pic_url", ""));
						ad.setDescription(obj.optString("description", ""));
						// Missing fields default to "" or 0 through optString and optInt, so one
						// incomplete item does not abort the list.
						ad.setWeight(obj.optInt("weight", 0));
						ad.setLink_type(obj.optString("link_type", ""));
						ad.setLink(obj.optString("link", ""));
						ad.setPosition(obj.optString("position", ""));
						ad.setPosition_name(obj.optString("position_name", ""));
						ad.setDistance(obj.optInt("distance", 0));
						list.add(ad);
					}
					HomeDBManager.getInstance(context).saveAd(list);
					ok = 1;
				} catch (Exception e) {
				}
				if (h != null) {
					Message msg = h.obtainMessage();
					msg.what = 101;
					msg.arg1 = ok;
					h.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * 获取启动页（图片地址和链接），保存在Account的设置中（startpage_pic_url、startpage_link）
	 */
	public void getStartPage() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result = HttpUtil.doHttpGet(Config.getUrlHost()
							+ "/interface/startpage?access_token=" + getToken());
					JSONObject data = new JSONObject(result);
					// Both settings are overwritten only when pic_url is present; otherwise the
					// start page saved earlier stays. A missing link is stored as "".
					if (data.has("pic_url")) {
						Account.saveString(context, "startpage_pic_url", data.getString("pic_url"));
						Account.saveString(context, "startpage_link", data.optString("link", ""));
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}
}
