/*
 * Creates and upgrades the app's SQLite file smart_hardware.db. A fresh install and any version
 * change both run the same createTable, and every statement there uses CREATE TABLE IF NOT EXISTS.
 * An upgrade therefore adds missing tables but leaves existing tables and their columns as they
 * were.
 */
package com.tormetec.smartHome.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "smart_hardware.db";
	public static final String DB_TABLE_NAME = "info";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an older database is
	 * opened.
	 */
	private static final int DB_VERSION = 6;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("WIRELESSQA", "update sqlite " + oldVersion + "---->" +newVersion);
		// No table is dropped or altered here. A changed column list in createTable therefore
		// reaches only databases that never had that table.
		this.createTable(db);
	}

	public void createTable(SQLiteDatabase db) {

		String sql = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, type INTEGER, mac VARCHAR);";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS user(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, gender INTEGER, birthday TEXT, height INTEGER, goals_weight INTEGER, time_display_type INTEGER, height_weight_type INTEGER, header TEXT);";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS record" +
				"(id INTEGER PRIMARY KEY AUTOINCREMENT, datetime INTEGER," +
				" weight INTEGER, bmi INTEGER, BMR INTEGER," +
				" fat INTEGER, bone INTEGER, muscle INTEGER," +
				" water  INTEGER, user_id INTEGER);";
		db.execSQL(sql);

		/**
		 * 表示正常灯的分组信息
		 */
		sql = "CREATE TABLE IF NOT EXISTS DeviceGroup(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT, DeviceList TEXT);";
		db.execSQL(sql);
        /**
         * 表示蓝牙灯的分组信息
         */
        sql = "CREATE TABLE IF NOT EXISTS BLEDeviceGroup(id INTEGER PRIMARY KEY ,name TEXT, DeviceList TEXT);";
        db.execSQL(sql);
        /**
         * 普通灯的定时信息
         */
        sql = "CREATE TABLE IF NOT EXISTS Timer" +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, groupID INTEGER, time integer, isOpenOper integer," +
                "color integer,brightness integer,isAble integer,equipID text,gradent integer," +
                "createDate long,updateDate long,week integer);";
        db.execSQL(sql);

        // mac is the key, so a second insert with the same mac fails instead of adding a row.
        sql = "CREATE TABLE IF NOT EXISTS equipment (mac TEXT PRIMARY KEY, name TEXT);";
		db.execSQL(sql);

		/**
		 * Wifi 插座 Group
		 */
		sql = "CREATE TABLE IF NOT EXISTS OutletDeviceGroup(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT, DeviceList TEXT);";
		// The outlet group and timer tables copy the column layouts of DeviceGroup and Timer but
		// keep their rows separate.
		db.execSQL(sql);
		/**
		 * Wifi 插座 Timer
		 */
		sql = "CREATE TABLE IF NOT EXISTS OutletTimer" +
				"(id INTEGER PRIMARY KEY AUTOINCREMENT, groupID INTEGER, time integer, isOpenOper integer," +
				"color integer,brightness integer,isAble integer,equipID text,gradent integer," +
				"createDate long,updateDate long,week integer);";
		db.execSQL(sql);

	}

}
