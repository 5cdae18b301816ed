/*
 * Turns each start intent into either one request against the log host HostConfig.HOST_WAITER[1]
 * through HttpUtil.callUrl, or an image upload through ImageUploadUtil. IntentService runs the
 * intents one after another on a worker thread, so the calls here may block on the network. The
 * preferences are the state shared with the rest of the app: updateShareCategory writes
 * "share_img_category_name", and uploadImage reads "js_upload_img_category_id".
 */
package com.raldetix.client.android.yiyouhui.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.http.ImageUploadUtil;
import com.raldetix.client.android.yiyouhui.util.DynamicUrlItems;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.HttpUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

import org.json.JSONObject;

/**
 * Runs the app's background requests, one start intent at a time on the service's worker thread.
 * The extra "action" picks the request: application_start, application_exit,
 * start_to_upload_image, share_take_picture or page_remain_time.
 */
public class HttpService extends IntentService {

	private static final String TAG = "HttpService";

	public HttpService() {
		super("HttpService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or one without an action extra does nothing.
		if (intent == null || intent.getStringExtra("action") == null) {
			return;
		}
		String action = intent.getStringExtra("action");
		Log.d(TAG, "action : " + action);
		if ("application_start".equals(action)) {
			callLog("/takelog?action=appStart");
			// The share option of the photo screen shows only once a category is stored.
			updateShareCategory();
		} else if ("application_exit".equals(action)) {
			// A missing startTime is sent as -1, so the query still carries a number.
			long startTime = intent.getLongExtra("startTime", -1);
			callLog("/takelog?action=appExit&startTime=" + startTime + "&endTime="
					+ System.currentTimeMillis());
		} else if ("page_remain_time".equals(action)) {
			// Only the page URL is encoded; the two times go in as strings, and a missing one
			// appears as the text "null".
			callLog("/takelog?action=pageRemainTime&startTime=" + intent.getStringExtra("startTime")
					+ "&endTime=" + intent.getStringExtra("endTime") + "&pageUrl="
					+ HttpUtil.encode(intent.getStringExtra("pageUrl")));
		} else if ("share_take_picture".equals(action)) {
			// The picture just uploaded goes by the id the upload sent as "imageid".
			callLog(HostConfig.SHARE_TO_HOTIMG_URL
					+ HttpUtil.encode(DynamicUrlItems.getImageId(getApplicationContext())));
			updateShareCategory();
		} else if ("start_to_upload_image".equals(action)) {
			uploadImage(intent.getStringExtra("filePath"), intent.getStringExtra("imgId"));
		}
	}

	/**
	 * Prefixes the path with the log host and returns whatever HttpUtil.callUrl returns;
	 * updateShareCategory treats a null result as a failed request.
	 */
	private String callLog(String path) {
		return HttpUtil.callUrl(getApplicationContext(), HostConfig.HOST_WAITER[1] + path);
	}

	/**
	 * Stores the name of the category shared pictures go to; an answer without one clears it.
	 * A failed request keeps the stored name.
	 */
	private void updateShareCategory() {
		String result = callLog(HostConfig.GET_SHARE_INFO_URL);
		if (result == null) {
			return;
		}
		String name = "";
		try {
			JSONObject obj = new JSONObject(result);
			// Only ec == 0 counts as success; a missing ec reads as -1, so name stays "" and the
			// stored value is cleared. A body that is not JSON lands in the catch and clears it
			// too.
			if (obj.optInt("ec", -1) == 0) {
				name = obj.optString("name", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		PreferenceHelper.setString(getApplicationContext(), "share_img_category_name", name);
	}

	private void uploadImage(String filePath, String imgId) {
		// A null path or unreadable file ends the upload before any request is made.
		byte[] data = filePath == null ? null : FileUtil.getByteFromFile(filePath);
		if (data == null) {
			Log.e(TAG, "no image at " + filePath);
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoding bounds only reads width and height without allocating pixels; for bytes that
		// cannot be decoded, outWidth and outHeight come back as -1 and are passed on as they are.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		new ImageUploadUtil(getApplicationContext(), data, options.outWidth, options.outHeight,
				PreferenceHelper.getString(getApplicationContext(), "js_upload_img_category_id", ""),
				imgId).startPostData();
	}
}
