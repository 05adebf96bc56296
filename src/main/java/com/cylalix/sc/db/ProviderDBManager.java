/*
 * Keeps the local table of service accounts (tb_provider) for each user, keyed by uid and pid, and
 * reads rows back as ProviderModel objects. Every write of a whole provider goes through save. It
 * inserts a full row when none matches; otherwise it rewrites only the fields from values, so
 * counters and last-message fields survive a refresh from the server. Message traffic changes rows
 * in place through updateLastMessage and the clear methods. Reads go through find, which maps
 * every column by name, and callers share one instance from getInstance.
 */
package com.cylalix.sc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.cylalix.sc.model.ProviderModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider rows in tb_provider, one per user (uid) and provider (pid). The local message fields
 * (unreadcount, lastword, lasttime, new_notice) are kept when a provider is saved again.
 */
public class ProviderDBManager {

	private SmartDBOpenHelper smartDBOpenHelper;
	private static ProviderDBManager instance = null;

	public ProviderDBManager(Context context) {
		smartDBOpenHelper = new SmartDBOpenHelper(context);
	}

	/**
	 * Uses the application context so the shared instance never keeps an Activity alive; the first
	 * caller's context serves every later call.
	 */
	public static synchronized ProviderDBManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new ProviderDBManager(ctx.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 服务号信息，没有时为null
	 */
	public ProviderModel findProviderInfo(String uid, String pid) {
		List<ProviderModel> list = find("select * from tb_provider where uid=? and pid=?", new String[] { uid, pid });
		// Takes the first row; a uid and pid pair matches at most one row when rows come from
		// save, since it never inserts over an existing one.
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * 我关注的服务号，不为null
	 */
	public List<ProviderModel> findMyFollowProvider(String uid) {
		// lasttime is stored as text, so it is cast to integer for the order: as text "9" would
		// sort above "10" descending, as numbers 10 comes first. Rows of equal weight are then
		// listed newest first.
		return find("select * from tb_provider where uid=? and follow=1 order by weight desc, cast(lasttime as integer) desc",
				new String[] { uid });
	}

	/**
	 * 某类服务号（provider_type，如500社区消息、10系统消息）的未读数之和
	 */
	public int getSpecialProviderUnReadCount(String uid, int kind) {
		SQLiteDatabase db = smartDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			// sum returns a single row, whose value is NULL when no provider matches; kind is
			// bound as a text argument.
			cursor = db.rawQuery("select sum(unreadcount) from tb_provider where uid=? and provider_type=?",
					new String[] { uid, String.valueOf(kind) });
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * 清空某类服务号（provider_type）的未读数
	 */
	public void clearProviderUnreadcount(String uid, int kind) {
		ContentValues cv = new ContentValues();
		cv.put("unreadcount", 0);
		// Clears every provider of that type for the user in one statement; rows of other types
		// keep their counts.
		smartDBOpenHelper.getWritableDatabase().update("tb_provider", cv, "uid=? and provider_type=?",
				new String[] { uid, String.valueOf(kind) });
	}

	/**
	 * 清空某个服务号的未读数
	 */
	public void clearProviderUnreadcount(String uid, String pid) {
		ContentValues cv = new ContentValues();
		cv.put("unreadcount", 0);
		smartDBOpenHelper.getWritableDatabase().update("tb_provider", cv, "uid=? and pid=?", new String[] { uid, pid });
	}

	/**
	 * 新消息到达：更新最后一条消息和时间，未读数加addUnread。返回更新的行数（0表示本地没有此服务号）
	 */
	public int updateLastMessage(String uid, String pid, String lastword, String lasttime, int addUnread) {
		// ifnull turns a NULL count into 0 before adding, so a NULL row with addUnread 3 ends at 3
		// rather than NULL. bindString rejects null, so lastword, lasttime, uid and pid must all
		// be non-null.
		SQLiteStatement st = smartDBOpenHelper.getWritableDatabase().compileStatement(
				"update tb_provider set lastword=?, lasttime=?, unreadcount=ifnull(unreadcount,0)+? where uid=? and pid=?");
		try {
			st.bindString(1, lastword);
			st.bindString(2, lasttime);
			st.bindLong(3, addUnread);
			st.bindString(4, uid);
			st.bindString(5, pid);
			// This method never inserts: a 0 means the caller has to store the provider first, for
			// example with doAddMessageUser, and then call again.
			return st.executeUpdateDelete();
		} finally {
			st.close();
		}
	}

	/**
	 * 保存一个服务号；已有时保留关注、未读、最后消息和提醒设置
	 */
	public void SaveOne(ProviderModel pm) {
		// Passes withFollow false, so an existing row keeps its follow flag as well as its message
		// fields.
		SQLiteDatabase db = smartDBOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			save(db, pm, false);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 保存我关注的服务号列表（follow取自model），保留本地消息字段
	 */
	public void SaveProvider(List<ProviderModel> list) {
		saveList(list, false);
	}

	/**
	 * 保存/interface/providers返回的列表：都标为已关注，保留本地消息字段
	 */
	public void SaveProvider2(List<ProviderModel> list) {
		// setFollow(1) changes the caller's own model objects before they are stored.
		saveList(list, true);
	}

	/**
	 * 本地没有时添加此服务号
	 */
	public void doAddMessageUser(ProviderModel pm) {
		// The check runs outside any transaction; save looks the row up again, so a row added
		// between the two steps is updated rather than doubled.
		if (findProviderInfo(pm.getUid(), pm.getPid()) == null) {
			save(smartDBOpenHelper.getWritableDatabase(), pm, false);
		}
	}

	public void followProvider(String uid, String pid) {
		setFollow(uid, pid, 1);
	}

	public void unFollowProvider(String uid, String pid) {
		setFollow(uid, pid, 0);
	}

	/**
	 * 新消息提醒开/关（new_notice 1↔0）
	 */
	public void updateNew_alerts(String uid, String pid) {
		// The case maps 0 to 1 and anything else, including 1, 2 or NULL, to 0; a missing row
		// changes nothing.
		smartDBOpenHelper.getWritableDatabase().execSQL(
				"update tb_provider set new_notice=(case when new_notice=0 then 1 else 0 end) where uid=? and pid=?",
				new Object[] { uid, pid });
	}

	/**
	 * Updates only an existing row; for an unknown provider nothing is touched or added.
	 */
	private void setFollow(String uid, String pid, int follow) {
		ContentValues cv = new ContentValues();
		cv.put("follow", follow);
		smartDBOpenHelper.getWritableDatabase().update("tb_provider", cv, "uid=? and pid=?", new String[] { uid, pid });
	}

	private void saveList(List<ProviderModel> list, boolean followed) {
		SQLiteDatabase db = smartDBOpenHelper.getWritableDatabase();
		// One transaction for the whole list: if any save throws, endTransaction rolls back every
		// row written by this call.
		db.beginTransaction();
		try {
			for (ProviderModel pm : list) {
				if (followed) pm.setFollow(1);
				save(db, pm, true);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Inserts a new row with every field, or updates the provider's own fields of an existing
	 * row (and follow when withFollow).
	 */
	private void save(SQLiteDatabase db, ProviderModel pm, boolean withFollow) {
		// The lookup and the write use the db passed in, so inside SaveOne or saveList they run in
		// that caller's transaction.
		String[] args = new String[] { pm.getUid(), pm.getPid() };
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select id from tb_provider where uid=? and pid=?", args);
			ContentValues cv = values(pm);
			// A new row also takes the local fields from the model, e.g. an incoming unreadcount
			// of 2 is stored as 2; an existing row never gets them from here.
			if (cursor.getCount() == 0) {
				cv.put("follow", pm.getFollow());
				cv.put("unreadcount", pm.getUnreadcount());
				cv.put("lastword", pm.getLastword());
				cv.put("lasttime", pm.getLasttime());
				cv.put("new_notice", pm.getNew_notice());
				db.insert("tb_provider", null, cv);
			} else {
				// Only saveList passes true, so only list saves overwrite an existing follow flag.
				if (withFollow) cv.put("follow", pm.getFollow());
				db.update("tb_provider", cv, "uid=? and pid=?", args);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * The provider's own fields (not follow, unreadcount, lastword, lasttime, new_notice).
	 */
	private ContentValues values(ProviderModel pm) {
		ContentValues cv = new ContentValues();
		cv.put("uid", pm.getUid());
		cv.put("pid", pm.getPid());
		cv.put("nickname", pm.getNickname());
		cv.put("description", pm.getDescription());
		cv.put("address", pm.getAddress());
		cv.put("level", pm.getLevel());
		cv.put("location", pm.getLocation());
		cv.put("mobile", pm.getMobile());
		cv.put("mobile_checked", pm.getMobile_checked());
		cv.put("recommend", pm.getRecommend());
		cv.put("top", pm.getTop());
		cv.put("isdel", pm.getIsdel());
		cv.put("menus", pm.getMenus());
		cv.put("ptype", pm.getPtype());
		cv.put("type", pm.getType());
		cv.put("param", pm.getParam());
		cv.put("avatar_update_date", pm.getAvatar_update_date());
		cv.put("menu_type", pm.getMenu_type());
		cv.put("v", pm.getV());
		cv.put("provider_type", pm.getProvider_type());
		cv.put("weight", pm.getWeight());
		return cv;
	}

	/**
	 * Columns are read by name, so sql must return every one of them, as the select * queries here
	 * do; no match gives an empty list, never null.
	 */
	private List<ProviderModel> find(String sql, String[] selectionArgs) {
		List<ProviderModel> list = new ArrayList<ProviderModel>();
		SQLiteDatabase db = smartDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, selectionArgs);
			while (cursor.moveToNext()) {
				ProviderModel pm = new ProviderModel();
				pm.setUid(cursor.getString(cursor.getColumnIndex("uid")));
				pm.setPid(cursor.getString(cursor.getColumnIndex("pid")));
				pm.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
				pm.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				pm.setAddress(cursor.getString(cursor.getColumnIndex("address")));
				pm.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
				pm.setLocation(cursor.getString(cursor.getColumnIndex("location")));
				pm.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
				pm.setMobile_checked(cursor.getInt(cursor.getColumnIndex("mobile_checked")));
				pm.setRecommend(cursor.getString(cursor.getColumnIndex("recommend")));
				pm.setLastword(cursor.getString(cursor.getColumnIndex("lastword")));
				pm.setLasttime(cursor.getString(cursor.getColumnIndex("lasttime")));
				pm.setUnreadcount(cursor.getInt(cursor.getColumnIndex("unreadcount")));
				pm.setTop(cursor.getInt(cursor.getColumnIndex("top")));
				pm.setFollow(cursor.getInt(cursor.getColumnIndex("follow")));
				pm.setIsdel(cursor.getInt(cursor.getColumnIndex("isdel")));
				pm.setMenus(cursor.getString(cursor.getColumnIndex("menus")));
				pm.setPtype(cursor.getInt(cursor.getColumnIndex("ptype")));
				pm.setType(cursor.getString(cursor.getColumnIndex("type")));
				pm.setParam(cursor.getString(cursor.getColumnIndex("param")));
				pm.setAvatar_update_date(cursor.getString(cursor.getColumnIndex("avatar_update_date")));
				pm.setMenu_type(cursor.getInt(cursor.getColumnIndex("menu_type")));
				pm.setV(cursor.getInt(cursor.getColumnIndex("v")));
				pm.setNew_notice(cursor.getInt(cursor.getColumnIndex("new_notice")));
				pm.setProvider_type(cursor.getInt(cursor.getColumnIndex("provider_type")));
				pm.setWeight(cursor.getInt(cursor.getColumnIndex("weight")));
				list.add(pm);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return list;
	}
}
