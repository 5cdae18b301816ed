/*
 * Creates and upgrades the SQLite database that holds the history table. getInstance hands out one
 * shared helper per process, and SQLiteOpenHelper calls onCreate for a fresh install or onUpgrade
 * when the stored version is below DATABASE_VERSION.
 */
package com.raldetix.client.android.yiyouhui.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RaldetixDatabaseHelper extends SQLiteOpenHelper {
	
	final static String DATABASE_NAME = "raldetix_history.db";
	final static int DATABASE_VERSION = 2;
	
	/**
	 * Guarded by the synchronized getInstance; the first caller's Context is kept for the process
	 * lifetime.
	 */
	private static RaldetixDatabaseHelper mInstance = null;
	
	private RaldetixDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized RaldetixDatabaseHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RaldetixDatabaseHelper(context);		
		} 
		return mInstance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createHistoryTable(db);
	}

	/**
	 * Every column except _id is TEXT, including the numeric status codes.
	 */
	private void createHistoryTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + HistoryResult.TABLE_NAME + " ("
				+ HistoryResult._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ HistoryResult.GUID + " TEXT,"
				+ HistoryResult.RESULT_URL + " TEXT,"
				+ HistoryResult.ORIGINAL_IMAGE_PATH + " TEXT,"
				+ HistoryResult.ORIGINAL_IMAGE_URL + " TEXT,"
				+ HistoryResult.CLOUD_STAT + " TEXT,"
				+ HistoryResult.IMAGE_CONTENT + " TEXT,"
				+ HistoryResult.PHOTO_ID + " TEXT,"
				+ HistoryResult.GROUP_DATE + " TEXT,"
				+ HistoryResult.RECOGNIZE_STAT + " TEXT,"
				+ HistoryResult.KEY_WORDS + " TEXT,"
				+ HistoryResult.DATE + " TEXT" + ");";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade, from whatever older version, runs the same three statements, which add
		// key_words and recognize_stat.
		if(oldVersion<newVersion){
			
			db.execSQL("ALTER TABLE " + HistoryResult.TABLE_NAME
					+ " ADD " + HistoryResult.KEY_WORDS + " text" + " DEFAULT null;");
			// The new column's default of -1 is overwritten by the following update.
			db.execSQL("ALTER TABLE " + HistoryResult.TABLE_NAME
					+ " ADD " + HistoryResult.RECOGNIZE_STAT + " text" + " DEFAULT -1;");
			
			// Sets recognize_stat to '0' on every row that existed before the upgrade.
			db.execSQL("update " + HistoryResult.TABLE_NAME
					+ " set " + HistoryResult.RECOGNIZE_STAT + " ='0'");
		}
	}
	

}
