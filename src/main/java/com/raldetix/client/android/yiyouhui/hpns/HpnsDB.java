/*
 * Keeps pushed messages in one table of a single SQLite file, shared through one lazily created
 * instance for the whole process. Callers get the instance with getInstance, then query, insert,
 * delete or mark rows read, and the query and write methods here all ask for a writable database.
 * The nested helper creates the table on first open and seeds it with one welcome row. On a
 * version change it drops and recreates the table, so stored messages are lost. close shuts the
 * helper and clears the instance, so the next getInstance builds a new one.
 */
package com.raldetix.client.android.yiyouhui.hpns;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.R;

/**
 * 推送消息的数据库封装。 Version 1
 */
public class HpnsDB {
	public static final String TABLE_NAME = "message";
	private static final String TAG = HpnsDB.class.getSimpleName();
	/**
	 * Passed to the helper; raising it makes onUpgrade drop and recreate the table.
	 */
	public static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "push.db";
	public static final String KEY_ID = "_id";
	public static final String KEY_MSGID = "msgid";
	public static final String KEY_URL = "url";
	public static final String KEY_MSG = "msg";
	public static final String KEY_TYPE = "type";
	public static final String KEY_TIME = "time";
	public static final String KEY_READ = "read";

	/**
	 * Set by getInstance and cleared only by close; its helper keeps the Context from the call
	 * that created it.
	 */
	private static HpnsDB sInstance = null;
	private DatabaseHelper mOpenHelper = null;

	private HpnsDB(Context context) {
		mOpenHelper = new DatabaseHelper(context);
	}

	/**
	 * Synchronized so two threads calling at once can't both build an instance; while one exists,
	 * the context of later calls is ignored.
	 */
	public synchronized static HpnsDB getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new HpnsDB(context);
		}
		return sInstance;
	}

	public SQLiteOpenHelper getSQLiteOpenHelper() {
		return mOpenHelper;
	}

	/**
	 * The first call on a new helper creates the file, which runs onCreate and inserts the welcome
	 * row.
	 */
	public SQLiteDatabase getDb(boolean writeable) {
		return writeable ? mOpenHelper.getWritableDatabase()
				: mOpenHelper.getReadableDatabase();
	}

	/**
	 * After the first call sInstance is null, so a second call does nothing.
	 */
	public void close() {
		if (sInstance != null) {
			mOpenHelper.close();
			sInstance = null;
		}
	}

	/**
	 * 查询所有的推送消息
	 * 
	 * @return Cursor
	 */
	public Cursor queryAll() {
		Cursor cursor = null;
		// Newest rows first by descending _id; the caller owns the returned cursor.
		cursor = getDb(true).query(TABLE_NAME, null, null, null, null, null,
				" _id desc");
		return cursor;
	}

	/**
	 * 查询未读的推送消息
	 * 
	 * @return Cursor
	 */
	public Cursor queryNotRead() {
		Cursor cursor = null;
		// Matches rows never marked read, since read defaults to 0 and setRead writes 1.
		cursor = getDb(true).query(TABLE_NAME, null, " read = 0 ", null, null,
				null, " _id desc");
		return cursor;
	}

	/**
	 * 插入推送消息
	 * 
	 * @param msgid
	 *            系统消息id
	 * @param msg
	 *            系统消息内容
	 * @return 成功返回record id
	 */
	public long insert(int msgid, String msg) {
		SQLiteDatabase db = getDb(true);
		ContentValues cv = new ContentValues();
		cv.put(KEY_MSGID, msgid);
		cv.put(KEY_MSG, msg);
		// Returns the new row id, or -1 if SQLite rejects the insert; columns not given take their
		// defaults, so time is 0 and read is 0.
		return db.insert(TABLE_NAME, null, cv);
	}

	public long insert(ContentValues cv) {
		SQLiteDatabase db = getDb(true);
		return db.insert(TABLE_NAME, null, cv);
	}

	/**
	 * 删除推送消息
	 * 
	 * @param listId
	 *            ID
	 */
	public void delete(long listId) {
		SQLiteDatabase db = getDb(true);
		String where = KEY_ID + "=?";
		// The id is bound as an argument rather than concatenated into the where clause.
		String[] whereValue = { Long.toString(listId) };
		db.delete(TABLE_NAME, where, whereValue);
	}

	/**
	 * 更新推送消息
	 * 
	 * @param id
	 *            ID
	 * @param Title
	 *            标题
	 */
	public void update(int id, String Title) {
		SQLiteDatabase db = getDb(true);
		String where = KEY_ID + "=?";
		String[] whereValue = { Integer.toString(id) };
		ContentValues cv = new ContentValues();
		db.update(TABLE_NAME, cv, where, whereValue);
	}

	/**
	 * 设置通知已读
	 * 
	 * @param listId
	 */
	public void setRead(long listId) {
		SQLiteDatabase db = getDb(true);
		String where = KEY_ID + "=?";
		String[] whereValue = { Long.toString(listId) };
		ContentValues cv = new ContentValues();
		// INTEGER column affinity stores "1" as the number 1, which the read = 0 filter in
		// queryNotRead then excludes.
		cv.put(KEY_READ, "1");
		db.update(TABLE_NAME, cv, where, whereValue);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private Context mContext;

		public DatabaseHelper(Context HpnsDBcontext) {
			super(HpnsDBcontext, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = HpnsDBcontext;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Create Database.");
			// With time and read defaulting to 0, a row inserted without them shows as unread and
			// dated at the epoch.
			db.execSQL("create table " + TABLE_NAME + "(" + KEY_ID
					+ " integer primary key autoincrement, " + KEY_MSGID
					+ " integer, " + KEY_URL + " text, " + KEY_TYPE + " text, "
					+ KEY_TIME + " LONG DEFAULT 0, " + KEY_READ
					+ " INTEGER DEFAULT 0, " + KEY_MSG + " text)");

			Log.i("hpnsDemo", "table:" + TABLE_NAME + "created");
			initData(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "Upgrade Database.");
			// Drops every stored message instead of migrating; onCreate then rebuilds the table
			// and puts the welcome row back.
			db.execSQL("drop table if exists " + TABLE_NAME);
			onCreate(db);
		}

		/**
		 * 首次安装或升级时生成一条
		 * 
		 * @param db
		 */
		private void initData(SQLiteDatabase db) {
			ContentValues cv = new ContentValues();
			// The welcome row has type team and leaves read at 0, so it starts unread; its URL is
			// the first host entry plus the welcome path.
			cv.put(KEY_TIME, System.currentTimeMillis());
			cv.put(KEY_MSG, mContext.getString(R.string.hpns_new_msg_content_welcome));
			cv.put(KEY_TYPE, HpnsMessageList.MsgType.HPNS_MSG_TYPE_TEAM);
			cv.put(KEY_URL, HostConfig.HOST_WAITER[0] + HostConfig.HPNS_MSG_WELCOME);
			db.insert(TABLE_NAME, null, cv);
		}
	}

}
