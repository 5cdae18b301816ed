/*
 * Creates and upgrades the version-5 database raldetix_data.db, which holds the PUSHHISTORY,
 * camera_history and favorites tables. onCreate builds all three for a fresh install. onUpgrade
 * applies cumulative steps keyed on the old version, so a database from an earlier version reaches
 * the current schema.
 */
package com.raldetix.client.android.yiyouhui.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySqLiteOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "raldetix_data.db";
	/**
	 * Raising this makes the framework call onUpgrade on existing installs, so each bump needs a
	 * matching step there.
	 */
	private static final int DB_VERSION = 5;
	// create table sql
	private static final String CREATE_PUSH_HISTORY_TABLE = "create table PUSHHISTORY ("
			+ DBUtil.PUSH_HISTORY_COLUMNS[0] + " integer not null primary key autoincrement, "
			+ DBUtil.PUSH_HISTORY_COLUMNS[1] + " DATETIME, " 
			+ DBUtil.PUSH_HISTORY_COLUMNS[2] + " varchar(255), "
			+ DBUtil.PUSH_HISTORY_COLUMNS[3] + " varchar(255),"
			+ DBUtil.PUSH_HISTORY_COLUMNS[4] + " varchar(255))";

	/**
	 * camera_history uses fixed generic column names written inline rather than DBUtil constants.
	 */
	private static final String CAMERA_HISTORY_TABLE = "CREATE TABLE camera_history (_id  INTEGER PRIMARY KEY AUTOINCREMENT, TYPE int, TYPENAME TEXT, GUID TEXT, COLUMN1 TEXT, COLUMN2 TEXT, COLUMN3 TEXT, COLUMN4 TEXT, COLUMN5 TEXT, COLUMN6 TEXT, COLUMN7 TEXT, COLUMN8 TEXT, COLUMN9 TEXT, COLUMN10 TEXT, DATA TEXT, DATEINSTAMP TEXT)";

	private static final String CREATE_FAVORITES_TABLE = "create table favorites ("
			+ DBUtil.FAVORITES_COLUMNS[0]
			+ " integer not null primary key autoincrement, "
			+ DBUtil.FAVORITES_COLUMNS[1]
			+ " varchar(255), "
			+ DBUtil.FAVORITES_COLUMNS[2] + " varchar(255), "
			+ DBUtil.FAVORITES_COLUMNS[3] + " varchar(255),"
			+ DBUtil.FAVORITES_COLUMNS[4] + " varchar(255),"
			+ DBUtil.FAVORITES_COLUMNS[5] + " varchar(255),"
			+ DBUtil.FAVORITES_COLUMNS[6] + " varchar(20))";

	/**
	 * Lets callers open another file name or version with the same create and upgrade logic.
	 */
	public MySqLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory cursorFactory, int version) {
		super(context, name, cursorFactory, version);
	}

	public MySqLiteOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_PUSH_HISTORY_TABLE);
		db.execSQL(CAMERA_HISTORY_TABLE);
		db.execSQL(CREATE_FAVORITES_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// The checks are separate ifs, not else-if, so an old database runs every later step; e.g.
		// version 1 adds the fifth push column, creates camera_history, then creates favorites.
		if (oldVersion < 2) {
			// alter table
			db.execSQL("ALTER TABLE PUSHHISTORY ADD "
					+ DBUtil.PUSH_HISTORY_COLUMNS[4] + " varchar(255)");
		}
		if (oldVersion < 3) {
			db.execSQL(CAMERA_HISTORY_TABLE);
		}
		if (oldVersion <= 3) {
				db.execSQL(CREATE_FAVORITES_TABLE);
		}
		// A version-4 database may or may not have favorites already: creating it succeeds if
		// absent, otherwise the SQLException leads to adding the seventh column instead.
		if (oldVersion == 4) {
			try{
			db.execSQL(CREATE_FAVORITES_TABLE);
			}catch(SQLException e){
				db.execSQL("ALTER TABLE favorites ADD "
						+ DBUtil.FAVORITES_COLUMNS[6] + " varchar(255)");
			}
		}
	}

}
