/*
 * Shows the two gender choices and a cancel button, marks the current one, and sends the chosen
 * value to the listener set through setOnGenderListener.
 */
package com.cylalix.sc.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cylalix.sc.R;

/**
 * Gender chooser. The current label ("男"/"女") is shown highlighted. Choosing 男 delivers
 * "false", 女 delivers "true" (the server's value), then the dialog closes.
 */
public class ChangeGenderDialog extends Dialog {

	public interface OnGenderListener {
		void onClick(String gender);
	}

	private OnGenderListener genderListener;

	public ChangeGenderDialog(Context context, String currentLabel) {
		super(context, R.style.customDialog);
		setContentView(R.layout.dialog_gender);
		TextView male = (TextView) findViewById(R.id.gender_male);
		TextView female = (TextView) findViewById(R.id.gender_female);
		// Any label other than the two exact strings, including null, leaves both choices
		// unmarked.
		if ("男".equals(currentLabel)) {
			male.setTextColor(0xFFFF6600);
		} else if ("女".equals(currentLabel)) {
			female.setTextColor(0xFFFF6600);
		}
		male.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				choose("false");
			}
		});
		female.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				choose("true");
			}
		});
		findViewById(R.id.gender_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private void choose(String gender) {
		// The dialog closes before the listener runs, so the listener can open another dialog or
		// update the page.
		dismiss();
		if (genderListener != null) {
			genderListener.onClick(gender);
		}
	}

	public void setOnGenderListener(OnGenderListener listener) {
		genderListener = listener;
	}
}
