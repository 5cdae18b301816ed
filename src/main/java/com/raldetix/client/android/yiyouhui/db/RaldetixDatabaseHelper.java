/*
 * Opens raldetix_history.db through one shared helper instance and defines its history table from
 * the column names in HistoryInfoConstants. A fresh install gets the full table; an upgrade adds
 * the key_words and recognize_stat columns and sets recognize_stat to '0' on every existing row.
 */
package com.raldetix.client.android.yiyouhui.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants;

public class RaldetixDatabaseHelper extends SQLiteOpenHelper {
	private static RaldetixDatabaseHelper mInstance = null;
	static final String DATABASE_NAME = "raldetix_history.db";
	static final int DATABASE_VERSION = 2;

	private RaldetixDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Synchronized so concurrent first calls build a single instance; later calls return it and
	 * ignore their context argument.
	 */
	public static synchronized RaldetixDatabaseHelper getInstance(Context context) {
		if (null == mInstance) {
			mInstance = new RaldetixDatabaseHelper(context);
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createHistoryTable(db);
	}

	private void createHistoryTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + HistoryInfoConstants.TABLE_NAME + " ("
				+ HistoryInfoConstants._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ "guid TEXT" + ","
				+ HistoryInfoConstants.RESULT_URL + " TEXT" + ","
				+ HistoryInfoConstants.ORIGINAL_IMAGE_PATH + " TEXT" + ","
				+ HistoryInfoConstants.ORIGINAL_IMAGE_URL + " TEXT" + ","
				+ HistoryInfoConstants.CLOUD_STAT + " TEXT" + ","
				+ HistoryInfoConstants.IMAGE_CONTENT + " TEXT" + ","
				+ HistoryInfoConstants.PHOTO_ID + " TEXT" + ","
				+ HistoryInfoConstants.GROUP_DATE + " TEXT" + ","
				+ HistoryInfoConstants.RECOGNIZE_STAT + " TEXT" + ","
				+ HistoryInfoConstants.KEY_WORDS + " TEXT" + ","
				+ HistoryInfoConstants.DATE + " TEXT" + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both columns are added on any version increase, so this step presumes a database that
		// lacks them, as a version-1 table does.
		if (oldVersion < newVersion) {
			db.execSQL("ALTER TABLE " + HistoryInfoConstants.TABLE_NAME + " ADD "
					+ HistoryInfoConstants.KEY_WORDS + " text DEFAULT null;");
			db.execSQL("ALTER TABLE " + HistoryInfoConstants.TABLE_NAME + " ADD "
					+ HistoryInfoConstants.RECOGNIZE_STAT + " text DEFAULT -1;");
			// Runs after the ALTER, overriding the -1 default just given to existing rows with
			// '0', which RecognizeStat names RECOGNIZED.
			db.execSQL("update " + HistoryInfoConstants.TABLE_NAME + " set "
					+ HistoryInfoConstants.RECOGNIZE_STAT  +" ='0'" );
		}
	}
}
