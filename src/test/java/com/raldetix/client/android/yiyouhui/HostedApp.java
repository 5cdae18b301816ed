/*
 * Starts the app under Robolectric with its server setting file already written, so every host the
 * app reads resolves to one local server shared by the whole test JVM.
 */
package com.raldetix.client.android.yiyouhui;

import android.os.Environment;

import com.raldetix.client.android.util.RaldetixApp;
import com.raldetix.stubserver.LocalServer;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The host's part under Robolectric: the manifest's application, started after the app's own
 * server setting (the file expaidomain in its own files folder) points every host at the local
 * server replacement, which runs once per test JVM.
 */
public class HostedApp extends RaldetixApp {

	/**
	 * Created on first use and then shared, so users, photos and comments stay on it from one test
	 * to the next.
	 */
	private static LocalServer server;

	/**
	 * Synchronized so that concurrent first calls still start only one server; a failed start is
	 * rethrown unchecked, which lets field initialisers call this without a throws clause.
	 */
	public static synchronized LocalServer server() {
		if (server == null) {
			try {
				server = LocalServer.start(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	@Override
	public void onCreate() {
		// The device's external storage (the app's "SD card") is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StringBuilder hosts = new StringBuilder();
		// The same base URL is written on six lines, one after another, so every entry in the file
		// leads to the local server.
		for (int i = 0; i < 6; i++) {
			hosts.append(server().getBaseUrl()).append('\n');
		}
		try (FileWriter out = new FileWriter(new File(getFilesDir(), "expaidomain"))) {
			out.write(hosts.toString());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Called last so that the parent's startup already finds the file.
		super.onCreate();
	}
}
