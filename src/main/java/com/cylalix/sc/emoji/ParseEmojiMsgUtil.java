/*
 * Maps emoji codes written as "[name]" to picture resources and back. getExpressionString covers
 * each known code with an ImageSpan whose source is the code, and convertToMsg reads those sources
 * back into plain text for sending.
 */
package com.cylalix.sc.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.cylalix.sc.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji in message text are codes "[name]". They are shown as image spans over the code, and
 * turned back into the plain codes when a message is sent.
 */
public class ParseEmojiMsgUtil {

	/** The emoji set: code names and their pictures, in keyboard order. */
	static final String[] NAMES = { "smile", "laugh", "cry", "angry", "surprise", "shy", "heart", "good", "shake",
			"rose", "sun", "moon" };
	/**
	 * ICONS[i] is the picture of NAMES[i]; both arrays must keep the same length and order.
	 */
	static final int[] ICONS = { R.drawable.emoji_smile, R.drawable.emoji_laugh, R.drawable.emoji_cry,
			R.drawable.emoji_angry, R.drawable.emoji_surprise, R.drawable.emoji_shy, R.drawable.emoji_heart,
			R.drawable.emoji_good, R.drawable.emoji_shake, R.drawable.emoji_rose, R.drawable.emoji_sun,
			R.drawable.emoji_moon };

	/**
	 * Only lowercase letters inside brackets match, so "[Smile]" or "[a1]" stay plain text.
	 */
	private static final Pattern CODE = Pattern.compile("\\[([a-z]+)\\]");

	/**
	 * Text with each known "[name]" covered by its picture: 22 dp in chat bubbles (mode 0), 16 dp in
	 * list rows (mode 1).
	 */
	public static SpannableString getExpressionString(Context context, String text, int mode) {
		SpannableString ss = new SpannableString(text);
		// Converts dp to pixels: at density 2.0, mode 0 gives 44 and mode 1 gives 32; any mode
		// other than 0 gets the 16 dp size.
		int size = (int) ((mode == 0 ? 22 : 16) * context.getResources().getDisplayMetrics().density);
		Matcher m = CODE.matcher(text);
		while (m.find()) {
			int i = Arrays.asList(NAMES).indexOf(m.group(1));
			// Bracketed words outside the set, such as "[hello]", stay as text.
			if (i < 0) {
				continue;
			}
			Drawable d = context.getResources().getDrawable(ICONS[i]);
			d.setBounds(0, 0, size, size);
			ss.setSpan(new ImageSpan(d, m.group()), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}

	/**
	 * The typed text with every image span replaced by its code; "" when empty.
	 */
	public static String convertToMsg(CharSequence editable, Context context) {
		if (editable == null || editable.length() == 0) {
			return "";
		}
		if (!(editable instanceof Spanned)) {
			return editable.toString();
		}
		final Spanned sp = (Spanned) editable;
		ImageSpan[] spans = sp.getSpans(0, sp.length(), ImageSpan.class);
		Arrays.sort(spans, new Comparator<ImageSpan>() {
			public int compare(ImageSpan a, ImageSpan b) {
				return sp.getSpanStart(a) - sp.getSpanStart(b);
			}
		});
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		for (ImageSpan span : spans) {
			int start = sp.getSpanStart(span);
			// A span that starts before the previous one ended overlaps it and is dropped; a span
			// without a source leaves its text as it is. Example: "hi" followed by a span over
			// "[smile]" yields "hi[smile]".
			if (start < pos || span.getSource() == null) {
				continue;
			}
			sb.append(sp, pos, start).append(span.getSource());
			pos = sp.getSpanEnd(span);
		}
		sb.append(sp, pos, sp.length());
		return sb.toString();
	}
}
