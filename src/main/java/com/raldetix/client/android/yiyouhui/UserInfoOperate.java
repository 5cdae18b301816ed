/*
 * Copies a server JSON response into stored preferences and, when it holds an avatar URL and the
 * SD card is ready, downloads that image into the avatar file. Only "guid" is required. The other
 * fields are stored only when they are present and not empty, so missing or blank values keep what
 * was saved before.
 */
package com.raldetix.client.android.yiyouhui;

import android.content.Context;
import android.util.Log;

import com.raldetix.client.android.util.CommonUtil;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class UserInfoOperate {

	private static final String TAG = "SaveUserInfo";

	public static void saveUserInfo(JSONObject response, Context context) throws Exception {
		if (response != null) {
			// getString throws when "guid" is missing; the exception leaves the method, so no
			// field after it is stored.
			PreferenceHelper.setGuid(context, response.getString("guid"));

			if (response.has("name")) {
				String name = response.getString("name");
				// An empty string is skipped rather than stored, so it never clears an existing
				// name; the same rule holds for the fields below.
				if (!name.equals(""))
					PreferenceHelper.setUserName(context, name);
			}

			if (response.has("description")) {
				String description = response.getString("description");
				if (!description.equals(""))
					PreferenceHelper.setSignature(context, description);
			}

			if (response.has("sex")) {
				String sex = response.getString("sex");
				if (!sex.equals(""))
					PreferenceHelper.setSex(context, sex);
			}

			if (response.has("email")) {
				String email = response.getString("email");
				if (!email.equals(""))
					PreferenceHelper.setEmail(context, email);
			}

			if (response.has("url")) {
				String avtarUrl = response.getString("url");
				if (!avtarUrl.equals("")) {
					// If the SD card is not ready, the avatar URL is ignored.
					if (CommonUtil.isSDcardReady()) {
						Log.d(TAG, "avtarUrl:" + avtarUrl);
						URL mUrl = new URL(avtarUrl);
						InputStream inputStream = mUrl.openStream();
						File avtar = CommonUtil.makeAvtarFile(context);
						FileOutputStream outputStream = new FileOutputStream(
								avtar);
						byte[] bytes = new byte[1024];
						int readed;
						// Copies the stream in 1024-byte chunks; read returns -1 at end of stream,
						// and only the count actually read is written each time.
						while ((readed = inputStream.read(bytes)) != -1) {
							outputStream.write(bytes, 0, readed);
						}

						inputStream.close();
						outputStream.close();
					}
				}
			}
		}
	}
}
