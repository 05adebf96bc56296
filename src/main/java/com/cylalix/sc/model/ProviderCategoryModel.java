/*
 * Holds a provider category's title and _id, each with a getter and setter, plus update_at and
 * sub, which only have setters here.
 */
package com.cylalix.sc.model;

/**
 * A provider category.
 */
public class ProviderCategoryModel {

	private String title;
	private String _id;
	private String update_at;
	private String sub;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public void setUpdate_at(String update_at) {
		this.update_at = update_at;
	}

	public void setSub(String sub) {
		this.sub = sub;
	}
}
