/*
 * Pairs a chosen answer with where it came from; source is free text, not checked against system
 * or self.
 */
package com.cylalix.sc.model;

/**
 * An answer picked in a true-words question; source: system or self.
 */
public class TrueWordOnclickEntity {

	private String answer;
	private String source;

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
