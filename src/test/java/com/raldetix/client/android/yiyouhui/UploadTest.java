/*
 * Robolectric tests of the upload paths: a camera frame taken on MainActivity and handed to
 * ResizeActivity, a gallery pick and an ACTION_SEND share handled by ImageUploadActivity, and a
 * direct send through HttpSocketConnectionLoader. Tests drive the screens with Steps.until and
 * Steps.started, then check the local server's photos and statistics, the newest history row and
 * the saved picture file. The server's recognizer is shared, so each test that sets one relies on
 * the @After reset to null, under which uploads come back unrecognised. Frames are NV21 bytes
 * built by frame and written to a file by resizeIntent.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.raldetix.client.android.yiyouhui.db.DBUtil;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants;
import com.raldetix.client.android.yiyouhui.http.AndroidLog;
import com.raldetix.client.android.yiyouhui.http.FormFile;
import com.raldetix.client.android.yiyouhui.http.Header;
import com.raldetix.client.android.yiyouhui.http.HttpConnectionListener;
import com.raldetix.client.android.yiyouhui.http.HttpSocketConnectionLoader;
import com.raldetix.client.android.yiyouhui.http.SimpleHeader;
import com.raldetix.client.android.yiyouhui.util.DynamicUrlItems;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.util.RaldetixJavaScript;
import com.raldetix.client.android.yiyouhui.view.MyWebView;
import com.raldetix.stubserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A photo taken on the main screen, a gallery picture and a shared one go to the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The server is the one HostedApp keeps, so counts such as its photo map size are compared
	 * against a value taken first.
	 */
	private final LocalServer server = HostedApp.server();

	@After
	public void noRecognition() {
		// Without this reset a recognizer set by one test, including the throwing one, would
		// answer uploads in the next.
		server.setRecognizer(null);
	}

	@Test
	public void photoTakenOnMainScreenIsRecognisedShownAndKept() throws Exception {
		// Every upload in this test is recognised as cup.
		server.setRecognizer(data -> "cup");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MyWebView web = main.findViewById(R.id.main_webview);
		// The WebView engine starts the bubble page the screen loads.
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		// The camera screen is a child of MainActivity's local activity manager, found under the
		// id CaptureActivity.
		CameraActivity camera = (CameraActivity) main.getLocalActivityManager().getActivity("CaptureActivity");
		// One preview frame of the camera's own size gives the take button a frame to save.
		shadowOf(camera.camera).invokePreviewCallback(frame(camera.frameWidth, camera.frameHeight));
		main.findViewById(R.id.base_main_take).performClick();

		// Builds ResizeActivity from the intent the take button started, then waits for it to
		// finish on its own.
		ResizeActivity resize = Robolectric.buildActivity(ResizeActivity.class, Steps.started(ResizeActivity.class)).setup().get();
		Steps.until(resize::isFinishing);
		Intent result = Steps.started(ShowADWebActivity.class);
		// The result page's URL carries the server's image id as imageId; that id keys
		// server.photos().
		String id = Uri.parse(result.getStringExtra("url")).getQueryParameter("imageId");
		assertEquals("cup", server.photos().get(id).keyword);
		// In Steps.lastHistory order: cloud_stat 0, recognize_stat 0, keyword cup, and the id the
		// server gave.
		assertArrayEquals(new String[] { "0", "0", "cup", id }, Steps.lastHistory());
		// The bytes kept on the device equal the bytes the server received.
		assertArrayEquals(server.photos().get(id).data, lastPicture());
		ShowADWebActivity page = Robolectric.buildActivity(ShowADWebActivity.class, result).setup().get();
		MyWebView pageView = page.findViewById(R.id.show_ad_webview);
		assertTrue(shadowOf(pageView).getLastLoadedUrl().contains("scan_detail.html?imageId=" + id));
	}

	@Test
	public void shareToggleSharesThePhotoAndRefreshesTheCategory() throws Exception {
		server.setRecognizer(data -> "tea");
		// A share category fetched before (HttpService at application start).
		PreferenceHelper.setString(app, "share_img_category_name", "cup");
		ResizeActivity resize = Robolectric.buildActivity(ResizeActivity.class, resizeIntent()).setup().get();
		View share = resize.findViewById(R.id.share_view);
		// With a category name already stored, the share view is visible.
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();

		// After sharing, the stored category is replaced by the recognizer's answer, tea, so
		// polling for tea waits for the refresh.
		Steps.until(() -> "tea".equals(PreferenceHelper.getString(app, "share_img_category_name", "")));
		// The image id the app stored must appear as the query of an addFastShare statistic.
		String imageId = DynamicUrlItems.getImageId(app);
		assertTrue(server.statistics().stream().anyMatch(
				s -> "addFastShare".equals(s.get("action")) && imageId.equals(s.get("query"))));
	}

	@Test
	public void unrecognisedPhotoIsKeptAsSuchAndAFailedUploadClosesTheScreen() throws Exception {
		// No recognizer is set, so the server leaves this photo unrecognised.
		ResizeActivity resize = Robolectric.buildActivity(ResizeActivity.class, resizeIntent()).setup().get();
		Steps.until(resize::isFinishing);
		String[] row = Steps.lastHistory();
		// recognize_stat 1 marks an unrecognised photo; key_words holds the app's
		// upload_stat_unrecognize text instead of a keyword, and the photo still reached the
		// server.
		assertEquals("1", row[1]);
		assertEquals(app.getString(R.string.upload_stat_unrecognize), row[2]);
		assertTrue(server.photos().containsKey(row[3]));
		assertEquals("暂时无法识别", ShadowToast.getTextOfLatestToast());

		// The recognition service fails: the server answers 500.
		server.setRecognizer(data -> {
			throw new IllegalStateException("recognition down");
		});
		// Clears the first screen's toast so the next check sees only the second screen's.
		ShadowToast.reset();
		resize = Robolectric.buildActivity(ResizeActivity.class, resizeIntent()).setup().get();
		Steps.until(resize::isFinishing);
		assertEquals("暂时无法识别", ShadowToast.getTextOfLatestToast());
		// The failed upload adds no history row: the newest row is still the first upload's.
		assertArrayEquals(row, Steps.lastHistory());
		// No result page is started either.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void photoScreenLeftBeforeTheUploadUploadsOnReturn() throws Exception {
		ActivityController<ResizeActivity> resize = Robolectric.buildActivity(ResizeActivity.class, resizeIntent()).setup();
		// Leaves the screen and returns before the upload, checking the upload is still made after
		// the round trip.
		resize.pause().stop().restart().start().resume();
		Steps.until(resize.get()::isFinishing);
		assertTrue(server.photos().containsKey(Steps.lastHistory()[3]));
	}

	@Test
	public void offlinePhotoIsSavedAsNotUploaded() throws Exception {
		// A null active network makes the device look offline.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// The server's photo count before the attempt; it must stay the same.
		int photos = server.photos().size();
		ResizeActivity resize = Robolectric.buildActivity(ResizeActivity.class, resizeIntent()).setup().get();
		Steps.until(resize::isFinishing);
		assertEquals(app.getString(R.string.resizeactivity_toast_saved_image), ShadowToast.getTextOfLatestToast());
		// cloud_stat 1 marks a photo saved but not uploaded.
		assertEquals("1", Steps.lastHistory()[0]);
		assertEquals(photos, server.photos().size());
		// The picture file is still kept on the device.
		assertTrue(lastPicture().length > 0);
	}

	@Test
	public void galleryPictureIsUploadedAndThePageToldOfIt() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The bottom bar's left button asks for a picture with ACTION_GET_CONTENT, for a result.
		main.findViewById(R.id.base_main_left).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// Delivers a blue gallery picture as the pick's result, which starts ImageUploadActivity.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Steps.picture(Color.BLUE)));

		ImageUploadActivity upload = Robolectric.buildActivity(ImageUploadActivity.class,
				Steps.started(ImageUploadActivity.class)).setup().get();
		String id = uploaded(upload);
		// A gallery pick's upload sends the form field categoryId as 7.
		assertEquals("7", server.photos().get(id).fields.get("categoryId"));
	}

	@Test
	public void bottomBarPickOnAPageOpensOneUploadScreen() throws Exception {
		ShowADWebActivity page = Robolectric.buildActivity(ShowADWebActivity.class,
				ShowADWebActivity.getLoadIntent(app, server.getBaseUrl() + "/raldetix3/scan_detail.html?imageId=1")).setup().get();
		page.findViewById(R.id.base_main_left).performClick();
		Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
		// Clears what building the page started, so the next two reads see only what the result
		// starts.
		shadowOf(app).clearNextStartedActivities();
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Steps.picture(Color.RED)));
		assertEquals(ImageUploadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Exactly one upload screen: a second start would show up here.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void pictureSharedFromAnotherAppIsUploadedAndAShareWithNoneGoesToTheMainScreen() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Steps.picture(Color.GREEN));
		// Resolving through the package manager checks that image shares are routed to
		// ImageUploadActivity.
		ResolveInfo handler = app.getPackageManager().resolveActivity(send, 0);
		assertEquals(ImageUploadActivity.class.getName(), handler.activityInfo.name);
		// The resolved class is set on the intent, which is reused for every case below with only
		// EXTRA_STREAM changed.
		send.setClassName(app, handler.activityInfo.name);
		ImageUploadActivity upload = Robolectric.buildActivity(ImageUploadActivity.class, send).setup().get();
		uploaded(upload);

		// A gallery's provider hands its picture through a pipe, whose available() tells nothing.
		Uri provided = Uri.parse("content://com.example.gallery/picture/1");
		// The yellow JPEG's bytes, to be served through the content resolver.
		byte[] jpeg = Files.readAllBytes(new File(Steps.picture(Color.YELLOW).getPath()).toPath());
		// The stream still holds the whole JPEG while available() says 0, so the upload succeeds
		// only if the app reads to the end rather than by available().
		shadowOf(app.getContentResolver()).registerInputStream(provided, new ByteArrayInputStream(jpeg) {
			@Override
			public synchronized int available() {
				return 0;
			}
		});
		// putExtra replaces the earlier stream, so this upload reads the provider's URI.
		uploaded(Robolectric.buildActivity(ImageUploadActivity.class, send.putExtra(Intent.EXTRA_STREAM, provided)).setup().get());

		// Without EXTRA_STREAM the screen finishes at once and MainActivity is started.
		send.removeExtra(Intent.EXTRA_STREAM);
		assertTrue(Robolectric.buildActivity(ImageUploadActivity.class, send).setup().get().isFinishing());
		Steps.started(MainActivity.class);
		// A shared file that is no picture the platform can read.
		File notes = new File(app.getCacheDir(), "notes.txt");
		// Text bytes that no image decoder accepts.
		Files.write(notes.toPath(), "not a picture".getBytes());
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes));
		assertTrue(Robolectric.buildActivity(ImageUploadActivity.class, send).setup().get().isFinishing());
		Steps.started(MainActivity.class);
		// Started with no picture at all.
		assertTrue(Robolectric.buildActivity(ImageUploadActivity.class).setup().get().isFinishing());
		Steps.started(MainActivity.class);
	}

	@Test
	public void uploadStartedWhileAnotherReadsItsAnswerLeavesThatAnswerAlone() throws Exception {
		// answers[0] receives the first upload's reply, answers[1] the second's.
		String[] answers = new String[2];
		HttpConnectionListener second = listener(answers, 1, null);
		// On startReceive the first listener runs the whole second upload on another thread and
		// joins it, so the second completes while the first is reading its answer.
		HttpConnectionListener first = listener(answers, 0, () -> {
			Thread other = new Thread(() -> send(second, "2"));
			other.start();
			other.join();
			return null;
		});
		send(first, "1");
		// Each reply's photo_id must map to the photo with its own shootingtime, 1 and 2, so the
		// nested upload left the first reply intact.
		assertEquals("1", server.photos().get(new JSONObject(answers[0]).getString("photo_id")).fields.get("shootingtime"));
		assertEquals("2", server.photos().get(new JSONObject(answers[1]).getString("photo_id")).fields.get("shootingtime"));
	}

	/** An upload's listener: keeps the answer, and runs meanwhile as the answer starts to arrive. */
	private static HttpConnectionListener listener(String[] answers, int index, Callable<Void> meanwhile) {
		// A dynamic proxy implements every listener method; only startReceive and receiveFilish
		// act, all others do nothing and return null.
		return (HttpConnectionListener) Proxy.newProxyInstance(UploadTest.class.getClassLoader(),
				new Class<?>[] { HttpConnectionListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("startReceive") && meanwhile != null) {
						meanwhile.call();
					} else if (method.getName().equals("receiveFilish")) {
						// receiveFilish's first argument is the reply body as bytes, decoded as
						// UTF-8.
						answers[index] = new String((byte[]) args[0], "UTF-8");
					}
					return null;
				});
	}

	/** A photo shot at this time, sent the way the app's uploads send one. */
	private void send(HttpConnectionListener listener, String shot) {
		// shootingtime doubles as the marker that tells the two uploads apart in the test above.
		Header fields = new SimpleHeader();
		fields.add("guid", "g");
		fields.add("shootingtime", shot);
		// Posts a multipart form to the server's image gateway; the file name comes from the shot
		// value, so shot 1 sends 1.jpeg.
		new HttpSocketConnectionLoader(listener, new AndroidLog()).submitFormFiles(server.getBaseUrl() + "/yipai/image.gateway",
				fields, new FormFile[] { new FormFile().setContentType("image/jpeg").setData(HistoryTest.jpeg())
						.setFormName("UploadFile").setFileName(shot + ".jpeg") });
	}

	/** The newest photo's picture, where the days list and the day list read it. */
	private byte[] lastPicture() throws Exception {
		String path;
		// Reads the newest history row's original_path and date.
		try (Cursor c = app.getContentResolver().query(HistoryInfoConstants.CONTENT_URI,
				new String[] { "original_path", "date" }, null, null, "_id desc")) {
			c.moveToFirst();
			path = c.getString(0);
			SQLiteDatabase db = DBUtil.getDB(app);
			// The camera_history row with that DATEINSTAMP must point at the same file in COLUMN2.
			try (Cursor day = db.rawQuery("select COLUMN2 from camera_history where DATEINSTAMP = ?", new String[] { c.getString(1) })) {
				day.moveToFirst();
				assertEquals(path, day.getString(0));
			}
			DBUtil.closeDB(db);
		}
		// Reads the file only after both places agreed on its path.
		return Files.readAllBytes(new File(path).toPath());
	}

	/**
	 * Waits until the upload screen's page, which shows the saved picture, hears
	 * IMAGE_UPLOAD_SUCCESS; gives its image id.
	 */
	private String uploaded(ImageUploadActivity upload) throws Exception {
		MyWebView web = upload.findViewById(R.id.upload_img_myWebView);
		// The upload page's URL carries the image id as imageId.
		String id = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("imageId");
		// The page's yipai JavaScript interface maps the id to the saved picture's path, which
		// must already exist.
		assertTrue(new File(((RaldetixJavaScript) shadowOf(web).getJavascriptInterface("yipai")).getImagePath(id)).exists());
		// Success reaches the page as a javascript:imageUploadSuccess() load, so the test waits
		// for that to be the last loaded URL.
		Steps.until(() -> "javascript:imageUploadSuccess()".equals(shadowOf(web).getLastLoadedUrl()));
		assertTrue(server.photos().containsKey(id));
		return id;
	}

	/**
	 * What the take button hands ResizeActivity: the preview frame saved to a file, and its size.
	 */
	private Intent resizeIntent() throws Exception {
		// A unique file name per call, so successive screens read different frames.
		File file = new File(app.getCacheDir(), "frame" + System.nanoTime() + ".yuv");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(frame(320, 240));
		}
		// dataFile, width and height are the extras ResizeActivity is given; the size must match
		// the frame, 320 by 240.
		return new Intent(app, ResizeActivity.class).putExtra("dataFile", file.getPath())
				.putExtra("width", 320).putExtra("height", 240);
	}

	/** An NV21 preview frame: a gradient with a random tint, so no two photos are alike. */
	private static byte[] frame(int width, int height) {
		// NV21 holds width*height luma bytes followed by half as many chroma bytes: 320*240*3/2 =
		// 115200.
		byte[] data = new byte[width * height * 3 / 2];
		// One random tint, 0 to 254, shared by all chroma bytes of this frame.
		int tint = (int) (Math.random() * 255);
		for (int i = 0; i < data.length; i++) {
			// Luma rises left to right: column 160 of 320 gets 160*255/320 = 127; every chroma
			// byte takes the tint.
			data[i] = (byte) (i < width * height ? (i % width) * 255 / width : tint);
		}
		return data;
	}
}
