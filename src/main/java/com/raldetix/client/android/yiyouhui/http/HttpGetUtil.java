/*
 * Blocking GET helpers: getResponseJSON builds on getResponseString, which reads the whole body
 * into memory as UTF-8 text, and parses it as one JSON object.
 */
package com.raldetix.client.android.yiyouhui.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HTTP GET helpers. Connect and read timeouts are both TIMEOUT ms. A status other than
 * 200 gives null; network and JSON errors are thrown to the caller.
 */
public class HttpGetUtil {
	private static final int TIMEOUT = 5000;

	public static String getResponseString(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			// A status other than 200 returns null without reading the body; finally still
			// disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int len;
			while ((len = in.read(buff)) != -1) {
				bout.write(buff, 0, len);
			}
			in.close();
			// The bytes are decoded only after they are all read, so a character split across two
			// reads stays whole.
			return bout.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	public static JSONObject getResponseJSON(String url) throws IOException, JSONException {
		String response = getResponseString(url);
		// A null body passes through as null; a body that is not a JSON object throws
		// JSONException.
		return response == null ? null : new JSONObject(response);
	}
}
