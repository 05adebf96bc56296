/*
 * Caches advertisement rows in the tb_ad table of the shared SQLite database and reads them back
 * as AdModel objects. Rows fall into two groups by their position column. Rows whose position is
 * TRUE_WORD are handled by saveTrueWord, getTrueWordByPosition and delTrueWord, while saveAd
 * replaces all other rows. Each save runs its delete and inserts in one transaction, so a failure
 * part way through rolls back the delete as well. getInstance keeps one lazily created instance
 * bound to the application context.
 */
package com.cylalix.sc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylalix.sc.model.AdModel;
import com.cylalix.sc.util.RuleUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeDBManager {

	/**
	 * Each manager instance builds its own helper; the database file is opened, and created or
	 * upgraded if needed, on the first getReadableDatabase call.
	 */
	private SmartDBOpenHelper smartDBOpenHelper;
	private static HomeDBManager instance = null;

	public HomeDBManager(Context context) {
		// 构造函数 - -
		smartDBOpenHelper = new SmartDBOpenHelper(context);
	}

	/**
	 * The method is synchronized, so only one instance is ever stored. The first caller builds it
	 * from the application context, so a passed Activity is not retained; later calls ignore ctx.
	 */
	public static synchronized HomeDBManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new HomeDBManager(ctx.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 首页广告 - -
	 * @param list
	 */
	public void saveAd(List<AdModel> list) {
		// When RuleUtil.isNullOrEmpty reports the list as empty, the method returns before the
		// delete, so the ads cached earlier are left untouched.
		if(RuleUtil.isNullOrEmpty(list)) return;
		
		SQLiteDatabase db = smartDBOpenHelper.getReadableDatabase();
		db.beginTransaction();
		try {
			// Clears every ad except TRUE_WORD rows, so the incoming list fully replaces the home
			// ads while the separately saved TRUE_WORD entry survives.
			db.delete("tb_ad", "position!=?", new String[] { "TRUE_WORD" });
			for (AdModel model : list) {
				ContentValues cv = new ContentValues();
				cv.put("ad_id", model.getAd_id());
				cv.put("title", model.getTitle());
				cv.put("sub_title", model.getSub_title());
				cv.put("pic_url", model.getPic_url());
				cv.put("description", model.getDescription());
				cv.put("weight", model.getWeight());
				cv.put("link_type", model.getLink_type());
				cv.put("link", model.getLink());
				cv.put("position", model.getPosition());
				cv.put("distance", model.getDistance());
				cv.put("position_name", model.getPosition_name());
				db.insert("tb_ad", null, cv);
			}
			// Without this mark, endTransaction rolls back both the delete and the inserts.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 首页广告 - -
	 * @param sql
	 * @param selectionArgs
	 */
	public List<AdModel> find(String sql, String[] selectionArgs) {
		// Stays null when the query yields no rows, so callers get null rather than an empty list
		// and must check for it.
		List<AdModel> list = null;
		SQLiteDatabase db = smartDBOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			// The query must return columns with every name read below, including id; selecting *
			// from tb_ad satisfies this.
			cursor = db.rawQuery(sql, selectionArgs);
			if (cursor.getCount() > 0) {
				list = new ArrayList<AdModel>();
				while (cursor.moveToNext()) {
					AdModel model = new AdModel();
					model.setId(cursor.getInt(cursor.getColumnIndex("id")));
					model.setAd_id(cursor.getString(cursor.getColumnIndex("ad_id")));
					model.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					model.setSub_title(cursor.getString(cursor.getColumnIndex("sub_title")));
					model.setPic_url(cursor.getString(cursor.getColumnIndex("pic_url")));
					model.setDescription(cursor.getString(cursor.getColumnIndex("description")));
					model.setWeight(cursor.getInt(cursor.getColumnIndex("weight")));
					model.setLink_type(cursor.getString(cursor.getColumnIndex("link_type")));
					model.setLink(cursor.getString(cursor.getColumnIndex("link")));
					model.setPosition(cursor.getString(cursor.getColumnIndex("position")));
					model.setPosition_name(cursor.getString(cursor.getColumnIndex("position_name")));
					model.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));
					list.add(model);
				}
			}
		} finally {
			if(cursor!=null) cursor.close();
		}

		return list;
	}
	
	/**
	 * 事实真相 - -
	 * @param model
	 */
	public void saveTrueWord(AdModel model) {
		
		SQLiteDatabase db = smartDBOpenHelper.getReadableDatabase();
		db.beginTransaction();
		try {
			// Only rows tagged TRUE_WORD are removed. Then one row is inserted with the model's
			// own position value, so getTrueWordByPosition finds it again only if that value is
			// TRUE_WORD.
			db.delete("tb_ad", "position=?", new String[] { "TRUE_WORD" });
			ContentValues cv = new ContentValues();
			cv.put("ad_id", model.getAd_id());
			cv.put("title", model.getTitle());
			cv.put("sub_title", model.getSub_title());
			cv.put("pic_url", model.getPic_url());
			cv.put("description", model.getDescription());
			cv.put("weight", model.getWeight());
			cv.put("link_type", model.getLink_type());
			cv.put("link", model.getLink());
			cv.put("position", model.getPosition());
			cv.put("distance", model.getDistance());
			cv.put("position_name", model.getPosition_name());
			db.insert("tb_ad", null, cv);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 得到事实真相
	 * @return
	 */
	public AdModel getTrueWordByPosition(){
		SQLiteDatabase db = smartDBOpenHelper.getReadableDatabase();
        // Descending weight puts the highest-weighted TRUE_WORD row first, and only that row is
        // read. For example, rows with weights 5 and 9 return the row weighted 9; when no such row
        // exists, null is returned.
        String sql = "select * from tb_ad where position='TRUE_WORD' order by weight desc";
        Cursor cursor = null;
        AdModel model = null;
        
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                	
                	model = new AdModel();
					model.setId(cursor.getInt(cursor.getColumnIndex("id")));
					model.setAd_id(cursor.getString(cursor.getColumnIndex("ad_id")));
					model.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					model.setSub_title(cursor.getString(cursor.getColumnIndex("sub_title")));
					model.setPic_url(cursor.getString(cursor.getColumnIndex("pic_url")));
					model.setDescription(cursor.getString(cursor.getColumnIndex("description")));
					model.setWeight(cursor.getInt(cursor.getColumnIndex("weight")));
					model.setLink_type(cursor.getString(cursor.getColumnIndex("link_type")));
					model.setLink(cursor.getString(cursor.getColumnIndex("link")));
					model.setPosition(cursor.getString(cursor.getColumnIndex("position")));
					model.setPosition_name(cursor.getString(cursor.getColumnIndex("position_name")));
					model.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));
                }
            }
        } finally {
        	if(cursor!=null) cursor.close();
        }
		return model;
	}
	
	/**
	 * 删除事实真相
	 * @return
	 */
	public int delTrueWord(){
		SQLiteDatabase db = smartDBOpenHelper.getReadableDatabase();
		// Returns the number of rows removed, 0 when no TRUE_WORD row exists.
		return db.delete("tb_ad", "position=?", new String[] { "TRUE_WORD" });
	}

}
