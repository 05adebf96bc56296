/*
 * Wraps a DatePicker in a custom-styled dialog with cancel and OK buttons; setDate preloads the
 * picker and the listener must be set before OK is pressed to get the result.
 */
package com.cylalix.sc.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import com.cylalix.sc.R;

/**
 * Date picker dialog for the birthday. OK hands year, month (1-12) and day, month and day with
 * two digits, to the listener and closes.
 */
public class ChangeBirthDialog extends Dialog {

	public interface OnBirthListener {
		void onClick(String year, String month, String day);
	}

	private DatePicker datePicker;
	private OnBirthListener birthListener;

	public ChangeBirthDialog(Context context) {
		super(context, R.style.customDialog);
		setContentView(R.layout.dialog_birth);
		datePicker = (DatePicker) findViewById(R.id.birth_picker);
		findViewById(R.id.birth_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		findViewById(R.id.birth_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (birthListener != null) {
					// DatePicker months count from 0, so March is 2 and is delivered as "03"; a
					// day of 5 becomes "05".
					birthListener.onClick(String.valueOf(datePicker.getYear()),
							String.format("%02d", datePicker.getMonth() + 1),
							String.format("%02d", datePicker.getDayOfMonth()));
				}
				// Closes even when no listener is set.
				dismiss();
			}
		});
	}

	/**
	 * @param month 1 to 12
	 */
	public void setDate(int year, int month, int day) {
		// Converts back to the picker's 0-based month, e.g. 12 becomes 11.
		datePicker.updateDate(year, month - 1, day);
	}

	public void setBirthdayListener(OnBirthListener listener) {
		birthListener = listener;
	}
}
