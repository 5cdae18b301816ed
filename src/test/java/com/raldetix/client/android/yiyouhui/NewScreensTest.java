/*
 * Starts each of these screens directly through Robolectric and checks what it does against the
 * local server that HostedApp shares across the JVM. Helpers come from AccountTest through a
 * static import (signIn, type, waitFor, app, toast, clickRight, askFor), and from HistoryTest and
 * Steps. Because that server keeps every user, photo and comment for the whole run, each test
 * builds names from System.nanoTime() so its records never collide with another test's. The one
 * piece of server state a test changes, the recognizer, is reset after every test.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raldetix.client.android.viewpager.MyViewPagerActivity;
import com.raldetix.client.android.yiyouhui.db.DBUtil;
import com.raldetix.client.android.yiyouhui.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.view.MyDialog;
import com.raldetix.client.android.yiyouhui.view.SettingItemCellView;
import com.raldetix.stubserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import static com.raldetix.client.android.yiyouhui.AccountTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Other versions' screens, started directly: sign-in, register, share binding, comment,
 * favourites, settings, profile, push history, photo upload, splash and guide.
 */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {

	/**
	 * Base URL of the shared server; several assertions compare full URLs built from it, so it
	 * must match exactly what the app was pointed at.
	 */
	private final String base = HostedApp.server().getBaseUrl();

	/**
	 * The resize test installs a recognizer on the shared server, and clearing it here keeps later
	 * tests from seeing its answers.
	 */
	@After
	public void noRecognition() {
		HostedApp.server().setRecognizer(null);
	}

	@Test
	public void newLoginSignsInAgainstTheServer() throws Exception {
		// The nanoTime suffix keeps the account new on the shared server, which would otherwise
		// already hold this name from an earlier run in the same JVM.
		String name = "nl" + System.nanoTime();
		String guid = HistoryTest.register(name);
		NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
		// Weibo sign-in: the SNS stand-in binds no account, so nothing changes.
		login.findViewById(R.id.sina_auth).performClick();
		login.findViewById(R.id.tencent_auth).performClick();
		// Neither SNS button may finish the screen or sign anybody in.
		assertFalse(login.isFinishing() || CommonUtil.isLogin(app()));
		type(login, R.id.login_username, name);
		type(login, R.id.login_password, "secret");
		login.findViewById(R.id.login).performClick();
		// The screen finishing marks a completed sign-in, so the GUID and the toast are checked
		// only after it.
		waitFor(login::isFinishing);
		assertEquals(guid, PreferenceHelper.getGUID(app()));
		assertEquals(app().getString(R.string.login_success), toast());
		// The user's history is synced from the server, which marks the time of the sync.
		waitFor(() -> PreferenceHelper.getLong(app(), guid, 0L) > 0);
	}

	@Test
	public void newRegisterCreatesTheAccount() throws Exception {
		NewRegisterActivity register = Robolectric.buildActivity(NewRegisterActivity.class).setup().get();
		String name = "nr" + System.nanoTime();
		type(register, R.id.register_username, name);
		type(register, R.id.register_email_address, name + "@mail.com");
		type(register, R.id.register_password, "secret");
		type(register, R.id.register_password_again, "secret");
		register.findViewById(R.id.register).performClick();
		waitFor(register::isFinishing);
		// The server's users are keyed by user name, so the unique name finds exactly the account
		// this screen created.
		LocalServer.User user = HostedApp.server().users().get(name);
		assertEquals(name + "@mail.com", user.email);
		assertEquals(user.guid, PreferenceHelper.getGUID(app()));
		assertEquals(app().getString(R.string.register_success), toast());
	}

	@Test
	public void newShareSettingBindsNoAccountWithoutTheSnsService() {
		NewShareSettingActivity share = Robolectric.buildActivity(NewShareSettingActivity.class).setup().get();
		// Every one of the three platform cells has to stay unselected after its click.
		for (int id : new int[] { R.id.sina, R.id.tencent, R.id.renren }) {
			SettingItemCellView cell = share.findViewById(id);
			cell.performClick();
			assertFalse(cell.isSettingItemSelected());
		}
		assertFalse(share.isFinishing());
	}

	@Test
	public void newMessagePostsTheCommentAndOffersBinding() throws Exception {
		String guid = signIn("nm" + System.nanoTime()).guid;
		// The returned photo id becomes the comment's "image" extra and is matched against the
		// stored comment's imageId.
		String photo = HistoryTest.upload(guid, System.currentTimeMillis());
		Intent comment = new Intent().putExtra("image", photo).putExtra("category", "5")
				.putExtra("requestUrl", base + "/raldetix3/addComment.json");
		NewMessageActivity message = Robolectric.buildActivity(NewMessageActivity.class, comment).setup().get();
		// Sharing to a platform that is not bound offers to bind it.
		message.findViewById(R.id.renren).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-thread work the positive button queued, so the start of the share-setting
		// screen is recorded before it is read.
		ShadowLooper.idleMainLooper();
		assertEquals(NewShareSettingActivity.class.getName(),
				shadowOf(message).getNextStartedActivity().getComponent().getClassName());
		String text = "nice " + System.nanoTime();
		((EditText) message.findViewById(R.id.content)).setText(text);
		clickRight(message);
		waitFor(message::isFinishing);
		// A match needs all three fields at once (text, photo id and the signed-in guid), so a
		// comment left by another test cannot satisfy it.
		assertTrue(HostedApp.server().comments().stream().anyMatch(c -> text.equals(c.get("content"))
				&& photo.equals(c.get("imageId")) && guid.equals(c.get("guid"))));
	}

	@Test
	public void newFavoriteShowsTheUsersFavouritesAndTheirComments() throws Exception {
		String guid = signIn("nf" + System.nanoTime()).guid;
		String image = base + "/yipai/image/" + System.nanoTime() + ".jpg";
		// Adds the favourite straight through the server's endpoint, so the screen only has to
		// display it.
		HistoryTest.get("/favorites/addCollection.json?guid=" + guid + "&deviceId=d&imageId=p&createTime=1&imageUrl=" + image);
		NewFavoriteActivity fav = Robolectric.buildActivity(NewFavoriteActivity.class).setup().get();
		WebView web = fav.findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals(base + "/raldetix3/yyh/getMyCollect.html?guid=" + guid, page);
		// Fetches the page the WebView would load and checks that the favourite's image URL
		// appears in it.
		assertTrue(Steps.get(page).contains(image));
		// The link carries "r=" followed by the request URL, whose query holds i=7 and c=5, with
		// further fields after "@@". The screen has to cut the query off the request URL and pass
		// i as the "image" extra, as the next lines check; a true return means the WebView does
		// not load the link itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "yipai::comment?r=" + base
				+ "/raldetix3/addComment.json?i=7&c=5@@detailPageUrl=" + base + "/d@@imageUrl=" + image));
		Intent message = shadowOf(fav).getNextStartedActivity();
		assertEquals(NewMessageActivity.class.getName(), message.getComponent().getClassName());
		assertEquals(base + "/raldetix3/addComment.json", message.getStringExtra("requestUrl"));
		assertEquals("7", message.getStringExtra("image"));
		// A comment link that lacks its parts opens nothing; a link to another site, the browser.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "yipai::comment?r=" + base));
		assertNull(shadowOf(fav).getNextStartedActivity());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.invalid/news.html"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(fav).getNextStartedActivity().getAction());
	}

	@Test
	public void newSettingOpensTheOtherVersionsScreensChecksTheVersionAndLogsOut() throws Exception {
		NewSettingActivity setting = Robolectric.buildActivity(NewSettingActivity.class).setup().get();
		assertEquals(app().getString(R.string.setting_login), ((Button) setting.findViewById(R.id.setting_login)).getText());
		setting.findViewById(R.id.user_info).performClick();
		assertEquals(NewLoginActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		signIn("ns" + System.nanoTime());
		// Parallel arrays: the item at index i must open the screen at index i. Both feed_back and
		// app_suggest lead to AppSuggestActivity.
		int[] items = { R.id.user_info, R.id.share_setting, R.id.more_favourite, R.id.more_push_history, R.id.more_history,
				R.id.feed_back, R.id.app_suggest };
		Class<?>[] screens = { NewPersonalActivity.class, NewShareSettingActivity.class, NewFavoriteActivity.class,
				NewPushHistoryActivity.class, HistoryGroupActivity.class, AppSuggestActivity.class, AppSuggestActivity.class };
		for (int i = 0; i < items.length; i++) {
			setting.findViewById(items[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		}
		// The server offers no newer version.
		setting.findViewById(R.id.check_new).performClick();
		// The version check answers asynchronously, so the test polls until a MyDialog is showing
		// rather than taking whatever dialog came last.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog answer = ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.update_already_new),
				((TextView) answer.findViewById(R.id.dialog_app_update_content)).getText().toString());
		answer.findViewById(R.id.dialog_app_update_button_middle).performClick();
		// Now that a user is signed in, the same button that opened the login screen before logs
		// out.
		setting.findViewById(R.id.setting_login).performClick();
		assertFalse(CommonUtil.isLogin(app()));
		assertEquals(app().getString(R.string.logout_message), toast());
	}

	@Test
	public void personalSavesTheProfile() throws Exception {
		String name = "np" + System.nanoTime();
		AccountTest.signIn(name);
		NewPersonalActivity personal = Robolectric.buildActivity(NewPersonalActivity.class).setup().get();
		personal.findViewById(R.id.sex).performClick();
		// Item 1 is the second choice in the list; the saved sex is expected to be "1".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		personal.findViewById(R.id.signature).performClick();
		// askFor lets the callback fill in and confirm the NewSignatureActivity this click starts.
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
		// The second avatar choice starts a picker for a result; the test answers it with a
		// generated picture instead of a real gallery.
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
		// The row is written straight into the PUSHHISTORY table before the screen is built, so
		// the list has exactly one stored push to show.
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
		// The intent the tap started is handed to a new MainActivity, and that activity must load
		// the push's URL in its WebView.
		Intent open = Steps.started(MainActivity.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("http://example.invalid/o.html",
				shadowOf((WebView) main.findViewById(R.id.main_webview)).getLastLoadedUrl());
	}

	@Test
	public void resizeUploadsThePhotoAndOpensItsResultOrOfflineKeepsItAsNotUploaded() throws Exception {
		// Any uploaded data is recognised as "mug", which the stored photo and the newest history
		// entry must both show.
		HostedApp.server().setRecognizer(data -> "mug");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 64 by 48 bitmap, compressed as JPEG at quality 90, is enough to serve as the
		// photo bytes.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Intent photo = new Intent(app(), NewResizeActivity.class).putExtra("data", jpeg.toByteArray());
		NewResizeActivity resize = Robolectric.buildActivity(NewResizeActivity.class, photo).setup().get();
		Steps.until(resize::isFinishing);
		// The result page's imageId query parameter is the key of the uploaded photo on the
		// server.
		String id = Uri.parse(Steps.started(ShowADWebActivity.class).getStringExtra("url")).getQueryParameter("imageId");
		assertEquals("mug", HostedApp.server().photos().get(id).keyword);
		assertEquals("mug", Steps.lastHistory()[2]);

		// OK tapped before the automatic start: one upload.
		int photos = HostedApp.server().photos().size();
		resize = Robolectric.buildActivity(NewResizeActivity.class, photo).setup().get();
		resize.findViewById(R.id.resize_ok).performClick();
		// Moves the main looper 2 seconds on, past the automatic start, so a second start would
		// already have been triggered if the tap did not cancel it.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Steps.until(resize::isFinishing);
		// Gives any second upload time to reach the server before the count is checked.
		Thread.sleep(1000);
		assertEquals(photos + 1, HostedApp.server().photos().size());

		// With no active network the screen saves the photo locally instead of uploading it.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		resize = Robolectric.buildActivity(NewResizeActivity.class, photo).setup().get();
		Steps.until(resize::isFinishing);
		assertEquals(app().getString(R.string.saved_image), toast());
		String[] saved = Steps.lastHistory();
		// The first column of the offline entry holds "1"; the array is kept to show that the next
		// case adds nothing.
		assertEquals("1", saved[0]);

		// Back before the automatic start keeps nothing.
		ActivityController<NewResizeActivity> left = Robolectric.buildActivity(NewResizeActivity.class, photo).setup();
		// Clearing earlier toasts means a null toast() below proves that leaving showed none.
		ShadowToast.reset();
		left.get().onBackPressed();
		left.pause().stop().destroy();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(toast());
		// The history must still end with the offline entry, so backing out saved nothing.
		assertArrayEquals(saved, Steps.lastHistory());
	}

	@Test
	public void splashShowsThenOpensTheGuideOnAFirstStartElseTheMainScreen() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertTrue(splash.findViewById(R.id.splashImgView).isShown());
		// One second is enough for the splash to move on; on this first start it has to open the
		// guide.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Steps.started(MyViewPagerActivity.class);
		// The second start in the same app goes to the main screen instead of the guide.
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
		// A full stop and restart must keep the pager on the last page rather than resetting it to
		// the first.
		controller.pause().stop().restart().start().resume();
		assertEquals(2, pager.getCurrentItem());
		// One dot per page, three in all.
		assertEquals(3, ((ViewGroup) guide.findViewById(R.id.dot_contain)).getChildCount());
		guide.findViewById(R.id.viewpager_close).performClick();
		// Closing the guide finishes it and starts the main screen.
		assertTrue(guide.isFinishing());
		Steps.started(MainActivity.class);
	}
}
