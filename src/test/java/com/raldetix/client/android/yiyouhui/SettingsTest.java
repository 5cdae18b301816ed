/*
 * Exercises the settings screen against the shared hosted stub server. It covers feedback and
 * comments reaching the server, a refused comment keeping its screen open, the share and SMS
 * entries, the about page, and the update check with its three-part download, resume and install.
 * Helpers imported from AccountTest supply the application, screen-following, sign-in, toasts and
 * polling, and versionDialog waits for the update dialog by its text. The server outlives each
 * test, so any release a test offers is withdrawn afterwards. Texts are made unique with
 * System.nanoTime so that this run's entry can be found in the server's lists.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.http.FileDownloader;
import com.raldetix.client.android.yiyouhui.http.HttpGetUtil;
import com.raldetix.client.android.yiyouhui.http.HttpPostUtil;
import com.raldetix.client.android.yiyouhui.upgrade.FileDBService;
import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.view.MyDialog;
import com.raldetix.client.android.yiyouhui.view.SettingItemCellView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.raldetix.client.android.yiyouhui.AccountTest.app;
import static com.raldetix.client.android.yiyouhui.AccountTest.clickRight;
import static com.raldetix.client.android.yiyouhui.AccountTest.next;
import static com.raldetix.client.android.yiyouhui.AccountTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Builds a fresh settings screen through create, start and resume, so no state carries over
	 * between clicks in different tests.
	 */
	private static SettingActivity settings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/**
	 * The apk URL the update flow fetches, also the key under which FileDBService keeps per-thread
	 * download progress.
	 */
	private static String apkUrl() {
		return HostedApp.server().getBaseUrl() + "/yipai/download/raldetix.apk";
	}

	/** The server is shared by every test: no release stays on offer. */
	@After
	public void withdrawRelease() {
		// Version code 0 with no apk and no third value leaves nothing newer than any installed
		// build.
		HostedApp.server().setRelease(0, null, null);
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		settings().findViewById(R.id.app_suggest).performClick();
		AppSuggestActivity suggest = next(AppSuggestActivity.class);
		String text = "feedback " + System.nanoTime();
		((EditText) suggest.findViewById(R.id.feedback_title)).setText("idea");
		((EditText) suggest.findViewById(R.id.feedback_content)).setText(text);
		// The submit button is the "right" view inside the title bar, not a top-level id.
		suggest.findViewById(R.id.new_feedback_title).findViewById(R.id.right).performClick();
		// The test takes the screen's finishing as the sign that the send completed.
		waitFor(suggest::isFinishing);
		assertTrue(HostedApp.server().feedback().stream().anyMatch(f -> text.equals(f.get("content"))));
	}

	@Test
	public void commentFromTheResultPageReachesTheServer() throws Exception {
		// The comment is sent as a newly signed-in user whose unique name avoids clashing with
		// other tests' accounts.
		AccountTest.signIn("critic" + System.nanoTime());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A small 20x20 JPEG is posted to the image gateway, whose JSON answer names the result
		// page in "url".
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Map<String, String> fields = new HashMap<>();
		fields.put("guid", "someone");
		String page = HttpPostUtil.getResponseJSON(HostConfig.HOST_WAITER[0] + "/yipai/image.gateway", fields,
				new ByteArrayInputStream(jpeg.toByteArray())).getString("url");
		// The result page links to the comment screen through a yipai::comment pseudo-URL; the
		// HTML escapes & as &amp;, so that is undone before the link is handed to the WebView
		// client.
		Matcher link = Pattern.compile("href=\"(yipai::comment[^\"]+)\"").matcher(HttpGetUtil.getResponseString(page));
		assertTrue(link.find());
		ShowADWebActivity web = Robolectric.buildActivity(ShowADWebActivity.class,
				ShowADWebActivity.getLoadIntent(app(), page)).setup().get();
		WebView view = web.findViewById(R.id.show_ad_webview);
		// Calling the client's override directly stands in for a tap inside the page, and it is
		// what starts MessageActivity.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1).replace("&amp;", "&"));
		MessageActivity message = next(MessageActivity.class);
		String text = "nice " + System.nanoTime();
		((EditText) message.findViewById(R.id.content)).setText(text);
		clickRight(message);
		waitFor(message::isFinishing);
		// The stored comment must match both the text and the image id at the end of the page URL.
		assertTrue(HostedApp.server().comments().stream().anyMatch(c -> text.equals(c.get("content"))
				&& page.endsWith("imageId=" + c.get("imageId"))));
	}

	@Test
	public void commentTheServerRefusesSaysSo() throws Exception {
		AccountTest.signIn("refused" + System.nanoTime());
		// The intent is built by hand with image "none" and category "5", so the request carries
		// values the server is expected to turn down.
		Intent comment = new Intent(app(), MessageActivity.class).putExtra("image", "none").putExtra("category", "5")
				.putExtra("requestUrl", HostConfig.HOST_WAITER[0] + "/raldetix3/addComment.json");
		MessageActivity message = Robolectric.buildActivity(MessageActivity.class, comment).setup().get();
		((EditText) message.findViewById(R.id.content)).setText("nice");
		clickRight(message);
		waitFor(() -> app().getString(R.string.message_failed).equals(AccountTest.toast()));
		// After the failure toast the screen stays open for another try.
		assertFalse(message.isFinishing());
	}

	@Test
	public void sinaCannotBeBoundWithoutTheSnsService() {
		settings().findViewById(R.id.share_setting).performClick();
		ShareSettingActivity share = next(ShareSettingActivity.class);
		SettingItemCellView sina = share.findViewById(R.id.sina);
		sina.performClick();
		// With no SNS service the click leaves the Sina cell unselected and the share screen open.
		assertFalse(sina.isSettingItemSelected());
		assertFalse(share.isFinishing());
	}

	@Test
	public void recommendBySms() {
		settings().findViewById(R.id.setting_share_client).performClick();
		Intent sms = shadowOf(app()).getNextStartedActivity();
		// The recommendation is an SMS intent of the messaging MIME type with its body taken from
		// send_message_content.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(app().getString(R.string.send_message_content), sms.getStringExtra("sms_body"));
		// A device with no messaging app.
		shadowOf(app()).checkActivities(true);
		SettingActivity settings = settings();
		settings.findViewById(R.id.setting_share_client).performClick();
		assertFalse(settings.isFinishing());
	}

	@Test
	public void aboutShowsTheBundledPage() throws Exception {
		settings().findViewById(R.id.about_us).performClick();
		ShowADWebActivity web = next(ShowADWebActivity.class);
		assertEquals(HostConfig.ABOUT, shadowOf((WebView) web.findViewById(R.id.show_ad_webview)).getLastLoadedUrl());
		// Opening the asset throws and fails the test if html/about.html is not bundled.
		app().getAssets().open("html/about.html").close();
	}

	@Test
	public void newerVersionIsDownloadedInThreePartsAndInstalled() throws Exception {
		byte[] apk = new byte[100_000];
		// A fixed seed gives the same 100000 random bytes every run, which the installed file must
		// equal byte for byte.
		new Random(1).nextBytes(apk);
		// One version code above the installed build makes the release count as newer.
		HostedApp.server().setRelease(ContextUtil.getAppVersionCode(app()) + 1, apk, null);
		SettingActivity settings = settings();
		settings.findViewById(R.id.check_new).performClick();
		// The download layout shows while the check runs and is hidden once the dialog appears.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.download_layout).getVisibility());
		Dialog offer = versionDialog(R.string.whether_update_app);
		assertEquals(View.GONE, settings.findViewById(R.id.download_layout).getVisibility());
		// The left button accepts; the settings screen finishes once the download is done.
		offer.findViewById(R.id.dialog_app_update_button_left).performClick();
		waitFor(settings::isFinishing);
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's file URI points at the downloaded apk.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		Map<Integer, Integer> parts = new FileDBService(app()).getData(apkUrl());
		// One progress entry per download thread, whose saved counts must add up to all 100000
		// bytes.
		assertEquals(3, parts.size());
		assertEquals(apk.length, parts.values().stream().mapToInt(Integer::intValue).sum());
		// Once the new version replaced this one, the manifest's receiver drops the download record
		// (called directly: Robolectric's filter for it leaves out the package data scheme).
		shadowOf(app()).getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver instanceof AppUpdateBroadcast)
				.findFirst().get().broadcastReceiver.onReceive(app(), new Intent(Intent.ACTION_PACKAGE_REPLACED,
						Uri.parse("package:" + app().getPackageName())));
		// After the package-replaced broadcast the progress record for the apk URL is gone.
		assertTrue(new FileDBService(app()).getData(apkUrl()).isEmpty());
	}

	@Test
	public void sameVersionIsNotOfferedAndFailuresSaySo() throws Exception {
		// An equal version code makes the check answer update_already_new and offer nothing.
		HostedApp.server().setRelease(ContextUtil.getAppVersionCode(app()), new byte[10], null);
		SettingActivity settings = settings();
		settings.findViewById(R.id.check_new).performClick();
		versionDialog(R.string.update_already_new).findViewById(R.id.dialog_app_update_button_middle).performClick();
		// A newer version the server has no apk for.
		HostedApp.server().setRelease(ContextUtil.getAppVersionCode(app()) + 1, null, null);
		settings.findViewById(R.id.check_new).performClick();
		versionDialog(R.string.whether_update_app).findViewById(R.id.dialog_app_update_button_left).performClick();
		waitFor(() -> app().getString(R.string.apk_download_failed).equals(AccountTest.toast()));
		// With no active network the check ends in the update_error dialog.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		settings.findViewById(R.id.check_new).performClick();
		versionDialog(R.string.update_error).findViewById(R.id.dialog_app_update_button_middle).performClick();
		assertFalse(settings.isFinishing());
	}

	/**
	 * Polls until the newest dialog is a showing MyDialog whose content matches the string
	 * resource; matching the text keeps an earlier dialog from satisfying the wait.
	 */
	private static Dialog versionDialog(int text) throws InterruptedException {
		String expected = app().getString(text);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyDialog && ShadowDialog.getLatestDialog().isShowing()
				&& expected.equals(((TextView) ShadowDialog.getLatestDialog()
						.findViewById(R.id.dialog_app_update_content)).getText().toString()));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void brokenDownloadResumesFromTheSavedPositions() throws Exception {
		byte[] apk = new byte[30_000];
		new Random(2).nextBytes(apk);
		HostedApp.server().setRelease(ContextUtil.getAppVersionCode(app()) + 1, apk, null);
		// Each of the 3 threads had written 4000 bytes of its 10000-byte block (marked here) when
		// the download broke off.
		File file = new File(app().getCacheDir(), "resume.apk");
		// expected starts as the full apk, then the first 4000 bytes of each block become the
		// thread number; e.g. bytes 10000 to 13999 become 2. So the final file equals expected
		// only if the saved bytes are kept and not fetched again.
		byte[] expected = apk.clone();
		Map<Integer, Integer> saved = new HashMap<>();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// Presizing to 30000 bytes gives three 10000-byte blocks, block t starting at
			// (t-1)*10000.
			out.setLength(apk.length);
			for (int thread = 1; thread <= 3; thread++) {
				Arrays.fill(expected, (thread - 1) * 10_000, (thread - 1) * 10_000 + 4000, (byte) thread);
				out.seek((thread - 1) * 10_000);
				out.write(expected, (thread - 1) * 10_000, 4000);
				saved.put(thread, 4000);
			}
		}
		// Progress is stored under the same URL key the downloader reads, keyed by thread numbers
		// 1 to 3.
		new FileDBService(app()).save(apkUrl(), saved);
		// Three threads over 30000 bytes; the assertion checks that each kept its saved 4000 bytes
		// and filled the remaining 6000 from the server.
		new FileDownloader(app(), apkUrl(), file.getPath(), 3).download(null);
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
	}
}
