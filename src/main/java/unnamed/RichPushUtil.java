/*
 * Helpers for the push SDK: its "hpns" preferences file, manifest meta-data lookups, phone and
 * network facts, and labels and icons found by name. The "index" key written by saveIndex is the
 * one RichPushStats.report sends, and resetRegistrationState removes it, so reports then carry an
 * empty index.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.Locale;

public final class RichPushUtil {
	/**
	 * Computed once at class load, so a language changed later is not seen. Chinese in Taiwan
	 * gives "zh_TW", and a locale without a country gives "zh_".
	 */
	public static String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("hpns", Context.MODE_PRIVATE);
	}

	public static String getOpenText() {
		if ("zh_TW".equals(locale)) {
			return "開啟";
		} else if ("zh_CN".equals(locale)) {
			return "打开";
		}
		return "open";
	}

	/**
	 * An icon of the SDK by its file name ("url.png"), shipped as a drawable of the app; null if
	 * absent.
	 */
	public static Bitmap loadIcon(Context context, String name) {
		// The last dot splits off the extension: "url.png" looks up "url", "a.b.png" looks up
		// "a.b", and a name without a dot is used whole.
		int dot = name.lastIndexOf('.');
		int id = context.getResources().getIdentifier(dot < 0 ? name : name.substring(0, dot),
				"drawable", context.getPackageName());
		return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
	}

	/** The app id given by the app's manifest meta-data "hpns_appid"; 0 if none. */
	public static int getAppId(Context context) {
		Bundle meta = metaData(context);
		// Bundle.getInt also yields 0 when the value is not an integer, such as a value written as
		// text.
		return meta == null ? 0 : meta.getInt("hpns_appid", 0);
	}

	/** The account id given by the app's manifest meta-data "hpns_accountid"; null if none. */
	public static String getAccountId(Context context) {
		Bundle meta = metaData(context);
		if (meta == null || meta.get("hpns_accountid") == null) {
			return null;
		}
		// get accepts any stored type, so a numeric id 12345 comes back as "12345".
		return String.valueOf(meta.get("hpns_accountid"));
	}

	private static Bundle metaData(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * A push host action named by the package that serves it: Android 5 and later refuse implicit
	 * service intents.
	 */
	public static Intent toPushHost(Context context, Intent intent) {
		ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
		// The same intent object is changed and returned; when no service matches, it is returned
		// unchanged.
		return info == null ? intent : intent.setPackage(info.serviceInfo.packageName);
	}

	public static String getFirstRegTime(Context context) {
		return prefs(context).getString("first_reg_time", null);
	}

	public static void setFirstRegTime(Context context, String time) {
		prefs(context).edit().putString("first_reg_time", time).commit();
	}

	public static String getImsi(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (RuntimeException e) {
			// This catch covers SecurityException, thrown when the phone-state permission is
			// missing, and answers an empty string instead.
			return "";
		}
	}

	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (RuntimeException e) {
			return "";
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both count as unavailable.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Stores the current network state; a change from the stored one counts in
	 * HpnsStatistics.netChangeTime.
	 */
	public static void refreshNetworkState(Context context) {
		boolean available = isNetworkAvailable(context);
		SharedPreferences sp = prefs(context);
		// The first call only records the state, because no value is stored yet. After that, a
		// stored true followed by a current false counts as one change.
		if (sp.contains("net_available") && sp.getBoolean("net_available", false) != available) {
			HpnsStatistics.netChangeTime++;
		}
		sp.edit().putBoolean("net_available", available).commit();
	}

	/** Drops the token index the push server gave this device. */
	public static void resetRegistrationState(Context context) {
		prefs(context).edit().remove("index").commit();
	}

	public static void saveIndex(Context context, String index) {
		prefs(context).edit().putString("index", index).commit();
	}
}
