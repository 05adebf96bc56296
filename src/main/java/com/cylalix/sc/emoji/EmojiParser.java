/*
 * Replaces each known unicode emoji in a message with its "[name]" code, the form
 * ParseEmojiMsgUtil turns into pictures.
 */
package com.cylalix.sc.emoji;

import android.content.Context;

/**
 * Turns the unicode emoji of the app's set that arrive in message text (e.g. typed on another
 * client) into the "[name]" codes ParseEmojiMsgUtil shows as pictures.
 */
public class EmojiParser {

	/** Unicode twins of ParseEmojiMsgUtil.NAMES, same order. */
	private static final String[] UNICODE = { "\uD83D\uDE0A", "\uD83D\uDE04", "\uD83D\uDE22", "\uD83D\uDE20",
			"\uD83D\uDE2E", "\uD83D\uDE33", "\u2764", "\uD83D\uDC4D", "\uD83E\uDD1D", "\uD83C\uDF39", "\u2600",
			"\uD83C\uDF19" };

	private static EmojiParser instance;

	/**
	 * context is not used; one stateless parser is shared.
	 */
	public static synchronized EmojiParser getInstance(Context context) {
		if (instance == null) {
			instance = new EmojiParser();
		}
		return instance;
	}

	/** "" for null text. */
	public String parseEmoji(String text) {
		if (text == null) {
			return "";
		}
		for (int i = 0; i < UNICODE.length; i++) {
			// Entry i becomes code NAMES[i], so UNICODE may not be longer than NAMES; every
			// occurrence is replaced.
			text = text.replace(UNICODE[i], "[" + ParseEmojiMsgUtil.NAMES[i] + "]");
		}
		return text;
	}
}
