/*
 * Each report call adds one event to the DbConnector store and then posts every stored event in
 * one request on a new thread. Events not yet cleared are therefore sent again with the next
 * report.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Rich push events (5 shown, 2 action opened) are stored in DbConnector and posted to reportUrl;
 * RpPostRspReceiver empties the store when the server answers "success".
 */
public final class RichPushStats {
	/**
	 * Read once when the class loads, so the system property must be set before the class is first
	 * used.
	 */
	public static String reportUrl = System.getProperty("hpns.push.host", "http://push.example")
			+ "/advertisement/report.php";
	/** 1 once the push server gave a token index, -1 when its answer had none. */
	public static int indexState = 0;

	public static void report(Context context, int adId, int seq, int event) {
		DbConnector db = DbConnector.getInstance(context);
		// One event is stored as "adId_seq_event_seconds": report(ctx, 7, 3, 5) at second 1000
		// stores "7_3_5_1000".
		db.insertMessage(adId + "_" + seq + "_" + event + "_" + System.currentTimeMillis() / 1000);
		StringBuilder events = new StringBuilder();
		Cursor cursor = db.queryMessages();
		while (cursor.moveToNext()) {
			// Column 1 holds the event text, and each event is followed by ';', so two stored
			// events a and b are sent as "a;b;".
			events.append(cursor.getString(1)).append(';');
		}
		cursor.close();
		List params = new ArrayList(2);
		params.add(new BasicNameValuePair("index", RichPushUtil.prefs(context).getString("index", "")));
		params.add(new BasicNameValuePair("events", events.toString()));
		new HttpPostThread(context, reportUrl, params).start();
	}

	/** Whether a rich push still waits to be shown. */
	public static void setPending(Context context, boolean pending) {
		RichPushUtil.prefs(context).edit().putBoolean("pending", pending).commit();
	}

	public static void markIndexReceived() {
		indexState = 1;
	}

	public static void markIndexFailed() {
		indexState = -1;
	}
}
