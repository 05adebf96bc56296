/*
 * Shows a tip over the discover tab in a full-screen PopupWindow; any tap on its content closes
 * it.
 */
package com.cylalix.sc.customview;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cylalix.sc.R;

/**
 * One-time guide over the discover tab: a full-screen overlay that closes on a tap.
 */
public class FragmentPage3Pop extends PopupWindow {

	public FragmentPage3Pop(Activity activity) {
		// Inflated with no parent, so the window sets the size to fill the screen.
		super(LayoutInflater.from(activity).inflate(R.layout.pop_guide, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		View view = getContentView();
		((TextView) view.findViewById(R.id.guide_text)).setText("在这里发现社区新鲜事，和邻居一起分享\n\n点击任意处关闭");
		// Gives the window a transparent background.
		setBackgroundDrawable(new ColorDrawable(0));
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
