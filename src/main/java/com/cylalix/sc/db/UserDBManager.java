/*
 * Keeps the current user's chat partners in tb_user, one row per myid and userid pair, and maps
 * rows back to UserModel. Rows are added by insert. saveOne merges them, so blank incoming fields
 * never wipe stored ones. The message methods change rows in place: a new message adds to
 * unreadcount and shows a hidden row again, deleteUser hides a row, and updateParentUnreadcount
 * zeroes the count. findMyUsers lists only rows that are not hidden.
 */
package com.cylalix.sc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.cylalix.sc.model.UserModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat partners of the current user (myid) in tb_user, one row per partner (userid).
 */
public class UserDBManager {

	private SmartDBOpenHelper smartDBOpenHelper;
	private static UserDBManager instance = null;

	public UserDBManager(Context context) {
		smartDBOpenHelper = new SmartDBOpenHelper(context);
	}

	/**
	 * Singleton built on the application context; the first caller's context is kept for every
	 * later call.
	 */
	public static synchronized UserDBManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new UserDBManager(ctx.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 聊天对象的信息，没有时为null
	 */
	public UserModel getUserInfo(String myid, String userid) {
		List<UserModel> list = find("select * from tb_user where myid=? and userid=?", new String[] { myid, userid });
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * 我的私信对象（未删除的），置顶在前，最近的在前
	 */
	public List<UserModel> findMyUsers(String myid) {
		// top puts pinned partners first. lasttime, stored as text, is cast so timestamps order
		// numerically; rows inserted without a time hold "0" and fall to the end.
		return find("select * from tb_user where myid=? and isdel=0 order by top desc, cast(lasttime as integer) desc",
				new String[] { myid });
	}

	/**
	 * 本地没有时添加此聊天对象
	 */
	public void doAddMessageUser(UserModel m) {
		// Unlike saveOne, an existing row is left untouched, so its profile and counters stay as
		// stored.
		SQLiteDatabase db = smartDBOpenHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select id from tb_user where myid=? and userid=?", new String[] { m.getMyid(), m.getUserid() });
			if (cursor.getCount() == 0) {
				insert(db, m);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * 添加或更新；更新时空字符串、null和0不覆盖已存的值，未读数不变
	 */
	public void saveOne(UserModel m) {
		SQLiteDatabase db = smartDBOpenHelper.getWritableDatabase();
		String[] args = new String[] { m.getMyid(), m.getUserid() };
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select id from tb_user where myid=? and userid=?", args);
			// A new partner is inserted with every field through insert, including its
			// unreadcount.
			if (cursor.getCount() == 0) {
				insert(db, m);
			} else {
				// Only profile and last-message fields can change here; unreadcount, top and isdel
				// are never written. Strings count only when non-empty and numbers only when above
				// 0, so an incoming level of 0 keeps the stored level.
				ContentValues cv = new ContentValues();
				putIfSet(cv, "nickname", m.getNickname());
				putIfSet(cv, "birthday", m.getBirthday());
				putIfSet(cv, "address", m.getAddress());
				putIfSet(cv, "score", m.getScore());
				putIfSet(cv, "mobile", m.getMobile());
				putIfSet(cv, "devices", m.getDevices());
				putIfSet(cv, "lastword", m.getLastword());
				putIfSet(cv, "lasttime", m.getLasttime());
				putIfSet(cv, "avatar_update_date", m.getAvatar_update_date());
				putIfSet(cv, "lat", m.getLat());
				putIfSet(cv, "lon", m.getLon());
				putIfSet(cv, "distance", m.getDistance());
				if (m.getLevel() > 0) cv.put("level", m.getLevel());
				if (m.getCurrent_score() > 0) cv.put("current_score", m.getCurrent_score());
				if (m.getGender() > 0) cv.put("gender", m.getGender());
				if (m.getV() > 0) cv.put("v", m.getV());
				// The update is skipped when nothing qualified, because SQLiteDatabase.update
				// rejects empty values.
				if (cv.size() > 0) db.update("tb_user", cv, "myid=? and userid=?", args);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * 清空与此人聊天的未读数
	 */
	public void updateParentUnreadcount(String myid, String userid) {
		ContentValues cv = new ContentValues();
		cv.put("unreadcount", 0);
		smartDBOpenHelper.getWritableDatabase().update("tb_user", cv, "myid=? and userid=?", new String[] { myid, userid });
	}

	/**
	 * 私信未读数之和
	 */
	public int getUnReadCountTotal(String myid) {
		SQLiteDatabase db = smartDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			// Hidden rows add nothing after deleteUser zeroed them, and a new message that raises
			// their count also sets isdel back to 0.
			cursor = db.rawQuery("select sum(unreadcount) from tb_user where myid=?", new String[] { myid });
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * 新消息到达：更新最后一条消息和时间，未读数加addUnread，已删除的对象重新显示。
	 * 返回更新的行数（0表示本地没有此人）
	 */
	public int updateLastMessage(String myid, String userid, String lastword, String lasttime, int addUnread) {
		// ifnull counts a NULL unreadcount as 0. Every bound value must be non-null, because
		// bindString rejects null. A result of 0 means the partner has to be added first.
		SQLiteStatement st = smartDBOpenHelper.getWritableDatabase().compileStatement(
				"update tb_user set lastword=?, lasttime=?, unreadcount=ifnull(unreadcount,0)+?, isdel=0 where myid=? and userid=?");
		try {
			st.bindString(1, lastword);
			st.bindString(2, lasttime);
			st.bindLong(3, addUnread);
			st.bindString(4, myid);
			st.bindString(5, userid);
			return st.executeUpdateDelete();
		} finally {
			st.close();
		}
	}

	/**
	 * 从私信列表删除此人（isdel=1，未读清零）
	 */
	public void deleteUser(String myid, String userid) {
		// The row keeps its profile and last message, so a later updateLastMessage can show it
		// again.
		ContentValues cv = new ContentValues();
		cv.put("isdel", 1);
		cv.put("unreadcount", 0);
		smartDBOpenHelper.getWritableDatabase().update("tb_user", cv, "myid=? and userid=?", new String[] { myid, userid });
	}

	/**
	 * Treats null and "" alike as not set.
	 */
	private void putIfSet(ContentValues cv, String key, String value) {
		if (value != null && value.length() > 0) cv.put(key, value);
	}

	/**
	 * New rows always start unpinned and shown. Null lastword, avatar date, lat, lon and distance
	 * become "", and an empty lasttime becomes "0" so the numeric sort in findMyUsers has a value.
	 */
	private void insert(SQLiteDatabase db, UserModel m) {
		ContentValues cv = new ContentValues();
		cv.put("myid", m.getMyid());
		cv.put("userid", m.getUserid());
		cv.put("nickname", m.getNickname());
		cv.put("birthday", m.getBirthday());
		cv.put("level", m.getLevel());
		cv.put("address", m.getAddress());
		cv.put("score", m.getScore());
		cv.put("current_score", m.getCurrent_score());
		cv.put("mobile", m.getMobile());
		cv.put("devices", m.getDevices());
		cv.put("lastword", m.getLastword() == null ? "" : m.getLastword());
		cv.put("lasttime", m.getLasttime() == null || m.getLasttime().length() == 0 ? "0" : m.getLasttime());
		cv.put("unreadcount", m.getUnreadcount());
		cv.put("top", 0);
		cv.put("isdel", 0);
		cv.put("v", m.getV());
		cv.put("avatar_update_date", m.getAvatar_update_date() == null ? "" : m.getAvatar_update_date());
		cv.put("gender", m.getGender());
		cv.put("lat", m.getLat() == null ? "" : m.getLat());
		cv.put("lon", m.getLon() == null ? "" : m.getLon());
		cv.put("distance", m.getDistance() == null ? "" : m.getDistance());
		db.insert("tb_user", null, cv);
	}

	/**
	 * Reads columns by name, so sql must return them all; top and isdel are not copied into the
	 * model.
	 */
	private List<UserModel> find(String sql, String[] selectionArgs) {
		List<UserModel> list = new ArrayList<UserModel>();
		SQLiteDatabase db = smartDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, selectionArgs);
			while (cursor.moveToNext()) {
				UserModel m = new UserModel();
				m.setMyid(cursor.getString(cursor.getColumnIndex("myid")));
				m.setUserid(cursor.getString(cursor.getColumnIndex("userid")));
				m.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
				m.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
				m.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
				m.setAddress(cursor.getString(cursor.getColumnIndex("address")));
				m.setScore(cursor.getString(cursor.getColumnIndex("score")));
				m.setCurrent_score(cursor.getInt(cursor.getColumnIndex("current_score")));
				m.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
				m.setDevices(cursor.getString(cursor.getColumnIndex("devices")));
				m.setLastword(cursor.getString(cursor.getColumnIndex("lastword")));
				m.setLasttime(cursor.getString(cursor.getColumnIndex("lasttime")));
				m.setUnreadcount(cursor.getInt(cursor.getColumnIndex("unreadcount")));
				m.setV(cursor.getInt(cursor.getColumnIndex("v")));
				m.setAvatar_update_date(cursor.getString(cursor.getColumnIndex("avatar_update_date")));
				m.setGender(cursor.getInt(cursor.getColumnIndex("gender")));
				m.setLat(cursor.getString(cursor.getColumnIndex("lat")));
				m.setLon(cursor.getString(cursor.getColumnIndex("lon")));
				m.setDistance(cursor.getString(cursor.getColumnIndex("distance")));
				list.add(m);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return list;
	}
}
