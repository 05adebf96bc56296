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

	public void setCreate_at(String create_at) {
		this.create_at = create_at;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getInto_score() {
		return into_score;
	}

	public void setInto_score(int into_score) {
		this.into_score = into_score;
	}
}
