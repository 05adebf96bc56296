/*
 * Puts the clear icon in the right compound-drawable slot whenever the view gains focus or text,
 * and removes it otherwise. A touch released over that slot clears the text.
 */
package com.cylalix.sc.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear button at its right end, shown while it has focus and text. Tapping the
 * button empties the field.
 */
public class ClearEditTextView extends EditText {
	private Drawable clearDrawable;

	public ClearEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// Scaled to the text, e.g. 40 px text gives a 48 px icon.
		int size = (int) (getTextSize() * 1.2f);
		// setCompoundDrawables uses the drawable's own bounds, so they must be set before it is
		// shown.
		clearDrawable.setBounds(0, 0, size, size);
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit, so the icon appears with the first character and goes when
				// the field is emptied.
				updateClearButton();
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// Sets the initial state for any text already given by the layout.
		updateClearButton();
	}

	private void updateClearButton() {
		Drawable[] ds = getCompoundDrawables();
		boolean show = hasFocus() && length() > 0;
		// Keeps the left, top and bottom drawables and changes only the right one.
		setCompoundDrawables(ds[0], ds[1], show ? clearDrawable : null, ds[3]);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearButton();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hit area is the icon's width left of the right padding, e.g. width 600, padding 10,
		// icon 48: x from 542 counts; other touches go to EditText.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getBounds().width()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
