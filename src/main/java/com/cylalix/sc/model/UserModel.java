/*
 * Holds one user as plain fields with a getter and setter each; nothing is checked or derived, so
 * a value set is returned unchanged. The same class serves both the current user and a chat
 * partner, so which fields are filled depends on where the object came from. Unset strings are
 * null and unset ints 0.
 */
package com.cylalix.sc.model;

/**
 * A user: the current user (tb_my) or a chat partner of myid (tb_user). gender: 0 unknown,
 * 1 male, 2 female.
 */
public class UserModel {

	/**
	 * myid and userid are independent strings; this class does not compare them or check that
	 * either is set.
	 */
	private String myid;
	private String userid;
	private String nickname;
	private String birthday;
	private int level;
	private String address;
	/**
	 * score is text while current_score is an int; they are separate fields, and setting one
	 * leaves the other unchanged.
	 */
	private String score;
	private int current_score;
	private String mobile;
	private String devices;
	private int status;
	/**
	 * devices and follows are single strings; no list parsing happens here.
	 */
	private String follows;
	private String weixin;
	private String qq;
	private String weibo;
	private String community;
	private String community_id;
	private String lastword;
	private String lasttime;
	/**
	 * unreadcount is an int, 0 until set, and is not tied to lastword or lasttime.
	 */
	private int unreadcount;
	private int v;
	private String avatar_update_date;
	/**
	 * Unset gender reads 0, the unknown value; any int is stored as given, not only 1 or 2.
	 */
	private int gender;
	/**
	 * lat and lon are text, the same form Account.getLocation returns; distance is text too,
	 * unlike AdModel's int distance.
	 */
	private String lat;
	private String lon;
	private String distance;

	public String getMyid() {
		return myid;
	}

	public void setMyid(String myid) {
		this.myid = myid;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public int getCurrent_score() {
		return current_score;
	}

	public void setCurrent_score(int current_score) {
		this.current_score = current_score;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getDevices() {
		return devices;
	}

	public void setDevices(String devices) {
		this.devices = devices;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFollows() {
		return follows;
	}

	public void setFollows(String follows) {
		this.follows = follows;
	}

	public String getWeixin() {
		return weixin;
	}

	public void setWeixin(String weixin) {
		this.weixin = weixin;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getWeibo() {
		return weibo;
	}

	public void setWeibo(String weibo) {
		this.weibo = weibo;
	}

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	public String getCommunity_id() {
		return community_id;
	}

	public void setCommunity_id(String community_id) {
		this.community_id = community_id;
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

	public int getV() {
		return v;
	}

	public void setV(int v) {
		this.v = v;
	}

	public String getAvatar_update_date() {
		return avatar_update_date;
	}

	public void setAvatar_update_date(String avatar_update_date) {
		this.avatar_update_date = avatar_update_date;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}
}
