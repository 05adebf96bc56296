/*
 * Strips HTML to trimmed plain text; never returns null.
 */
package com.cylalix.sc.util;

/**
 * HTML处理
 */
public class HtmlUtil {

	/**
	 * 去掉script、style块和所有HTML标签
	 */
	public static String delHTMLTag(String html) {
		if (html == null) {
			return "";
		}
		// Case-insensitive and dot-matches-newline; script and style blocks are removed before
		// generic tags, so their contents disappear too.
		String s = html.replaceAll("(?is)<script[^>]*?>.*?</script>", "");
		s = s.replaceAll("(?is)<style[^>]*?>.*?</style>", "");
		s = s.replaceAll("(?s)<[^>]+>", "");
		return s.trim();
	}
}
