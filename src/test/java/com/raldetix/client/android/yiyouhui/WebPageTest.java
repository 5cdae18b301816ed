/*
 * Robolectric tests of the app's WebView screens, ShowADWebActivity, ImageUploadActivity and
 * MediaActivity, driven by calling each WebView's client callbacks directly as the engine would.
 * Each test checks which intent the app starts, what URL the view ends on, or which statistics
 * reach the local server. Started activities are read off the application's queue, so tests clear
 * or drain it where earlier starts could get in the way. Waits for later effects go through
 * Steps.until and Steps.started.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.SeekBar;

import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.view.MyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The result and ad page viewer, media, the weak-connection notice, page statistics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPageTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Pages built on this base count as the app's own; other hosts open in the browser, as checked
	 * below.
	 */
	private final String base = HostedApp.server().getBaseUrl();

	@Test
	public void resultPageShowsLoadingBarAndTheBundled404WhenItFails() throws Exception {
		String url = base + "/raldetix3/barcodeSearch.html?bc=6901234567892";
		ShowADWebActivity page = Robolectric.buildActivity(ShowADWebActivity.class,
				ShowADWebActivity.getLoadIntent(app, url)).setup().get();
		MyWebView web = page.findViewById(R.id.show_ad_webview);
		// The screen loads exactly the URL it was given.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The WebView engine reports the page as it loads, then a failed load of it.
		WebViewClient engine = shadowOf(web).getWebViewClient();
		// The progress bar is shown on start and made INVISIBLE, not GONE, on finish.
		engine.onPageStarted(web, url, null);
		assertEquals(View.VISIBLE, page.findViewById(R.id.progress).getVisibility());
		engine.onPageFinished(web, url);
		assertEquals(View.INVISIBLE, page.findViewById(R.id.progress).getVisibility());
		// A connection error swaps the page for the bundled 404 page from the assets.
		engine.onReceivedError(web, WebViewClient.ERROR_CONNECT, "connect failed", url);
		assertEquals("file:///android_asset/html/404.html", shadowOf(web).getLastLoadedUrl());
		// Opening the asset proves the 404 page is really bundled; a missing file would throw.
		page.getAssets().open("html/404.html").close();
	}

	@Test
	public void linkCommandsOpenLoginCommentAndCamera() throws Exception {
		ShowADWebActivity page = Robolectric.buildActivity(ShowADWebActivity.class,
				ShowADWebActivity.getLoadIntent(app, base + "/raldetix3/scan_detail.html?imageId=1")).setup().get();
		MyWebView web = page.findViewById(R.id.show_ad_webview);
		WebViewClient engine = shadowOf(web).getWebViewClient();
		// After yipai::comment?r= comes the request URL with its i and c parameters, then the
		// @@-separated detailPageUrl and imageUrl parts.
		String comment = "yipai::comment?r=" + base + "/raldetix3/addComment.json?i=1001&c=5"
				+ "@@detailPageUrl=" + base + "/raldetix3/scan_detail.html?imageId=1001@@imageUrl=" + base + "/yipai/image/1001.jpg";

		assertTrue(engine.shouldOverrideUrlLoading(web, "yipai::login"));
		Steps.started(LoginActivity.class);
		// Commenting needs a login first.
		assertTrue(engine.shouldOverrideUrlLoading(web, comment));
		// Without a login the comment link starts LoginActivity, not MessageActivity.
		Steps.started(LoginActivity.class);
		Steps.login(app);
		assertTrue(engine.shouldOverrideUrlLoading(web, comment));
		Intent message = Steps.started(MessageActivity.class);
		// The request URL's i and c come back as image and category; requestUrl is the request URL
		// without its query.
		assertEquals("1001", message.getStringExtra("image"));
		assertEquals("5", message.getStringExtra("category"));
		assertEquals(base + "/raldetix3/addComment.json", message.getStringExtra("requestUrl"));
		assertEquals(base + "/yipai/image/1001.jpg", message.getStringExtra("imageUrl"));
		// A comment link that lacks a part opens nothing.
		assertTrue(engine.shouldOverrideUrlLoading(web, comment.substring(0, comment.indexOf("@@imageUrl="))));
		// The link is still consumed (true), but no screen opens.
		assertNull(shadowOf(app).getNextStartedActivity());
		// A page on the app's own server stays in the view.
		assertFalse(engine.shouldOverrideUrlLoading(web, base + "/raldetix3/other.html"));
		// A page outside the app's servers opens in the browser.
		assertTrue(engine.shouldOverrideUrlLoading(web, "http://shop.example.org/item.html"));
		Intent outside = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://shop.example.org/item.html", outside.getDataString());
		assertFalse(page.isFinishing());
		assertTrue(engine.shouldOverrideUrlLoading(web, "yipai::openCamera"));
		// yipai::openCamera finishes this page.
		assertTrue(page.isFinishing());
	}

	@Test
	public void telAndMediaLinksGoToOtherApps() throws Exception {
		// A tel URL given to the page screen starts the dialer with that same URI.
		Robolectric.buildActivity(ShowADWebActivity.class, ShowADWebActivity.getLoadIntent(app, "tel:10086")).setup();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());

		ShowADWebActivity page = Robolectric.buildActivity(ShowADWebActivity.class,
				ShowADWebActivity.getLoadIntent(app, base + "/media/clip.mp4")).setup().get();
		Intent video = shadowOf(app).getNextStartedActivity();
		// An .mp4 link goes through a chooser whose wrapped intent carries the URL as its data.
		assertEquals(Intent.ACTION_CHOOSER, video.getAction());
		assertEquals(base + "/media/clip.mp4", ((Intent) video.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		// A song link the page opens.
		MyWebView web = page.findViewById(R.id.show_ad_webview);
		// A page start whose URL ends in .mp3 is offered to audio players.
		shadowOf(web).getWebViewClient().onPageStarted(web, base + "/media/song.mp3", null);
		Intent audio = shadowOf(app).getNextStartedActivity();
		assertEquals("audio/*", ((Intent) audio.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
	}

	@Test
	public void linksOnTheUploadScreensPage() throws Exception {
		ImageUploadActivity screen = Robolectric.buildActivity(ImageUploadActivity.class,
				new Intent(app, ImageUploadActivity.class).putExtra("jpush_url", base + "/raldetix3/next.html")).setup().get();
		MyWebView web = screen.findViewById(R.id.upload_img_myWebView);
		WebViewClient engine = shadowOf(web).getWebViewClient();
		// Clears the starts from building the screen, so only the link's intent is read below.
		shadowOf(app).clearNextStartedActivities();
		assertFalse(engine.shouldOverrideUrlLoading(web, base + "/raldetix3/other.html"));
		// A bundled asset page also stays in the view.
		assertFalse(engine.shouldOverrideUrlLoading(web, "file:///android_asset/html/about.html"));
		assertTrue(engine.shouldOverrideUrlLoading(web, "http://shop.example.org/item.html"));
		assertEquals("http://shop.example.org/item.html", shadowOf(app).getNextStartedActivity().getDataString());
		// A video on the device whose kind the page does not name goes to the players of any video.
		engine.onPageStarted(web, "file:///sdcard/clip.avi", null);
		Intent video = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, video.getAction());
		assertEquals("video/*", ((Intent) video.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
	}

	@Test
	public void mediaUrlPlaysInMediaActivity() throws Exception {
		String url = base + "/media/clip" + System.nanoTime() + ".mp4";
		// The device's decoder knows the stream: 3 s long.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		// Captures the player MediaActivity creates, so the test can check its state.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
		MediaActivity media = Robolectric.buildActivity(MediaActivity.class,
				new Intent(app, MediaActivity.class).putExtra("url", url)).setup().get();
		media.findViewById(R.id.audio_start).performClick();
		// Polls until the player reports playing.
		Steps.until(() -> player[0].isPlaying());
		// The seek bar's maximum is the stream's 3000 ms duration.
		assertEquals(3000, ((SeekBar) media.findViewById(R.id.audio_seek)).getMax());
		// A second click on the same button stops playback.
		media.findViewById(R.id.audio_start).performClick();
		assertFalse(player[0].isPlaying());
	}

	@Test
	public void slowPageOpensWeakConnectionNoticeAndOkClosesIt() throws Exception {
		String url = base + "/raldetix3/slow.html";
		ImageUploadActivity screen = Robolectric.buildActivity(ImageUploadActivity.class,
				new Intent(app, ImageUploadActivity.class).putExtra("jpush_url", url)).setup().get();
		MyWebView web = screen.findViewById(R.id.upload_img_myWebView);
		// The engine starts the page and nothing arrives for 5 s.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		// No further callbacks arrive after onPageStarted; Steps.started idles the looper in 50 ms
		// steps, long enough for the app's wait to run out and start the notice.
		WeakConnectActivity notice = Robolectric.buildActivity(WeakConnectActivity.class,
				Steps.started(WeakConnectActivity.class)).setup().get();
		notice.findViewById(R.id.weakconnect_ok).performClick();
		assertTrue(notice.isFinishing());
	}

	@Test
	public void pageDwellTimeAndAppExitReachTheServer() throws Exception {
		// nanoTime makes the page URL unique, so the statistic found belongs to this run.
		String first = base + "/raldetix3/barcodeSearch.html?bc=" + System.nanoTime();
		ActivityController<ImageUploadActivity> screen = Robolectric.buildActivity(ImageUploadActivity.class,
				new Intent(app, ImageUploadActivity.class).putExtra("jpush_url", first)).setup();
		MyWebView web = screen.get().findViewById(R.id.upload_img_myWebView);
		WebViewClient engine = shadowOf(web).getWebViewClient();
		engine.onPageStarted(web, first, null);
		engine.onPageFinished(web, first);
		// A real 600 ms gap between finish and the next start gives the first page a dwell time to
		// report.
		Thread.sleep(600);
		// Starting the next page ends the first page's dwell, reported as a pageRemainTime
		// statistic keyed by pageUrl.
		engine.onPageStarted(web, base + "/raldetix3/next.html", null);
		Steps.until(() -> stat("pageRemainTime", "pageUrl", first) != null);

		// The start time the app stored; the appExit statistic must carry it as startTime.
		String start = String.valueOf(PreferenceHelper.getLong(app, "application_start_time_key", -1));
		// The user leaves the app: it goes to the background.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), android.os.Process.myPid(), null);
		// Background importance for the app's own process makes the pause look like leaving the
		// app.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
		// Pausing while the process looks backgrounded is what sends appExit.
		screen.pause();
		Steps.until(() -> stat("appExit", "startTime", start) != null);
	}

	/**
	 * The first statistic with this action whose given field equals the value, or null while none
	 * has arrived.
	 */
	private Map<String, String> stat(String action, String key, String value) {
		return HostedApp.server().statistics().stream()
				.filter(s -> action.equals(s.get("action")) && value.equals(s.get(key))).findFirst().orElse(null);
	}
}
