/*
 * Exposes the history table through a content provider backed by the shared RaldetixDatabaseHelper
 * instance. Queries are always limited to rows whose guid matches the one PreferenceHelper returns
 * at call time. Delete, insert and update act on the whole table with the caller's conditions and
 * ignore which uri matched. Every query cursor watches HistoryInfoConstants.CONTENT_URI, and a
 * write notifies the uri it was given only when at least one row changed.
 */
package com.raldetix.client.android.yiyouhui.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.raldetix.client.android.yiyouhui.db.RaldetixDatabaseHelper;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

public class HistoryProvider extends ContentProvider {

	public static final String TABLE_NAME = "history";
	private static final String TAG = "HistoryProvider";
	private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int HISTORY_ALL = 0; /* 所有历史 */
	private static final int HISTORY_ONE_DAY = 1; /* 某天的历史列表 */
	private static final int HISTORY_DATE_GROUP = 2; /* 按日期分组 */

	static {
		// A null path registers the bare authority, so a uri with no segments maps to HISTORY_ALL;
		// unmatched uris also reach the default branch of query.
		sURLMatcher.addURI("com.raldetix.client.android.yiyouhui.provider.historyprovider", null, HISTORY_ALL);
		sURLMatcher.addURI("com.raldetix.client.android.yiyouhui.provider.historyprovider", "one_day/*", HISTORY_ONE_DAY);
		sURLMatcher.addURI("com.raldetix.client.android.yiyouhui.provider.historyprovider", "dategroup", HISTORY_DATE_GROUP);
	}

	/* 实际的数据库操作 */
	private SQLiteOpenHelper mOpenHelper;

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int affect = db.delete(TABLE_NAME, where, whereArgs);
		if (affect > 0) {
			notifyChange(uri);
		}
		return affect;
	}

	@Override
	public String getType(Uri uri) {
		return "";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		long rowId = 0;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		rowId = db.insert(TABLE_NAME, null, values);
		if (rowId > 0) {
			notifyChange(uri);
		}
		// The returned uri appends the new row id to CONTENT_URI, whatever uri was passed in.
		return Uri.withAppendedPath(HistoryInfoConstants.CONTENT_URI, Long.toString(rowId));
	}

	@Override
	public boolean onCreate() {
		Log.d(TAG, "HistoryProvider.onCreate() ");
		// Assigned before the framework dispatches any query or write, and every other method
		// reads it.
		mOpenHelper = RaldetixDatabaseHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		String groupBy = null;
		String limit = null;
		String addGUID = null;
		int type = sURLMatcher.match(uri);
		String guid = PreferenceHelper.getGUID(getContext());
		// LIKE without wildcards matches the guid as a whole value, apart from SQLite's ASCII case
		// folding and any % or _ inside it.
		addGUID = "guid like  '" + guid + "' ";
		switch (type) {
		case HISTORY_ONE_DAY: /* 某天 */
			String filter = uri.getLastPathSegment();
			// The caller's selection is replaced, not combined; sqlEscapeString quotes the segment
			// and doubles inner quotes, so a segment a'b becomes 'a''b'.
			selection = "group_date like  " + DatabaseUtils.sqlEscapeString(filter) + "  and " + addGUID;
			sortOrder = "date desc ";
			// fall through: the guid condition is appended like for all other uris
		case HISTORY_ALL:
		default:
			if (TextUtils.isEmpty(selection)) {
				selection = addGUID;
			} else {

				// Example: the selection type=1 becomes (type=1) and guid like 'G' ; for one_day/X
				// the guid condition appears twice, which yields the same rows.
				selection = "(" + selection + ") and " + addGUID;

			}
			// groupBy and limit are always null here, so no grouping or row limit applies.
			cursor = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
			cursor.setNotificationUri(getContext().getContentResolver(), HistoryInfoConstants.CONTENT_URI);
			break;
		case HISTORY_DATE_GROUP:
			// Projection, selection and sortOrder are ignored; each result row stands for one
			// group_date and carries an extra count column of its entries.
			String selectionGroup = "select *,count(group_date) from " + TABLE_NAME + " where " + addGUID
					+ " group by group_date order by date desc ";
			cursor = db.rawQuery(selectionGroup, selectionArgs);
			cursor.setNotificationUri(getContext().getContentResolver(), HistoryInfoConstants.CONTENT_URI);
			break;
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count = 0;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		count = db.update(TABLE_NAME, values, where, whereArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
