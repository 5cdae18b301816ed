package com.raldetix.client.android.yiyouhui.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings, kept in the same "RALDETIX" preferences file as
 * UserInfoUtil.
 */
public class PreferenceHelper {

	private static final String SETTING_NAME = "RALDETIX";

	/**
	 * Keys the login code stores for the signed-in user (see control.UserInfoOperate,
	 * LoginActivity).
	 */
	private static final String[] USER_KEYS = { "guid", "access_token", "username", "description",
			"sex", "email", "user_avtar_url", "third_token" };

	private static SharedPreferences getShare(Context context) {
		return context.getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return getShare(context).getString(key, defValue);
	}

	public static void setString(Context context, String key, String value) {
		getShare(context).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getShare(context).getBoolean(key, defValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		getShare(context).edit().putBoolean(key, value).commit();
	}

	public static long getLong(Context context, String key, long defValue) {
		return getShare(context).getLong(key, defValue);
	}

	public static void setLong(Context context, String key, long value) {
		getShare(context).edit().putLong(key, value).commit();
	}

	/** The tab the tab home shows again on return (NewTabActivity); "remen" at first. */
	public static String getLastTab(Context context) {
		return getString(context, "last_tab", "remen");
	}

	public static void setLastTab(Context context, String tabId) {
		setString(context, "last_tab", tabId);
	}

	/**
	 * The user's id: the stored "guid", or this device's UUID while none is stored (not logged in).
	 */
	public static String getGUID(Context context) {
		String guid = getString(context, "guid", null);
		return guid != null ? guid : ContextUtil.getDeviceUuid(context);
	}

	/**
	 * Removes the signed-in user's stored data; getGUID then falls back to the device UUID.
	 */
	public static void clearUserInfo(Context context) {
		SharedPreferences.Editor editor = getShare(context).edit();
		for (String key : USER_KEYS) {
			editor.remove(key);
		}
		editor.commit();
	}
}
