/*
 * Implements the package's Log interface by forwarding each level to android.util.Log with the
 * same tag and message.
 */
package com.raldetix.client.android.yiyouhui.http;

/**
 * Log sink that writes to android.util.Log.
 */
public class AndroidLog implements Log {

	public void d(String tag, String message) {
		android.util.Log.d(tag, message);
	}

	public void e(String tag, String message) {
		android.util.Log.e(tag, message);
	}

	public void i(String tag, String message) {
		android.util.Log.i(tag, message);
	}
}
