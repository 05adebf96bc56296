/*
 * Shows a dialog with a date picker and a 24-hour time picker, both preset from initDateTime. On
 * OK it formats the picked values with the same pattern used to parse that initial value and
 * passes the text to the callback. Cancel dismisses the dialog without calling back.
 */
package com.cylalix.sc.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.MessageWebActivity;

/**
 * Date and time picker dialog. The chosen time goes to the callback as "yyyy-MM-dd HH:mm".
 */
public class DateTimePickDialogUtil {
	/**
	 * Used both for parsing the initial value and for formatting the result, so a returned string
	 * can be passed back in as initDateTime.
	 */
	private static final String FORMAT = "yyyy-MM-dd HH:mm";

	private Activity activity;
	private String initDateTime;

	/**
	 * @param initDateTime time shown first, "yyyy-MM-dd HH:mm"; empty means now
	 */
	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	public AlertDialog dateTimePicKDialog(final MessageWebActivity.DataTimeCallBack cb) {
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_datetimepick, null);
		final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.dpDateTimePickDate);
		final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.tpDateTimePickTime);
		final SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.CHINA);

		Calendar calendar = Calendar.getInstance();
		if (initDateTime != null && initDateTime.length() > 0) {
			try {
				// If parsing fails, the calendar keeps the current time, so the dialog opens at
				// now.
				calendar.setTime(format.parse(initDateTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Calendar and DatePicker both count months from 0, so no conversion is needed; the null
		// listener means picker changes are only read on OK.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		return new AlertDialog.Builder(activity)
				.setTitle("选择时间")
				.setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A fresh calendar is set from the pickers with seconds set to 0; the
						// leftover milliseconds never appear in the output pattern.
						Calendar chosen = Calendar.getInstance();
						chosen.set(datePicker.getYear(), datePicker.getMonth(),
								datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
								timePicker.getCurrentMinute(), 0);
						// DatePicker month index 0 formats as "01", so the callback always gets
						// the full "yyyy-MM-dd HH:mm" form.
						cb.strTimeBack(format.format(chosen.getTime()));
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
}
