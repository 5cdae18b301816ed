/*
 * Drives the app's push handling by sending the broadcasts the JPush SDK would send. A
 * received-notification broadcast must add a PUSHHISTORY row. An opened-notification broadcast
 * must start a handler screen, which then starts the page the message extra names. Helpers build
 * those broadcasts, wait for the database to change, follow the application's started-activity
 * queue into real activities, and read the URL each WebView last loaded. That queue is shared
 * across the whole test, so every read must take the entries in the order they were started.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.db.DBUtil;
import com.raldetix.client.android.yiyouhui.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Push messages and the push history, delivered as the JPush SDK broadcasts them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static final String URL = "http://example.invalid/offer/24.html";
	/**
	 * The extra is JSON: a "url" key makes a tap open that page in the main screen, and an
	 * "imageId" key opens the scan result page for that image.
	 */
	private static final String URL_EXTRA = "{\"url\":\"" + URL + "\"}";
	private static final String IMAGE_EXTRA = "{\"imageId\":\"img24\"}";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void receivedPushesAreStoredAndATapOpensTheirPage() throws Exception {
		receive("Offer", URL_EXTRA);
		receive("Result", IMAGE_EXTRA);
		// Rows come back in insertion order as title and stored URL; for the image message, the
		// URL column holds the image id.
		assertEquals("[Offer " + URL + ", Result img24]", stored().toString());

		Activity main = open(URL_EXTRA);
		assertEquals(MainActivity.class, main.getClass());
		assertEquals(URL, page(main, R.id.main_webview));
		Activity result = open(IMAGE_EXTRA);
		assertEquals(ImageUploadActivity.class, result.getClass());
		assertEquals(resultPage("img24"), page(result, R.id.upload_img_myWebView));
	}

	@Test
	public void pushHistoryListsNewestFirstAndATapOpensEach() throws Exception {
		receive("Offer", URL_EXTRA);
		// The history sorts on that time, so without a gap of more than a second both rows could
		// tie and newest-first would not be fixed.
		Thread.sleep(1100); // stored times have whole seconds
		receive("Result", IMAGE_EXTRA);
		Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.more_push_history).performClick();
		Activity history = next();
		ListView list = history.findViewById(R.id.newPushHistory_pushlist);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Result", title(list, 0));
		assertEquals("Offer", title(list, 1));

		// Position 1 is the older "Offer" row, which opens the main screen; position 0 is the
		// newer image row, which opens the result page.
		list.performItemClick(null, 1, 1);
		assertEquals(URL, page(next(), R.id.main_webview));
		list.performItemClick(null, 0, 0);
		assertEquals(resultPage("img24"), page(next(), R.id.upload_img_myWebView));
	}

	@Test
	public void pushWithoutOrWithMalformedExtraIsStoredAndOpensTheHomePage() throws Exception {
		receive("Plain", null);
		receive("Broken", "not json");
		// A missing or non-JSON extra still stores the row, with a null URL.
		assertEquals("[Plain null, Broken null]", stored().toString());
		for (String extra : new String[] { null, "not json" }) {
			Activity main = open(extra);
			assertEquals(MainActivity.class, main.getClass());
			assertEquals(FileUtil.getHtmlRaldetix3Path(app) + "/bubbleNavigation.html", page(main, R.id.main_webview));
		}
		// In the history such a message has nothing to open.
		ListView list = Robolectric.buildActivity(PushHistoryActivity.class).setup().get().findViewById(R.id.newPushHistory_pushlist);
		while (shadowOf(app).getNextStartedActivity() != null) {
			// screens started before the tap (the main screen's version check) are not the tap's
		}
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private Intent broadcast(String action, String title, String extra) {
		Intent intent = new Intent(action).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, title)
				.putExtra(JPushInterface.EXTRA_ALERT, title + " text");
		if (extra != null) {
			intent.putExtra(JPushInterface.EXTRA_EXTRA, extra);
		}
		return intent;
	}

	/**
	 * Waits by polling up to 200 times at 50 ms, about ten seconds, until the row count grows; on
	 * timeout it returns silently and leaves the caller's assertions to fail.
	 */
	private void receive(String title, String extra) throws Exception {
		int before = stored().size();
		app.sendBroadcast(broadcast(JPushInterface.ACTION_NOTIFICATION_RECEIVED, title, extra));
		ShadowLooper.idleMainLooper();
		AppHost.runStartedServices();
		for (int i = 0; i < 200 && stored().size() == before; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	/** Taps the notification: the handler screen, then the screen it starts. */
	private Activity open(String extra) throws Exception {
		app.sendBroadcast(broadcast(JPushInterface.ACTION_NOTIFICATION_OPENED, "Tap", extra));
		ShadowLooper.idleMainLooper();
		Intent handler = shadowOf(app).getNextStartedActivity();
		// Class.forName on the started component lets whichever handler class was chosen be built
		// with the broadcast's own intent.
		Robolectric.buildActivity(Class.forName(handler.getComponent().getClassName()).asSubclass(Activity.class), handler).setup();
		return next();
	}

	private Activity next() throws Exception {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Implicit intents carry no component, so the package manager resolves the activity class
		// the way the system would.
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
	}

	private List<String> stored() {
		List<String> rows = new ArrayList<String>();
		SQLiteDatabase db = DBUtil.getDB(app);
		// Ordering by _id gives insertion order, which the string comparisons in the tests rely
		// on.
		Cursor c = db.rawQuery("select PUSHTITLE, PUSHURL from PUSHHISTORY order by _id", null);
		while (c.moveToNext()) {
			rows.add(c.getString(0) + " " + c.getString(1));
		}
		c.close();
		DBUtil.closeDB(db);
		return rows;
	}

	private String title(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.pushTitle)).getText().toString();
	}

	private String resultPage(String imageId) {
		return FileUtil.getHtmlRaldetix3Path(app) + "/scan_detail.html?imageId=" + imageId;
	}

	private String page(Activity activity, int webView) {
		ShadowLooper.idleMainLooper();
		// Idling first lets posted page loads run before the last loaded URL is read.
		return shadowOf((android.webkit.WebView) activity.findViewById(webView)).getLastLoadedUrl();
	}
}
