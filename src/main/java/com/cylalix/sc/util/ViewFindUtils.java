/*
 * A generic findViewById wrapper. A wrong view type surfaces as ClassCastException where the
 * caller assigns the result.
 */
package com.cylalix.sc.util;

import android.view.View;

/**
 * 查找子View
 */
public class ViewFindUtils {

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View view, int id) {
		return (T) view.findViewById(id);
	}
}
