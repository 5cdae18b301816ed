/*
 * Static helpers for HTTP GET calls from the Android client, built on two stacks: Apache
 * HttpClient for plain string and image-byte fetches, and HttpURLConnection for the listener-based
 * and context-based calls and the version check. Most methods signal failure with null, an empty
 * string, false or a listener error callback instead of throwing. getVersion and updateDomain
 * share the mutable HostConfig.HOST_WAITER array: a failed version request rewrites every host to
 * the other domain before one retry, and that rewrite stays in effect for later callers. Several
 * requests send a User-Agent built from the device's Build fields.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.raldetix.client.android.yiyouhui.global.HostConfig;
import com.raldetix.client.android.yiyouhui.http.HttpConnectionListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class HttpUtil {

    /**
     * Log tag used for the non-200 warning in callUrl(Context, String).
     */
    private static final String TAG = "HttpUtil";

    /**
     * Simple Call a Url ,return the result
     * 
     * @param url
     * @return
     */
    public static String simpleCallUrl(String url) {
        String result = null;
        try {
            // 创建HttpClient对象，使用HTTP GET
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            // BasicResponseHandler returns the body as a string for statuses below 300 and throws
            // for higher ones; that exception, like any network error, is caught below and turned
            // into a null result.
            result = httpClient.execute(httpGet, new BasicResponseHandler());
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Get a instance of DefaultHttpClient
     * 
     * @return
     */
    public static DefaultHttpClient getHttpClientInstance() {
        // 创建HttpParams以用来设置HTTP参数
        HttpParams params = new BasicHttpParams();
        // 设置user agent
        String userAgent = "Android [brand=" + Build.BRAND + "]"
                + "[device=" + Build.DEVICE + "]" + "[display=" + Build.DISPLAY
                + "]" + "[model=" + Build.MODEL + "]" + "[release="
                + Build.VERSION.RELEASE + "]" + "[sdk="
                + Build.VERSION.SDK_INT + "]";
        // The agent string lists the device fields in brackets, e.g. a device with brand x and SDK
        // level 19 yields a string containing [brand=x] and [sdk=19].
        HttpProtocolParams.setUserAgent(params, userAgent);
        // 设置最大连接总数
        ConnManagerParams.setMaxTotalConnections(params, 5);
        // 每个路由的最大连接数
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(3);
        // 指定每个主机的最大并行链接数
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        // 设置HTTP协议版本
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // 设置字符集
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        // 启用 Expect: 100-continue
        HttpProtocolParams.setUseExpectContinue(params, true);
        // 初始化connection管理器
        SchemeRegistry schReg = new SchemeRegistry();
        // Only http on port 80 and https on port 443 are registered, so URLs with any other scheme
        // have no socket factory.
        schReg.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));
        // The thread-safe manager takes its caps from params, 5 connections overall and 3 per
        // route, so one returned client can be shared by several threads; each call still builds a
        // separate client and pool.
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
                params, schReg);
        // 创建HttpClient实例
        DefaultHttpClient hc = new DefaultHttpClient(conMgr, params);
        return hc;
    }

    /**
     * Add jsessionid to retrieve a non-authentication http get request
     * 
     * @param url
     * @return
     */
    public static String processUrlWithSession(String url) {
        String sessionidStr = null;
        // 创建HttpClient实例
        DefaultHttpClient hc = getHttpClientInstance();
        // The first cookie whose name equals jsessionid, ignoring case, supplies the suffix; later
        // matches are skipped by the break.
        List<Cookie> cs = hc.getCookieStore().getCookies();
        if (!cs.isEmpty()) {
            for (int i = 0; i < cs.size(); i++) {
                Cookie c = cs.get(i);
                if (c.getName().equalsIgnoreCase("jsessionid")) {
                    sessionidStr = ";jsessionid=" + c.getValue();
                    break;
                }
            }
        }
        if (sessionidStr != null) {
            // The session suffix goes before any query string, e.g. "/list?a=1" with value X
            // becomes "/list;jsessionid=X?a=1" and "/list" becomes "/list;jsessionid=X"; with no
            // such cookie the url is returned unchanged.
            int qmIndex = url.indexOf("?");
            if (qmIndex == -1) {
                url += sessionidStr;
            } else {
                String strTemp = url.substring(0, qmIndex);
                strTemp += sessionidStr;
                strTemp += url.substring(qmIndex);
                url = strTemp;
            }
        }
        return url;
    }

    /**
     * Get bitmap's file array
     * 
     * @param urlpath
     * @return
     */
    public static byte[] getBitmapStream(String urlpath) {
        HttpClient client = new DefaultHttpClient();
        // Whitespace around urlpath is trimmed; this line sits outside the try block, so a null
        // urlpath throws to the caller instead of returning null.
        HttpGet get = new HttpGet(urlpath.trim());
        ByteArrayOutputStream baos = null;
        try {
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                
                baos = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int len = 0;
                // The body is copied in 1024-byte chunks until read returns a non-positive count.
                while ((len = is.read(b, 0, 1024)) > 0) {
                    baos.write(b, 0, len);
                }
                is.close();
            }
            
            // For a non-200 status baos is still null here, so the NullPointerException handler
            // below makes the method return null; protocol and I/O errors also end in null.
            return baos.toByteArray();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Test if a String is a json format ,and has "ec" key
     * 
     * @param result
     * @return
     */
    public static boolean isHasEc(String result) {
        try {
            // Returns true only when result parses as a JSON object containing the key ec; null,
            // non-JSON or array text makes the constructor throw and the method return false.
            JSONObject temp = new JSONObject(result);
            return temp.has("ec");
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * get version of app
     * 
     * @param context
     * @return
     */
    public static String getVersion(Context context) {
        // Stays empty when there is no network connection or both attempts fail.
        String result = "";
        if (ContextUtil.isConnected(context)) {// 网络连接
            try {
                // The first attempt targets the current first host with 5-second connect and read
                // timeouts; getResponseCode in the log line below already sends the request.
                URL url = new URL(HostConfig.HOST_WAITER[0] + HostConfig.UPDATE_YIPAI);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                Log.d("Test", "url : " + HostConfig.HOST_WAITER[0] + HostConfig.UPDATE_YIPAI);
                Log.d("Test", "connection : " + connection.getResponseCode());
                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));
                // Only the first line of the response body is kept as the version string.
                result = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
                //修改url的域名 
                Log.d("Test", "IOException : " + e);
                try {
                    //调用静态方法，交换域名
                    updateDomain(context);
                    URL url = new URL(HostConfig.HOST_WAITER[0] + HostConfig.UPDATE_YIPAI);
                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();
                    // The retry allows 6 seconds each for connect and read, one more than the
                    // first attempt.
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(6000);
                    InputStream is = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(is));
                    Log.d("Test", "url : " + HostConfig.HOST_WAITER[0] + HostConfig.UPDATE_YIPAI);
                    Log.d("Test", "connection : " + connection.getResponseCode());
                    result = reader.readLine();
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    Log.d("Test", "IOException : " + e1);
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 第一次访问连接失败时，在两个域名之间切换连接地址
     * @param context
     */
    public static void updateDomain(Context context) {
        String oldUrl = "";
        String newUrl = "";

        oldUrl = HostConfig.DOMAIN_RALDETIX[0];
        newUrl = HostConfig.DOMAIN_RALDETIX[1];

        // The direction depends on which domain HOST_WAITER[0] holds now. Each call toggles every
        // host between DOMAIN_RALDETIX[0] and DOMAIN_RALDETIX[1], so two calls restore the original
        // hosts.
        if (HostConfig.HOST_WAITER[0].contains(newUrl)) {
            oldUrl = HostConfig.DOMAIN_RALDETIX[1];
            newUrl = HostConfig.DOMAIN_RALDETIX[0];
        }
        for (int i = 0; i < HostConfig.HOST_WAITER.length; i++) {
            // String.replace substitutes every occurrence in each host, and a host containing
            // neither domain is left as it is.
            HostConfig.HOST_WAITER[i] = HostConfig.HOST_WAITER[i].replace(oldUrl, newUrl);
        }
    }
    
    /**
     * 请求url，结果或错误通过listener回调
     * @param listener
     * @param httpUrl
     */
    public static void callUrl(HttpConnectionListener listener, String httpUrl) {
        HttpURLConnection http = null;
        // Any exception, including a malformed httpUrl, reaches the caller only through
        // listener.onError with the text Exception, never as a thrown exception.
        try {
            URL url = new URL(httpUrl);
            http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(10 * 1000);
            http.setReadTimeout(20 * 1000);
            String userAgent = "Android [brand=" + Build.BRAND + "]"
                    + "[device=" + Build.DEVICE + "]" + "[display=" + Build.DISPLAY
                    + "]" + "[model=" + Build.MODEL + "]" + "[release="
                    + Build.VERSION.RELEASE + "]" + "[sdk="
                    + Build.VERSION.SDK_INT + "]";
            http.setRequestProperty("User-Agent", userAgent);
            http.setRequestMethod("GET");
            Log.d("tang", "callUrl: " + url);
            // getResponseCode sends the GET; only status 200 leads to reading the body.
            if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = http.getInputStream();
                byte[] buf = new byte[1024];
                int len = 0;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while ((len = is.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                is.close();
                bos.close();
                Log.d("tang", "callUrl   result: " + bos.toString());
                // The listener gets the full body bytes and their length; a non-200 status instead
                // calls onError with a null exception and a message holding the status code,
                // reason phrase and url.
                listener.receiveFilish(bos.toByteArray(), bos.toByteArray().length, 1);
            } else {
                listener.onError(null, "http responseCode: " + http.getResponseCode() + "-" + http.getResponseMessage()
                        + "  url:" + httpUrl, 1, 1);
            }
            http.disconnect();
        } catch (Exception e) {
            listener.onError(e, "Exception", 1, 1);
        }
    }

    public static String callUrl(Context context, String httpUrl) {
        InputStream in = null;
        HttpURLConnection http = null;
        try {
            // The given url first passes through DynamicUrlItems.processUrl with the context, and
            // the result is what gets opened.
            URL url = new URL(DynamicUrlItems.processUrl(context, httpUrl));
            http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(10 * 1000);
            http.setReadTimeout(20 * 1000);
            String userAgent = "Android [brand=" + Build.BRAND + "]"
                    + "[device=" + Build.DEVICE + "]" + "[display=" + Build.DISPLAY
                    + "]" + "[model=" + Build.MODEL + "]" + "[release="
                    + Build.VERSION.RELEASE + "]" + "[sdk="
                    + Build.VERSION.SDK_INT + "]";
            http.setRequestProperty("User-Agent", userAgent);
            http.setRequestMethod("GET");
            Log.d("tang", "callUrl: " + url);
            if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = http.getInputStream();
                byte[] buf = new byte[1024];
                int len = 0;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while ((len = in.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                in.close();
                bos.close();
                Log.d("tang", "callUrl   result: " + bos.toString());
                // bos.toString decodes with the platform default charset; a non-200 status or any
                // exception leads to the null return at the end instead.
                return bos.toString();
            } else {
                Log.w(TAG, "http responseCode: " + http.getResponseCode() + "-" + http.getResponseMessage()
                        + "  url:" + httpUrl);
            }
            http.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream again if it was opened, covering the case where reading threw
            // before the normal close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 编码
     * 
     * @param input
     * @return
     */
    public static String encode(String input) {
        String resultStr = "";
        try {
            // If encoding throws, resultStr is empty and the method returns an empty string.
            resultStr = URLEncoder.encode(input, "utf-8");
        } catch (Exception e) {
            resultStr = "";
        }
        StringBuilder filtered = new StringBuilder(resultStr.length());
        char c;
        for (int i = 0; i < resultStr.length(); i++) {
            c = resultStr.charAt(i);

            // Adjusts URLEncoder output: * becomes %2A, + (an encoded space) becomes %20 and %7E
            // turns back into ~. Example: "a b*~" encodes to "a+b*%7E" and ends as "a%20b%2A~".
            if (c == '*') {
                filtered.append("%2A");
            } else if (c == '+') {
                filtered.append("%20");
            } else if (c == '%' && i + 1 < resultStr.length()
                    && resultStr.charAt(i + 1) == '7'
                    && resultStr.charAt(i + 2) == 'E') {
                filtered.append('~');
                i += 2;
            } else {
                filtered.append(c);
            }
        }
        return filtered.toString();
    }

}
