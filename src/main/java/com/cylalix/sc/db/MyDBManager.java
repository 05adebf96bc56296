/*
 * Stores and reads user profiles in the tb_my table, keyed by userid. saveOne inserts a full row
 * for an unknown userid and otherwise merges the model into the existing row. updateOneField and
 * updateCommuniyt change selected columns of that row directly. getMyInfo reads the row back
 * through findOne into a UserModel. getInstance keeps one shared instance bound to the application
 * context.
 */
package com.cylalix.sc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylalix.sc.model.UserModel;

public class MyDBManager {

	private SmartDBOpenHelper smartDBOpenHelper ;
	private static MyDBManager instance = null ;
	
	public MyDBManager(Context context){
		smartDBOpenHelper = new SmartDBOpenHelper(context);
	}
	
	/**
	 * Synchronized lazy creation from the application context; later calls return the same
	 * instance and ignore ctx.
	 */
	public static synchronized MyDBManager getInstance(Context ctx){
        if(instance == null){
            instance = new MyDBManager(ctx.getApplicationContext());
        }
        return instance;
    }
	
	/**
	 * 更新某一个字段
	 * @param userid
	 * @param field
	 * @param fieldvalue
	 */
	public void updateOneField(String userid, String field,
			String fieldvalue){
		// field is used directly as the column name, so it must name a tb_my column or the update
		// fails. No row changes when userid has no record.
		SQLiteDatabase database = smartDBOpenHelper.getWritableDatabase() ;
		ContentValues cv = new ContentValues();
		cv.put(field, fieldvalue) ;
		database.update("tb_my", cv, "userid=?", new String[]{userid}) ;
	}
	
	/**
	 * 更改小区
	 * @param userid
	 * @param community
	 * @param community_id
	 */
	public void updateCommuniyt(String userid,String community,String community_id){
		// Writes both columns in one update so the community name and its id change together.
		// Nothing is inserted when the userid has no row.
		SQLiteDatabase database = smartDBOpenHelper.getWritableDatabase() ;
		ContentValues cv = new ContentValues();
		cv.put("community", community) ;
		cv.put("community_id", community_id) ;
		database.update("tb_my", cv, "userid=?", new String[]{userid}) ;
	}
	
