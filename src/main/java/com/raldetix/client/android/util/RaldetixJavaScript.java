/*
 * Supplies values for page script: the user id, location and a JSON-shaped string of common
 * parameters. Each call reads preferences and device helpers again, and the Context is kept for
 * the object's lifetime.
 */
package com.raldetix.client.android.util;

import android.content.Context;

import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

/**
 * @description JS参数
 * @title RaldetixJavaScript
 */
public class RaldetixJavaScript {

	private Context context;

	public RaldetixJavaScript(Context context) {
		this.context = context;
	}

	public String getGUID() {
		String guid = PreferenceHelper.getGuid(context);
		// A "default" guid is replaced by the device id, so the page always receives an id.
		if (guid.equals("default")) {
			guid = CommonUtil.getDeviceUuid(context);
		}
		return guid;
	}

	public String getJWD() {
		String lt = PreferenceHelper.getString(context, "Latitude", "");
		String lg = PreferenceHelper.getString(context, "Longitude", "");
		// Longitude comes first, then latitude; with no stored location the result is ";".
		return lg + ";" +lt;
	}

	/**
	 * The string is built by hand, and each value is placed between quotes without escaping. The
	 * last entry has no trailing comma. uid is the raw stored guid, even when it is "default",
	 * unlike getGUID.
	 */
	public String getCommonData() {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		String pm = "\"pm\":\"android\",";// 平台
		sb.append(pm);
		String d = "\"d\":\"" + CommonUtil.getDeviceUuid(context) + "\",";// 设备id
		sb.append(d);
		String cv = "\"cv\":\"" + ContextUtil.getAppVersionName(context) + "\",";// 客户端版本
		sb.append(cv);
		String pn = "\"pn\":\"" + CommonUtil.getChannelString(context) + "\",";// 渠道
		sb.append(pn);
		String l = "\"l\":\"" + DynamicItemsLoader.getOSLanguage() + "\",";// 操作系统语言
		sb.append(l);
		String sv = "\"sv\":\"" + DynamicItemsLoader.getOSVersionName() + "\",";// 系统版本
		sb.append(sv);
		// getScreenDisplay is called twice, once for the width and once for the height.
		String screen = "\"screen\":\"" + ImageUtil.getScreenDisplay(context).getWidth()+"X"+ImageUtil.getScreenDisplay(context).getHeight() + "\",";// 屏幕尺寸
		sb.append(screen);
		String uid = "\"uid\":\"" + PreferenceHelper.getGuid(context) + "\",";// 用户id
		sb.append(uid);
		String net = "\"net\":\"" + CommonUtil.getNetworkType(context) + "\",";// 网络情况
		sb.append(net);
		String pt = "\"pt\":\"yipai\",";// 产品类别
		sb.append(pt);
		String gps_latitude = "\"gps_latitude\":\"" + PreferenceHelper.getString(context, "Latitude", "") + "\",";// 纬度
		sb.append(gps_latitude);
		String gps_longitude = "\"gps_longitude\":\"" + PreferenceHelper.getString(context, "Longitude", "") + "\"";// 经度
		sb.append(gps_longitude);
		sb.append("}");
		return sb.toString();
	}

}
