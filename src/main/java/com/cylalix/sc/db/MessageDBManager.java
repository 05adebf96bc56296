/*
 * Wraps SmartDBOpenHelper with one shared instance. Chat screens call getMessageList to page
 * history, save and updateMsg for messages sent here, and SaveMessageList to merge messages
 * fetched from the server, which matches sent rows by locid and server rows by msgid. Push
 * handling calls saveTempMessage, and takeTempMessages later reads those rows and removes them.
 */
package com.cylalix.sc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylalix.sc.model.MessageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat messages in tb_message (each row belongs to one local user, "belong") and pushed
 * messages in tb_tempmessage. Times are epoch-millisecond strings, compared as numbers.
 */
public class MessageDBManager {

	private SmartDBOpenHelper smartDBOpenHelper;
	private static MessageDBManager instance = null;

	/**
	 * Public, so callers can still build their own instance instead of the shared one.
	 */
	public MessageDBManager(Context context) {
		smartDBOpenHelper = new SmartDBOpenHelper(context);
	}

	public static synchronized MessageDBManager getInstance(Context ctx) {
		if (instance == null) {
			// Keeps the application context, so the shared instance does not hold an Activity.
			instance = new MessageDBManager(ctx.getApplicationContext());
		}
		return instance;
	}

	/**
	 * uid与tid之间的消息。before为true时取sendAt之前的（sendAt为null时取全部），新的在前；
	 * 为false时取sendAt之后的，旧的在前。最多limit条。
	 */
	public ArrayList<MessageModel> getMessageList(String uid, String tid, String sendAt, boolean before, int limit) {
		// Matches both directions of the chat with tid and hides deleted rows; uid picks the local
		// account.
		String sql = "select * from tb_message where belong=? and (owner=? or target=?) and isdel=0";
		List<String> args = new ArrayList<String>();
		args.add(uid);
		args.add(tid);
		args.add(tid);
		if (sendAt != null) {
			// The cast compares times as numbers; as text "9" would sort after "10".
			sql += before ? " and cast(send_at as integer)<cast(? as integer)" : " and cast(send_at as integer)>cast(? as integer)";
			args.add(sendAt);
		}
		// id breaks ties between equal times, so paging is stable; e.g. before=true with sendAt T
		// and limit 20 returns the 20 newest messages older than T, newest first.
		sql += " order by cast(send_at as integer) " + (before ? "desc, id desc" : "asc, id asc") + " limit ?";
		args.add(String.valueOf(limit));

		ArrayList<MessageModel> list = new ArrayList<MessageModel>();
		SQLiteDatabase db = smartDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			// The argument order must follow the placeholders: uid, tid, tid, then sendAt if
			// present, then limit.
			cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
			while (cursor.moveToNext()) {
				MessageModel m = new MessageModel();
				m.setId(cursor.getInt(cursor.getColumnIndex("id")));
				m.setMsgid(cursor.getString(cursor.getColumnIndex("msgid")));
				m.setOwner(cursor.getString(cursor.getColumnIndex("owner")));
				m.setOwner_type(cursor.getString(cursor.getColumnIndex("owner_type")));
				m.setTarget(cursor.getString(cursor.getColumnIndex("target")));
				m.setContent(cursor.getString(cursor.getColumnIndex("content")));
				m.setContent_type(cursor.getString(cursor.getColumnIndex("content_type")));
				m.setIs_last(cursor.getInt(cursor.getColumnIndex("is_last")));
				m.setRead_at(cursor.getString(cursor.getColumnIndex("read_at")));
				m.setSend_at(cursor.getString(cursor.getColumnIndex("send_at")));
				m.setBelong(cursor.getString(cursor.getColumnIndex("belong")));
				m.setMsg_status(cursor.getInt(cursor.getColumnIndex("msg_status")));
				m.setLocid(cursor.getString(cursor.getColumnIndex("locid")));
				list.add(m);
			}
		} finally {
			// The cursor is closed even when reading a row throws.
			if (cursor != null) cursor.close();
		}
		return list;
	}

	/**
	 * 保存本地发出的消息，返回行id，失败时为-1
	 */
	public long save(MessageModel m) {
		// belong and status come from the model itself, unlike SaveMessageList, which sets them.
		return smartDBOpenHelper.getWritableDatabase().insert("tb_message", null, values(m, m.getBelong(), m.getMsg_status()));
	}

	/**
	 * 写回发送结果：状态、内容（和服务端id）
	 */
	public void updateMsg(MessageModel m) {
		ContentValues cv = new ContentValues();
		cv.put("msg_status", m.getMsg_status());
		cv.put("content", m.getContent());
		// An empty or null msgid leaves the stored one unchanged.
		if (m.getMsgid() != null && m.getMsgid().length() > 0) cv.put("msgid", m.getMsgid());
		// Finds the row by local id, so m must be the saved row or carry the id returned by save.
		smartDBOpenHelper.getWritableDatabase().update("tb_message", cv, "id=?", new String[] { String.valueOf(m.getId()) });
	}

	/**
	 * 删除一条消息（标为isdel=1，再次拉取时不会重新加入）
	 */
	public void deleteOne(String id, String myid, String tid) {
		ContentValues cv = new ContentValues();
		cv.put("isdel", 1);
		// Matches the row id and the owner account; rows are marked, not removed, so
		// SaveMessageList still sees the msgid and does not insert it again.
		smartDBOpenHelper.getWritableDatabase().update("tb_message", cv, "id=? and belong=?", new String[] { id, myid });
	}

	/**
	 * 会话中的图片消息，按时间顺序；每项为{大图地址, 大图地址}
	 */
	public ArrayList<String[]> getPicMsg(String myid, String tid) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		SQLiteDatabase db = smartDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select content from tb_message where belong=? and (owner=? or target=?) and isdel=0"
					+ " and content_type='pic' order by cast(send_at as integer) asc, id asc", new String[] { myid, tid, tid });
			while (cursor.moveToNext()) {
				String content = cursor.getString(0);
				if (content == null) continue;
				// Local files are used as they are; server images get ?source=1 appended, e.g.
				// "a.jpg" becomes "a.jpg?source=1".
				String url = content.startsWith("file://") ? content : content + "?source=1";
				// Both array slots hold the same URL.
				list.add(new String[] { url, url });
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return list;
	}

	/**
	 * 保存从服务端取得的消息：本地发出的消息（locid相同）只更新，已有的（msgid相同）跳过。
	 * 返回加入和更新的条数（聊天页据此重读列表，发出的消息才会回到列表中）。
	 */
	public int SaveMessageList(String uid, String tid, List<MessageModel> list) {
		int count = 0;
		SQLiteDatabase db = smartDBOpenHelper.getWritableDatabase();
		// One transaction covers the whole list, so on an exception none of it is written.
		db.beginTransaction();
		try {
			for (MessageModel m : list) {
				// A message that was sent here comes back with its locid; the local row is updated
				// in place and marked as sent (1).
				if (m.getLocid() != null && m.getLocid().length() > 0
						&& exists(db, "select id from tb_message where belong=? and locid=?", uid, m.getLocid())) {
					ContentValues cv = new ContentValues();
					cv.put("msgid", m.getMsgid());
					cv.put("content", m.getContent());
					cv.put("is_last", m.getIs_last());
					cv.put("read_at", m.getRead_at());
					cv.put("msg_status", 1);
					db.update("tb_message", cv, "belong=? and locid=?", new String[] { uid, m.getLocid() });
					count++;
				} else if (!exists(db, "select id from tb_message where belong=? and msgid=?", uid, m.getMsgid())) {
					db.insert("tb_message", null, values(m, uid, 1));
					count++;
				}
			}
			// Without this, endTransaction rolls the whole batch back.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	/**
	 * 保存推送来的消息
	 */
	public void saveTempMessage(String sid, String title, String content) {
		ContentValues cv = new ContentValues();
		cv.put("sid", sid);
		cv.put("title", title);
		cv.put("content", content);
		smartDBOpenHelper.getWritableDatabase().insert("tb_tempmessage", null, cv);
	}

	/**
	 * 取出并删除保存的推送消息，每项为{sid, title, content}
	 */
	public List<String[]> takeTempMessages() {
		List<String[]> list = new ArrayList<String[]>();
		SQLiteDatabase db = smartDBOpenHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select id, sid, title, content from tb_tempmessage order by id", null);
			while (cursor.moveToNext()) {
				list.add(new String[] { cursor.getString(1), cursor.getString(2), cursor.getString(3) });
			}
			// Deletes up to the largest id read, so a row added after the query stays for the next
			// call; an empty table deletes nothing.
			if (cursor.moveToLast()) db.delete("tb_tempmessage", "id<=?", new String[] { cursor.getString(0) });
		} finally {
			if (cursor != null) cursor.close();
		}
		return list;
	}

	private boolean exists(SQLiteDatabase db, String sql, String a, String b) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { a, b });
			// Only checks whether any row matches; the query is limited to two bound arguments.
			return cursor.getCount() > 0;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	private ContentValues values(MessageModel m, String belong, int status) {
		ContentValues cv = new ContentValues();
		// A null msgid or locid is stored as an empty string, not as NULL.
		cv.put("msgid", m.getMsgid() == null ? "" : m.getMsgid());
		cv.put("owner", m.getOwner());
		cv.put("owner_type", m.getOwner_type());
		cv.put("target", m.getTarget());
		cv.put("content", m.getContent());
		cv.put("content_type", m.getContent_type());
		cv.put("is_last", m.getIs_last());
		cv.put("read_at", m.getRead_at());
		cv.put("send_at", m.getSend_at());
		cv.put("belong", belong);
		// New rows always start visible, whatever the model holds.
		cv.put("isdel", 0);
		cv.put("msg_status", status);
		cv.put("locid", m.getLocid() == null ? "" : m.getLocid());
		return cv;
	}
}
