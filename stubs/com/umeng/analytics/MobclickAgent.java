/*
 * Plain stand-in for the Umeng analytics SDK's MobclickAgent (not served by Maven).
 * The app only reports page and event statistics through it; here every call is a no-op.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}
}
