/*
 * Holds one provider as plain fields, each with a getter and setter and no checks, so any value
 * set is returned unchanged. Implementing Serializable lets an instance be written out and read
 * back whole by Java serialization. Two fields start non-zero, new_notice at 1 and provider_type
 * at 200; every other int starts at 0 and every string at null.
 */
package com.cylalix.sc.model;

import java.io.Serializable;

/**
 * A provider (service account) as seen by user uid, one row of tb_provider.
 */
public class ProviderModel implements Serializable {

	/**
	 * A fixed id keeps older serialized copies readable after compatible field changes; fields
	 * missing from such a copy get Java defaults.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * uid and pid are separate strings; nothing here joins or checks them.
	 */
	private String uid;
	private String pid;
	private String nickname;
	private String description;
	private String address;
	private int level;
	private String location;
	private String mobile;
	private int mobile_checked;
	private String recommend;
	private String lastword;
	private String lasttime;
	/**
	 * unreadcount, top, follow and isdel are kept exactly as given; the class draws no link
	 * between them, so setting isdel does not clear follow or unreadcount.
	 */
	private int unreadcount;
	private int top;
	private int follow;
	private int isdel;
	/**
	 * menus is held as one string; this class does not parse it into SubMenu items.
	 */
	private String menus;
	private int ptype;
	private String type;
	private String param;
	private String avatar_update_date;
	private int menu_type;
	private int v;
	/**
	 * Starts at 1 only for objects built with new; deserialization does not run field
	 * initialisers, so a serialized copy lacking this field reads back as 0.
	 */
	private int new_notice = 1;
	/**
	 * Same rule as new_notice: 200 for newly built objects, whatever the stream holds otherwise,
	 * and 0 if the stream holds nothing for it.
	 */
	private int provider_type = 200;
	private int weight;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public int getMobile_checked() {
		return mobile_checked;
	}

	public void setMobile_checked(int mobile_checked) {
		this.mobile_checked = mobile_checked;
	}

	public String getRecommend() {
		return recommend;
	}

	public void setRecommend(String recommend) {
		this.recommend = recommend;
	}

	public String getLastword() {
		return lastword;
	}

	public void setLastword(String lastword) {
		this.lastword = lastword;
	}

	public String getLasttime() {
		return lasttime;
	}

	public void setLasttime(String lasttime) {
		this.lasttime = lasttime;
	}

	public int getUnreadcount() {
		return unreadcount;
	}

	public void setUnreadcount(int unreadcount) {
		this.unreadcount = unreadcount;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getFollow() {
		return follow;
	}

	public void setFollow(int follow) {
		this.follow = follow;
	}

	public int getIsdel() {
		return isdel;
	}

	public void setIsdel(int isdel) {
		this.isdel = isdel;
	}

	public String getMenus() {
		return menus;
	}

	public void setMenus(String menus) {
		this.menus = menus;
	}

	public int getPtype() {
		return ptype;
	}

	public void setPtype(int ptype) {
		this.ptype = ptype;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getAvatar_update_date() {
		return avatar_update_date;
	}

	public void setAvatar_update_date(String avatar_update_date) {
		this.avatar_update_date = avatar_update_date;
	}

	public int getMenu_type() {
		return menu_type;
	}

	public void setMenu_type(int menu_type) {
		this.menu_type = menu_type;
	}

	public int getV() {
		return v;
	}

	public void setV(int v) {
		this.v = v;
	}

	public int getNew_notice() {
		return new_notice;
	}

	public void setNew_notice(int new_notice) {
		this.new_notice = new_notice;
	}

	public int getProvider_type() {
		return provider_type;
	}

	public void setProvider_type(int provider_type) {
		this.provider_type = provider_type;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}
}
