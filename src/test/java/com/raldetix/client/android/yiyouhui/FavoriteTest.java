/*
 * Follows favourites end to end: they are set through the bridge of ShowADWebActivity, listed by
 * FavoriteInClientActivity from the local database, synced up to and down from the local server's
 * per-user store, and opened from the list. The shared helpers come from HistoryTest by static
 * import. register and login create and sign in a fresh user, upload stores a photo as another
 * device would, waitFor polls while idling the main looper, and count runs SQL. User names and
 * page() URLs carry nanoTime so tests sharing one server never see each other's entries. atServer
 * reads one user's favourites keyed by anchor URL.
 */
package com.raldetix.client.android.yiyouhui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;
import com.raldetix.client.android.yiyouhui.util.RaldetixJavaScriptBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static com.raldetix.client.android.yiyouhui.HistoryTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Favourites set and deleted from a page, the local list and its sync with the server. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final String base = HostedApp.server().getBaseUrl();

	@Test
	public void favouriteSetOnAPageShowsInTheListSyncsAndOpens() throws Exception {
		// nanoTime makes the user name, and with it the guid, unique on the shared server.
		String name = "f" + System.nanoTime();
		String guid = register(name);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Opening favourites from settings while logged out leads to the login screen, and the
		// test follows each started screen the way a user would.
		setting.findViewById(R.id.more_favourite).performClick();
		ActivityController<FavoriteInClientActivity> first = Robolectric.buildActivity(FavoriteInClientActivity.class,
				shadowOf(setting).getNextStartedActivity()).setup();
		login(Robolectric.buildActivity(LoginActivity.class, shadowOf(first.get()).getNextStartedActivity()).setup().get(), name);
		// Pausing and resuming runs the list screen's resume step again, now that the login has
		// finished.
		first.pause().resume();
		assertEquals(guid, PreferenceHelper.getGUID(app));

		String older = page("o");
		// The first favourite's image URL names no picture on the server; the 5 ms sleep gives it
		// an earlier time than the second favourite.
		assertTrue(bridge(older).setFavorites(older, base + "/yipai/image/none.jpg"));
		Thread.sleep(5);
		String anchor = page("a");
		// The second favourite points at a real 40x30 picture stored on the server through
		// upload().
		String image = base + "/yipai/image/" + upload(guid, System.currentTimeMillis()) + ".jpg";
		assertTrue(bridge(anchor).setFavorites(anchor, image));
		FavoriteInClientActivity fav = Robolectric.buildActivity(FavoriteInClientActivity.class).setup().get();
		ListView list = fav.findViewById(R.id.favorite_inclient_listview);
		// Both rows come from the local table as soon as the list opens; the server side is waited
		// for separately.
		assertEquals(2, list.getCount());
		waitFor(() -> atServer(guid).containsKey(anchor) && atServer(guid).containsKey(older));
		assertEquals(image, atServer(guid).get(anchor).get("imageUrl"));
		// Row 0 is the newer anchor. Its thumbnail loads in the background, and a width of 40
		// shows that the uploaded picture was drawn.
		waitFor(() -> {
			BitmapDrawable d = (BitmapDrawable) ((ImageView) list.getChildAt(0)
					.findViewById(R.id.favorite_inclient_listview_items_imageview)).getDrawable();
			return d != null && d.getBitmap() != null && d.getBitmap().getWidth() == 40;
		});
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Clicking a row opens the favourite's page, with the anchor as the "url" extra.
		assertEquals(anchor, shadowOf(fav).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void favouriteDeletedOnThePageLeavesTheListAndTheServer() throws Exception {
		String guid = signIn();
		String anchor = page("d");
		RaldetixJavaScriptBase yipai = bridge(anchor);
		assertTrue(yipai.setFavorites(anchor, base + "/yipai/image/none.jpg"));
		Robolectric.buildActivity(FavoriteInClientActivity.class).setup();
		// Opening the list starts the sync; the test waits until the one local row shows STATUS
		// '2' and then checks that the server has it.
		waitFor(() -> count("select * from favorites where STATUS = '2'") == 1);
		assertTrue(atServer(guid).containsKey(anchor));
		// A second setFavorites on the same anchor removes it, so it returns false, the list is
		// empty and the server loses the entry.
		assertFalse(yipai.setFavorites(anchor, base + "/yipai/image/none.jpg"));
		FavoriteInClientActivity fav = Robolectric.buildActivity(FavoriteInClientActivity.class).setup().get();
		assertEquals(0, ((ListView) fav.findViewById(R.id.favorite_inclient_listview)).getCount());
		waitFor(() -> !atServer(guid).containsKey(anchor));
	}

	@Test
	public void favouritesOfAnotherDeviceArePulledIntoTheList() throws Exception {
		String guid = signIn();
		String anchor = page("p");
		get("/favorites/addCollection.json?guid=" + guid + "&deviceId=other&imageId=" + anchor.replace("?", "%3F")
				.replace("=", "%3D") + "&createTime=" + System.currentTimeMillis() + "&imageUrl=x");
		FavoriteInClientActivity fav = Robolectric.buildActivity(FavoriteInClientActivity.class).setup().get();
		ListView list = fav.findViewById(R.id.favorite_inclient_listview);
		// The list opens empty and fills once the pull from the server has landed.
		waitFor(() -> list.getCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(anchor, shadowOf(fav).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void favoriteActivityShowsTheServersFavouritePage() throws Exception {
		String guid = signIn();
		FavoriteActivity fav = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		WebView web = fav.findViewById(R.id.webview);
		// FavoriteActivity loads the server's collection page for the signed-in guid.
		assertEquals(base + "/raldetix3/yyh/getMyCollect.html?guid=" + guid, shadowOf(web).getLastLoadedUrl());
		// A comment link that lacks its parts opens nothing.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "yipai::comment?r=" + base));
		assertNull(shadowOf(fav).getNextStartedActivity());
	}

	/**
	 * Registers a unique user and logs in on a fresh login screen, returning the guid.
	 */
	private String signIn() throws Exception {
		String name = "f" + System.nanoTime();
		String guid = register(name);
		login(Robolectric.buildActivity(LoginActivity.class).setup().get(), name);
		return guid;
	}

	/**
	 * Each call gives a new anchor URL: the prefix, then nanoTime.
	 */
	private String page(String id) {
		return base + "/raldetix3/scan_detail.html?imageId=" + id + System.nanoTime();
	}

	/** The "yipai" bridge of a result page, as the page's script calls it. */
	private RaldetixJavaScriptBase bridge(String url) {
		// The viewer needs only a "url" extra; the bridge is read from the interfaces registered
		// on its WebView's shadow.
		ShowADWebActivity page = Robolectric.buildActivity(ShowADWebActivity.class, new Intent().putExtra("url", url)).setup().get();
		WebView web = page.findViewById(R.id.show_ad_webview);
		return (RaldetixJavaScriptBase) shadowOf(web).getJavascriptInterface("yipai");
	}

	private static Map<String, Map<String, String>> atServer(String guid) {
		// A user with no favourites has no entry on the server, so an empty map stands in and
		// containsKey checks still work.
		Map<String, Map<String, String>> f = HostedApp.server().favorites().get(guid);
		return f == null ? java.util.Collections.emptyMap() : f;
	}
}
