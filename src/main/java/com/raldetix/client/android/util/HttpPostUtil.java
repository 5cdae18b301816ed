/*
 * Two POST helpers that return the response body as a JSONObject. One sends UTF-8 text fields,
 * plus an optional binary part, as multipart. The other sends a UTF-8 form-encoded list. Both use
 * a fresh client with 5-second connect and read timeouts, and both shut the client down before
 * returning. Any status other than 200 returns null, and errors propagate to the caller.
 */
package com.raldetix.client.android.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

/**
 * 类描述：后台返回参数解析。
 */
public class HttpPostUtil {

    private static final String TAG = "HttpPostUtil";
    /**
     * Five seconds in milliseconds, used as both the connection timeout and the socket read
     * timeout.
     */
    private static final int TIMEOUT = 5 * 1000;

    public static JSONObject getResponseJSON(String requestUrl,
            Map<String, String> formParams, InputStream avatarStream)
            throws Exception {

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

        MultipartEntity entity = new MultipartEntity();

        // 用于传递文字类型的参数
        for (String key : formParams.keySet()) {
            // Each form entry becomes a UTF-8 text part named after its key.
            entity.addPart(key, new StringBody(formParams.get(key), Charset
                    .forName("UTF-8")));
        }
        // When given, the stream goes under part name avtar with the file name avtar.jpg. A null
        // stream sends the text fields only.
        if (avatarStream != null) {
            // 用于传递二进制文件
            InputStreamBody inputstreambody = new InputStreamBody(avatarStream,
                    "avtar.jpg");
            entity.addPart("avtar", inputstreambody);
        }

        HttpPost httppost = new HttpPost(requestUrl);
        httppost.setEntity(entity);

        HttpClient client = new DefaultHttpClient(httpParams);

        HttpResponse response = client.execute(httppost);

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            InputStream input = response.getEntity().getContent();
            // The reader uses the default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    input));
            String result = "";
            String line = "";

            // Lines are joined with their line breaks dropped. That is harmless for JSON, whose
            // line breaks are only whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                result += line;
            }
            client.getConnectionManager().shutdown();
            // A body that is not a single JSON object makes this throw, and the exception
            // propagates to the caller.
            JSONTokener jsonParser = new JSONTokener(result);
            JSONObject resultJSON = new JSONObject(jsonParser);
            return resultJSON;
        } else {
            client.getConnectionManager().shutdown();
            return null;
        }
    }

    public static JSONObject getResponseJSON(String requestUrl,
            List<NameValuePair> param) throws Exception {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

        HttpEntity entity = new UrlEncodedFormEntity(param, "UTF-8");

        HttpPost httppost = new HttpPost(requestUrl);
        httppost.setEntity(entity);

        HttpClient client = new DefaultHttpClient(httpParams);
        HttpResponse response = client.execute(httppost);

        // Logs the status before it is checked, so failed calls still show their code.
        Log.d(TAG, "StatusCode:" + response.getStatusLine().getStatusCode());
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

            InputStream input = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    input));
            String result = "";
            String line = "";

            while ((line = reader.readLine()) != null) {
                result += line;
            }
            client.getConnectionManager().shutdown();
            JSONTokener jsonParser = new JSONTokener(result);
            JSONObject resultJSON = new JSONObject(jsonParser);
            return resultJSON;
        } else {
            client.getConnectionManager().shutdown();
            return null;
        }
    }
}
