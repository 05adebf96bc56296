/*
 * One class serves both a question and the game's start information, so for a given object only
 * some fields are filled; unset strings are null and unset ints 0.
 */
package com.cylalix.sc.model;

import java.util.List;

/**
 * A true-words question, or the start information of the game (err_code 0 = ok).
 */
public class TrueWordEntity {

	private String id;
	private String question;
	private String start_time;
	private String end_time;
	/**
	 * getAnswer returns this list itself, not a copy, and it is null until set.
	 */
	private List<String> answer;
	private int countdown;
	private int notice;
	/**
	 * An object never given err_code reads 0, which is the ok value.
	 */
	private int err_code;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public List<String> getAnswer() {
		return answer;
	}

	public void setAnswer(List<String> answer) {
		this.answer = answer;
	}

	public int getCountdown() {
		return countdown;
	}

	public void setCountdown(int countdown) {
		this.countdown = countdown;
	}

	public int getNotice() {
		return notice;
	}

	public void setNotice(int notice) {
		this.notice = notice;
	}

	public int getErr_code() {
		return err_code;
	}

	public void setErr_code(int err_code) {
		this.err_code = err_code;
	}
}
