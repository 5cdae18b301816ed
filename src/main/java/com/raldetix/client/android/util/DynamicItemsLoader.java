/*
 * Builds server URLs from HostConfig hosts, stored location preferences, the guid, the channel and
 * device values. It also fetches the version-check response and exposes the OS version and
 * language. getMessageURL and getHomeUrl read location from the Latitude and Longitude
 * preferences, while getZhoubianURL uses HttpUtil's static fields instead. Every builder reads its
 * values at call time.
 */
package com.raldetix.client.android.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.raldetix.client.android.http.HostConfig;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class DynamicItemsLoader {

	/**
	 * The barcode is appended directly after bc=.
	 */
	public static final String BAR_URL = "/raldetix3/barcodeSearch.html?bc="; // 扫码
	public static final String BAR_URL2 = "/zhongfang/barcode2.jsp?bc="; // 扫码
	/**
	 * Built once when the class is initialized from HostConfig.HOST; it is not final, so it
	 * changes only if something reassigns it.
	 */
	public static String UPDATE_YIPAI = "" + HostConfig.HOST
			+ "/executor.action?cmd=CMD1020&action=checkVersion&m=android&source_id=89y89y72hyip";
	protected static final String ENCODING = "UTF-8";

	public static String getRemenURL(Context context) {
		// Uses sUsefulHost, whereas getHost and getLinkUrl use HostConfig.HOST.
		return HostConfig.sUsefulHost + HostConfig.REMEN + "?mac=" + HttpUtil.MAC
				+ "&uid=" + PreferenceHelper.getGuid(context);
	}

	public static String getZhoubianURL(Context context) {
		return HostConfig.sUsefulHost + HostConfig.ZHOUBIAN + "?gps_latitude="
				+ HttpUtil.LATITUDE + "&gps_longitude=" + HttpUtil.LONGITUDE + "&mac=" + HttpUtil.MAC
				+ "&uid=" + PreferenceHelper.getGuid(context);
	}

	public static String getMessageURL(Context context) {
		// Missing location preferences become empty values, and a null channel appears as the text
		// "null" in qd_id.
		String lt = PreferenceHelper.getString(context,
				"Latitude", "");
		String lg = PreferenceHelper.getString(context,
				"Longitude", "");
		return HostConfig.sUsefulHost + HostConfig.Message + "?gps_latitude="
				+ lt + "&gps_longitude=" + lg + "&mac="
				+ getLocalMacAddress(context) + "&uid="
				+ PreferenceHelper.getGuid(context) + "&qd_id="
				+ CommonUtil.getChannelString(context) + "&m=YIPAI"
				+ "&model=" + Build.MODEL;
	}

	public static String getHomeUrl(Context context) {
		String lt = PreferenceHelper.getString(context,
				"Latitude", "");
		String lg = PreferenceHelper.getString(context,
				"Longitude", "");
		String url = HostConfig.sUsefulHost + "/raldetix3/getBrowerData.html"
				+ "?gps_latitude=" + lt + "&gps_longitude=" + lg + "&mac="
				+ getLocalMacAddress(context) + "&uid="
				+ PreferenceHelper.getGuid(context) + "&qd_id="
				+ CommonUtil.getChannelString(context) + "&m=YIPAI"
				+ "&model=" + Build.MODEL;
		return url;
	}
	
	public static String getQiXiURL(Context context) {
		String url = HostConfig.sUsefulHost + "/raldetix3/qixi.html";
		return url;
	}

	/**
	 * 获得当前手机的MAC地址
	 * 
	 * @return 当前手机的MAC地址
	 */
	public static String getLocalMacAddress(Context mContext) {
		WifiManager wifi = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * Returns the first response line, or "" on an IOException; an empty body gives null. Both
	 * connect and read timeouts are 8 seconds. Android forbids network access on the main thread,
	 * so callers must run this in the background.
	 */
	public static String getVersion() {
		try {
			URL url = new URL(UPDATE_YIPAI);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			InputStream in = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			try {
				return reader.readLine();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getLinkUrl(String key) {
		// The key is appended as is, so it needs its own leading slash, as BAR_URL has.
		return DynamicItemsLoader.getHost() + key;
	}

	public static String getHost() {
		return HostConfig.HOST;
	}

	public static String getOSVersionName() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getOSLanguage() {
		return Locale.getDefault().getLanguage();
	}

}
