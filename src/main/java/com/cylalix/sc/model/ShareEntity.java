/*
 * Bundles the four strings one share needs; each is stored as given with nothing checked or
 * encoded, and any field never set stays null, so a share without a picture leaves imageUrl null.
 */
package com.cylalix.sc.model;

/**
 * What to share: title, text, picture address and link.
 */
public class ShareEntity {

	private String title;
	private String content;
	private String imageUrl;
	private String link;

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

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
