/*
 * Wraps the private "RALDETIX" SharedPreferences with typed getters and setters, and each of them
 * opens the file again and commits at once. On top of these come named accessors for the user's
 * account fields, the last tab, the location and the update check. The account keys are listed in
 * USER_KEYS, so clearUserInfo removes exactly those and leaves the app settings in place.
 */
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
		// The system keeps one SharedPreferences instance per file name, so opening it again on
		// every call returns the same object.
		return context.getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return getShare(context).getString(key, defValue);
	}

	public static void setString(Context context, String key, String value) {
		// commit writes synchronously and its boolean result is dropped, so callers are never told
		// about a failed write.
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

	public static int getInt(Context context, String key, int defValue) {
		return getShare(context).getInt(key, defValue);
	}

	public static void setInt(Context context, String key, int value) {
		getShare(context).edit().putInt(key, value).commit();
	}

	/** The tab the tab home shows again on return (NewTabActivity); "remen" at first. */
	public static String getLastTab(Context context) {
		// Any string can be stored as the tab id; the default applies only while the key is
		// missing.
		return getString(context, "last_tab", "remen");
	}

	public static void setLastTab(Context context, String tabId) {
		setString(context, "last_tab", tabId);
	}

	/**
	 * The user's id: the stored "guid", or this device's UUID while none is stored (not logged in).
	 */
	public static String getGUID(Context context) {
		// The null default is what tells a missing guid from a stored one; a stored empty string
		// is returned as it is.
		String guid = getString(context, "guid", null);
		return guid != null ? guid : ContextUtil.getDeviceUuid(context);
	}

	/** The stored "guid" as the other versions read it: "default" while none is stored. */
	public static String getGuid(Context context) {
		return getString(context, "guid", "default");
	}

	public static void setGuid(Context context, String guid) {
		// Passing null removes the key, as Editor.putString does with null, and getGUID then falls
		// back to the device UUID again.
		setString(context, "guid", guid);
	}

	public static String getAcessToken(Context context) {
		// Returns an empty string, not null, while no token is stored; the other account getters
		// below follow the same rule.
		return getString(context, "access_token", "");
	}

	public static void setAcessToken(Context context, String token) {
		setString(context, "access_token", token);
	}

	public static String getThirdAccessToken(Context context) {
		return getString(context, "third_token", "");
	}

	public static void setThirdAccessToken(Context context, String token) {
		setString(context, "third_token", token);
	}

	public static String getUserName(Context context) {
		return getString(context, "username", "");
	}

	public static void setUserName(Context context, String name) {
		setString(context, "username", name);
	}

	/** The user's signature, stored as "description" as the login code stores it. */
	public static String getSignature(Context context) {
		return getString(context, "description", "");
	}

	public static void setSignature(Context context, String signature) {
		setString(context, "description", signature);
	}

	public static String getSex(Context context) {
		return getString(context, "sex", "");
	}

	public static void setSex(Context context, String sex) {
		setString(context, "sex", sex);
	}

	public static String getEmail(Context context) {
		return getString(context, "email", "");
	}

	public static void setEmail(Context context, String email) {
		setString(context, "email", email);
	}

	/** The push host's registration id; "" until one is stored. */
	public static String getHpnsRegisterId(Context context) {
		return getString(context, "hpns_register_id", "");
	}

	public static boolean isHpnsRegIdUploaded(Context context) {
		// Only read here; false while the key is absent.
		return getBoolean(context, "hpns_regid_uploaded", false);
	}

	/** The last located place, as "latitude,longitude&address". */
	public static String getLocalAddress(Context context) {
		return getString(context, "local_address", "");
	}

	public static void setLocalAddress(Context context, String address) {
		// The string is stored as given, with no check that it has the latitude,longitude&address
		// form.
		setString(context, "local_address", address);
	}

	/** Whether the settings screen checks for a new version by itself; true at first. */
	public static boolean isCheckNew(Context context) {
		return getBoolean(context, "check_new", true);
	}

	public static void setCheckNew(Context context, boolean checkNew) {
		setBoolean(context, "check_new", checkNew);
	}

	/**
	 * Removes the signed-in user's stored data; getGUID then falls back to the device UUID.
	 */
	public static void clearUserInfo(Context context) {
		SharedPreferences.Editor editor = getShare(context).edit();
		// All removals share one editor and one commit, so the keys disappear together. Keys
		// outside USER_KEYS, such as "last_tab", "check_new" and "local_address", are kept.
		for (String key : USER_KEYS) {
			editor.remove(key);
		}
		editor.commit();
	}
}
