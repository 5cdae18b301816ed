/*
 * Static pass-throughs to the context's ContentResolver, each returning the resolver's result
 * unchanged; the provider registered for the Uri does the actual work.
 */
package com.raldetix.client.android.yiyouhui.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Runs queries and changes through the context's ContentResolver, so a Uri of
 * provider/HistoryProvider reaches the history table.
 */
public class SqliteWrapper {

	public static Cursor query(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The caller must close the returned Cursor, which can be null.
		return context.getContentResolver().query(uri, projection, selection, selectionArgs,
				sortOrder);
	}

	public static Uri insert(Context context, Uri uri, ContentValues values) {
		// Returns the Uri the provider gives the new row.
		return context.getContentResolver().insert(uri, values);
	}

	public static int update(Context context, Uri uri, ContentValues values, String where,
			String[] selectionArgs) {
		return context.getContentResolver().update(uri, values, where, selectionArgs);
	}

	/**
	 * Returns the number of rows the provider reports as deleted.
	 */
	public static int delete(Context context, Uri uri, String where, String[] selectionArgs) {
		return context.getContentResolver().delete(uri, where, selectionArgs);
	}
}
