/*
 * SQLite open helper for the events table in datainfoimage.db. Each row holds per-image name and
 * file name, dropbox, evernote and drive strings, rotate and brightness integers, and da1.
 * onCreate builds the version-2 schema directly, while onUpgrade only adds da1 when coming from a
 * version below 2.
 */
package com.jp.shotdocs.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 
 * <h3>datainfoimage.db</h3>
 * <p>DBのフィールド定義</p>
 *
 */
public class EventDataSQLHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "datainfoimage.db";

	/**
	 * Raising this runs onUpgrade on existing databases, so a new column belongs both in onCreate
	 * and in an onUpgrade step.
	 */
	private static final int DATABASE_VERSION = 2;

	public static final String TABLE = "events";

	public static final String ID = "_id";

	public static final String NAME = "name";
	
	public static final String FILENAME = "filename";

	public static final String DROPBOX = "dropbox";

	public static final String EVERNOTE = "evernote";
	
	public static final String DRIVE = "drive";
	
	public static final String ROTATE = "rotate";
	
	public static final String BRIGHTNESS = "brightness";

	public static final String DA1 = "da1";

	public EventDataSQLHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "create table " + TABLE + "( " + ID
				+ " integer primary key autoincrement, " + NAME + " string, " + FILENAME + " string, " 
				+ DROPBOX + " string, " + EVERNOTE + " string, " +
				DRIVE + " string, " + ROTATE + " integer, " + BRIGHTNESS + " integer, " + DA1 + " string" + ")";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 現状の oldVersion から順にアップグレード処理を行う
        if (oldVersion < newVersion) {
          String sql = null;
          if (oldVersion < 2) {
            	// Databases created at version 1 lack da1; fresh ones already get it from
            	// onCreate.
            	sql = "alter table events add da1 text;";
          }
          if (sql != null) {
                db.execSQL(sql);
          }
        } 
		
	}

}
