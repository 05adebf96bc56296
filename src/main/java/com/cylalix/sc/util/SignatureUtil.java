/*
 * Builds a request signature by joining the values in the caller's order, with no separator, and
 * hashing the joined text with ImageCache.getMD5. The array overload goes through the list path.
 */
package com.cylalix.sc.util;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

/**
 * 请求签名：按给定顺序拼接各值后取MD5（服务端不校验签名）
 */
public class SignatureUtil {

	public static String getSignature(List<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			sb.append(v);
		}
		return ImageCache.getMD5(sb.toString());
	}

	public static String getSignature(String[] values) {
		return getSignature(Arrays.asList(values));
	}

	/**
	 * UTF-8 URL编码
	 */
	public static String encodeUtf8(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			// An encoding failure returns an empty string instead of throwing, so callers get the
			// same result as for an empty value.
			return "";
		}
	}
}
