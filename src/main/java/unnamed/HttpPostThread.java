/*
 * Sends one HTTP POST on its own thread and broadcasts the reply inside the calling app's package.
 * doPost returns the response body, or an empty string on bad parameters or any failure. run then
 * sends that string with the app id and URL as extras of a POSTRESPONSE intent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public final class HttpPostThread extends Thread {
    private static String logTag = "HpnsHttpPostThread";
    /**
     * Stays 0 when the three-argument constructor is used, so broadcasts from HpnsStatistics carry
     * APPID 0.
     */
    private int appId;
    private Context context;
    private String url;
    private List params;

    public HttpPostThread(Context context, int appId, String url, List params) {
        this(context, url, params);
        this.appId = appId;
    }

    public HttpPostThread(Context context, String url, List params) {
        this.context = context;
        this.url = url;
        this.params = params;
    }

    /**
     * Returns "" when the URL is empty, when params is null or when any exception occurs, so
     * callers cannot tell a failure from an empty reply.
     */
    private String doPost() {
        String result = "";
        if (!TextUtils.isEmpty(this.url) && this.params != null) {
            HttpClient mHttpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(this.url);
            try {
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(this.params);
                httpPost.setEntity(entity);
                HttpResponse httpResponse = mHttpClient.execute(httpPost);
                if (httpResponse != null) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    InputStream isInputStream = httpEntity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(isInputStream));
                    String line = "";
                    StringBuilder sbuffer = new StringBuilder();
                    try {
                        while (true) {
                            line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            // Every line gets a "\n" appended, so a non-empty result always ends
                            // with a newline.
                            sbuffer.append(line + "\n");
                        }
                    } catch (IOException e) {
                        Logger.logException(e);
                    } finally {
                        try {
                            isInputStream.close();
                        } catch (IOException e) {
                            Logger.logException(e);
                        }
                    }
                    result = sbuffer.toString();
                    Logger.debug(logTag, "post data to uri: " + this.url + ", res: " + result);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            Logger.error(logTag, "doPostData | param is error!");
        }
        return result;
    }

    @Override
    public final void run() {
        // The thread was built without a Runnable, so this call does nothing.
        super.run();
        String res = doPost();
        try {
            // Without a context no broadcast is possible; the response is dropped.
            if (this.context == null) {
                Logger.error(logTag, "mContext is null, do not sendBroadcast!");
                return;
            }
            Intent intent = new Intent("com.hpns.android.intent.POSTRESPONSE");
            intent.putExtra("APPID", this.appId);
            intent.putExtra("URL", this.url);
            intent.putExtra("RESULT", res);
            // setPackage limits delivery to receivers in the same app.
            intent.setPackage(this.context.getPackageName());
            this.context.sendBroadcast(intent);
            Logger.debug(logTag, "sendBroadcast, action=com.hpns.android.intent.POSTRESPONSE");
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
