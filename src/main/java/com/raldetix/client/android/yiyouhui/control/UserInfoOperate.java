/*
 * Copies user profile fields between a server JSON object and app preferences, and downloads the
 * avatar image to a local file. saveUserInfo stores each key present in the JSON (name goes under
 * username, url under user_avtar_url) and, for a non-empty url while the SD card is ready, streams
 * the image into the file from ImageUtil.makeAvtarFile. getUserInfo rebuilds a JSON object with
 * the original keys from those preferences.
 */
package com.raldetix.client.android.yiyouhui.control;

import android.content.Context;

import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.ImageUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoOperate {

	public static void saveUserInfo(JSONObject jobj, Context context)
			throws Exception {
		// A null object is ignored, and keys absent from the JSON leave their stored values
		// unchanged.
		if (jobj != null) {

			if (jobj.has("guid")) {
				PreferenceHelper.setString(context, "guid", jobj
						.getString("guid"));
			}

			if (jobj.has("access_token")) {
				PreferenceHelper.setString(context, "access_token",
						jobj.getString("access_token"));
			}

			if (jobj.has("name")) {
				PreferenceHelper.setString(context, "username", jobj
						.getString("name"));
			}

			if (jobj.has("description")) {
				PreferenceHelper.setString(context, "description", jobj
						.getString("description"));
			}

			if (jobj.has("sex")) {
				PreferenceHelper.setString(context, "sex", jobj
						.getString("sex"));
			}

			if (jobj.has("email")) {
				PreferenceHelper.setString(context, "email", jobj
						.getString("email"));
			}

			if (jobj.has("url")) {
				String avtarUrl = jobj.getString("url");
				PreferenceHelper.setString(context, "user_avtar_url", avtarUrl);
				// The download blocks the calling thread until the whole image is read.
				if (!avtarUrl.equals("") && FileUtil.isSDcardReady()) {
					URL mUrl = new URL(avtarUrl);
					InputStream inputStream = mUrl.openStream();
					File avtarFile = ImageUtil.makeAvtarFile(context);
					FileOutputStream outputStream = new FileOutputStream(
							avtarFile);
					// Copies in 1 KB chunks, writing only the bytes read, until read returns -1 at
					// end of stream.
					byte[] buffer = new byte[1024];
					int readed = 0;
					while ((readed = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, readed);
					}
					inputStream.close();
					outputStream.close();
				}
			}
		}
	}

	public static JSONObject getUserInfo(Context context) {
		JSONObject obj = new JSONObject();
		try {
			// guid comes from getGUID, not the plain string getter used for the other keys.
			obj.put("guid", PreferenceHelper.getGUID(context));
			// Missing preferences default to null, and JSONObject.put with a null value removes
			// the key, so unset fields are simply absent from the result.
			obj.put("access_token", PreferenceHelper.getString(context,
					"access_token", null));
			obj.put("name", PreferenceHelper.getString(context, "username",
					null));
			obj.put("description", PreferenceHelper.getString(context,
					"description", null));
			obj.put("sex", PreferenceHelper.getString(context, "sex", null));
			obj.put("email", PreferenceHelper.getString(context, "email", null));
			obj.put("url", PreferenceHelper.getString(context,
					"user_avtar_url", null));
		} catch (JSONException e) {
			// All keys are non-null literals and the values strings or null, so this catch is not
			// expected to run.
			e.printStackTrace();
		}
		return obj;
	}
}
