package com.umeng.fb.model;

/**
 * Stands in for the Umeng feedback SDK's com.umeng.fb.model.Reply: one message of the feedback
 * conversation, written by the user or by the developer.
 */
public class Reply {
	public static final String TYPE_USER_REPLY = "user_reply";
	public static final String TYPE_DEV_REPLY = "dev_reply";

	public String content;
	public String type;
	/** Sent (user reply) or delivered to the app (developer reply) by an earlier sync. */
	boolean synced;
}
