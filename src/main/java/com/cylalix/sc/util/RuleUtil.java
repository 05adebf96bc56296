/*
 * Static input checks that return false on null rather than throwing. The pattern checks use
 * String.matches, so each regex must match the whole string and not just part of it.
 */
package com.cylalix.sc.util;

import java.util.List;

/**
 * 常用校验
 */
public class RuleUtil {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(List<?> list) {
		return list == null || list.size() == 0;
	}

	/**
	 * 手机号：1开头的11位数字
	 */
	public static boolean isPhoneNumbe(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	/**
	 * 密码只能为字母或数字
	 */
	public static boolean isPwdString(String s) {
		return s != null && s.matches("[A-Za-z0-9]+");
	}

	/**
	 * http/https地址
	 */
	public static boolean isValidUrl(String s) {
		// The scheme is case-insensitive. It must be followed by at least one character other than
		// whitespace, '/', '?' or '#', so a bare scheme with an empty host fails.
		return s != null && s.matches("(?i)https?://[^\\s/?#]+[^\\s]*");
	}
}
