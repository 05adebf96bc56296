package com.umeng.fb.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import com.umeng.fb.SyncListener;

/**
 * Stands in for the Umeng feedback SDK's com.umeng.fb.model.Conversation. The conversation is
 * kept in the app's files dir as umeng_fb_conversation.json, a JSON array of
 * {"content":"...","type":"user_reply"|"dev_reply","synced":bool}.
 * A developer reply is added by appending an entry of type "dev_reply" without "synced";
 * the next sync hands it to onReceiveDevReply and marks it synced. User replies added with
 * addUserReply are "sent" (marked synced) by the next sync and handed to onSendUserReply.
 */
public class Conversation {
	private static final String FILE_NAME = "umeng_fb_conversation.json";

	private File file;
	private List<Reply> replyList = new ArrayList<Reply>();

	public Conversation(Context context) {
		file = new File(context.getFilesDir(), FILE_NAME);
		load();
	}

	public List<Reply> getReplyList() {
		return replyList;
	}

	public void addUserReply(String content) {
		// Read the file again first so that replies written there meanwhile are kept.
		load();
		Reply reply = new Reply();
		reply.content = content;
		reply.type = Reply.TYPE_USER_REPLY;
		replyList.add(reply);
		save();
	}

	public void sync(SyncListener listener) {
		load();
		List<Reply> sent = new ArrayList<Reply>();
		List<Reply> received = new ArrayList<Reply>();
		for (Reply reply : replyList) {
			if (!reply.synced) {
				reply.synced = true;
				if (Reply.TYPE_DEV_REPLY.equals(reply.type)) {
					received.add(reply);
				} else {
					sent.add(reply);
				}
			}
		}
		save();
		// Both callbacks run on the calling thread before sync returns, and only the local file is
		// touched, whereas the Umeng SDK exchanges the replies with its server.
		listener.onSendUserReply(sent);
		listener.onReceiveDevReply(received);
	}

	private void load() {
		replyList.clear();
		if (!file.exists()) {
			return;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			while (off < data.length) {
				int n = in.read(data, off, data.length - off);
				if (n < 0) break;
				off += n;
			}
			in.close();
			JSONArray array = new JSONArray(new String(data, 0, off, "UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Reply reply = new Reply();
				reply.content = o.optString("content");
				reply.type = o.optString("type", Reply.TYPE_DEV_REPLY);
				reply.synced = o.optBoolean("synced", false);
				replyList.add(reply);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void save() {
		try {
			JSONArray array = new JSONArray();
			for (Reply reply : replyList) {
				JSONObject o = new JSONObject();
				o.put("content", reply.content);
				o.put("type", reply.type);
				o.put("synced", reply.synced);
				array.put(o);
			}
			FileOutputStream out = new FileOutputStream(file);
			out.write(array.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
