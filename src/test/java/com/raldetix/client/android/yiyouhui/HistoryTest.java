/*
 * Tests photo and scan history. Records are written the way the app writes them, through
 * HistoryUtil.saveHistoryByUser or the DECODE_SUCCESS broadcast. The day list, one day's list, the
 * history group and the cloud sync are then driven through their screens and checked against the
 * camera_history table, the history content provider and the local server. Background work is
 * awaited with waitFor. A sync counts as finished when HistoryUtil.sIsFinishSync is set and the
 * per-guid mark in preferences has grown. Helpers used by FavoriteTest are static. Each test dates
 * its records a different number of days back, so their days never share a row.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.db.DBUtil;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants;
import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.model.HistoryCloud;
import com.raldetix.client.android.yiyouhui.util.HistoryUtil;
import com.raldetix.client.android.yiyouhui.util.ImageUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.stubserver.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Photo history by day, one day's records, cloud sync, re-upload, the history group. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {

	/**
	 * Milliseconds in one day: 24 * 60 * 60 * 1000.
	 */
	static final long DAY = 86400000L;
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void settingsHistoryShowsDaysWithCountsPagesAndOpensADay() throws Exception {
		long now = System.currentTimeMillis();
		// Two photos today and one on each of the 20 days before give 21 days: the first page
		// shows 20 of them, and a swipe left brings the 21st.
		savePhoto(now, null, 0);
		savePhoto(now - 1000, null, 0);
		for (int d = 1; d <= 20; d++) {
			savePhoto(now - d * DAY, null, 0);
		}
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.more_history).performClick();
		HistoryResultMainActivity days = Robolectric.buildActivity(HistoryResultMainActivity.class,
				shadowOf(setting).getNextStartedActivity()).setup().get();
		ListView list = days.findViewById(R.id.list);
		assertEquals(20, rows(list));
		View today = list.getChildAt(0);
		assertEquals(HistoryUtil.dateFormat(now, app), text(today, R.id.text_date));
		// Today's row counts both of today's photos.
		assertEquals("( 2 )", text(today, R.id.text_count));
		// The row's image is a different bitmap from the default, so a picture from the day's
		// photos is shown.
		assertNotSame(ImageUtil.getDefaultHistoryMap(app), bitmap(today, R.id.image));
		list.performItemClick(today, 0, 0);
		Intent day = shadowOf(days).getNextStartedActivity();
		assertEquals(ImageHistoryActivity.class.getName(), day.getComponent().getClassName());
		// The day is handed over as the formatDate string under history_date, the same form
		// openDay uses.
		assertEquals(HistoryUtil.formatDate(now, app), day.getStringExtra("history_date"));
		// Turns to the next page, which holds only the oldest day.
		swipeLeft(list);
		assertEquals(1, rows(list));
	}

	@Test
	public void eachFilterShowsOnlyItsKindAndARecordOpens() throws Exception {
		long time = System.currentTimeMillis() - 2 * DAY;
		savePhoto(time, null, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// One photo plus an EAN-13 scan and a QR scan, one and two ms later, give three records on
		// the same day.
		scan(main, "EAN_13", "6901234567892", time + 1);
		scan(main, "QR_CODE", "http://example.invalid/qr", time + 2);
		// Scans are stored in the background, so the test waits for all three rows.
		waitFor(() -> count("select * from camera_history") == 3);
		ImageHistoryActivity day = openDay(time);
		ListView list = day.findViewById(R.id.image_history_listView);
		assertEquals(3, rows(list));
		// filters and kinds pair up by index: each filter button leaves one row whose type label
		// is the matching string.
		int[] filters = { R.id.image_history_taked, R.id.image_history_barcode, R.id.image_history_dimension };
		int[] kinds = { R.string.image_history_taked, R.string.image_history_barcode, R.string.image_history_dimension };
		for (int i = 0; i < filters.length; i++) {
			day.findViewById(filters[i]).performClick();
			assertEquals(1, rows(list));
			assertEquals(app.getString(kinds[i]), text(row(list, 0), R.id.image_history_listview_item_type));
		}
		// Selects the barcode filter again, then drains the started activities so that the next
		// one read comes from the row click.
		day.findViewById(R.id.image_history_barcode).performClick();
		while (shadowOf(day).getNextStartedActivity() != null) {
		}
		list.performItemClick(row(list, 0), 0, 0);
		// A barcode record opens a page whose URL carries the code as bc=.
		assertTrue(shadowOf(day).getNextStartedActivity().getStringExtra("url").contains("bc=6901234567892"));
	}

	@Test
	public void longPressDeletesAPhotoHereAndAtTheServer() throws Exception {
		long shot = System.currentTimeMillis() - 4 * DAY;
		// The photo is uploaded first and then saved locally with the returned photo id, so the
		// local record and the server copy are linked.
		String photoId = upload(PreferenceHelper.getGUID(app), shot);
		savePhoto(shot, photoId, 0);
		ImageHistoryActivity day = openDay(shot);
		ListView list = day.findViewById(R.id.image_history_listView);
		deleteFirst(list);
		assertEquals(0, rows(list));
		// The local row holding the photo id in COLUMN6 is gone at once; the server's deletion is
		// waited for afterwards.
		assertEquals(0, count("select * from camera_history where COLUMN6 = '" + photoId + "'"));
		waitFor(() -> HostedApp.server().photos().get(photoId).deleted);
	}

	@Test
	public void deleteWhileOfflineRemovesThePhotoHereForGood() throws Exception {
		long shot = System.currentTimeMillis() - 6 * DAY;
		String photoId = upload(PreferenceHelper.getGUID(app), shot);
		savePhoto(shot, photoId, 0);
		// Keeps the first server host so the finally block can restore it for later tests.
		String host = HostConfig.HOST_WAITER[0];
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is marked disconnected and the host points at port 1 on the local machine,
		// so the delete cannot reach the server.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0,
				false, android.net.NetworkInfo.State.DISCONNECTED));
		HostConfig.HOST_WAITER[0] = "http://127.0.0.1:1";
		try {
			ImageHistoryActivity day = openDay(shot);
			deleteFirst((ListView) day.findViewById(R.id.image_history_listView));
			// Gives any background request half a second to fail before the host is restored.
			Thread.sleep(500);
		} finally {
			HostConfig.HOST_WAITER[0] = host;
		}
		// The server still holds the photo, yet after the next sync the local record must stay
		// deleted.
		assertFalse(HostedApp.server().photos().get(photoId).deleted);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0,
				true, android.net.NetworkInfo.State.CONNECTED));
		String guid = PreferenceHelper.getGUID(app);
		// The per-guid long in preferences is the sync mark; a larger value after the day is
		// reopened shows that a new sync has run.
		long mark = PreferenceHelper.getLong(app, guid, 0L);
		// Lets any sync already running finish, so the later wait sees a new one.
		waitFor(() -> HistoryUtil.sIsFinishSync);
		ImageHistoryActivity again = openDay(shot);
		waitFor(() -> PreferenceHelper.getLong(app, guid, 0L) > mark && HistoryUtil.sIsFinishSync);
		assertEquals(0, rows((ListView) again.findViewById(R.id.image_history_listView)));
		assertEquals(0, count("select * from camera_history where COLUMN6 = '" + photoId + "'"));
	}

	@Test
	public void secondDevicesHistoryAppearsAfterLoginWithItsThumbnail() throws Exception {
		String name = "h" + System.nanoTime();
		String guid = register(name);
		long shot = System.currentTimeMillis() - 3 * DAY;
		// The photo is uploaded for the new user before this device logs in, so only the sync
		// after login can bring it here.
		String photoId = upload(guid, shot);
		login(Robolectric.buildActivity(LoginActivity.class).setup().get(), name);
		// A mark above 0 shows that the first sync after login has completed.
		waitFor(() -> PreferenceHelper.getLong(app, guid, 0L) > 0 && HistoryUtil.sIsFinishSync);
		HistoryResultMainActivity days = Robolectric.buildActivity(HistoryResultMainActivity.class).setup().get();
		ListView list = days.findViewById(R.id.list);
		View row = list.getChildAt(0);
		assertEquals(HistoryUtil.dateFormat(shot, app), text(row, R.id.text_date));
		assertEquals("( 1 )", text(row, R.id.text_count));
		// The day's thumbnail is fetched from the server into the file the list reads.
		File thumbnail = new File(ImageUtil.getOriginPath(app), String.valueOf(shot));
		// Done once the file is as long as the server's copy of the picture.
		waitFor(() -> thumbnail.length() == HostedApp.server().photos().get(photoId).data.length);
	}

	@Test
	public void syncWithNothingNewKeepsTheDayAsItIs() throws Exception {
		long shot = System.currentTimeMillis() - 8 * DAY;
		String guid = PreferenceHelper.getGUID(app);
		// The record is linked to a photo the server holds, so the sync finds nothing new.
		savePhoto(shot, upload(guid, shot), 0);
		waitFor(() -> HistoryUtil.sIsFinishSync);
		openDay(shot);
		// The first openDay starts a sync that sets the mark; the second openDay must raise the
		// mark again without adding or dropping rows.
		waitFor(() -> PreferenceHelper.getLong(app, guid, 0L) > 0 && HistoryUtil.sIsFinishSync);
		long mark = PreferenceHelper.getLong(app, guid, 0L);
		int all = count("select * from camera_history");
		ImageHistoryActivity day = openDay(shot);
		waitFor(() -> PreferenceHelper.getLong(app, guid, 0L) > mark && HistoryUtil.sIsFinishSync);
		assertEquals(all, count("select * from camera_history"));
		assertEquals(1, rows((ListView) day.findViewById(R.id.image_history_listView)));
	}

	@Test
	public void emptyHistoryShowsNoDayAndNoPages() throws Exception {
		// No records were saved in this test, so the day list opens with no rows.
		HistoryResultMainActivity days = Robolectric.buildActivity(HistoryResultMainActivity.class).setup().get();
		ListView list = days.findViewById(R.id.list);
		assertEquals(0, rows(list));
		swipeLeft(list);
		// Swiping on an empty list shows the end-of-pages toast and stays empty.
		assertEquals("已经加载到最后一页", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(list));
	}

	@Test
	public void fullLastPageOfADayDoesNotTurnToAnEmptyPage() throws Exception {
		long time = System.currentTimeMillis() - 10 * DAY;
		// Exactly 20 records, one full page: the swipe must show the end toast and keep the 20
		// rows instead of turning to an empty page.
		for (int i = 0; i < 20; i++) {
			savePhoto(time + i, null, 0);
		}
		ImageHistoryActivity day = openDay(time);
		ListView list = day.findViewById(R.id.image_history_listView);
		swipeLeft(list);
		assertEquals("已经加载到最后一页", ShadowToast.getTextOfLatestToast());
		assertEquals(20, rows(list));
	}

	@Test
	public void historyGroupShowsTheDaysADayAndARecord() throws Exception {
		long shot = System.currentTimeMillis() - 40 * DAY;
		String page = HostedApp.server().getBaseUrl() + "/raldetix3/barcodeSearch.html?bc=group";
		HistoryCloud cloud = photo(shot, "p" + shot, 0);
		// The record's target page is what the record screen later gets as its "url" extra.
		cloud.setToUrl(page);
		HistoryUtil.saveHistoryByUser(app, cloud);
		HistoryGroupActivity group = Robolectric.buildActivity(HistoryGroupActivity.class).setup().get();
		// HistoryGroupActivity switches its screens through its LocalActivityManager, so the
		// looper is idled after each step before getCurrentActivity is read.
		ShadowLooper.idleMainLooper();
		assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof HistoryResultMainActivity);
		// launchActivity opens the day inside the group instead of as a separate activity.
		HistorySingleDayActivity.launchActivity(group, HistoryUtil.formatDate(shot, app));
		ShadowLooper.idleMainLooper();
		HistorySingleDayActivity single = (HistorySingleDayActivity) group.getLocalActivityManager().getCurrentActivity();
		GridView grid = single.findViewById(R.id.grid);
		assertEquals(1, grid.getCount());
		grid.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		HistoryShowView show = (HistoryShowView) group.getLocalActivityManager().getCurrentActivity();
		assertEquals(page, show.getIntent().getStringExtra("url"));
		// Back on the record screen returns to the day inside the group.
		show.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof HistorySingleDayActivity);
	}

	@Test
	public void failedPhotoIsUploadedAgainFromItsDay() throws Exception {
		long shot = System.currentTimeMillis() - 42 * DAY;
		// The photo is saved with upload state 1 and no photo id.
		HistoryUtil.saveHistoryByUser(app, photo(shot, null, 1));
		// The scan takes the photo's history number, so the photo and the scan share one _id
		// across the two tables.
		scanned(shot - 1, historyId(shot));
		Intent intent = new Intent(app, HistorySingleDayActivity.class).putExtra("one_day", HistoryUtil.formatDate(shot, app));
		HistorySingleDayActivity single = Robolectric.buildActivity(HistorySingleDayActivity.class, intent).setup().get();
		View item = ((GridView) single.findViewById(R.id.grid)).getChildAt(0);
		// The long press is consumed and brings up the item's upload button.
		assertTrue(item.performLongClick());
		item.findViewById(R.id.upload).performClick();
		// The server counts photos by their shootingtime field; exactly one upload must arrive.
		waitFor(() -> count(HostedApp.server(), shot) == 1);
		// The provider row then gets a photo id and cloud_stat 0.
		waitFor(() -> {
			Cursor c = app.getContentResolver().query(HistoryInfoConstants.CONTENT_URI,
					new String[] { "cloud_stat" }, "date = " + shot + " and photo_id is not null", null, null);
			boolean done = c.moveToFirst() && c.getInt(0) == 0;
			c.close();
			return done;
		});
		// The scanned code of the day keeps its own state.
		assertEquals(1, count("select * from camera_history where DATEINSTAMP = '" + (shot - 1) + "' and COLUMN4 = 'TEXT'"));

		// The server's answer to an upload it could not take (ec 1) is a failure.
		ShadowToast.reset();
		// The toasts are reset first, so the toast read afterwards can only come from this reply.
		single.receiveFilish("{\"ec\":1,\"es\":\"No image\"}".getBytes(), 0, HistorySingleDayActivity.HTTP_LISTENER_FOR_UPLOAD);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.error_on_upload_history), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void photoWhoseFileIsGoneLeavesBothTablesAndTheDaysScanStays() throws Exception {
		long shot = System.currentTimeMillis() - 46 * DAY;
		// The photo's picture file is removed before any history screen opens.
		savePhoto(shot, null, 1);
		scanned(shot - 1, historyId(shot));
		Cursor c = app.getContentResolver().query(HistoryInfoConstants.CONTENT_URI,
				new String[] { "original_path" }, "date = " + shot, null, null);
		assertTrue(c.moveToFirst());
		assertTrue(new File(c.getString(0)).delete());
		c.close();
		// Opening the day list makes the app notice the missing file and drop the record.
		Robolectric.buildActivity(HistoryResultMainActivity.class).setup();
		waitFor(() -> count("select * from camera_history where DATEINSTAMP = '" + shot + "'") == 0);
		// The scan one ms earlier, holding the same number, stays.
		assertEquals(1, count("select * from camera_history where DATEINSTAMP = '" + (shot - 1) + "'"));
	}

	@Test
	public void twoSyncsAtOnceKeepOneRecordOfAPhoto() throws Exception {
		String guid = register("two" + System.nanoTime());
		String photoId = upload(guid, System.currentTimeMillis() - 48 * DAY);
		// The sync URL is the host followed by HISTORY_SYNC_HOST, formatted with 0 and the guid.
		String url = String.format(HostConfig.HOST_WAITER[0] + HostConfig.HISTORY_SYNC_HOST, 0, guid);
		// Two syncs started back to back on one URL; the provider must end with one row for the
		// photo, not two.
		HistoryUtil.syncHistoryCloud(app, url);
		HistoryUtil.syncHistoryCloud(app, url);
		waitFor(() -> HistoryUtil.sIsFinishSync);
		// An extra half second lets a later sync finish its writes after the flag is set.
		Thread.sleep(500);
		Cursor c = app.getContentResolver().query(HistoryInfoConstants.CONTENT_URI, null, "photo_id = ?",
				new String[] { photoId }, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void deleteInADayOfTheHistoryGroupRemovesTheRecordHereAndAtTheServer() throws Exception {
		Steps.login(app);
		long shot = System.currentTimeMillis() - 44 * DAY;
		String photoId = upload(PreferenceHelper.getGUID(app), shot);
		savePhoto(shot, photoId, 0);
		// A second record without a photo id sits next to it. Grid item 1 is the uploaded photo,
		// whose deletion the server must see.
		savePhoto(shot + 1, null, 1);
		Intent intent = new Intent(app, HistorySingleDayActivity.class).putExtra("one_day", HistoryUtil.formatDate(shot, app));
		HistorySingleDayActivity single = Robolectric.buildActivity(HistorySingleDayActivity.class, intent).setup().get();
		GridView grid = single.findViewById(R.id.grid);
		View item = grid.getChildAt(1);
		assertTrue(item.performLongClick());
		item.findViewById(R.id.delete).performClick();
		// The grid shrinks once the delete has completed in the background.
		waitFor(() -> grid.getCount() == 1);
		assertTrue(HostedApp.server().photos().get(photoId).deleted);
		assertEquals(0, count("select * from camera_history where COLUMN6 = '" + photoId + "'"));
		assertEquals(app.getString(R.string.success_on_delete_history), ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- through the app

	/**
	 * A photo record as ImageUploadActivity keeps it: the picture on the SD card, then the history
	 * rows.
	 */
	private HistoryCloud photo(long date, String photoId, int uploadStat) throws Exception {
		// setImageUrl takes the path where saveImageToSD wrote the JPEG, so the record points at a
		// real file that the screens can read.
		HistoryCloud cloud = new HistoryCloud();
		cloud.setType(1);
		cloud.setTypeName(app.getString(R.string.image_history_taked));
		cloud.setDate(String.valueOf(date));
		cloud.setData(jpeg());
		// The image id follows the date, so each record's id is distinct.
		cloud.setImageId("i" + date);
		cloud.setPhotoId(photoId);
		cloud.setUploadStat(uploadStat);
		cloud.setImageUrl(ImageUtil.saveImageToSD(app, cloud));
		return cloud;
	}

	private void savePhoto(long date, String photoId, int uploadStat) throws Exception {
		HistoryUtil.saveHistoryByUser(app, photo(date, photoId, uploadStat));
	}

	/** The history row of the photo shot at this time. */
	private long historyId(long shot) {
		// Expects one record at that exact time; the assertion fails if there is none.
		Cursor c = app.getContentResolver().query(HistoryInfoConstants.CONTENT_URI,
				new String[] { "_id" }, "date = " + shot, null, null);
		assertTrue(c.moveToFirst());
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/**
	 * A code scanned at this time, as MainActivity keeps it: a camera_history row alone. The two
	 * tables number their rows apart; this row takes the given number.
	 */
	private void scanned(long time, long id) {
		// Any camera_history row already holding that number is moved out of the way by adding
		// 100000, and the scan is then inserted under it.
		SQLiteDatabase db = DBUtil.getDB(app);
		db.execSQL("update camera_history set _id = _id + 100000 where _id = ?", new Object[] { id });
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("TYPE", 3);
		values.put("COLUMN4", "TEXT");
		values.put("DATA", HistoryUtil.formatDate(time, app));
		values.put("DATEINSTAMP", String.valueOf(time));
		DBUtil.insertData(db, "camera_history", values);
		DBUtil.closeDB(db);
	}

	/** A code decoded by the camera: the broadcast CaptureActivity sends to MainActivity. */
	private void scan(MainActivity main, String format, String text, long time) {
		// The extras mirror the broadcast the camera sends: format, text, type, the formatted time
		// and the raw time stamp.
		main.sendBroadcast(new Intent("DECODE_SUCCESS").putExtra("resultName", format).putExtra("resultText", text)
				.putExtra("resultFormat", format).putExtra("resultType", "TEXT")
				.putExtra("resultTime", HistoryUtil.formatDate(time, main))
				.putExtra("resultTimeStamp", String.valueOf(time)));
		// The receiver runs on the main looper, so the looper is idled before returning.
		ShadowLooper.idleMainLooper();
	}

	private ImageHistoryActivity openDay(long time) {
		// Opens one day's list the way the day list does, with the formatDate string under
		// history_date.
		Intent intent = new Intent(app, ImageHistoryActivity.class).putExtra("history_date", HistoryUtil.formatDate(time, app));
		return Robolectric.buildActivity(ImageHistoryActivity.class, intent).setup().get();
	}

	private static void deleteFirst(ListView list) {
		// The long press is consumed: the row's click does not also open the record.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirm button's delete is posted to the main looper, so it is run before the caller
		// checks the rows.
		ShadowLooper.idleMainLooper();
	}

	static String register(String name) throws Exception {
		// Registers through the server's executor action; the guid in the reply is the new user's
		// id.
		return new JSONObject(get("/yipai/executor.action?cmd=CMD1014&action=add&name=" + name + "&password=secret"))
				.getString("guid");
	}

	/** Signs in on the login screen as the user would. */
	static void login(LoginActivity login, String name) throws Exception {
		((EditText) login.findViewById(R.id.login_username).findViewById(R.id.edittext)).setText(name);
		((EditText) login.findViewById(R.id.login_password).findViewById(R.id.edittext)).setText("secret");
		login.findViewById(R.id.login).performClick();
		// Login is done once the screen finishes; waitFor fails the test if that never happens.
		waitFor(login::isFinishing);
	}

	/** Another device of the same user uploads a photo shot at the given time. */
	static String upload(String guid, long shot) throws Exception {
		// A multipart body written by hand with boundary XyZ: the guid, the shootingtime, then the
		// JPEG as UploadFile.
		HttpURLConnection c = (HttpURLConnection) new URL(HostedApp.server().getBaseUrl() + "/yipai/image.gateway").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		String head = "--XyZ\r\nContent-Disposition: form-data; name=\"guid\"\r\n\r\n" + guid
				+ "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"shootingtime\"\r\n\r\n" + shot
				+ "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"UploadFile\"; filename=\"a.jpeg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n";
		try (OutputStream out = c.getOutputStream()) {
			out.write(head.getBytes("UTF-8"));
			out.write(jpeg());
			// The closing boundary ends with "--".
			out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		}
		// Reading the reply completes the request, and photo_id in the reply names the stored
		// photo; an HTTP error status throws here.
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("photo_id");
		}
	}

	static String get(String path) throws Exception {
		// A plain GET on the local server, returning the body as UTF-8 text.
		try (InputStream in = new URL(HostedApp.server().getBaseUrl() + path).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 40x30 JPEG; FavoriteTest checks for this width of 40.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 200 rounds of an idle and a 50 ms sleep, about ten seconds; the final assert
		// fails the test if the condition never became true.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	static void swipeLeft(View view) {
		long t = SystemClock.uptimeMillis();
		// DOWN at x 400 and UP at x 100, 100 ms later: a 300 px move to the left, which the lists
		// take as a turn to the next page.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
		ShadowLooper.idleMainLooper();
	}

	static int rows(ListView list) {
		// The adapter counts footer views too; they are not records, so they are subtracted.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	static View row(ListView list, int position) {
		// Builds the row from the adapter instead of reading a child, so it works for positions
		// that are not laid out.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static Bitmap bitmap(View row, int id) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
	}

	static int count(String sql) {
		// Opens the database and closes it again on every call, so counts never hold a connection
		// between steps.
		SQLiteDatabase db = DBUtil.getDB(RuntimeEnvironment.getApplication());
		Cursor c = DBUtil.queryBySQL(db, sql, null);
		int n = c.getCount();
		c.close();
		DBUtil.closeDB(db);
		return n;
	}

	private static int count(LocalServer server, long shot) {
		int n = 0;
		for (LocalServer.Photo ph : server.photos().values()) {
			// The shootingtime field is compared as text, as upload sent it.
			n += String.valueOf(shot).equals(ph.fields.get("shootingtime")) ? 1 : 0;
		}
		return n;
	}
}
