/*
 * Keeps one shared connection to the stat table: getInstance creates it once and reopens it if
 * closed, and the instance methods synchronize on the connector so inserts, queries and resets
 * don't interleave.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.Vector;

public final class DbConnector {

	private SQLiteDatabase db;
	private StatDatabaseHelper helper;
	
	private static Vector list = new Vector();
	
	private DbConnector(Context context) {

		helper = new StatDatabaseHelper(context);
		db = helper.getWritableDatabase();
		Logger.log("DbConnector", "db init");
	}

	/**
	 * Returns the stored connector, reopening its database if closed and ignoring the context; a
	 * new one is built only when the list is empty.
	 */
	public static synchronized DbConnector getInstance(Context context) {
		
		Iterator it = list.iterator();
		while (it.hasNext()) {
			
			DbConnector dbConnector = (DbConnector)it.next();
			if (!dbConnector.db.isOpen()) {
				
				dbConnector.db = dbConnector.helper.getWritableDatabase();
			}
			
			return dbConnector;
		}

		DbConnector dbConnector = new DbConnector(context);
		list.add(dbConnector);

		return dbConnector;
	}

	public synchronized long insertMessage(String msg) {		

		ContentValues values = new ContentValues();
		values.put("msg", msg);
		// Returns the new row id, or -1 if the insert fails.
		return db.insert("stat", null, values);
	}
	
	public synchronized Cursor queryMessages() {
		
		return db.query("stat",
				new String[] { "_id", "msg" },
				null, null, null, null, null);
	}
	
	public synchronized void recreateTable() {

		if (helper != null) {
			
			// Passing 0 and 0 goes straight to the helper's drop-and-create path, emptying the
			// table.
			helper.onUpgrade(db, 0, 0);
		}
	}	
}
