/*
 * A case-sensitive prefix check, unlike RuleUtil.isValidUrl, which ignores case.
 */
package com.cylalix.sc.util;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * 是否以http://或https://开头
	 */
	public static boolean isHttpAddes(String s) {
		return s != null && (s.startsWith("http://") || s.startsWith("https://"));
	}
}
