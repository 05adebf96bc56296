/*
 * Read-only record: with no setters or constructor, into_score stays 0 and the strings null unless
 * the fields are filled directly.
 */
package com.cylalix.sc.model;

/**
 * One points record.
 */
public class PointModel {

	private String create_at;
	private String description;
	private int into_score;

	public String getCreate_at() {
		return create_at;
	}

	public String getDescription() {
		return description;
	}

	public int getInto_score() {
		return into_score;
	}
}
