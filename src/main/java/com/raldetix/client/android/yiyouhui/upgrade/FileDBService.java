/*
 * Stores download progress in the SQLite table filedownlog of download.db, one row per URL and
 * thread id, with downlength holding the bytes done. save has to create a download's rows first,
 * because update only changes rows that already exist, and delete removes them all for the URL.
 * Every method opens the database and closes it before returning, so no connection is held between
 * calls.
 */
package com.raldetix.client.android.yiyouhui.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps how far each download thread got, per download URL and thread id, so a broken download
 * resumes where it stopped.
 */
public class FileDBService {

	private static final String TABLE = "filedownlog";

	private DBOpenHelper openHelper;

	public FileDBService(Context context) {
		openHelper = new DBOpenHelper(context);
	}

	/**
	 * @return thread id to the bytes that thread has written inside its block; empty when none.
	 */
	public Map<Integer, Integer> getData(String path) {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select threadid, downlength from " + TABLE + " where downpath=?",
				new String[] { path });
		// If the same thread id has several rows for one path, the map keeps the last row the
		// cursor returns.
		Map<Integer, Integer> data = new HashMap<Integer, Integer>();
		while (cursor.moveToNext()) {
			data.put(cursor.getInt(0), cursor.getInt(1));
		}
		cursor.close();
		db.close();
		return data;
	}

	public void save(String path, Map<Integer, Integer> map) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// One transaction makes the inserts all-or-nothing and commits them together instead of
		// once per row.
		db.beginTransaction();
		try {
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				db.execSQL("insert into " + TABLE + "(downpath, threadid, downlength) values(?,?,?)",
						new Object[] { path, entry.getKey(), entry.getValue() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	public void update(String path, Map<Integer, Integer> map) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				// A thread id with no saved row matches nothing and is skipped without an error.
				db.execSQL("update " + TABLE + " set downlength=? where downpath=? and threadid=?",
						new Object[] { entry.getValue(), path, entry.getKey() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	public void delete(String path) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("delete from " + TABLE + " where downpath=?", new Object[] { path });
		db.close();
	}

	private static class DBOpenHelper extends SQLiteOpenHelper {

		DBOpenHelper(Context context) {
			super(context, "download.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQLite does not enforce the varchar(100) length, so longer URLs are stored whole.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
					+ " (id integer primary key autoincrement, downpath varchar(100), threadid INTEGER, downlength INTEGER)");
		}

		/**
		 * Only schema version 1 exists, so there is no migration step.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
