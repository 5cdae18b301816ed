/*
 * Shared helpers for the Robolectric tests: a polling wait that drives the main looper and started
 * services, a lookup of the next started screen of a class, a JPEG picture in the cache directory,
 * a read of the newest history row, and a fresh server account stored as the app's login. until
 * underlies the others: started polls inside it, and login uses get to call the local server
 * before handing its JSON answer to UserInfoOperate.
 */
package com.raldetix.client.android.yiyouhui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.raldetix.client.android.yiyouhui.control.UserInfoOperate;
import com.raldetix.client.android.yiyouhui.global.HistoryInfoConstants;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of photos, pages and the bridge do alike: waiting as a device runs, and a user's
 * things.
 */
final class Steps {

	/**
	 * Runs the main looper, the app's threads and the services it asks for until the condition
	 * holds (10 s at most).
	 */
	static void until(Callable<Boolean> condition) throws Exception {
		// Each of the 100 rounds idles the looper 50 ms and sleeps 50 ms, about 10 s in all. The
		// condition is checked before the sleep, so one that already holds returns after a single
		// round.
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			// Started services are run every round, between idling and the check, so their effects
			// can satisfy the condition in that same round.
			AppHost.runStartedServices();
			if (condition.call()) {
				return;
			}
			// The real sleep gives the app's background threads time to progress, since idling
			// only advances the looper's clock.
			Thread.sleep(50);
		}
		// Reached only when all 100 rounds fail, so a stuck test fails instead of hanging.
		throw new AssertionError("timed out");
	}

	/** The next screen of this type the app starts (others started before it are passed over). */
	static Intent started(Class<?> type) throws Exception {
		// One-element array so the lambda can hand back the match, as a lambda may capture only
		// effectively final locals.
		Intent[] found = new Intent[1];
		until(() -> {
			Intent i;
			// Drains the queue of started activities: intents for other classes are consumed here,
			// so a later call cannot find them.
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				// Intents with no component, such as an implicit browser intent, are skipped
				// rather than compared.
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
					found[0] = i;
					return true;
				}
			}
			// Queue empty and no match yet: until idles again and retries.
			return false;
		});
		return found[0];
	}

	/** A picture in the gallery: a JPEG file. */
	static Uri picture(int color) throws Exception {
		// The nanoTime suffix gives each call its own file, so two pictures never overwrite each
		// other.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery" + System.nanoTime() + ".jpg");
		// A 320 by 240 bitmap filled with one color, so pictures of different colors differ in
		// content.
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Uri.fromFile(file);
	}

	/**
	 * The newest history row of the user: cloud_stat, recognize_stat, key_words, photo_id; null
	 * when there is none.
	 */
	static String[] lastHistory() {
		// Ordering by _id descending puts the most recently inserted row first.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(HistoryInfoConstants.CONTENT_URI,
				new String[] { "cloud_stat", "recognize_stat", "key_words", "photo_id" }, null, null, "_id desc")) {
			// Columns are read by position in the projection order, 0 to 3; an empty table gives
			// null.
			return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) } : null;
		}
	}

	/** A new account registered on the server, logged in the way the app keeps a login. */
	static JSONObject login(Context context) throws Exception {
		// nanoTime makes the name unique, so each call registers a new account instead of
		// colliding with an earlier one.
		String name = "user" + System.nanoTime();
		JSONObject user = new JSONObject(get(HostedApp.server().getBaseUrl()
				+ "/yipai/executor.action?cmd=CMD1014&action=add&password=pw&name=" + name));
		UserInfoOperate.saveUserInfo(user, context);
		return user;
	}

	/**
	 * Reads the whole body as UTF-8: the \A delimiter matches only at the start of input, so one
	 * next() returns everything; an empty body gives the empty string.
	 */
	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}
}
