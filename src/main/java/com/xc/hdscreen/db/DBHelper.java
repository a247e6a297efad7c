package com.xc.hdscreen.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database. Column order matters: DAO inserts positionally into preview, sntable,
 * device and image.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "hdscreen.db";
	private static final int VERSION = 1;
	private static DBHelper instance;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	public static synchronized DBHelper getinstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table preview(sn TEXT, playerId INTEGER, deviceStreams INTEGER, mode INTEGER,"
				+ " deviceName TEXT, deviceModle TEXT)");
		db.execSQL("create table sntable(sn TEXT, deviceUser TEXT, devicePwd TEXT)");
		db.execSQL("create table device(_id TEXT PRIMARY KEY, deviceName TEXT, deviceType TEXT, deviceIp TEXT,"
				+ " devicePort INTEGER, userName TEXT, userPwd TEXT, deviceChannels INTEGER)");
		db.execSQL("create table image(tag TEXT, currUser TEXT, dId TEXT, time TEXT, dName TEXT)");
		db.execSQL("create table user_Account(id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT)");
		db.execSQL("create table cache_device(id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT,"
				+ " position INTEGER, device_id TEXT, player_config TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
