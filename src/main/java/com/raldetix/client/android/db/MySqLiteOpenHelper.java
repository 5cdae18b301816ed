/*
 * Opens the local SQLite database that holds a push history table. The table is created on first
 * use, and a version-1 database gets the URL column added when it is upgraded.
 */
package com.raldetix.client.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySqLiteOpenHelper extends SQLiteOpenHelper
{
    private static final String DB_NAME = "raldetix_data.db";

    private static final int DB_VERSION = 2;

    public static final String PUSH_HISTORY_TABLENAME = "PUSHHISTORY";

    public static final String PUSH_HISTORY_COLUMNS[] = { "_id", "PUSHTIME", "PUSHTITLE", "PUSHMESSAGE", "PUSHURL" };

    // PUSHURL column and closing parenthesis are appended in onCreate
    private static final String CREATE_PUSH_HISTORY_TABLE = "create table " + PUSH_HISTORY_TABLENAME
            + " (" + PUSH_HISTORY_COLUMNS[0]
            + " integer not null primary key autoincrement, " + PUSH_HISTORY_COLUMNS[1]
            + " DATETIME, " + PUSH_HISTORY_COLUMNS[2]
            + " varchar(255), " + PUSH_HISTORY_COLUMNS[3]
            + " varchar(255)";


    public MySqLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }
    public MySqLiteOpenHelper(Context context)
    {
    	super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Appends the fifth column and the closing parenthesis, so a fresh install gets the same
        // five columns that a version-1 database reaches after onUpgrade.
        db.execSQL(CREATE_PUSH_HISTORY_TABLE + ", " + PUSH_HISTORY_COLUMNS[4] + " varchar(255)" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // A version-1 table lacks PUSHURL, so the column is added here; any other old version is
        // left unchanged.
        if (oldVersion == 1)
        {
            db.execSQL("ALTER TABLE " + PUSH_HISTORY_TABLENAME + " ADD " + PUSH_HISTORY_COLUMNS[4] + " varchar(255)");
        }
    }
}
