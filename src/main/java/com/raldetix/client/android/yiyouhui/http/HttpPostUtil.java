/*
 * Two static helpers that POST to a URL and return the reply parsed as a JSONObject, or null when
 * the status is not 200. Each call builds its own DefaultHttpClient with 5-second connect and read
 * timeouts. The first sends a multipart body of UTF-8 text parts plus an optional image stream,
 * and the second sends a URL-encoded form. Both read the reply the same way, and network or JSON
 * parse errors propagate to the caller.
 */
package com.raldetix.client.android.yiyouhui.http;

import java.nio.charset.Charset;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpPostUtil {
	private final static String TAG = "HttpPostUtil";
	/**
	 * Milliseconds, used both as the connection timeout and as the socket read timeout.
	 */
	private static final int TIMEOUT = 5000;

	public static JSONObject getResponseJSON(String url, Map<String, String> params, InputStream is) throws Exception {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

		MultipartEntity entity = new MultipartEntity();
		// The map must be non-null, since its key set is iterated directly; each entry becomes one
		// UTF-8 text part named by its key.
		for(String name : params.keySet()) {
			StringBody body = new StringBody(params.get(name), Charset.forName("UTF-8"));
			entity.addPart(name, body);
		}
		// A null stream sends only the text parts; otherwise the stream becomes a part named
		// "avtar" with file name "avtar.jpg", and it is read when execute writes the entity.
		if(is != null) {
			InputStreamBody isb = new InputStreamBody(is, "avtar.jpg");
			entity.addPart("avtar", isb);
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpResponse response = httpClient.execute(post);
		// Any other status, including other 2xx codes, skips reading the body and returns null.
		if (response.getStatusLine().getStatusCode() == 200) {
			String result = "";
			InputStream jsonIs = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(jsonIs));
			String resultLine;
			// readLine drops line terminators, so a multi-line reply is joined into one string;
			// JSON treats those newlines as whitespace, so parsing is unaffected.
			while ((resultLine = reader.readLine()) != null) {
				result += resultLine;
			}

			// The body must be a JSON object: an array, an empty body or malformed text makes the
			// JSONObject constructor throw JSONException to the caller.
			JSONTokener jsonParser = new JSONTokener(result);
			JSONObject retObj = new JSONObject(jsonParser);
			return retObj;
		}
		return null;
	}

	public static JSONObject getResponseJSON(String url, List<NameValuePair> param) throws Exception {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

		// Pairs are percent-encoded as UTF-8 into an application/x-www-form-urlencoded body.
		HttpEntity entity = new UrlEncodedFormEntity(param, "UTF-8");
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpResponse response = httpClient.execute(post);
		// The status is logged before the 200 check, so failed requests also leave a log line.
		android.util.Log.d(TAG, "StatusCode:" + response.getStatusLine().getStatusCode());
		if (response.getStatusLine().getStatusCode() == 200) {
			String result = "";
			InputStream is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String resultLine;
			while ((resultLine = reader.readLine()) != null) {
				result += resultLine;
			}

			JSONTokener jsonParser = new JSONTokener(result);
			JSONObject retObj = new JSONObject(jsonParser);
			return retObj;
		}
		return null;
	}
}
