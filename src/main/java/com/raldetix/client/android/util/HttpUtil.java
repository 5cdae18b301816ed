/*
 * Sends HTTP GET and POST requests and returns the response bodies as strings or bytes, mostly
 * through one shared pooled Apache DefaultHttpClient held in a static field. init creates a single
 * instance whose constructor stores the Context and Handler and builds that client. The instance
 * methods then run requests with a 3 s timeout and a retry policy, and report failures by sending
 * empty messages to the stored Handler. processUrl appends a common query string of device and app
 * values to most URLs, reading the stored Context, so it relies on init having run. The static
 * helpers open their own connections and report only by return value or listener.
 */
package com.raldetix.client.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import com.raldetix.client.android.http.HostConfig;
import com.raldetix.client.android.http.HttpConnectionListener;
import com.raldetix.client.android.yiyouhui.util.PreferenceHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
	private static final String TAG = HttpUtil.class.getSimpleName();
	/**
	 * Shared by every instance; each constructor call replaces it with a newly built client.
	 */
	public static DefaultHttpClient httpClient;
	/**
	 * Set by the constructor and read by processUrl for preferences and the device uuid.
	 */
	private static Context context;
	/**
	 * Holds a ready-made ";jsessionid=<value>" suffix; once it is non-null, loadWebView stops
	 * scanning cookies and reuses it.
	 */
	public static String sessionidStr = null;

	private Handler hHandler;
	private Activity hAct;

	/**
	 * Read timeout in milliseconds for both callUrl variants; their connect timeout is a separate
	 * 10 s.
	 */
	public static final int TIME_OUT = 20000; // 超时 20s
	public static String SYSTEM_TYPE = "2";
	public static String LONGITUDE = "";
	public static String LATITUDE = "";
	public static String DIRECTION = "";
	public static String VERTICAL_ROTATION_ANGLE = "";
	public static String HORIZONTAL_ROTATION_ANGLE = "";
	public static String SOURCE_ID = "89y89y72hyip";
	public static String MAC;
	public static String VER;
	public static String TM;
	/**
	 * Connect and socket timeout in milliseconds applied to the shared client before each pooled
	 * request.
	 */
	public static final int SHORT_TIME_OUT = 3 * 1000;
	/**
	 * Keyed by "LATITUDE,LONGITUDE" as they stand when getLocateFromJson runs, with the first
	 * placemark's address as value.
	 */
	public static HashMap<String, String> sLocateMap = new HashMap<String, String>();
	/**
	 * Built once by processUrl and cached, so later calls skip rebuilding it.
	 */
	public static String epparam;

	private static HttpUtil httpUtil;

	/**
	 * Only the first call creates the instance, so the Handler and Activity passed then are the
	 * ones used; later calls are ignored.
	 */
	public static void init(Context content, Activity act, Handler handler) {
		if (httpUtil == null) {
			httpUtil = new HttpUtil(content, act, handler);
		}
	}

	/**
	 * Writes the static context and httpClient, so constructing directly rather than through init
	 * still replaces the client every instance uses.
	 */
	public HttpUtil(Context content, Activity act, Handler handler) {
		HttpUtil.context = content;
		hAct = act;
		hHandler = handler;
		httpClient = getHttpClientInstance();

	}

	/**
	 * The user agent reads like "Android
	 * [brand=B][device=D][display=...][model=M][release=R][sdk=N]". The thread-safe manager caps
	 * the pool at 5 connections in total and 3 per host, and maps http to port 80 and https to
	 * 443.
	 */
	private DefaultHttpClient getHttpClientInstance() {
		Log.i(TAG, "Create HttpClient...");

		HttpParams params = new BasicHttpParams();

		StringBuffer userAgent = new StringBuffer();
		userAgent.append("Android ");
		userAgent.append("[brand=").append(Build.BRAND).append("]");
		userAgent.append("[device=").append(Build.DEVICE).append("]");
		userAgent.append("[display=").append(Build.DISPLAY).append("]");
		userAgent.append("[model=").append(Build.MODEL).append("]");
		userAgent.append("[release=").append(Build.VERSION.RELEASE).append("]");
		userAgent.append("[sdk=").append(Build.VERSION.SDK_INT).append("]");
		HttpProtocolParams.setUserAgent(params, userAgent.toString());

		ConnManagerParams.setMaxTotalConnections(params, 5);

		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(3);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// ISO-8859-1 applies only where an entity names no charset; postRequest sets UTF-8 on its
		// form entity explicitly.
		HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);

		// With expect-continue on, a request body is sent only after the server answers the
		// headers with 100 Continue.
		HttpProtocolParams.setUseExpectContinue(params, true);

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				params, schReg);

		DefaultHttpClient hc = new DefaultHttpClient(conMgr, params);

		return hc;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * httpget请求
	 */
	public String getRequest(String url) {
		// The common parameters are appended first, so the server always gets them on this GET.
		url = processUrl(url);
		HttpGet hGet = new HttpGet(url);
		HttpResponse httpResponse = null;
		String result = null;

		// These settings go on the shared client's params, so they also apply to any request
		// running on other threads at the same time.
		httpClient.setHttpRequestRetryHandler(myRetryHandler);
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,SHORT_TIME_OUT);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,SHORT_TIME_OUT);
		// Any failure here is swallowed, leaving httpResponse null, so the method returns null
		// without sending a Handler message.
		try {
			httpResponse = httpClient.execute(hGet);
		} catch (Exception e) {
		}

		if (httpResponse != null) {
			int statusCode = httpResponse.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				try {
					// Only a 200 response yields a body; the request is aborted after reading so
					// its pooled connection is released.
					result = EntityUtils.toString(httpResponse.getEntity());
					abortRequest(hGet);
					return result;
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					// Message -4 is sent only when reading the body of a 200 response fails.
					hHandler.sendEmptyMessage(-4);
					Log.i(TAG, "IOException异常：" + e.getMessage());
					e.printStackTrace();
				}
			}
			// Any other status or a failed read: the connection goes back to the pool.
			abortRequest(hGet);
		}

		return null;
	}

	/**
	 * 获得服务器地址
	 */
	public String getServerUrl(String url) {
		// Same flow as getRequest, except that execute failures are logged by type; still no
		// Handler message unless the body read fails.
		url = processUrl(url);
		HttpGet hGet = new HttpGet(url);
		HttpResponse httpResponse = null;
		String result = null;

		httpClient.setHttpRequestRetryHandler(myRetryHandler);
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,SHORT_TIME_OUT);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,SHORT_TIME_OUT);
		try {
			httpResponse = httpClient.execute(hGet);
		} catch (ClientProtocolException e) {
			Log.i(TAG, "ClientProtocolException异常：" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.i(TAG, "IOException异常：" + e.getMessage());
			e.printStackTrace();
		}
		if (httpResponse != null) {
			int statusCode = httpResponse.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				try {
					result = EntityUtils.toString(httpResponse.getEntity());
					abortRequest(hGet);
					return result;
				} catch (ParseException e) {
					Log.i(TAG, "ParseException异常：" + e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					hHandler.sendEmptyMessage(-4);

					Log.i(TAG, "IOException异常：" + e.getMessage());
					e.printStackTrace();
				}
			}
			abortRequest(hGet);
		}
		return null;
	}

	/**
	 * httppost请求
	 * 
	 * @param url
	 *            请求路径
	 * @param rawParams
	 *            post请求中需要填写的具体内容
	 */
	public String postRequest(String url, Map<String, String> rawParams) {
		url = processUrl(url);
		HttpPost hPost = new HttpPost(url);
		String result = null;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Each map entry becomes one form field; a null map throws before any request is made.
		for (String key : rawParams.keySet()) {
			params.add(new BasicNameValuePair(key, rawParams.get(key)));
		}

		try {
			// The body is form-encoded as UTF-8, e.g. {"name":"a b"} becomes name=a+b.
			hPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HttpResponse httpResponse = null;

		httpClient.setHttpRequestRetryHandler(myRetryHandler);
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,SHORT_TIME_OUT);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,SHORT_TIME_OUT);
		try {
			httpResponse = httpClient.execute(hPost);
		} catch (ClientProtocolException e) {
			// A failed execute sends its own message here, and the null response then also sends
			// -1 below, so an IOException produces -4 followed by -1.
			hHandler.sendEmptyMessage(-2);

			Log.i(TAG, "ClientProtocolException异常：" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			hHandler.sendEmptyMessage(-4);

			Log.i(TAG, "IOException异常：" + e.getMessage());
			e.printStackTrace();
		}

		if (httpResponse != null) {
			int statusCode = httpResponse.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				try {
					result = EntityUtils.toString(httpResponse.getEntity());
					abortRequest(hPost);
					return result;
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					hHandler.sendEmptyMessage(-4);

					Log.i(TAG, "IOException异常：" + e.getMessage());
					e.printStackTrace();
				}
			}
			abortRequest(hPost);
		} else {
			// Reached only when execute threw, because execute returns a response for every status
			// code.
			hHandler.sendEmptyMessage(-1);
		}

		return null;
	}

	/**
	 * Uses a fresh unpooled client and the raw URL with no common parameters. BasicResponseHandler
	 * returns the body for status codes below 300 and throws otherwise, so those cases end as
	 * null.
	 */
	public static String simpleCallUrl(String url) {
		String string = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();

			HttpGet httpGet = new HttpGet(url);
			string = httpClient.execute(httpGet,
					new BasicResponseHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return string;
	}

	/**
	 * Uses HttpURLConnection instead of the pooled client and adds the common parameters. A 200
	 * body is read in 1024-byte chunks and decoded with the platform default charset; any other
	 * code is logged and gives null.
	 */
	public static String callUrl(String surl) {
		InputStream is = null;

		try {
			URL url = new URL(processUrl(surl));
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setConnectTimeout(10 * 1000);
			http.setReadTimeout(TIME_OUT);
			http.setRequestProperty("User-Agent", "Android "
					+ "[brand=" + Build.BRAND + "]" + "[device="
					+ Build.DEVICE + "]" + "[display=" + Build.DISPLAY + "]"
					+ "[model=" + Build.MODEL + "]" + "[release="
					+ Build.VERSION.RELEASE + "]" + "[sdk="
					+ Build.VERSION.SDK_INT + "]");
			http.setRequestMethod("GET");
			Log.d("HttpTrace", "callUrl: " + url);
			// Calling getResponseCode is what actually connects and sends the GET.
			if (http.getResponseCode() == 200) {
				is = http.getInputStream();

				byte[] buf = new byte[1024];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int len = -1;
				while ((len = is.read(buf)) != -1) {
					bos.write(buf,0,len);
				}
				is.close();
				bos.close();
				Log.d("HttpTrace", "callUrl   result: " + bos.toString());

				return bos.toString();
			} else {
				Log.w(TAG, "http responseCode: " + http.getResponseCode() + "-"
						+ http.getResponseMessage() + "  url:" + surl);
			}

			http.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the stream again if an exception interrupted the read after it was opened.
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return null;
	}

	/**
	 * Runs synchronously on the calling thread and sends the URL exactly as given, without
	 * processUrl. Results go only to the listener: the full body bytes and their length to
	 * receiveFilish, or a message to onError for non-200 codes. Because receiveFilish is called
	 * inside the try, an exception it throws is also reported through onError.
	 */
	public static void callUrl(HttpConnectionListener callBack, final String surl) {
		InputStream is = null;
		try {
			URL url = new URL(surl);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setConnectTimeout(10 * 1000);
			http.setReadTimeout(TIME_OUT);
			http.setRequestProperty("User-Agent", "Android "

					+ "[brand=" + Build.BRAND + "]" + "[device="
					+ Build.DEVICE + "]" + "[display=" + Build.DISPLAY + "]"
					+ "[model=" + Build.MODEL + "]" + "[release="
					+ Build.VERSION.RELEASE + "]" + "[sdk="
					+ Build.VERSION.SDK_INT + "]");
			http.setRequestMethod("GET");
			Log.d("HttpTrace", "callUrl: " + url);
			if (http.getResponseCode() == 200) {
				is = http.getInputStream();

				byte[] buf = new byte[1024];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int len = -1;
				while ((len = is.read(buf)) != -1) {
					bos.write(buf,0,len);
				}
				is.close();
				bos.close();
				Log.d("HttpTrace", "callUrl   result: " + bos.toString());
				callBack.receiveFilish(bos.toByteArray(),bos.toByteArray().length,1);

			} else {
				callBack.onError(null,"http responseCode: " + http.getResponseCode() + "-"
									+ http.getResponseMessage() + "  url:" + surl,1,1);
				Log.w(TAG, "http responseCode: " + http.getResponseCode() + "-"
						+ http.getResponseMessage() + "  url:" + surl);
			}

			http.disconnect();
		} catch (Exception e) {
			callBack.onError(e,"Exception",1,1);
			Log.e(TAG,"callUrl: " + surl,e);
		}
	}

	/**
	 * Turns URLEncoder's form encoding into percent encoding: "a b*~" first becomes "a+b*%7E" and
	 * then "a%20b%2A~". If encoding throws, for example on null input, the result is "".
	 */
	public static String encode(String input) {
		String result = "";
		try {
			result = URLEncoder.encode(input, "utf-8");
		} catch (Exception e) {
		}

		StringBuilder filtered = new StringBuilder(result.length());
		for (int i = 0; i < result.length(); i++) {
			char focus = result.charAt(i);
			if (focus == '*') {
				filtered.append("%2A");
			} else if (focus == '+') {
				filtered.append("%20");
			} else if (focus == '%' && (i + 1) < result.length()
					&& result.charAt(i + 1) == '7' && result.charAt(i + 2) == 'E') {
				filtered.append('~');
				i += 2;
			} else {
				filtered.append(focus);
			}
		}
		return filtered.toString();
	}

	/**
	 * Returns the status code without reading the body, or -1 when execute threw; in that case it
	 * sends -2 for a protocol error or -4 for an I/O error.
	 */
	public int getResponseCode(String url) {
		url = processUrl(url);
		HttpGet hGet = new HttpGet(url);
		int statusCode = -1;
		HttpResponse httpResponse = null;

		httpClient.setHttpRequestRetryHandler(myRetryHandler);
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,SHORT_TIME_OUT);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,SHORT_TIME_OUT);
		try {
			httpResponse = httpClient.execute(hGet);
		} catch (ClientProtocolException e) {
			hHandler.sendEmptyMessage(-2);

			Log.i(TAG, "ClientProtocolException异常：" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			hHandler.sendEmptyMessage(-4);

			Log.i(TAG, "IOException异常：" + e.getMessage());
			e.printStackTrace();
		}

		if (httpResponse != null) {
			statusCode = httpResponse.getStatusLine().getStatusCode();
			abortRequest(hGet);
		}

		return statusCode;
	}

	/**
	 * Called after each I/O failure with the number of attempts so far; returning true repeats the
	 * request, so a request gets at most 5 attempts.
	 */
	HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {
		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {
			if (executionCount >= 5) {
				hHandler.sendEmptyMessage(-2);
				Log.i(TAG, "ClientProtocolException异常：" + exception.getMessage());
				return false;
			}
			// A server that closed without answering is retried even for POST, because this check
			// runs before the entity check.
			if (exception instanceof NoHttpResponseException) {
				return true;
			}

			// Handshake failures are not retried and send -2 to the Handler.
			if (exception instanceof SSLHandshakeException) {
				hHandler.sendEmptyMessage(-2);
				Log.i(TAG, "SSL握手异常：" + exception.getMessage());
				return false;
			}

			HttpRequest request = (HttpRequest) context
					.getAttribute(ExecutionContext.HTTP_REQUEST);
			// Requests that carry a body, such as POST, are not retried for other I/O errors; GET
			// and other requests without a body are.
			boolean enclosesEntity = (request instanceof HttpEntityEnclosingRequest);
			// 如果请求被认为是幂等的，则重试
			if (!enclosesEntity) {
				return true;
			}

			return false;
		}
	};

	ResponseHandler<String> rhandler = new ResponseHandler<String>() {

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			// Returns null for every response.
			response.getEntity();
			return null;
		}
	};

	public void loadWebView(WebView wv, String url, Context c) {
		// Looks in the shared client's cookie store, so it finds a session only after an earlier
		// request through that client set one. The name match ignores case, and when several
		// cookies match, the last one wins.
		if (sessionidStr == null) {
			List<Cookie> cookies = httpClient
					.getCookieStore().getCookies();
			if (!cookies.isEmpty()) {
				for (int i = 0; i < cookies.size(); i++) {
					Cookie sessionCookie = cookies.get(i);
					if (sessionCookie.getName().equalsIgnoreCase("jsessionid")) {
						sessionidStr = ";jsessionid=" + sessionCookie.getValue();
					}
				}
			}
		}

		if (sessionidStr != null) {
			url = processUrlWithSession(url);
		}
		wv.loadUrl(url);

	}

	private static String processUrlWithSession(String url) {
		int questionMark = url.indexOf("?");
		if (questionMark == -1) {
			return url + sessionidStr;
		} else {
			return url.substring(0, questionMark) + sessionidStr
					+ url.substring(questionMark);
		}
	}

	public static String processUrl(String url) {
		// Built from Build fields only on the first call and stored URL-encoded as "ep=..."; later
		// calls reuse the cached value.
		if (epparam == null) {
			StringBuilder epParams = new StringBuilder();
			epParams.append("Product:");
			epParams.append(Build.PRODUCT);
			epParams.append(",CPU_ABI:");
			epParams.append(Build.CPU_ABI);
			epParams.append(",TAGS:");
			epParams.append(Build.TAGS);
			epParams.append(",VERSION_CODES.BASE:");
			epParams.append("1");

			epParams.append(",MODEL:");
			epParams.append(Build.MODEL);
			epParams.append(",SDK:");
			epParams.append(Build.VERSION.SDK_INT);
			epParams.append(",VERSION.RELEASE:");
			epParams.append(Build.VERSION.RELEASE);
			epParams.append(",DEVICE:");
			epParams.append(Build.DEVICE);
			epParams.append(",DISPLAY:");
			epParams.append(Build.DISPLAY);
			epParams.append(",BRAND:");
			epParams.append(Build.BRAND);
			epParams.append(",BOARD:");
			epParams.append(Build.BOARD);
			epParams.append(",FINGERPRINT:");
			epParams.append(Build.FINGERPRINT);
			epParams.append(",ID:");
			epParams.append(Build.ID);
			epParams.append(",MANUFACTURER:");
			epParams.append(Build.MANUFACTURER);
			epParams.append(",USER:");
			epParams.append(Build.USER);

			try {
				epparam = "ep=" + URLEncoder.encode(epParams.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.i(TAG, "UnsupportedEncodingException-->" + e.getMessage());
				e.printStackTrace();
			}
		}

		String cs = null;
		try {
			StringBuilder commonParams = new StringBuilder();

			// Coordinates come from preferences on every call, so updates there show up in the
			// next URL; they default to "" when missing.
			String latitude = PreferenceHelper.getString(context,"Latitude","");
			String longitude = PreferenceHelper.getString(context,"Longitude","");

			// Most values are URL-encoded, but mac, the coordinates, uuid and tm are appended as
			// they are. VER and HostConfig.CID must be non-null, since URLEncoder throws on null
			// and only UnsupportedEncodingException is caught here.
			commonParams.append("m=" + URLEncoder.encode("android", "UTF-8"));
			commonParams.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8"));
			commonParams.append("&os=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
			commonParams.append("&cid=" + URLEncoder.encode(HostConfig.CID, "UTF-8"));
			commonParams.append("&source_id=" + URLEncoder.encode(SOURCE_ID,"UTF-8"));
			commonParams.append("&systemType=" + URLEncoder.encode(SYSTEM_TYPE, "UTF-8"));
			commonParams.append("&UID=" + URLEncoder.encode(Build.ID, "UTF-8"));
			commonParams.append("&mac=" + MAC);
			commonParams.append("&gps_longitude=" + longitude);
			commonParams.append("&gps_latitude=" + latitude);
			commonParams.append("&uuid=" + CommonUtil.getDeviceUuid(context));
			commonParams.append("&sr=" + URLEncoder.encode(Build.DISPLAY, "UTF-8"));
			commonParams.append("&ver=" + URLEncoder.encode(VER, "UTF-8"));
			commonParams.append("&tm=")
			.append(TM);
			cs = commonParams.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return url.indexOf("?") == -1 ? url + "?" + cs : url + "&" + cs;
	}

	public static void abortRequest(HttpRequestBase hrb) {
		// A null or already aborted request is left alone, so calling this twice on the same
		// request is harmless.
		if (hrb != null && !hrb.isAborted()) {
			hrb.abort();
		}
	}

	/**
	 * Shuts down the pool of whichever client the static field holds at the moment, which is
	 * shared by every instance.
	 */
	public void shutdownHttpClient() {
		if (httpClient != null && httpClient.getConnectionManager() != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Uses a fresh client and the trimmed URL, with no common parameters. For a non-200 status
	 * byte_out stays null, so toByteArray throws and the NullPointerException handler makes the
	 * method return null.
	 */
	public static byte[] getBitmapStream(String url) {
		HttpClient client = new DefaultHttpClient();
		HttpGet httpRequest = new HttpGet(url.trim());
		ByteArrayOutputStream byte_out = null;
		try {
			HttpResponse response = client.execute(httpRequest);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream in = response.getEntity().getContent();
				byte_out = new ByteArrayOutputStream();
				byte[] bts = new byte[1024];
				while (true) {
					int numRead = in.read(bts, 0, bts.length);
					// Any read that returns 0 or less ends the loop, not just -1.
					if (numRead <= 0) {
						break;
					}
					byte_out.write(bts, 0, numRead);
				}
				in.close();
			}
			return byte_out.toByteArray();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getLocateUrl() {
		// Joins the current static coordinates as "latitude,longitude" onto the configured locate
		// host.
		return HostConfig.GET_LOCATE_HOST + LATITUDE + "," + LONGITUDE;
	}

	/**
	 * Nested values are read as strings and parsed again at each level. The path is Status.code ==
	 * "200", then the first Placemark, then AddressDetails, Country, AdministrativeArea, Locality
	 * and DependentLocality. Any other code or a JSONException outside the inner fallback gives
	 * null.
	 */
	public static String getLocateFromJson(String json) {
		String Status_s;
		try {
			Status_s = new JSONObject(json).getString("Status");
			if (new JSONObject(Status_s).getString("code").equals("200")) {
				Status_s = new JSONObject(json).getString("Placemark");
				JSONArray array = new JSONArray(Status_s);
				Status_s = array.getJSONObject(0).getString("AddressDetails");
				try {
					// A missing address only skips caching in sLocateMap; the walk continues.
					sLocateMap.put(LATITUDE + "," + LONGITUDE, array
							.getJSONObject(0).getString("address"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				Status_s = new JSONObject(Status_s).getString("Country");
				Status_s = new JSONObject(Status_s).getString("AdministrativeArea");
				Status_s = new JSONObject(Status_s).getString("Locality");
				Status_s = new JSONObject(Status_s).getString("DependentLocality");
				JSONObject j = new JSONObject(Status_s);
				try {
					// Prefers Thoroughfare.ThoroughfareName; if either key is absent, the catch
					// below returns the first AddressLine entry instead.
					Status_s = j.getString("Thoroughfare");
					j = new JSONObject(Status_s);
					Status_s = j.getString("ThoroughfareName");
					return Status_s;

				} catch (Exception e) {
					Status_s = j.getString("AddressLine");
					Status_s = new JSONArray(Status_s).getString(0);
					return Status_s;

				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

}
