/*
 * Records each incoming push notification as a row in the PUSHHISTORY table. IntentService hands
 * every intent to onHandleIntent on a worker thread, one at a time, so the database open, insert
 * and close run off the main thread and in sequence. The stored link comes from the extras JSON:
 * its url key first, then its imageId key, otherwise null.
 */
package com.raldetix.client.android.yiyouhui.jpush;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.raldetix.client.android.yiyouhui.db.DBUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HandlePushReceiveService extends IntentService {
	public HandlePushReceiveService() {
		super("HandleReceiveService");
		Log.d("Test", "receive push");
	}

	public HandlePushReceiveService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		savePushMessageToDB(this.getApplicationContext(), intent.getExtras());

	}

	private void savePushMessageToDB(Context context, Bundle bundle) {
		String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
		String content = bundle.getString(JPushInterface.EXTRA_ALERT);
		String url = getPushUrl(bundle);
		// An imageId is stored in the same column only when no url key is present, so if both keys
		// exist the url wins.
		if(url == null) {
			String str = getImageId(bundle);
			if(str != null) {
				url = str;
			}
		}
		// The timestamp is the device's local time when the service handles the intent, not when
		// the push was sent.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String msgdate = formatter.format(new Date());
		ContentValues values = new ContentValues();
		// Column index 0 is never filled here; indices 1 to 4 receive the time, the title, the
		// alert text and the link, in that order.
		values.put(DBUtil.PUSH_HISTORY_COLUMNS[1], msgdate);
		values.put(DBUtil.PUSH_HISTORY_COLUMNS[2], title);
		values.put(DBUtil.PUSH_HISTORY_COLUMNS[3], content);
		values.put(DBUtil.PUSH_HISTORY_COLUMNS[4], url);
		SQLiteDatabase db = DBUtil.getDB(context);
		DBUtil.insertData(db, "PUSHHISTORY", values);
		// Closed right after the single insert, so each push opens and closes its own connection.
		DBUtil.closeDB(db);

	}

	/**
	 * Returns null in three cases: there is no extras string, the JSON cannot be parsed (the stack
	 * trace is printed), or the url key is absent.
	 */
	private String getPushUrl(Bundle bundle) {
		String data = bundle.getString(JPushInterface.EXTRA_EXTRA);
		if (data == null) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(data);
			if (object.has("url")) {
				return object.getString("url");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	private String getImageId(Bundle bundle) {
		String data = bundle.getString(JPushInterface.EXTRA_EXTRA);
		if (data == null) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(data);
			if (object.has("imageId")) {
				return object.getString("imageId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}
