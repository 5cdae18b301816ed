/*
 * Runs the app's start-up paths under Robolectric against the hosted stub server. It covers the
 * splash's launch jobs and its choice between the guide pager and the main screen, the pager's
 * pages and exits, and the main screen's camera, buttons, back handling and version check. It also
 * feeds barcode frames from the camera preview and checks the history rows and search pages they
 * produce. Started activities are read from the application shadow's queue, background work is
 * awaited by polling while idling the main looper, and the SQLite history is read directly. Camera
 * frames are built as NV21 buffers with a code drawn by zxing, so decoding works on real pixel
 * data.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.jpush.android.api.JPushInterface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.raldetix.client.android.yiyouhui.db.DBUtil;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.util.RaldetixJavaScript;
import com.raldetix.client.android.yiyouhui.view.MyWebView;
import com.raldetix.stubserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, guide pager, main camera screen, scan. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The server is shared by all test classes, so releases, pages and statistics persist between
	 * tests.
	 */
	private final LocalServer server = HostedApp.server();

	@Test
	public void firstStartRunsTheLaunchJobsAndOpensThePager() throws Exception {
		// The timestamp makes the seeded row unique, so the later lookup by date finds only this
		// run's row.
		String stamp = String.valueOf(System.currentTimeMillis());
		ContentValues old = new ContentValues();
		old.put("guid", ContextUtil.getDeviceUuid(app));
		old.put("date", stamp);
		old.put("url", "http://result/" + stamp);
		// A history row inserted through the content provider must, after launch, be readable from
		// camera_history with the date in DATEINSTAMP and the url in COLUMN1.
		app.getContentResolver().insert(HistoryInfoConstants.CONTENT_URI, old);
		// Counted before launch, since the shared server keeps appStart statistics from earlier
		// tests.
		long starts = appStarts();

		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		AppHost.runStartedServices();
		// One second of looper time lets the splash's delayed start of the next screen run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		assertEquals(MyViewPagerActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
		assertTrue(new File(FileUtil.getPrivateDirectory(app, "html/raldetix3"), "bubbleNavigation.html").exists());
		assertEquals(ContextUtil.getDeviceUuid(app), JPushInterface.getAlias());
		assertEquals("http://result/" + stamp, queryHistory("COLUMN1", "DATEINSTAMP", stamp)[0]);
		// The appStart statistic can arrive after the other checks, so it is polled for.
		waitFor(() -> appStarts() > starts);
	}

	@Test
	public void sameVersionOpensMainAndANewVersionThePagerAgain() {
		String version = ContextUtil.getAppVersionName(app);
		// A stored apkVersionName equal to the installed version sends the launch straight to the
		// main screen.
		PreferenceHelper.setString(app, "apkVersionName", version);
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());

		// An older stored version sends the launch through the pager again, empties bubbleVersion
		// and stores the current version.
		PreferenceHelper.setString(app, "apkVersionName", "0.1");
		PreferenceHelper.setString(app, "bubbleVersion", "b1");
		assertEquals(MyViewPagerActivity.class.getName(), launch().getComponent().getClassName());
		assertEquals("", PreferenceHelper.getString(app, "bubbleVersion", null));
		assertEquals(version, PreferenceHelper.getString(app, "apkVersionName", ""));
	}

	@Test
	public void offlineLaunchAsksNoLocationAndTheSplashCloses() {
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PreferenceHelper.setString(app, "apkVersionName", ContextUtil.getAppVersionName(app));
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Pausing the splash after it has started the main screen finishes it; no GPS location
		// request may have been made.
		splash.pause();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(splash.get().isFinishing());
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void pagerHasTwoPagesWithDotsAndCloseOrALastPageSwipeOpensMain() {
		MyViewPagerActivity guide = Robolectric.buildActivity(MyViewPagerActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewPager);
		// Two pages, each with one indicator dot in dot_contain.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, ((ViewGroup) guide.findViewById(R.id.dot_contain)).getChildCount());
		pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		pager.setCurrentItem(0);
		// A left swipe on the first page only turns the page; the same swipe on the last page
		// finishes the guide and opens the main screen.
		swipeLeft(pager);
		assertFalse(guide.isFinishing());
		pager.setCurrentItem(1);
		swipeLeft(pager);
		assertTrue(guide.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

		guide = Robolectric.buildActivity(MyViewPagerActivity.class).setup().get();
		guide.findViewById(R.id.viewpager_close).performClick();
		assertTrue(guide.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Left on the last page and back: the guide shows that page still.
		ActivityController<MyViewPagerActivity> left = Robolectric.buildActivity(MyViewPagerActivity.class).setup();
		pager = (ViewPager) left.get().findViewById(R.id.viewPager);
		pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// A pause-stop-restart cycle without recreation must leave the pager on page 1.
		left.pause().stop().restart().start().resume();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void mainScreenShowsTheCameraUnderTheBubblePageAndAnswersItsButtons() {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// CameraInfo defaults to back-facing, so camera 0 is the back camera and camera 1 the
		// front one the switch can open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, front);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		MyWebView web = (MyWebView) main.findViewById(R.id.main_webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/html/raldetix3/bubbleNavigation.html"));
		// The CaptureActivity embedded in the main screen owns the open camera.
		Camera camera = capture(main).camera;
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.base_main_switch_camera).getVisibility());

		// Flash and zoom, on a camera that has them.
		Camera.Parameters p = camera.getParameters();
		// Capabilities are set on the opened camera's parameters before the clicks, so the flash
		// turns to torch and a pinch from 100 to 300 pixels apart raises zoom from 0 to 1.
		shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		p.set("zoom-supported", "true");
		p.set("max-zoom", "5");
		main.findViewById(R.id.base_main_light).performClick();
		pinch(main, 100, 300);
		ShadowLooper.idleMainLooper();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertEquals(1, camera.getParameters().getZoom());

		// Gallery pick, then "more".
		main.findViewById(R.id.base_main_left).performClick();
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The gallery result's content URI is passed on as the imgUri string extra of
		// ImageUploadActivity.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
		Intent upload = nextStarted();
		assertEquals(ImageUploadActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals("content://media/7", upload.getStringExtra("imgUri"));
		main.findViewById(R.id.base_main_more).performClick();
		assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());

		// The switch opens the front camera.
		main.findViewById(R.id.base_main_switch_camera).performClick();
		// Switching embeds a CameraActivity that opens camera id 1, the front one.
		assertTrue(main.getLocalActivityManager().getActivity("CameraActivity") != null);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void backGoesThroughWebHistoryToTheBubblePageAndTwiceExits() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MyWebView web = (MyWebView) main.findViewById(R.id.main_webview);
		// The engine's part: page loads reach the client and enter the history.
		ShadowWebView engine = shadowOf(web);
		// Client callbacks for a successful load tell the WebView client the bubble page has
		// loaded before navigation starts.
		engine.performSuccessfulPageLoadClientCallbacks();
		String bubble = engine.getLastLoadedUrl(), first = server.getBaseUrl() + "/raldetix3/barcodeSearch.html?bc=1";
		// openURL on the "yipai" interface is the call a page makes; pushing each URL to history
		// is the engine's part, done here by hand.
		RaldetixJavaScript yipai = (RaldetixJavaScript) engine.getJavascriptInterface("yipai");
		for (String url : new String[] { first, server.getBaseUrl() + "/raldetix3/barcodeSearch.html?bc=2" }) {
			yipai.openURL(url);
			engine.pushEntryToHistory(url);
		}
		ShadowLooper.idleMainLooper();
		Camera camera = capture(main).camera;
		// While a search page covers the bubble page, the camera preview is stopped.
		assertFalse(shadowOf(camera).isPreviewing());

		// The first back returns to the first search page; the second reaches the start URL and
		// the preview resumes.
		back(main);
		assertEquals(first, web.getOriginalUrl());
		back(main);
		assertEquals(bubble, web.getStartUrl());
		assertTrue(shadowOf(camera).isPreviewing());

		// On the bubble page, back shows back_message once, and only a second back exits.
		back(main);
		assertEquals(main.getString(R.string.back_message), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void versionCheckInstallsOrOffersTheNewApkAndFetchesTheNewBubblePage() throws Exception {
		PreferenceHelper.setString(app, "apkVersionName", ContextUtil.getAppVersionName(app));
		server.setPage("/raldetix3/bubbleNavigation.html", "<html><body>bubble v7</body></html>");
		// Offers a release one version code newer, with a one-byte apk and the third value "v7".
		server.setRelease(ContextUtil.getAppVersionCode(app) + 1, new byte[] { 1 }, "v7");
		try {
			// With local_apk_url stored, the main screen starts the installer on that file.
			PreferenceHelper.setString(app, "local_apk_url", "/sdcard/raldetix.apk");
			Robolectric.buildActivity(MainActivity.class).setup();
			Intent install = waitForStarted();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("file:///sdcard/raldetix.apk", install.getDataString());

			Robolectric.buildActivity(MainActivity.class).setup();
			// Without that preference, the started activity carries NewVersion true.
			assertTrue(waitForStarted().getBooleanExtra("NewVersion", false));

			AppHost.runStartedServices();
			// After the started services run, the test polls until bubbleVersion reads v7.
			waitFor(() -> "v7".equals(PreferenceHelper.getString(app, "bubbleVersion", "")));
			launch();
			File page = new File(FileUtil.getPrivateDirectory(app, "html/raldetix3"), "bubbleNavigation.html");
			assertTrue(new String(Files.readAllBytes(page.toPath()), "UTF-8").contains("bubble v7"));
		} finally {
			// The shared server must not keep offering this release to later tests.
			server.setRelease(0, null, null);
		}
	}

	@Test
	public void anEan13FrameIsSavedAndOpensTheBarcodeSearchPage() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Twelve digits, "69" plus ten from nanoTime; e.g. floorMod giving 123 yields
		// 690000000123, and floorMod keeps it non-negative. The EAN-13 encoder adds the check
		// digit, so the row is matched on the first 12 characters of COLUMN5.
		String code = "69" + String.format("%010d", Math.floorMod(System.nanoTime(), 10000000000L));
		shadowOf(capture(main).camera).invokePreviewCallback(frame(BarcodeFormat.EAN_13, code));
		ShadowLooper.idleMainLooper();

		Intent page = nextStarted();
		assertEquals(ShowADWebActivity.class.getName(), page.getComponent().getClassName());
		String url = page.getStringExtra("url");
		assertTrue(url, url.startsWith(server.getBaseUrl() + "/raldetix3/barcodeSearch.html?bc=" + code));
		String[] row = queryHistory("TYPE, COLUMN6, COLUMN1, COLUMN2", "substr(COLUMN5, 1, 12)", code);
		// TYPE 3 for EAN-13, the format name in COLUMN6 and the page URL in COLUMN1; COLUMN2 holds
		// the saved picture's path.
		assertEquals(Arrays.asList("3", "EAN_13", url), Arrays.asList(row).subList(0, 3));
		assertTrue(new File(row[3]).exists());
		// The history keeps the app's own copy of the code's picture.
		assertTrue(row[3], row[3].contains("/raldetix/origin_code/"));
	}

	@Test
	public void aFrameWithNoCodeDecodesNothingAndOtherCodesGoThroughTheServer() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Camera camera = capture(main).camera;
		shadowOf(camera).invokePreviewCallback(frame(null, null));
		ShadowLooper.idleMainLooper();
		// A blank frame decodes nothing and starts no screen.
		assertNull(nextStarted());

		String text = "yyh-" + System.nanoTime();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		shadowOf(camera).invokePreviewCallback(frame(BarcodeFormat.QR_CODE, text));
		// This start comes from a background thread, so it is awaited rather than read at once.
		Intent page = waitForStarted();
		assertEquals(server.getBaseUrl() + "/raldetix3/barcodeSearch.html?bc=" + text, page.getStringExtra("url"));
		// TYPE 2 for a QR code, matched on the full text in COLUMN5.
		assertEquals(Arrays.asList("2", "QR_CODE"), Arrays.asList(queryHistory("TYPE, COLUMN6", "COLUMN5", text)));
	}

	/**
	 * Builds a splash and returns the screen it starts after one second of looper time.
	 */
	private Intent launch() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return nextStarted();
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Activities that a background thread of the app starts. */
	private Intent waitForStarted() throws InterruptedException {
		// peek leaves the entry in the queue, so nextStarted can still take it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return nextStarted();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 10 seconds, idling the main looper each round so work posted
		// from background threads runs; on timeout the assertion fails with "timed out".
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	private long appStarts() {
		return server.statistics().stream().filter(s -> "appStart".equals(s.get("action"))).count();
	}

	private String[] queryHistory(String columns, String key, String value) {
		SQLiteDatabase db = DBUtil.getDB(app);
		// columns and key are spliced into the SQL while value is bound, so callers pass only
		// fixed column expressions; only the first matching row is returned.
		Cursor c = db.rawQuery("select " + columns + " from camera_history where " + key + " = ?", new String[] { value });
		try {
			assertTrue("no history row", c.moveToFirst());
			String[] row = new String[c.getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = c.getString(i);
			}
			return row;
		} finally {
			c.close();
			db.close();
		}
	}

	private static CaptureActivity capture(MainActivity main) {
		return (CaptureActivity) main.getLocalActivityManager().getActivity("CaptureActivity");
	}

	/** Back, and the engine reports the page it went back to. */
	private static void back(MainActivity main) {
		MyWebView web = (MyWebView) main.findViewById(R.id.main_webview);
		// Comparing goBack counts tells whether the key moved the WebView back; only then is
		// onPageStarted fired for the page reached, as the engine would.
		int backs = shadowOf(web).getGoBackInvocations();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		if (shadowOf(web).getGoBackInvocations() > backs) {
			shadowOf(web).getWebViewClient().onPageStarted(web, web.getOriginalUrl(), null);
		}
		ShadowLooper.idleMainLooper();
	}

	private static void swipeLeft(View view) {
		long t = SystemClock.uptimeMillis();
		// A down at x 300 and an up at x 50, 100 ms later on the same line, is a quick 250-pixel
		// leftward fling.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 200, 0));
	}

	/** Two fingers moving apart. */
	private static void pinch(MainActivity main, float from, float to) {
		for (float d : new float[] { from, to }) {
			MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
			ids[1].id = 1;
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = 200 - d / 2;
			at[1].x = 200 + d / 2;
			at[0].y = at[1].y = 300;
			long t = SystemClock.uptimeMillis();
			// Two pointers centred on x 200: 100 apart puts them at 150 and 250, and 300 apart at
			// 50 and 350.
			main.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	/**
	 * A 640x480 NV21 preview frame: white, with the code drawn in the middle when format is given.
	 */
	private static byte[] frame(BarcodeFormat format, String text) throws Exception {
		// NV21 is a 640*480 = 307200-byte luma plane followed by interleaved chroma at quarter
		// resolution, 153600 bytes, so 460800 in all.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, 0, 640 * 480, (byte) 0xFF);
		// Luma 255 is white and chroma 128 is neutral, so the frame has no colour.
		Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
		if (format != null) {
			BitMatrix m = new MultiFormatWriter().encode(text, format, 400, 200);
			// The code is centred; e.g. a 400-wide matrix starts at x (640-400)/2 = 120.
			int left = (640 - m.getWidth()) / 2, top = (480 - m.getHeight()) / 2;
			for (int y = 0; y < m.getHeight(); y++) {
				for (int x = 0; x < m.getWidth(); x++) {
					if (m.get(x, y)) {
						// Only luma is written: dark modules become 0 on the white ground.
						nv21[(top + y) * 640 + left + x] = 0;
					}
				}
			}
		}
		return nv21;
	}
}
