package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.raldetix.client.android.viewpager.MyViewPagerActivity;
import com.raldetix.client.android.yiyouhui.db.DBUtil;
import com.raldetix.stubserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import static com.raldetix.client.android.yiyouhui.AccountTest.app;
import static com.raldetix.client.android.yiyouhui.AccountTest.askFor;
import static com.raldetix.client.android.yiyouhui.AccountTest.clickRight;
import static com.raldetix.client.android.yiyouhui.AccountTest.toast;
import static com.raldetix.client.android.yiyouhui.AccountTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Other versions' screens started directly: profile, push history, photo upload, splash and guide.
 */
@RunWith(RobolectricTestRunner.class)
public class NewScreensBTest {

	@After
	public void noRecognition() {
		HostedApp.server().setRecognizer(null);
	}

	@Test
	public void personalSavesTheProfile() throws Exception {
		String name = "np" + System.nanoTime();
		AccountTest.signIn(name);
		NewPersonalActivity personal = Robolectric.buildActivity(NewPersonalActivity.class).setup().get();
		personal.findViewById(R.id.sex).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		personal.findViewById(R.id.signature).performClick();
		askFor(personal, NewSignatureActivity.class, sig -> {
			((EditText) sig.findViewById(R.id.content)).setText("hi");
			clickRight(sig);
		});
		personal.findViewById(R.id.email).performClick();
		askFor(personal, NewEmailActivity.class, mail -> {
			((EditText) mail.findViewById(R.id.content)).setText("np@mail.com");
			clickRight(mail);
		});
		personal.findViewById(R.id.avtar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(personal).getNextStartedActivityForResult().intent;
		Uri picture = Steps.picture(0xff3366cc);
		shadowOf(personal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		clickRight(personal);
		waitFor(() -> app().getString(R.string.personal_info_success).equals(toast()));
		LocalServer.User user = HostedApp.server().users().get(name);
		assertEquals("1 hi np@mail.com", user.sex + " " + user.description + " " + user.email);
		assertTrue(user.avatar.length > 0);
	}

	@Test
	public void pushHistoryListsStoredPushesAndATapOpensThePageOnTheMainScreen() throws Exception {
		SQLiteDatabase db = DBUtil.getDB(app());
		ContentValues row = new ContentValues();
		row.put("PUSHTIME", "2026-01-02 10:00:00");
		row.put("PUSHTITLE", "Offer");
		row.put("PUSHURL", "http://example.invalid/o.html");
		DBUtil.insertData(db, "PUSHHISTORY", row);
		DBUtil.closeDB(db);
		ListView list = Robolectric.buildActivity(NewPushHistoryActivity.class).setup().get()
				.findViewById(R.id.newPushHistory_pushlist);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent open = Steps.started(MainActivity.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("http://example.invalid/o.html",
				shadowOf((WebView) main.findViewById(R.id.main_webview)).getLastLoadedUrl());
	}

	@Test
	public void resizeUploadsThePhotoAndOpensItsResultOrOfflineKeepsItAsNotUploaded() throws Exception {
		HostedApp.server().setRecognizer(data -> "mug");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Intent photo = new Intent(app(), NewResizeActivity.class).putExtra("data", jpeg.toByteArray());
		NewResizeActivity resize = Robolectric.buildActivity(NewResizeActivity.class, photo).setup().get();
		Steps.until(resize::isFinishing);
		String id = Uri.parse(Steps.started(ShowADWebActivity.class).getStringExtra("url")).getQueryParameter("imageId");
		assertEquals("mug", HostedApp.server().photos().get(id).keyword);
		assertEquals("mug", Steps.lastHistory()[2]);

		// OK tapped before the automatic start: one upload.
		int photos = HostedApp.server().photos().size();
		resize = Robolectric.buildActivity(NewResizeActivity.class, photo).setup().get();
		resize.findViewById(R.id.resize_ok).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Steps.until(resize::isFinishing);
		Thread.sleep(1000);
		assertEquals(photos + 1, HostedApp.server().photos().size());

		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		resize = Robolectric.buildActivity(NewResizeActivity.class, photo).setup().get();
		Steps.until(resize::isFinishing);
		assertEquals(app().getString(R.string.saved_image), toast());
		String[] saved = Steps.lastHistory();
		assertEquals("1", saved[0]);

		// Back before the automatic start keeps nothing.
		ActivityController<NewResizeActivity> left = Robolectric.buildActivity(NewResizeActivity.class, photo).setup();
		ShadowToast.reset();
		left.get().onBackPressed();
		left.pause().stop().destroy();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(toast());
		assertArrayEquals(saved, Steps.lastHistory());
	}

	@Test
	public void splashShowsThenOpensTheGuideOnAFirstStartElseTheMainScreen() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertTrue(splash.findViewById(R.id.splashImgView).isShown());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Steps.started(MyViewPagerActivity.class);
		Robolectric.buildActivity(SplashScreen.class).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Steps.started(MainActivity.class);
		// Gone within the second (turned): nothing more opens.
		Robolectric.buildActivity(SplashScreen.class).setup().pause().stop().destroy();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void guideShowsThreePagesAndCloseOpensTheMainScreen() throws Exception {
		ActivityController<MyViewPagerActivity> controller = Robolectric.buildActivity(MyViewPagerActivity.class).setup();
		MyViewPagerActivity guide = controller.get();
		ViewPager pager = guide.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		// Left on the last page and back: that page still shows.
		pager.setCurrentItem(2);
		controller.pause().stop().restart().start().resume();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(3, ((ViewGroup) guide.findViewById(R.id.dot_contain)).getChildCount());
		guide.findViewById(R.id.viewpager_close).performClick();
		assertTrue(guide.isFinishing());
		Steps.started(MainActivity.class);
	}
}