	/**
	 * 存一个
	 * @param model
	 */
	public void saveOne(UserModel model){
		SQLiteDatabase db = smartDBOpenHelper.getWritableDatabase();

		Cursor cursor = null ;
		// The existing row is looked up first to choose between a full insert and a merging
		// update.
		String sql = "select * from tb_my where userid=?";
		String[] selectionArgs = new String[] { model.getUserid() } ;
		try {
			cursor = db.rawQuery(sql, selectionArgs);
			// No row yet: every model field is written, including nulls and zero values.
			if(cursor.getCount()==0){
				ContentValues cv = new ContentValues() ;
				cv.put("userid", model.getUserid());
				cv.put("nickname", model.getNickname());
				cv.put("birthday", model.getBirthday());
				cv.put("level", model.getLevel());
				cv.put("address", model.getAddress());
				cv.put("score", model.getScore());
				cv.put("current_score", model.getCurrent_score());
				cv.put("mobile", model.getMobile());
				cv.put("devices", model.getDevices());
				cv.put("status", model.getStatus());
				cv.put("follows", model.getFollows());
				cv.put("weixin", model.getWeixin());
				cv.put("qq", model.getQq());
				cv.put("weibo", model.getWeibo());
				cv.put("community", model.getCommunity());
				cv.put("community_id", model.getCommunity_id());
				cv.put("gender",model.getGender());
				db.insert("tb_my", null, cv);
			}else{
				ContentValues cv = new ContentValues();
				// Merge rules: each text field here is written only when the model has a non-empty
				// value, and level only when above 0. Gender is written when it is 0 or more, and
				// the community fields whenever non-null, so an empty string clears them. For
				// example, a model with nickname "" and level 0 leaves the stored nickname and
				// level unchanged.
				if(model.getNickname()!=null && model.getNickname().length()>0) cv.put("nickname", model.getNickname());
				if(model.getBirthday()!=null && model.getBirthday().length()>0) cv.put("birthday", model.getBirthday());
				if(model.getLevel()>0) cv.put("level", model.getLevel());
				if(model.getAddress()!=null && model.getAddress().length()>0) cv.put("address", model.getAddress());
				if(model.getScore()!=null && model.getScore().length()>0) cv.put("score", model.getScore());
				// These fields are written unconditionally, so a null mobile or weixin in the
				// model overwrites the stored value with null.
				cv.put("current_score", model.getCurrent_score());
				cv.put("mobile", model.getMobile());
				if(model.getDevices()!=null && model.getDevices().length()>0) cv.put("devices", model.getDevices());
				if(model.getCommunity()!=null) cv.put("community", model.getCommunity());
				if(model.getCommunity_id()!=null) cv.put("community_id", model.getCommunity_id());
				if(model.getGender()>=0) cv.put("gender",model.getGender());
				cv.put("status", model.getStatus());
				cv.put("follows", model.getFollows());
				cv.put("weixin", model.getWeixin());
				cv.put("qq", model.getQq());
				cv.put("weibo", model.getWeibo());
				// Updates every row matching the userid, reusing the selection arguments from the
				// lookup.
				if(cv.size()>0) db.update("tb_my", cv, "userid=?", selectionArgs) ;
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * 得到我的信息
	 * @param userid
	 * @return
	 */
	public UserModel getMyInfo(String userid){
		String sql = "select * from tb_my where userid=?";
		String[] selectionArgs = new String[] { userid } ;
		// Returns null when no tb_my row exists for userid.
		return findOne(sql, selectionArgs);
	}
	
	/**
	 * Maps only the first row of the result. The query must return every tb_my column named below,
	 * which select * does. The row id is not copied into the model.
	 */
	private UserModel findOne(String sql,String[] selectionArgs) {

		UserModel model = null;
		SQLiteDatabase db = smartDBOpenHelper.getReadableDatabase();

		Cursor cursor = null ;
		try {
			cursor = db.rawQuery(sql, selectionArgs);
			// On a fresh cursor, moveToNext moves to the first row; it returns false on an empty
			// result, which leaves model null.
			if (cursor.moveToNext()) {
				model = new UserModel();
				String userid = cursor.getString(cursor.getColumnIndex("userid"));
				String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
				String birthday = cursor.getString(cursor.getColumnIndex("birthday"));
				int level = cursor.getInt(cursor.getColumnIndex("level"));
				String address = cursor.getString(cursor.getColumnIndex("address"));
				String score = cursor.getString(cursor.getColumnIndex("score"));
				int current_score = cursor.getInt(cursor.getColumnIndex("current_score"));
				String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
				String devices = cursor.getString(cursor.getColumnIndex("devices"));
				int status = cursor.getInt(cursor.getColumnIndex("status"));
				String follows = cursor.getString(cursor.getColumnIndex("follows"));
				String weixin = cursor.getString(cursor.getColumnIndex("weixin"));
				String qq = cursor.getString(cursor.getColumnIndex("qq"));
				String weibo = cursor.getString(cursor.getColumnIndex("weibo"));
				String community = cursor.getString(cursor.getColumnIndex("community"));
				String community_id = cursor.getString(cursor.getColumnIndex("community_id"));
				int gender = cursor.getInt(cursor.getColumnIndex("gender"));
				model.setUserid(userid);
				model.setNickname(nickname);
				model.setBirthday(birthday);
				model.setAddress(address);
				model.setLevel(level);
				model.setScore(score);
				model.setCurrent_score(current_score);
				model.setMobile(mobile);
				model.setDevices(devices);
				model.setStatus(status);
				model.setFollows(follows);
				model.setWeixin(weixin);
				model.setQq(qq);
				model.setWeibo(weibo);
				model.setCommunity(community);
				model.setCommunity_id(community_id);
				model.setGender(gender);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return model;
	}
	

}
