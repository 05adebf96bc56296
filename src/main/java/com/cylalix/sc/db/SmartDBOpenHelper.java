/*
 * Defines the SQLite schema of the app database and migrates older copies to version 31. A fresh
 * install runs onCreate, which builds all seven tables in their current shape. An existing
 * database with a lower stored version runs onUpgrade instead, which applies, in ascending order,
 * every step whose threshold the old version falls under. Most steps add a column only after
 * checkColumnExist1 reports it missing, so repeating a step leaves the table unchanged.
 * HomeDBManager, MyDBManager and SettingDBManager each construct this helper on the same database
 * file.
 */
package com.cylalix.sc.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SmartDBOpenHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "SmartDBOpenHelper" ;
	/**
	 * Raising this number makes the framework call onUpgrade on devices holding a lower version.
	 * onCreate's SQL must already contain every column the upgrade steps add, because new installs
	 * never run them.
	 */
	private static final int version = 31 ;

	public SmartDBOpenHelper(Context context) {
		super(context, "SmartCommunity.db", null, version);
	}

	/**
	 * Each create statement uses if not exists, so running it against an existing table has no
	 * effect.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String providerSql = "create table if not exists tb_provider (id integer primary key autoincrement,uid varchar(64) not null,pid varchar(64) not null,nickname varchar,description varchar,address varchar,level integer,location varchar,mobile varchar,mobile_checked integer,recommend varchar,lastword varchar,lasttime varchar DEFAULT '0',unreadcount integer,top integer,follow integer,isdel integer,menus varchar,ptype integer DEFAULT 0,type varchar,param varchar,avatar_update_date varchar,menu_type integer DEFAULT 0,v integer DEFAULT 0,new_notice integer DEFAULT 1, provider_type integer default 200,weight integer default 0)" ;
		String homeSql = "create table if not exists tb_ad (id integer primary key autoincrement, ad_id varchar, title varchar, sub_title varchar, pic_url varchar, description varchar, weight integer, link_type varchar, link varchar, position varchar, distance integer,position_name varchar DEFAULT '') " ;
		String messageSql = "create table if not exists tb_message (id integer primary key autoincrement,msgid varchar not null,owner varchar not null,owner_type varchar,target varchar not null,content varchar,content_type varchar,is_last integer, read_at varchar,send_at varchar,belong varchar null,isdel integer DEFAULT 0,msg_status integer DEFAULT 1,locid varchar DEFAULT '')" ;
		String userSql = "create table if not exists tb_user (id integer primary key autoincrement,myid varchar(64) not null,userid varchar(64) not null,nickname varchar,birthday varchar,level integer,address varchar,score varchar,current_score integer DEFAULT 0,mobile varchar,devices varchar,lastword varchar,lasttime varchar DEFAULT '0',unreadcount integer,top integer,isdel integer,v integer DEFAULT 0,avatar_update_date varchar DEFAULT '',gender integer default 0,lat varchar DEFAULT '',lon varchar DEFAULT '',distance varchar default '')";
		String mysql = "create table if not exists tb_my (id integer primary key autoincrement,userid varchar(64) not null,nickname varchar,birthday varchar,level integer,address varchar,score varchar,current_score integer DEFAULT 0,mobile varchar,devices varchar,status integer DEFAULT 0,follows varchar,weixin varchar,qq varchar,weibo varchar, community varchar, community_id varchar,gender integer default 0)" ;
		String settingsql = "create table if not exists tb_setting(id integer primary key autoincrement,tkey varchar not null,tvalue varchar,updatedon varchar)";
		String tempMessagesql = "create table if not exists tb_tempmessage(id integer primary key autoincrement,sid varchar not null,title varchar,content varchar)";
		
		db.execSQL(providerSql);
		db.execSQL(homeSql);
		db.execSQL(messageSql);
		db.execSQL(userSql);
		db.execSQL(mysql);
		db.execSQL(settingsql);
		db.execSQL(tempMessagesql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		//所有升级都会执行的方法
		upgradeToAll(db);
		
		// Steps are cumulative: an old version of 20 or less also passes every later check. For
		// example, from 22 the 20 and 21 steps are skipped, and the 23, 24, 25, 26, 27,
		// tempmessage, 29 and 30 steps run in that order.
		if(newVersion>oldVersion && oldVersion<=20){
			upgradeToV20(db);
		}
		
		//如果更新的版本小于等于21
		if(oldVersion<=21){
			upgradeToV21(db);
		}
		
		//如果更新的版本小于等于23
		if(oldVersion<=23){
			upgradeToV23(db);
		}
		
		//如果更新的版本小于等于24
		if(oldVersion<=24){
			upgradeToV24(db);
		}
		
		//如果更新的版本小于等于25
		if(oldVersion<=25){
			upgradeToV25(db);
		}
		
		//如果更新的版本小于等于26
		if(oldVersion<=26){
			upgradeToV26(db);
		}
		
		//如果更新的版本小于等于27
		if(oldVersion<=27){
			upgradeToV27(db);
		}
		
		//如果更新的版本小于等于28
		if(oldVersion < 29){
			// Same statement as in onCreate; if not exists makes it harmless when the table is
			// already present.
			String tempMessagesql = "create table if not exists tb_tempmessage(id integer primary key autoincrement,sid varchar not null,title varchar,content varchar)";
			db.execSQL(tempMessagesql);
		}
		
		//如果更新的版本小于等于29
		if(oldVersion <= 29){
			upgradeToV29(db);
		}
		
		//如果更新的版本小于等于30
		if(oldVersion <= 30){
			upgradeToV30(db);
		}
		
	}
	
	/**
	 * upgrade to v30
	 * @param db
	 */
	private void upgradeToV30(SQLiteDatabase db) {
		// alter table add column fails when the column already exists, so each step checks first.
		// This lets steps run again on databases already carrying the column.
		if(!this.checkColumnExist1(db, "tb_user", "distance")){
			db.execSQL("alter table tb_user add column distance varchar default ''") ;
		}
	}

	/**
	 * upgrade to v29
	 * @param db
	 */
	private void upgradeToV29(SQLiteDatabase db) {
		if(!this.checkColumnExist1(db, "tb_user", "lat")){
			db.execSQL("alter table tb_user add column lat varchar DEFAULT ''") ;
		}
		if(!this.checkColumnExist1(db, "tb_user", "lon")){
			db.execSQL("alter table tb_user add column lon varchar DEFAULT ''") ;
		}
	}

	/**
	 * upgrade to v27
	 * @param db
	 */
	private void upgradeToV27(SQLiteDatabase db) {
		if(!this.checkColumnExist1(db, "tb_user", "gender")){
			db.execSQL("alter table tb_user add column gender integer default 0") ;
		}
	}

	/**
	 * upgrade to v26
	 * @param db
	 */
	private void upgradeToV26(SQLiteDatabase db) {
		if(!this.checkColumnExist1(db, "tb_message", "locid")){
			db.execSQL("alter table tb_message add column locid varchar DEFAULT ''") ;
		}
	}

	/**
	 * upgrade to v25
	 * @param db
	 */
	private void upgradeToV25(SQLiteDatabase db) {
		if(!this.checkColumnExist1(db, "tb_message", "msg_status")){
			db.execSQL("alter table tb_message add column msg_status integer DEFAULT 1") ;
		}
	}

	/**
	 * upgrade to v24
	 * @param db
	 */
	private void upgradeToV24(SQLiteDatabase db) {
		if(!this.checkColumnExist1(db, "tb_ad", "position_name")){
			db.execSQL("alter table tb_ad add column position_name varchar DEFAULT ''") ;
		}
	}

	/**
	 * upgrade to v23
	 * @param db
	 */
	private void upgradeToV23(SQLiteDatabase db) {
		if(!this.checkColumnExist1(db, "tb_user", "v")){
			db.execSQL("alter table tb_user add column v integer default 0") ;
		}
		if(!this.checkColumnExist1(db, "tb_user", "avatar_update_date")){
			db.execSQL("alter table tb_user add column avatar_update_date varchar DEFAULT ''") ;
		}
		if(!this.checkColumnExist1(db, "tb_provider", "weight")){
			db.execSQL("alter table tb_provider add column weight integer default 0") ;
		}
		// The gender column of tb_my is added here, while the one in tb_user is added by step 27.
		if(!this.checkColumnExist1(db, "tb_my", "gender")){
			db.execSQL("alter table tb_my add column gender integer default 0") ;
		}
	}

	/**
	 * upgrade to v21
	 * @param db
	 */
	private void upgradeToV21(SQLiteDatabase db) {
		if(!this.checkColumnExist1(db, "tb_provider", "provider_type")){
			// The backfill runs only when the column is first added. Rows with ptype above 0 get
			// 10, and the rest keep the default 200.
			db.execSQL("alter table tb_provider add column provider_type integer default 200") ;
			db.execSQL("update tb_provider set provider_type=10 where ptype > 0");
		}
	}

	/**
	 * upgrade to v20
	 * @param db
	 */
	private void upgradeToV20(SQLiteDatabase db) {
		
		// Dropping discards all provider and message rows. The recreated tables lack later columns
		// such as provider_type, weight, msg_status and locid. The following steps add them,
		// because an old version of 20 or less meets all their conditions.
		db.execSQL("DROP TABLE IF EXISTS tb_provider") ;
		db.execSQL("DROP TABLE IF EXISTS tb_message") ;
		String providerSql = "create table if not exists tb_provider (id integer primary key autoincrement,uid varchar(64) not null,pid varchar(64) not null,nickname varchar,description varchar,address varchar,level integer,location varchar,mobile varchar,mobile_checked integer,recommend varchar,lastword varchar,lasttime varchar DEFAULT '0',unreadcount integer,top integer,follow integer,isdel integer,menus varchar,ptype integer DEFAULT 0,type varchar,param varchar,avatar_update_date varchar,menu_type integer DEFAULT 0,v integer DEFAULT 0,new_notice integer DEFAULT 1)" ;
		db.execSQL(providerSql) ;
		
		String messageSql = "create table if not exists tb_message (id integer primary key autoincrement,msgid varchar not null,owner varchar not null,owner_type varchar,target varchar not null,content varchar,content_type varchar,is_last integer, read_at varchar,send_at varchar,belong varchar null,isdel integer DEFAULT 0)" ;
		db.execSQL(messageSql) ;

		if(!this.checkColumnExist1(db, "tb_my", "community")){
			db.execSQL("alter table tb_my add column community varchar") ;
		}
		if(!this.checkColumnExist1(db, "tb_my", "community_id")){
			db.execSQL("alter table tb_my add column community_id varchar") ;
		}
	}

	/**
	 * upgrade to all version
	 * @param db
	 */
	private void upgradeToAll(SQLiteDatabase db) {
		// Sets tvalue to 0 only on existing rows keyed first; nothing is inserted when that key is
		// absent.
		db.execSQL("update tb_setting set tvalue=0 where tkey='first'") ;
		if(!this.checkColumnExist1(db, "tb_my", "current_score")){
			db.execSQL("alter table tb_my add column current_score integer default 0") ;
		}
	}
	
	private boolean checkColumnExist1(SQLiteDatabase db, String tableName, String columnName) {
		boolean result = false;
		Cursor cursor = null;
		try {
			// LIMIT 0 returns no rows but still reports the table's column names, so the check
			// reads only metadata. tableName is concatenated into the SQL and must be a literal
			// table name.
			cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
			result = (cursor != null && cursor.getColumnIndex(columnName) != -1);
		} catch (Exception e) {
			Log.e(TAG, "checkColumnExists1..." + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

}
