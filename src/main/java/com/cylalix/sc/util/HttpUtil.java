/*
 * Blocking HTTP helpers sharing one request path that returns the body as UTF-8 text, or "" on any
 * exception. Callers have to run them off the main thread and treat "" as failure.
 */
package com.cylalix.sc.util;

import java.io.OutputStream;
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
		return request(url, null);
	}

	/**
	 * POST请求，body为已编码的表单参数；返回响应内容，失败时返回""，不返回null
	 */
	public static String doHttpPost(String url, String body) {
		return request(url, body);
	}

	/**
	 * body为null时GET，否则以表单POST
	 */
	private static String request(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect and 30 s for each read.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// getInputStream throws for error statuses such as 404 or 500, so those responses also
			// return "".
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
