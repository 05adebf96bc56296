/*
 * Holds one home ad as plain fields with a getter and setter each; nothing is validated or
 * derived, so a value read back is exactly the one last set. Ints default to 0 and strings to null
 * until set, so callers must handle a null title or link.
 */
package com.cylalix.sc.model;

/**
 * Home ad, one row of tb_ad. position: top_ads, middle_icons, middle_icons2, middle_icons3,
 * bottom_cells or TRUE_WORD; link_type: url, service or function.
 */
public class AdModel {

	private int id;
	private String ad_id;
	private String title;
	private String sub_title;
	private String pic_url;
	private String description;
	/**
	 * weight and distance read 0 when never set; no sorting or filtering by them happens here.
	 */
	private int weight;
	/**
	 * Kept as free text: this class does not check that link_type or position is one of the listed
	 * values.
	 */
	private String link_type;
	private String link;
	private String position;
	private String position_name;
	private int distance;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAd_id() {
		return ad_id;
	}

	public void setAd_id(String ad_id) {
		this.ad_id = ad_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSub_title() {
		return sub_title;
	}

	public void setSub_title(String sub_title) {
		this.sub_title = sub_title;
	}

	public String getPic_url() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public String getLink_type() {
		return link_type;
	}

	public void setLink_type(String link_type) {
		this.link_type = link_type;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getPosition_name() {
		return position_name;
	}

	public void setPosition_name(String position_name) {
		this.position_name = position_name;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}
}
