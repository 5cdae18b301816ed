/*
 * Logging sink offering debug, error and info calls, each taking a tag and message.
 */
package com.raldetix.client.android.yiyouhui.http;

public interface Log {
	public void d(String tag, String message);
	public void e(String tag, String message);
	public void i(String tag, String message);
}
