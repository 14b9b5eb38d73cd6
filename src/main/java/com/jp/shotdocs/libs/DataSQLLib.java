/*
 * Stores and reads the "events" SQLite table, where each row ties an image file name to its _id, a
 * name, rotation, brightness and per-service marks for Dropbox, Evernote and Drive. Writes go
 * through addEvent, which looks the row up by file name and then inserts or updates. Reads fetch
 * columns by position: 0 is _id, 1 the name, 2 the file name, 6 rotation and 7 brightness. Methods
 * that check isOpen rebuild the helper and handle after close(), so one instance can be used again
 * after closing.
 */
package com.jp.shotdocs.libs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.models.EventDataSQLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataSQLLib {

	private Context mContext;
	/**
	 * Owns the database file and is replaced together with db whenever a closed handle is
	 * reopened.
	 */
	private EventDataSQLHelper mEventsData;
	/**
	 * The same handle serves queries, inserts, updates and deletes; it stays null if opening in
	 * the constructor throws.
	 */
	public SQLiteDatabase db;

	public DataSQLLib(Context context) {
		super();
		this.mContext = context;

		mEventsData = new EventDataSQLHelper(mContext);
		try {
			db = mEventsData.getReadableDatabase();
		} catch (Exception e) {
		}

	}

	/**
	 * Closes the helper first and then the handle; any later call that checks isOpen opens both
	 * again.
	 */
	public void close() {
		if (mEventsData != null) {
			mEventsData.close();
		}
		if (db != null)
			db.close();
	}

	/**
	 * True when the database file at this fixed path opens read-only; if the open throws, checkDB
	 * stays null and the result is false.
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		try {
			String myPath = "/data/data/" + "com.jp.shotdocs"
					+ "/databases/datainfoimage.db";
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);
			checkDB.close();
		} catch (SQLiteException e) {
			// database doesn't exist yet.

		}
		return checkDB != null ? true : false;
	}

	/**
	 * Builds parallel lists, so index k in each list belongs to the same row; callers must cast
	 * each map value back, as in (ArrayList<Float>) hm.get("rotate").
	 */
	public HashMap<String, Object> getListItem() {

		String sqlStr = "select * from " + "events".trim();
		Cursor c = db.rawQuery(sqlStr, null);

		HashMap<String, Object> hm = new HashMap<String, Object>();

		ArrayList<Integer> listID = new ArrayList<Integer>();
		ArrayList<String> listName = new ArrayList<String>();
		ArrayList<String> listFileName = new ArrayList<String>();
		ArrayList<String> listDropbox = new ArrayList<String>();
		ArrayList<String> listEvernote = new ArrayList<String>();
		ArrayList<String> listDrive = new ArrayList<String>();
		ArrayList<String> listDA1 = new ArrayList<String>();
		ArrayList<Float> listRotate = new ArrayList<Float>();
		ArrayList<Float> listBrightness = new ArrayList<Float>();

		// move(0) leaves the cursor before the first row, so the first moveToNext lands on row 0,
		// and an empty table gives empty lists.
		c.move(0);
		while (c.moveToNext()) {

			listID.add(c.getInt(0));
			listName.add(c.getString(1));
			listFileName.add(c.getString(2));
			listDropbox.add(c.getString(3));
			listEvernote.add(c.getString(4));
			listDrive.add(c.getString(5));
			listRotate.add(c.getFloat(6));
			listBrightness.add(c.getFloat(7));
			listDA1.add(c.getString(8));

			c.isAfterLast();
		}

		hm.put("id", listID);
		hm.put("name", listName);
		hm.put("filename", listFileName);
		hm.put("dropbox", listDropbox);
		hm.put("evernote", listEvernote);
		hm.put("drive", listDrive);
		hm.put("rotate", listRotate);
		hm.put("brightness", listBrightness);

		return hm;
	}

	/**
	 * Empties the caller's list and refills that same object with full paths (SDCARD_FOLDER plus
	 * column 2) of files that exist. The row of any missing file is deleted, so with a.jpg present
	 * and b.jpg gone, only a.jpg's path is returned and b.jpg's row is removed.
	 */
	public List<String> getListItemByColFileName(List<String> listFileName) {
		String sqlStr = "select * from " + "events".trim();
		Cursor c = db.rawQuery(sqlStr, null);
		listFileName.clear();
		c.move(0);
		while (c.moveToNext()) {
			String s = ConfigLib.SDCARD_FOLDER + c.getString(2);
			File file = new File(s);
			if (file.exists()) {
				listFileName.add(s);
			} else {
				deleteByKey(c.getInt(0));
			}

			c.isAfterLast();
		}
		c.close();
		return listFileName;
	}

	/**
	 * Returns every column of the row whose _id equals key, each read as a string and in table
	 * column order.
	 */
	public ArrayList<String> getItemByKey(int key) {

		if (!db.isOpen()) {
			mEventsData = new EventDataSQLHelper(mContext);
			try {
				db = mEventsData.getReadableDatabase();
			} catch (Exception e) {
			}
		}

		String sqlStr = "select * from " + "events".trim();
		Cursor c = db.rawQuery(sqlStr, null);
		int i;

		for (i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			if (c.getInt(0) == key)
				break;
		}
		ArrayList<String> listItem = new ArrayList<String>();
		for (i = 0; i < c.getColumnCount(); i++)
			listItem.add(c.getString(i));

		c.close();

		return listItem;
	}

	public void deleteByKey(int key) {
		db.delete("events", "_id" + " =" + Integer.toString(key),
				null);
	}

	/**
	 * getEventId gives 0 when no row has this filename, which leads to insertEvent; any other id
	 * updates that row in place.
	 */
	public void addEvent(String filename, float rotate, int brightness, String name, String dropbox, String evernote,
			String drive, String da1, boolean isProcessImg) {
		if (!db.isOpen()) {
			mEventsData = new EventDataSQLHelper(mContext);
			try {
				db = mEventsData.getReadableDatabase();
			} catch (Exception e) {
			}
		}
		long id = getEventId(filename);

		if (id == 0) {
			insertEvent(filename, rotate, brightness, name, dropbox, evernote, drive, da1, isProcessImg);
		} else {
			updateEvent(id, filename, rotate, brightness, name, dropbox, evernote, drive, da1, isProcessImg);
		}

	}

	/**
	 * rotate and brightness are written only when isProcessImg is true; a null string argument is
	 * stored as SQL NULL.
	 */
	public void insertEvent(String filename, float rotate, int brightness, String name, String dropbox, String evernote,
			String drive, String da1, boolean isProcessImg) {

		ContentValues values = new ContentValues();

		values.put("filename", filename);
		if (isProcessImg) {
			values.put("rotate", rotate);
			values.put("brightness", brightness);
		}

		values.put("name", name);
		values.put("evernote", evernote);
		values.put("dropbox", dropbox);
		values.put("drive", drive);
		values.put("da1", da1);

		db.insert("events", null, values);
	}

	/**
	 * Writes only the non-null strings, plus rotate and brightness when isProcessImg is true, so
	 * other columns keep their stored values; addEvent(name, 0, 0, null, date, null, null, null,
	 * false) changes only filename and dropbox.
	 */
	public void updateEvent(long rowID, String filename, float rotate, int brightness, String name, String dropbox,
			String evernote, String drive, String da1, boolean isProcessImg) {

		ContentValues values = new ContentValues();

		if (filename != null)
			values.put("filename", filename);
		if (isProcessImg) {
			values.put("rotate", rotate);
			values.put("brightness", brightness);
		}

		if (name != null)
			values.put("name", name);
		if (evernote != null)
			values.put("evernote", evernote);
		if (dropbox != null)
			values.put("dropbox", dropbox);
		if (drive != null)
			values.put("drive", drive);
		if (da1 != null)
			values.put("da1", da1);

		db.update("events", values, "_id" + "="
				+ rowID, null);

	}

	/**
	 * The file name is bound as a parameter; the result is the first match's _id, or 0 when no row
	 * matches.
	 */
	public int getEventId(String namestr) {

		int result = 0;
		if (!db.isOpen()) {
			mEventsData = new EventDataSQLHelper(mContext);
			try {
				db = mEventsData.getReadableDatabase();
			} catch (Exception e) {
			}
		}
		String sqlStr = "select * from " + "events".trim() + " where "
				+ "filename".trim() + " =?";
		Cursor c = db.rawQuery(sqlStr, new String[] { namestr });
		if (c.moveToFirst()) {
			result = c.getInt(0);
			c.close();
		} else {
			c.close();
		}

		return result;
	}

	/**
	 * Gives column 6 of the first matching row, or 0.0 when the name has no row.
	 */
	public float getEventRotate(String namestr) {

		float result = 0.0f;
		if (!db.isOpen()) {
			mEventsData = new EventDataSQLHelper(mContext);
			try {
				db = mEventsData.getReadableDatabase();
			} catch (Exception e) {
			}
		}
		String sqlStr = "select * from " + "events".trim() + " where "
				+ "filename".trim() + " =?";
		Cursor c = db.rawQuery(sqlStr, new String[] { namestr });
		if (c.moveToFirst()) {
			result = c.getFloat(6);
			c.close();
		} else {
			c.close();
		}

		return result;
	}

	/**
	 * Gives column 7 of the first matching row, but both a missing row and a stored 0 give 4:
	 * stored 0 yields 4, stored 2 yields 2.
	 */
	public int getEventBrightness(String namestr) {

		int result = 4;
		if (!db.isOpen()) {
			mEventsData = new EventDataSQLHelper(mContext);
			try {
				db = mEventsData.getReadableDatabase();
			} catch (Exception e) {
			}
		}
		// This query runs on a handle taken fresh from mEventsData, not on the field db.
		SQLiteDatabase db = mEventsData.getReadableDatabase();
		String sqlStr = "select * from " + "events".trim() + " where "
				+ "filename".trim() + " =?";
		Cursor c = db.rawQuery(sqlStr, new String[] { namestr });

		if (c.moveToFirst()) {
			result = c.getInt(7);
			c.close();
			if (result == 0) {
				result = 4;
			}
		} else {
			c.close();
		}

		return result;
	}

	/**
	 * Turns the name into an _id with getEventId, then deletes by that id; returns true when at
	 * least one row was removed.
	 */
	public boolean deleteRow(String name) {
		if (!db.isOpen()) {
			mEventsData = new EventDataSQLHelper(mContext);
			try {
				db = mEventsData.getReadableDatabase();
			} catch (Exception e) {
			}
		}
		return db.delete("events", "_id" + " =" + getEventId(name), null) > 0;
	}

}
