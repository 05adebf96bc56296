package com.cylalix.sc.util;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步HTTP请求
 */
public class HttpUtil {

	/**
	 * GET请求，返回响应内容；失败时返回""，不返回null
	 */
	public static String doHttpGet(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			return FileUtil.readFileInString(conn.getInputStream(), "UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
