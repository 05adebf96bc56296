/*
 * Holds references to the layout's title, field and two buttons so the caller can set the title,
 * read the field and decide what each button does.
 */
package com.cylalix.sc.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cylalix.sc.R;

/**
 * Dialog with a title, one text field and cancel / OK buttons. The caller attaches the button
 * listeners, as with MyAlertDialog.
 */
public class NickNameCustomDialog extends Dialog {
	private TextView	title;
	private EditText	editText;
	private Button		positiveButton, negativeButton;

	public NickNameCustomDialog(Context context) {
		super(context, R.style.customDialog);
		setContentView(R.layout.dialog_nickname);
		title = (TextView) findViewById(R.id.nickname_title);
		editText = (EditText) findViewById(R.id.nickname_edit);
		positiveButton = (Button) findViewById(R.id.nickname_ok);
		negativeButton = (Button) findViewById(R.id.nickname_cancel);
	}

	/**
	 * Writes to the title view in the layout instead of the window title.
	 */
	@Override
	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	/**
	 * The caller reads and validates the entered text through this field.
	 */
	public EditText getEditText() {
		return editText;
	}

	/**
	 * The buttons do nothing until a listener is set, and they do not close the dialog by
	 * themselves; the listener must call dismiss().
	 */
	public void setOnPositiveListener(View.OnClickListener listener) {
		positiveButton.setOnClickListener(listener);
	}

	public void setOnNegativeListener(View.OnClickListener listener) {
		negativeButton.setOnClickListener(listener);
	}
}
