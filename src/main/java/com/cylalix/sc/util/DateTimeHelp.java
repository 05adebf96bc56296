/*
 * Turns millisecond timestamp strings into Chinese display text, using the device clock and
 * default time zone. Each public method parses the string, returns "" for unparsable or
 * non-positive values, and then picks a pattern from the number of calendar days ago and whether
 * the year is the current one.
 */
package com.cylalix.sc.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间显示，参数为毫秒时间戳字符串
 */
public class DateTimeHelp {
	private static DateTimeHelp instance;

	public static synchronized DateTimeHelp getInstance() {
		if (instance == null) {
			instance = new DateTimeHelp();
		}
		return instance;
	}

	/**
	 * 聊天时间：今天 HH:mm，昨天 "昨天 HH:mm"，今年 MM-dd HH:mm，更早 yyyy-MM-dd HH:mm
	 */
	public String formatTimeStamp(String epochMs) {
		long t = parse(epochMs);
		// Covers "0", empty and unparsable text; a null string throws in trim, which parse catches
		// and turns into 0.
		if (t <= 0) {
			return "";
		}
		// A future time gives a negative count and falls through to the date patterns.
		int days = daysAgo(t);
		if (days == 0) {
			return format("HH:mm", t);
		} else if (days == 1) {
			return "昨天 " + format("HH:mm", t);
		} else if (sameYear(t)) {
			return format("MM-dd HH:mm", t);
		}
		return format("yyyy-MM-dd HH:mm", t);
	}

	/**
	 * 日期：M月d日
	 */
	public String getDate(String epochMs) {
		long t = parse(epochMs);
		if (t <= 0) {
			return "";
		}
		return format("M月d日", t);
	}

	/**
	 * 列表时间：今天 HH:mm，昨天 "昨天"，今年 MM-dd，更早 yyyy-MM-dd；"0"或空时为""
	 */
	public String formatlastTime(String epochMs) {
		long t = parse(epochMs);
		if (t <= 0) {
			return "";
		}
		int days = daysAgo(t);
		if (days == 0) {
			return format("HH:mm", t);
		} else if (days == 1) {
			return "昨天";
		} else if (sameYear(t)) {
			return format("MM-dd", t);
		}
		return format("yyyy-MM-dd", t);
	}

	private long parse(String epochMs) {
		try {
			// Any exception, including a null argument, yields 0, which the callers show as "".
			return Long.parseLong(epochMs.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private String format(String pattern, long t) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(t));
	}

	/** 距今天的自然日数（今天为0） */
	private int daysAgo(long t) {
		Calendar today = startOfDay(System.currentTimeMillis());
		Calendar day = startOfDay(t);
		// Compares midnights, not elapsed time: 23:59 yesterday against 00:01 today gives 1.
		// Rounding keeps 23- or 25-hour daylight-saving days at 1.
		return (int) Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000.0);
	}

	private boolean sameYear(long t) {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		// Compared by calendar year; the day checks run first, so yesterday on Dec 31 seen on Jan
		// 1 still shows as yesterday.
		return now.get(Calendar.YEAR) == c.get(Calendar.YEAR);
	}

	private Calendar startOfDay(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
}
