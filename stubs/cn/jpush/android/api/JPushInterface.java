/*
 * Plain stand-in for the JPush Android SDK's JPushInterface (the SDK is not served by Maven).
 * No push connection: init/setDebugMode/resumePush do nothing, setAliasAndTags keeps the alias
 * in memory. The action and extra names are the SDK's public ones, so a run or test
 * delivers a notification by sending the broadcast the SDK would send.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static String sAlias;

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void resumePush(Context context) {
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		sAlias = alias;
	}

	/** The alias last set, for a test to read back (no SDK call). */
	public static String getAlias() {
		return sAlias;
	}
}
