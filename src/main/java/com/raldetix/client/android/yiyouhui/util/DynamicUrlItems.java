/*
 * Builds request URLs and query strings that carry device, location and user identifiers to the
 * first HostConfig.HOST_WAITER host. Latitude and longitude come from preferences, falling back to
 * "" when unset, and identity comes from PreferenceHelper.getGUID and ContextUtil.
 * getPostDataParameters and getPostImageParameters produce parameter strings, and processUrl and
 * getPostImageUrl append those to a caller's URL.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.content.Context;
import android.os.Build;

import com.raldetix.client.android.yiyouhui.global.HostConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DynamicUrlItems {
	
	public static String sendBrowerData(Context context) {
        String latitude = PreferenceHelper.getString(context, "Latitude","");
        String longitude = PreferenceHelper.getString(context, "Longitude","");
		StringBuilder sb = new StringBuilder();
		// Every value here is appended as read, with no URL encoding, unlike the fixed fields in
		// the parameter builders below.
		sb.append(HostConfig.HOST_WAITER[0]).append("/raldetix3/getBrowerData.html")
		  .append("?gps_latitude=").append(latitude)
		  .append("&gps_longitude=").append(longitude)
		  .append("&mac=").append(ContextUtil.getLocalMacAddress(context))
		  .append("&uid=").append(PreferenceHelper.getGUID(context))
		  .append("&qd_id=").append(ContextUtil.getChannelString(context))
		  .append("&m=").append("YIPAI")
		  .append("&model=").append(Build.MODEL); 
		return sb.toString();
	}
	
	public static String getRemenURL(Context context) {
		return HostConfig.HOST_WAITER[0] + HostConfig.REMEN + "?mac=" + ContextUtil.getLocalMacAddress(context)
				+ "&uid=" + PreferenceHelper.getGUID(context);
	}

	public static String getZhoubianURL(Context context) {
		return HostConfig.HOST_WAITER[0] + HostConfig.ZHOUBIAN + "?gps_latitude="
				+ PreferenceHelper.getString(context, "Latitude", "") + "&gps_longitude="
				+ PreferenceHelper.getString(context, "Longitude", "") + "&mac="
				+ ContextUtil.getLocalMacAddress(context) + "&uid=" + PreferenceHelper.getGUID(context);
	}

	public static String getImageId(Context context) {
		// Joins the GUID and the stored upload counter as text: GUID "ab" with counter 7 gives
		// "ab7". With no counter stored the suffix is "-1", giving "ab-1".
		return PreferenceHelper.getGUID(context) + PreferenceHelper.getLong(context, "current_upload_img", -1);
	}

	public static String getPostDataParameters(Context context) {
        String latitude = PreferenceHelper.getString(context, "Latitude","");
        String longitude = PreferenceHelper.getString(context, "Longitude","");
        String parameters = null;
        String imgId = getImageId(context);
        // Only the fixed strings and Build fields are URL-encoded. The coordinates, uuid, phone
        // number and image id are appended as they are.
        try {
        	parameters = "m=" + URLEncoder.encode("android", "UTF-8") 
        			+ "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8")
        			+ "&os=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")
        			+ "&cid=" + URLEncoder.encode(HostConfig.CID, "UTF-8")
        			+ "&source_id=" + URLEncoder.encode(HostConfig.SOURCE_ID, "UTF-8")
        			+ "&systemType=" + URLEncoder.encode(HostConfig.SYSTEM_TYPE, "UTF-8")
        			+ "&UID=" + URLEncoder.encode(Build.ID, "UTF-8")
        			+ "&gps_longitude=" + longitude
        			+ "&gps_latitude=" + latitude
        			+ "&uuid=" + ContextUtil.getDeviceUuid(context)
        			+ "&sr=" + URLEncoder.encode(Build.DISPLAY, "UTF-8")
        			+ "&ver=" + URLEncoder.encode(ContextUtil.getAppVersionName(context), "UTF-8")
        			+ "&tm=" + ContextUtil.getTelNumber(context)
        			+ "&imageid=" + imgId;
        } catch (UnsupportedEncodingException e) {
        	// UTF-8 is a charset every Java platform must support, so this branch is not expected
        	// to run. If it did, the method would return null.
        	e.printStackTrace();
        }
		return parameters;
	}
	
    /**
     * Carries the same base fields as getPostDataParameters, but the caller supplies the image id
     * and the device UUID goes under "deviceId" instead of "uuid". It also adds guid, width,
     * height and categoryId.
     */
    public static String getPostImageParameters(Context context, String imgId, int width, int height, String categoryId) {
		String latitude = PreferenceHelper.getString(context, "Latitude", "");
		String longitude = PreferenceHelper.getString(context, "Longitude", "");
		String parameters = null;
		try {
			parameters = "m=" + URLEncoder.encode("android", "UTF-8")
			+ "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8")
			+ "&os=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")
			+ "&cid=" + URLEncoder.encode(HostConfig.CID, "UTF-8")
			+ "&source_id=" + URLEncoder.encode(HostConfig.SOURCE_ID, "UTF-8")
			+ "&systemType=" + URLEncoder.encode(HostConfig.SYSTEM_TYPE, "UTF-8")
			+ "&UID=" + URLEncoder.encode(Build.ID, "UTF-8")
			+ "&gps_longitude=" + longitude
			+ "&gps_latitude=" + latitude
			+ "&deviceId=" + ContextUtil.getDeviceUuid(context)
			+ "&sr=" + URLEncoder.encode(Build.DISPLAY, "UTF-8")
			+ "&ver=" + URLEncoder.encode(ContextUtil.getAppVersionName(context), "UTF-8")
			+ "&tm=" + ContextUtil.getTelNumber(context)
			+ "&imageId=" + imgId
			+ "&guid=" + PreferenceHelper.getGUID(context)
			+ "&width=" + width
			+ "&height=" + height
			+ "&categoryId=" + categoryId;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return parameters;
	}

    public static String getPostImageUrl(Context context, String url, String imgId, int width, int height, String categoryId) {
        String parameters = getPostImageParameters(context, imgId, width, height, categoryId);
        if (url.indexOf("?") == -1) {
            url = url + "?" + parameters;
        } else {
            url = url + "&" + parameters;
        }
        return url;
    }
	
	public static String processUrl(Context context, String url) {
    	String parameters = getPostDataParameters(context);
        if (url.indexOf("?") == -1) {
        	url = url + "?" + parameters;
        } else {
        	url = url + "&" + parameters;
        }
        return url;
    }
	
}
