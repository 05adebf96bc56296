package com.umeng.fb;

import java.util.List;

import com.umeng.fb.model.Reply;

/**
 * Stands in for the Umeng feedback SDK's com.umeng.fb.SyncListener: the result of one
 * Conversation.sync.
 */
public interface SyncListener {
	/** Developer replies that arrived since the last sync. */
	void onReceiveDevReply(List<Reply> replyList);

	/** User replies that this sync sent. */
	void onSendUserReply(List<Reply> replyList);
}
