/*
 * Handles a tap on a push notification, routes it, then closes itself at once. When the extras
 * JSON has no imageId key, it broadcasts MAIN_LOAD_NEW_URL with the url so a running main screen
 * can load it, and it also starts the MAIN activity with that same url. When an imageId is
 * present, it opens IMAGE_UPLOAD on the local scan_detail.html page for that image. The two
 * private parsers read the same JSON as HandlePushReceiveService does and return null when the key
 * is absent or parsing fails.
 */
package com.raldetix.client.android.yiyouhui.jpush;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.raldetix.client.android.yiyouhui.global.BroadCastActions;
import com.raldetix.client.android.yiyouhui.global.GlobalConstants;
import com.raldetix.client.android.yiyouhui.util.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JpushHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			String imageId = getImageId(bundle);
			if(imageId==null) {
				Intent ib = new Intent();
				ib.setAction(BroadCastActions.MAIN_LOAD_NEW_URL);
				// The url is null when the extras lack a url key, and it is still put under the
				// key.
				ib.putExtra(GlobalConstants.JPUSH_TARGET_URL_KEY, getPushUrl(bundle));
				sendBroadcast(ib);
				
				Intent i = new Intent("com.raldetix.client.android.yiyouhui.MAIN");
				i.putExtra(GlobalConstants.JPUSH_TARGET_URL_KEY, getPushUrl(bundle));
				Log.d("Test", "url : " + getPushUrl(bundle));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} else {
				Intent i = new Intent("com.raldetix.client.android.yiyouhui.IMAGE_UPLOAD");
				String url = FileUtil.getHtmlRaldetix3Path(JpushHandlerActivity.this);
				url = url + "/scan_detail.html";
				// Example: with base path P and imageId 42, the target becomes
				// P/scan_detail.html?imageId=42, and the id is also passed on its own under its
				// own key.
				i.putExtra(GlobalConstants.JPUSH_TARGET_URL_KEY, url+"?imageId="+imageId);
				i.putExtra(GlobalConstants.JPUSH_TARGET_IMAGE_ID_KEY, getImageId(bundle));
				Log.d("Test", "url : " + getPushUrl(bundle));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}

		} else {
			Intent i = new Intent("com.raldetix.client.android.yiyouhui.MAIN");
			startActivity(i);
		}

		// Reached on every branch, so this activity never stays on screen.
		finish();
	}

	private String getPushUrl(Bundle bundle) {
		String data = bundle.getString(JPushInterface.EXTRA_EXTRA);
		if (data == null) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(data);
			if (object.has("url")) {
				return object.getString("url");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private String getImageId(Bundle bundle) {
		String data = bundle.getString(JPushInterface.EXTRA_EXTRA);
		if (data == null) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(data);
			if (object.has("imageId")) {
				return object.getString("imageId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
