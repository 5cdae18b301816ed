/*
 * Robolectric tests of NewTabActivity, the five-tab home. Each test builds the activity, clicks
 * tab views and idles the main looper so the switch has run, then checks the current child
 * activity and what its WebView loaded. Page checks fetch the loaded URL from the local server to
 * confirm it answers 200 with the expected title. Link checks call the WebViewClient directly. The
 * static mWebView fields of RemenActivity and ZhoubianActivity are read only after their tab is
 * shown.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabWidget;

import com.raldetix.client.android.http.HostConfig;
import com.raldetix.client.android.yiyouhui.hpns.HpnsDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tab home: five tabs, the hot and nearby pages from the server, the camera and Settings. */
@RunWith(RobolectricTestRunner.class)
public class TabHomeTest {

	@Before
	public void freshMessageStore() {
		// HpnsDB keeps one helper per process; each test has its own app data.
		HpnsDB.getInstance(RuntimeEnvironment.getApplication()).close();
	}

	@Test
	public void tabsSwitchBetweenHotNearbyAndMore() throws Exception {
		NewTabActivity home = Robolectric.buildActivity(NewTabActivity.class).setup().get();
		TabWidget tabs = home.getTabWidget();
		// Tab indexes used below: 0 hot (shown first), 1 nearby, 2 take picture, 4 Settings.
		assertEquals(5, tabs.getTabCount());
		assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof RemenActivity);
		// Matched by prefix because the path given ends at the ? and the app adds the query after
		// it.
		assertPage(RemenActivity.mWebView, "/raldetix3/yiFirst.html?", "<title>Hot</title>");

		// The looper is idled after each click so the tab change has run before the current
		// activity is read.
		tabs.getChildTabViewAt(1).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof ZhoubianActivity);
		assertPage(ZhoubianActivity.mWebView, "/expai3/yyh/getCouponNear?", "<title>Nearby</title>");

		tabs.getChildTabViewAt(4).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof NewSettingActivity);
	}

	@Test
	public void outsideLinksOpenInTheBrowserAndANearbyPromptIsAnswered() {
		NewTabActivity home = Robolectric.buildActivity(NewTabActivity.class).setup().get();
		assertLinks(RemenActivity.mWebView);
		home.getTabWidget().getChildTabViewAt(1).performClick();
		ShadowLooper.idleMainLooper();
		WebView nearby = ZhoubianActivity.mWebView;
		assertLinks(nearby);

		String[] answer = new String[1];
		// The result's listener records the text the prompt was confirmed with, so the test can
		// read what the dialog passed back.
		JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
		// Calls the chrome client directly, as a page's JavaScript prompt would, with Beijing as
		// the default value.
		shadowOf(nearby).getWebChromeClient().onJsPrompt(nearby, shadowOf(nearby).getLastLoadedUrl(), "City?", "Beijing", result);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// With nothing typed, the confirmed answer is the default that was passed in.
		assertEquals("Beijing", answer[0]);
	}

	@Test
	public void takePictureTabOpensTheMainScreen() {
		NewTabActivity home = Robolectric.buildActivity(NewTabActivity.class).setup().get();
		home.getTabWidget().getChildTabViewAt(2).performClick();
		ShadowLooper.idleMainLooper();
		// This tab hosts no child screen: it starts MainActivity and finishes the home.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(home.isFinishing());
		// Building MainActivity from that exact intent checks the started screen can set up.
		Robolectric.buildActivity(MainActivity.class, next).setup();
	}

	@Test
	public void homeProbesItsHostsAndTakesTheLocalServer() throws Exception {
		// Clearing the chosen host makes the home probe again instead of reusing one picked
		// earlier.
		HostConfig.sUsefulHost = "";
		Robolectric.buildActivity(NewTabActivity.class).setup();
		// The host is picked off the test thread, so the test polls until it equals the local
		// server's base URL.
		Steps.until(() -> HostedApp.server().getBaseUrl().equals(HostConfig.sUsefulHost));
		// HOST is the chosen host followed by /yipai.
		assertEquals(HostedApp.server().getBaseUrl() + "/yipai", HostConfig.HOST);
	}

	/** A link to the server's pages stays in the view; one to another site goes to the browser. */
	private static void assertLinks(WebView view) {
		WebViewClient client = shadowOf(view).getWebViewClient();
		// false means the WebView loads the link itself; true means the client handled it, here by
		// starting the browser.
		assertFalse(client.shouldOverrideUrlLoading(view, HostedApp.server().getBaseUrl() + "/raldetix3/other.html"));
		assertTrue(client.shouldOverrideUrlLoading(view, "http://example.invalid/news.html"));
		// Read straight off the queue, so the browser intent must be the next activity started.
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.invalid/news.html", browser.getDataString());
	}

	/** The page the WebView was given is the local server's, and the server serves it. */
	private static void assertPage(WebView view, String path, String content) throws Exception {
		String url = shadowOf(view).getLastLoadedUrl();
		// The URL is the failure message, so a wrong host shows in the report.
		assertTrue(url, url.startsWith(HostedApp.server().getBaseUrl() + path));
		// A real HTTP request to the local server, so both the URL and the served content are
		// checked.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(content));
		}
	}
}
