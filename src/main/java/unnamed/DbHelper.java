/*
 * Creates the single-table "statistics" database at version 1. It is keyed by app id, so each app
 * has one count row, and an upgrade drops all counts.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Message counts per app id, read by StatisticsDb. */
public final class DbHelper extends SQLiteOpenHelper {

	/**
	 * Package-private: only classes in this package can open the database.
	 */
	DbHelper(Context context) {
		super(context, "statistics.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table statistics(_appId text primary key, msgCount integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		// StatisticsDb.upgradeTables resets the counts through this.
		db.execSQL("drop table if exists statistics");
		onCreate(db);
	}
}
