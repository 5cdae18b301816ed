/*
 * Thin static wrappers over SQLiteDatabase: getDB opens a writable database through a new
 * MySqLiteOpenHelper, and the other methods pass through to rawQuery, insert, update and delete
 * and return their results unchanged. The column arrays list the projections of two tables.
 */
package com.raldetix.client.android.yiyouhui.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Access to the app database (PUSHHISTORY, camera_history, favorites) built by
 * MySqLiteOpenHelper. Each getDB call opens its own handle, which the caller closes with closeDB.
 */
public class DBUtil {

	public static final String[] PUSH_HISTORY_COLUMNS = { "_id", "PUSHTIME", "PUSHTITLE",
			"PUSHMESSAGE", "PUSHURL" };

	/** _id, GUID, IMAGEID (anchor), TIME (formatted), TIMESTAMP, IMAGEURL, STATUS */
	public static final String[] FAVORITES_COLUMNS = { "_id", "GUID", "IMAGEID", "TIME",
			"TIMESTAMP", "IMAGEURL", "STATUS" };

	public static SQLiteDatabase getDB(Context context) {
		// A new helper on every call; the caller owns the returned handle and must pass it to
		// closeDB.
		return new MySqLiteOpenHelper(context).getWritableDatabase();
	}

	public static Cursor queryBySQL(SQLiteDatabase db, String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	public static long insertData(SQLiteDatabase db, String table, ContentValues values) {
		// Returns the new row id, or -1 when the insert failed.
		return db.insert(table, null, values);
	}

	public static int updateData(SQLiteDatabase db, String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		// Returns the number of rows changed; a null whereClause updates every row.
		return db.update(table, values, whereClause, whereArgs);
	}

	public static int deleteData(SQLiteDatabase db, String table, String whereClause,
			String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public static void closeDB(SQLiteDatabase db) {
		// A null or already closed handle is ignored, so calling this twice does no harm.
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
}
