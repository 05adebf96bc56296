/*
 * Holds one chat message as plain fields with getters and setters; nothing here checks or converts
 * values, so times such as read_at and send_at stay text and msg_status accepts any int, not only
 * the three listed.
 */
package com.cylalix.sc.model;

import java.util.ArrayList;

/**
 * A chat message, one row of tb_message. msg_status: 0 sending, 1 sent, -1 failed.
 * subjectId, source and mContents are not stored.
 */
public class MessageModel {

	/**
	 * id is an int separate from the strings msgid and locid; nothing here keeps the three
	 * consistent.
	 */
	private int id;
	private String msgid;
	private String owner;
	private String owner_type;
	private String target;
	private String content;
	private String content_type;
	/**
	 * is_last is an int flag, 0 unless set.
	 */
	private int is_last;
	private String read_at;
	private String send_at;
	private String belong;
	/**
	 * A message never given a status reads 0, the sending state.
	 */
	private int msg_status;
	private String locid;
	private String subjectId;
	private String source;
	/**
	 * Null until setmContents is called, so callers must check before iterating.
	 */
	private ArrayList<MContent> mContents;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwner_type() {
		return owner_type;
	}

	public void setOwner_type(String owner_type) {
		this.owner_type = owner_type;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent_type() {
		return content_type;
	}

	public void setContent_type(String content_type) {
		this.content_type = content_type;
	}

	public int getIs_last() {
		return is_last;
	}

	public void setIs_last(int is_last) {
		this.is_last = is_last;
	}

	public String getRead_at() {
		return read_at;
	}

	public void setRead_at(String read_at) {
		this.read_at = read_at;
	}

	public String getSend_at() {
		return send_at;
	}

	public void setSend_at(String send_at) {
		this.send_at = send_at;
	}

	public String getBelong() {
		return belong;
	}

	public void setBelong(String belong) {
		this.belong = belong;
	}

	public int getMsg_status() {
		return msg_status;
	}

	public void setMsg_status(int msg_status) {
		this.msg_status = msg_status;
	}

	public String getLocid() {
		return locid;
	}

	public void setLocid(String locid) {
		this.locid = locid;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public ArrayList<MContent> getmContents() {
		// Returns the stored list itself, not a copy, so a caller adding items changes this
		// message.
		return mContents;
	}

	public void setmContents(ArrayList<MContent> mContents) {
		this.mContents = mContents;
	}
}
