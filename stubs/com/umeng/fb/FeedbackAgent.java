package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

/**
 * Stands in for the Umeng feedback SDK's com.umeng.fb.FeedbackAgent. The feedback service
 * cannot be reached, so the conversation lives in a local file (see Conversation).
 */
public class FeedbackAgent {
	private Context context;

	public FeedbackAgent(Context context) {
		this.context = context.getApplicationContext();
	}

	public Conversation getDefaultConversation() {
		return new Conversation(context);
	}
}
