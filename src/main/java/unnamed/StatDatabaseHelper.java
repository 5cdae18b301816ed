/*
 * Opens the version-1 stat.db file and creates its one stat table of autoincrement ids and message
 * text; an upgrade drops that table and rebuilds it empty.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class StatDatabaseHelper extends SQLiteOpenHelper {
	
	StatDatabaseHelper(Context context) {
		
		super(context, "stat.db", null, 1);		
		Logger.log("DatabaseHelper", "database helper init");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL("create table stat(_id integer primary key autoincrement, msg text)");
		Logger.log("DatabaseHelper", "table:statcreated");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {

		// Every stored message is lost here, and the version numbers passed in are not checked.
		db.execSQL("drop table if exists stat");
		Logger.log("DatabaseHelper", "table:stat dropped");
		onCreate(db);
	}
}
