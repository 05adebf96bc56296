/*
 * Holds one recommendation as plain fields with getters and setters, and implements Serializable
 * so an instance can be written out and read back whole. type is free text: nothing here checks it
 * against text, all or point.
 */
package com.cylalix.sc.model;

import java.io.Serializable;

/**
 * A recommendation; type: text, all or point.
 */
public class RecommendEntity implements Serializable {

	/**
	 * Fixed so serialized copies stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String content;
	private String image;
	private String type;
	/**
	 * Counts start at 0 and are stored exactly as set; no arithmetic on them happens here.
	 */
	private int praise_count;
	private int bad_count;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPraise_count() {
		return praise_count;
	}

	public void setPraise_count(int praise_count) {
		this.praise_count = praise_count;
	}

	public int getBad_count() {
		return bad_count;
	}

	public void setBad_count(int bad_count) {
		this.bad_count = bad_count;
	}
}
