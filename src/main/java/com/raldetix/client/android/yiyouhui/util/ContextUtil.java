/*
 * Static helpers over Android system services and the package manager; each takes a Context, and
 * the only state kept is the cached device UUID. Most lookups catch failures and return a fallback
 * such as "", 0, null or "unknown". isConnected, getNetworkType, getLocalMacAddress and
 * isBackground call system services without catching anything. getDeviceUuid combines several of
 * these readings into one hash and keeps it for the rest of the process.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Device, network and package facts read through the context.
 */
public class ContextUtil {

	/**
	 * 检查网络是否可用
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, as in airplane mode, gives null info and counts as not connected.
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The network link type: "wifi", "3G" for any mobile connection, else "unknown".
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwi = cm.getActiveNetworkInfo();
		// Only the active network is checked: Wi-Fi gives "wifi", every mobile connection reports
		// "3G" whatever its generation, and no network or any other type gives "unknown".
		if (nwi != null && nwi.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		} else if (nwi != null && nwi.getType() == ConnectivityManager.TYPE_MOBILE) {
			return "3G";
		}
		return "unknown";
	}

	/**
	 * The Wi-Fi adapter's MAC from the current connection info.
	 */
	public static String getLocalMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * Reads the UMENG_CHANNEL manifest meta-data; null when absent.
	 */
	public static String getChannelString(Context context) {
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			// A manifest without any meta-data gives a null bundle, which is treated as no
			// channel.
			return bundle == null ? null : bundle.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Set without a lock, so concurrent first calls may each compute the hash before one result is
	 * kept.
	 */
	private static String sDeviceUuid;

	/**
	 * Hashes IMEI, build digits, Android ID, Wi-Fi MAC and Bluetooth MAC (MD5) into 32 uppercase
	 * hex characters. A part the system refuses or lacks counts as "null". Worked out once per
	 * process: every GUID read falls back to it.
	 */
	public static String getDeviceUuid(Context context) {
		if (sDeviceUuid != null) {
			return sDeviceUuid;
		}
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A refused or missing IMEI leaves imei null, which the concatenation below turns into
			// the text "null".
			imei = tm.getDeviceId();
		} catch (Exception e) {
			// no permission on newer systems
		}
		// Each Build field adds its length mod 10 as one digit: a 7-character BOARD adds "7", a
		// 12-character MODEL adds "2".
		String devIDShort = "35" + (Build.BOARD.length() % 10)
				+ (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
				+ (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10)
				+ (Build.HOST.length() % 10) + (Build.ID.length() % 10)
				+ (Build.MANUFACTURER.length() % 10)
				+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
				+ (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
				+ (Build.USER.length() % 10);
		String androidID = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String wlanMac = null;
		try {
			wlanMac = getLocalMacAddress(context);
		} catch (Exception e) {
		}
		String btMac = null;
		try {
			btMac = BluetoothAdapter.getDefaultAdapter().getAddress();
		} catch (Exception e) {
		}
		// String concatenation turns every null part into "null", so missing parts still give a
		// fixed input to the hash.
		String longID = imei + devIDShort + androidID + wlanMac + btMac;

		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		// getBytes without a charset uses the platform default.
		byte[] b = m.digest(longID.getBytes());
		StringBuilder uniqueID = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			int current = b[i] & 0xFF;
			// Pads values below 16: 0x0A gives "a", padded to "0a", so the 16 digest bytes always
			// make 32 characters before upper-casing.
			if (current <= 15) {
				uniqueID.append('0');
			}
			uniqueID.append(Integer.toHexString(current));
		}
		sDeviceUuid = uniqueID.toString().toUpperCase();
		return sDeviceUuid;
	}

	/**
	 * Returns "" when the version name is null, empty, or the package lookup fails.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null) {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * The manifest's versionCode; 0 when the package lookup fails.
	 */
	public static int getAppVersionCode(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The SIM's phone number; "" when unknown or not permitted.
	 */
	public static String getTelNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm.getLine1Number();
			return number == null ? "" : number;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * True when this app's process is not in the foreground.
	 */
	public static boolean isBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// A null process list, or no process named after the package, counts as background.
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.processName.equals(context.getPackageName())) {
					// Any importance other than FOREGROUND, VISIBLE included, counts as
					// background.
					return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	public static Display getScreenDisplay(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}

	public static DisplayMetrics getScreenMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * Bytes this app has received over the network since boot.
	 */
	public static long getUidRxBytes(Context context) {
		// TrafficStats returns UNSUPPORTED (-1) on devices without per-uid statistics, and that
		// value is passed back unchanged.
		return TrafficStats.getUidRxBytes(context.getApplicationInfo().uid);
	}
}
