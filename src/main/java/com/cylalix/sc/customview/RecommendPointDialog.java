/*
 * Shows the point count passed in, as text, inside a custom-styled dialog that closes on OK.
 */
package com.cylalix.sc.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cylalix.sc.R;

/**
 * Tells the user the points a recommendation earned: "恭喜您获得N乐币" and an OK button that
 * closes it.
 */
public class RecommendPointDialog extends Dialog {

	public RecommendPointDialog(Context context, String point) {
		super(context, R.style.customDialog);
		setContentView(R.layout.dialog_point);
		((TextView) findViewById(R.id.point_text)).setText("恭喜您获得" + point + "乐币");
		findViewById(R.id.point_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
