/*
 * Keeps string key/value settings in tb_setting. saveSetting inserts or overwrites the value for a
 * key, and getSetting reads it back. getFirstIn and getStart_times interpret two particular keys
 * on top of getSetting.
 */
package com.cylalix.sc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SettingDBManager {
	
	private static SettingDBManager instance = null;
	private SmartDBOpenHelper smartDBOpenHelper;
	
	public SettingDBManager(Context context) {
		smartDBOpenHelper = new SmartDBOpenHelper(context);
	}
	
	public static synchronized SettingDBManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new SettingDBManager(ctx.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * 保存设置
	 * @param key
	 * @param value
	 */
	public void saveSetting(String key,String value){
		// Inserts when the key is absent, otherwise updates. The update touches every row carrying
		// that key.
		SQLiteDatabase db = smartDBOpenHelper.getWritableDatabase();
		Cursor cursor = null ;
		String sql = "select * from tb_setting where tkey=?";
		String[] selectionArgs = new String[] { key } ;
		try {
			cursor = db.rawQuery(sql, selectionArgs);
			if(cursor.getCount()==0){
				ContentValues cv = new ContentValues() ;
				cv.put("tkey", key);
				cv.put("tvalue", value);
				db.insert("tb_setting", null, cv);
			}else{
				ContentValues cv = new ContentValues() ;
				cv.put("tvalue", value);
				db.update("tb_setting",cv, "tkey=?", selectionArgs);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * 是否第一次进入
	 * @return
	 */
	public boolean getFirstIn(){
		String first = getSetting("first");
		// Only a stored value of exactly "1" gives false. A missing key yields the default from
		// getSetting and so gives true. So does the 0 that SmartDBOpenHelper writes to this key on
		// every upgrade.
		return first.compareTo("1")!=0;
		
	}
	
	public String getSetting(String key){
		// Returned unchanged when no row has this key.
		String value = "";
		SQLiteDatabase db = smartDBOpenHelper.getWritableDatabase();
		Cursor cursor = null ;
		String sql = "select * from tb_setting where tkey=?";
		String[] selectionArgs = new String[] { key } ;
		try {
			cursor = db.rawQuery(sql, selectionArgs);
			// If several rows share the key, only the first row's value is used.
			if(cursor.moveToFirst()){
				value = cursor.getString(cursor.getColumnIndex("tvalue")) ;
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return value;
	}
	
	/**
	 * 是否不显示蒙版
	 * @return false，不显示，true显示
	 */
	 public boolean getStart_times(){
		 //默认为true
		 boolean show = true;
		 String show_str = getSetting("start_times");
		 if (show_str == null || show_str.length() == 0) {   //为空则显示
			 show = true;
		 } else {  //不为空
			 // The stored count is parsed as an integer: "5" gives false, while "4" or a missing
			 // key gives true.
			 if (Integer.parseInt(show_str) > 4) {  //超过4次，不显示
				 show = false;
			 } else {    //显示
				 show = true;
			 }
		 }
		 return show;
	 }

}
