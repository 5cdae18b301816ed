/*
 * Keeps per-app received-message counts in the "statistics" SQLite table with columns _appId and
 * msgCount. getInstance creates one shared connector whose writable database lives in a static
 * field. The static getMsgCount uses that field too, so getInstance must be called before it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.Vector;

public final class StatisticsDb {
    private static SQLiteDatabase database;
    /**
     * Holds at most one connector; getInstance only ever reads the first element.
     */
    private static Vector instances = new Vector();
    private DbHelper helper;

    private StatisticsDb(Context context) {
        this.helper = new DbHelper(context);
        database = this.helper.getWritableDatabase();
        Logger.debug("DbConnector", "PN statistics | db init");
    }

    public static synchronized int getMsgCount(String appId) {
        Cursor cursor = database.query("statistics", new String[]{"_appId", "msgCount"}, "_appId = ?", new String[]{appId}, null, null, null);
        // Returns -1 when no row matches the app id.
        int msgCount = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("msgCount")) : -1;
        Logger.debug("DbConnector", "PN statistics |  getCount get count : " + msgCount);
        return msgCount;
    }

    /**
     * Later calls ignore their context and return the first connector. They reopen the shared
     * database if it has been closed.
     */
    public static synchronized StatisticsDb getInstance(Context context) {
        StatisticsDb connector;
        Iterator iterator = instances.iterator();
        if (iterator.hasNext()) {
            connector = (StatisticsDb) iterator.next();
            if (!database.isOpen()) database = connector.helper.getWritableDatabase();
        } else {
            connector = new StatisticsDb(context);
            instances.add(connector);
        }
        return connector;
    }

    public final synchronized long insertRecord(String appId, int msgCount) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("_appId", appId);
        contentvalues.put("msgCount", 1);
        return database.insert("statistics", null, contentvalues);
    }

    public final synchronized Cursor queryAll() {
        return database.query("statistics", new String[]{"_appId", "msgCount"}, null, null, null, null, null);
    }

    public final synchronized void upgradeTables() {
        if (this.helper != null) {
            this.helper.onUpgrade(database, 0, 0);
        }
    }

    public final synchronized void updateCount(String appId) {
        ContentValues contentvalues = new ContentValues();

        Cursor cursor = database.query("statistics", new String[]{"_appId", "msgCount"}, "_appId = ?", new String[]{appId}, null, null, null);
        // Reads the stored count and writes it back plus one, for example 4 becomes 5.
        int msgCount = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("msgCount")) + 1 : -1;
        Logger.debug("DbConnector", "PN statistics |  update get count : " + msgCount);
        contentvalues.put("_appId", appId);
        contentvalues.put("msgCount", msgCount);
        database.update("statistics", contentvalues, "_appId=?", new String[]{appId});
    }
}
