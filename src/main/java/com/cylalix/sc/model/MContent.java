/*
 * Plain holder for one message item's title, description, picture address and link, all strings
 * that stay null until set; MessageModel keeps a list of these in mContents.
 */
package com.cylalix.sc.model;

/**
 * One item of a hybrid or template message.
 */
public class MContent {

	private String title;
	private String description;
	private String picurl;
	private String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
