/*
 * Calls each group of methods on the RaldetixJavaScript object that ShowADWebActivity registers on
 * its WebView as "yipai", directly, the way a page script would. Every test starts with yipai(),
 * which builds a fresh page viewer on a result page of the local server and empties the
 * started-activity queue. After that, started() returns only the intents the bridge calls
 * themselves launched. The assertions read Robolectric shadows for started activities, the
 * WebView's last URL, reloads, toasts and dialogs, and they also check preferences, private files
 * and the photos stored by the local server.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.util.RaldetixJavaScript;
import com.raldetix.client.android.yiyouhui.view.MyWebView;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a page gets when it calls the "yipai" bridge, purpose by purpose. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Base URL of the local server shared by all tests; the URLs the bridge is expected to load or
	 * report are built from it.
	 */
	private final String base = HostedApp.server().getBaseUrl();
	/**
	 * Set by yipai(); imagePickAndUpload reads its shadow for activities started for a result.
	 */
	private ShowADWebActivity page;
	/**
	 * Set by yipai(); navigation checks what the bridge loaded into this view.
	 */
	private MyWebView web;

	/** The bridge of a page shown in the page viewer, as the page's script sees it. */
	private RaldetixJavaScript yipai() {
		// setup() takes the viewer through create, start and resume, so the page is loaded and the
		// bridge is registered before it is read.
		page = Robolectric.buildActivity(ShowADWebActivity.class,
				ShowADWebActivity.getLoadIntent(app, base + "/raldetix3/scan_detail.html?imageId=1")).setup().get();
		web = page.findViewById(R.id.show_ad_webview);
		// Drops whatever the viewer started during setup, so the first started() in a test sees
		// only what a bridge call launched.
		shadowOf(app).clearNextStartedActivities();
		return (RaldetixJavaScript) shadowOf(web).getJavascriptInterface("yipai");
	}

	/**
	 * Each call consumes one queued intent, oldest first, and returns null when none is left.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void account() throws Exception {
		RaldetixJavaScript yipai = yipai();
		// Logged out, the bridge reports no user: an empty user id, and a GUID equal to the device
		// UUID.
		assertFalse(yipai.isLogin());
		assertEquals("", yipai.getUserid());
		assertEquals(ContextUtil.getDeviceUuid(app), yipai.getGUID());
		yipai.toLogin();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		yipai.toRegister();
		assertEquals(RegisterActivity.class.getName(), started().getComponent().getClassName());

		// The same bridge instance sees the login that happens after it was built, so it reads the
		// login state on every call.
		JSONObject user = Steps.login(app);
		assertTrue(yipai.isLogin());
		// Once logged in, the GUID and the user id both carry the account's guid instead of the
		// device UUID.
		assertEquals(user.getString("guid"), yipai.getGUID());
		assertEquals(user.getString("guid"), yipai.getUserid());
		assertEquals(user.getString("name"), new JSONObject(yipai.getUserInfo()).getString("name"));
	}

	@Test
	public void deviceData() throws Exception {
		RaldetixJavaScript yipai = yipai();
		// Where LocationByBaidu last found the device.
		PreferenceHelper.setString(app, "Latitude", "31.2");
		PreferenceHelper.setString(app, "Longitude", "121.5");
		// getJWD puts longitude first, then latitude, joined by ';': 121.5 and 31.2 give
		// "121.5;31.2".
		assertEquals("121.5;31.2", yipai.getJWD());
		// getData returns JSON text holding the platform, the user id and the stored latitude; the
		// key "l" is absent in this state.
		JSONObject data = new JSONObject(yipai.getData());
		assertEquals("android", data.getString("pm"));
		assertEquals(yipai.getGUID(), data.getString("uid"));
		assertEquals("31.2", data.getString("gps_latitude"));
		assertFalse(data.has("l"));
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), yipai.getSDPath());
		yipai.setTitle("Result");
		// setTitle stores the title in preferences under html_page_title_key.
		assertEquals("Result", PreferenceHelper.getString(app, "html_page_title_key", ""));
	}

	@Test
	public void favouritesSetAndDelete() throws Exception {
		RaldetixJavaScript yipai = yipai();
		// Logged out, setFavorites stores nothing, returns false and opens the login screen.
		assertFalse(yipai.setFavorites("a1", "img1"));
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		Steps.login(app);
		// Logged in, setFavorites toggles: true means the anchor is now a favourite, and false
		// means the call removed it.
		assertTrue(yipai.setFavorites("a1", "img1"));
		assertTrue(yipai.isAnchorFavorites("a1"));
		// A second tap takes it off again.
		assertFalse(yipai.setFavorites("a1", "img1"));
		assertFalse(yipai.isAnchorFavorites("a1"));
		assertTrue(yipai.setFavorites("a1", "img1"));
		// deleteFavorites removes the anchor without toggling it.
		yipai.deleteFavorites("a1");
		assertFalse(yipai.isAnchorFavorites("a1"));

		// A null active network counts as offline: setFavorites then returns false, shows the
		// no_network toast and stores nothing.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(yipai.setFavorites("a2", "img2"));
		assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertFalse(yipai.isAnchorFavorites("a2"));
	}

	@Test
	public void navigation() throws Exception {
		RaldetixJavaScript yipai = yipai();
		// loadUrl opens the URL in a new screen as its "url" extra, while openURL below loads it
		// into this WebView.
		yipai.loadUrl(base + "/raldetix3/other.html");
		assertEquals(base + "/raldetix3/other.html", started().getStringExtra("url"));
		yipai.openURL(base + "/raldetix3/here.html");
		assertEquals(base + "/raldetix3/here.html", shadowOf(web).getLastLoadedUrl());
		// openRealURL puts the base URL and "/yipai" in front of a path:
		// "/raldetix3/scan_detail.html?imageId=2" becomes base +
		// "/yipai/raldetix3/scan_detail.html?imageId=2".
		yipai.openRealURL("/raldetix3/scan_detail.html?imageId=2");
		assertEquals(base + "/yipai/raldetix3/scan_detail.html?imageId=2", shadowOf(web).getLastLoadedUrl());
		yipai.reload();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		yipai.clearCache();
		assertTrue(shadowOf(web).wasClearCacheCalled());
		// goBack and openCamera both start MainActivity.
		yipai.goBack();
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		yipai.openCamera();
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		// loadUrlByThrid hands the URL to another app with ACTION_VIEW.
		yipai.loadUrlByThrid("http://example.org/");
		assertEquals(Intent.ACTION_VIEW, started().getAction());
	}

	@Test
	public void mediaPhoneAndMap() throws Exception {
		RaldetixJavaScript yipai = yipai();
		// openVideo opens MediaActivity with the clip as its "url" extra; the second argument is
		// not checked here.
		yipai.openVideo(base + "/media/clip.mp4", "/sdcard/clip.jpg");
		Intent video = started();
		assertEquals(MediaActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(base + "/media/clip.mp4", video.getStringExtra("url"));
		yipai.openMusic(base + "/media/song.mp3");
		assertEquals(base + "/media/song.mp3", started().getStringExtra("url"));
		yipai.playVideoByThird(base + "/media/clip.mp4");
		assertEquals("video/mp4", started().getType());
		yipai.playVideoByThird("/sdcard/clip.avi");
		assertEquals("video/*", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		yipai.playAudioByThird("/sdcard/song.mp3");
		assertEquals("audio/mp3", started().getType());
		// openDial calls the number at once with ACTION_CALL and a tel: URI.
		yipai.openDial("10086");
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());
		// openMap builds a geo: URI with latitude first, then longitude.
		yipai.openMap("31.2", "121.5");
		assertEquals("geo:31.2,121.5", started().getDataString());
	}

	@Test
	public void sharing() throws Exception {
		RaldetixJavaScript yipai = yipai();
		// With the SDK's default state no app is reported, so the share call only shows the
		// not-installed toast.
		assertFalse(yipai.isWXAppInstalled());
		yipai.shareToIWX(base + "/raldetix3/scan_detail.html?imageId=1", "t", "d", base + "/yipai/image/1.jpg", false);
		assertTrue(ShadowToast.showedToast("你还没有安装微信，请安装最新版微信！"));
		// A nonzero wxAppSupportApi makes the SDK report an installed app with timeline support;
		// the finally sets it back to 0 so later tests see no app.
		WXAPIFactory.wxAppSupportApi = 0x21020001;
		try {
			assertTrue(yipai.isWXAppInstalled());
			assertTrue(yipai.isTimeLineSupported());
		} finally {
			WXAPIFactory.wxAppSupportApi = 0;
		}
		// openweibo shares through a chooser; the wrapped ACTION_SEND text is the message, the
		// page link and the image URL joined by single spaces.
		yipai.openweibo("page", base + "/yipai/image/1.jpg", base, "m");
		Intent chooser = started();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("m " + base + " " + base + "/yipai/image/1.jpg", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void networkLoggingAndAlert() throws Exception {
		RaldetixJavaScript yipai = yipai();
		String url = base + "/raldetix3/barcodeSearch.html?bc=42";
		// httpGet returns the page body, and returns null for a path the server does not serve;
		// openConnection returns the body as well, with a loading label.
		assertTrue(yipai.httpGet(url).contains("<h1>42</h1>"));
		assertNull(yipai.httpGet(base + "/missing.html"));
		assertTrue(yipai.openConnection("loading", url).contains("<h1>42</h1>"));

		// The text is written into the named file under the private logs directory.
		yipai.saveLog("bridge.log", "page said hello");
		File log = new File(FileUtil.getPrivateDirectory(app, "logs"), "bridge.log");
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("page said hello"));
		// A name with a parent step must not create a file one level above the logs directory.
		yipai.saveLog("../escape.log", "x");
		assertFalse(new File(log.getParentFile().getParentFile(), "escape.log").exists());

		// alert shows a dialog at once, with the second argument as its message.
		yipai.alert("Notice", "Saved");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Saved", shadowOf(dialog).getMessage());
	}

	@Test
	public void imagePickAndUpload() throws Exception {
		RaldetixJavaScript yipai = yipai();
		// A page that names no upload category gets no picker.
		yipai.choosePic("");
		assertEquals("请设置上传分类", ShadowToast.getTextOfLatestToast());
		assertNull(started());
		// Given category "3", the picker is started for a result with ACTION_GET_CONTENT, so it is
		// read from the activity's shadow and not from started().
		yipai.choosePic("3");
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(page).getNextStartedActivityForResult().intent.getAction());

		// nanoTime keeps the photo key unique on the server that all tests share.
		String id = "bridge" + System.nanoTime();
		yipai.uploadImage(id, Steps.picture(0xff336699).getPath());
		// The upload runs in the background, so the test waits until the server holds the photo;
		// the category chosen with choosePic arrives with it as categoryId.
		Steps.until(() -> HostedApp.server().photos().containsKey(id));
		assertEquals("3", HostedApp.server().photos().get(id).fields.get("categoryId"));
	}
}
