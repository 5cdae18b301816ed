/*
 * Holds the server base address and the URLs built from it as mutable statics, and can move them
 * to a working mirror. getUsefulHost starts a low-priority thread that asks each candidate for
 * /yipai/image.gateway in turn and stops at the first 200 response with a non-empty body. If that
 * body is a JSON object with an "ec" key, the thread rebuilds the host-based URLs here and in
 * RequestUrl. Until then, readers see the first candidate's URLs.
 */
package com.raldetix.client.android.http;

import android.content.Context;
import android.text.TextUtils;

import com.raldetix.client.android.util.CommonUtil;
import com.raldetix.client.android.util.RequestUrl;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HostConfig {
	/**
	 * 可用的HOST入队列
	 */
	public static final String HOST_WAITER[] = {
    	"http://m.service-one.example",
    	"http://m.service-two.example",
    	"http://m1.service-two.example"
    };
	
	/**
	 * The static initialisers below read this once at class load, so HOST and the derived URLs
	 * start on the first candidate and change only when getUsefulHost reassigns them.
	 */
	public static String sUsefulHost = HOST_WAITER[0];
	public static String CID = "yiyouhui";
	public static  String HOST = sUsefulHost + "/yipai";
	public static String FAILED_URL = "/android/failure.html";
	public static String UPLOAD_IMAGE_GATEWAY = "/image.gateway";
	
	public static String HISTORY_SYNC_HOST = sUsefulHost
			+ "/raldetix3/updateNativeStatus.json?timemark=%s&guid=%s";

	public static String GET_LOCATE_HOST = "http://maps.google.cn/maps/geo?&q=";
	//广告其他
	public static String AD_OTHER = HOST + "/android/topshow_def.html";

	//广告二维码
	public static String AD_BARCODE = HOST + "/android/topshow_one.html";
	//广告logo
	public static String AD_LOGO = HOST + "/android/topshow_logo.html";
	//广告Face
	public static String AD_FACE = HOST + "/android/topshow_face.html";
	//广告
	public static String AD_DEFAULT = HOST + "/android/topshow.html";

	public static String REMEN = "/raldetix3/yiFirst.html";
	
	public static String ZHOUBIAN = "/expai3/yyh/getCouponNear";
	
	public static String Message = "/raldetix3/bubbleNavigation.html";
	// 关于
	public static String ABOUT = "file:///android_asset/html/about.html";
	/**
	 * Hard-coded rather than built from sUsefulHost, so a host switch leaves it unchanged.
	 */
	public static String UPDATE_UNRECOGNIZED_HISTORY = "http://m.service-one.example/raldetix3/getTakeImgEdited.json?ids=";

	public static String HPNS_MSG_WELCOME = HOST
			+ "/yiCoupon_news/wnews.html";
	public static String HPNS_ACCOUNT_URI_RALDETIX = sUsefulHost
			+ "/raldetix3/register.json";

	/**
	 * 探测可用的HOST如过当前Host不可用，将去轮询HOST队列，以返回状态码来判断
	 * 可用的HOST。同时把所有导向相应Host的接口指向新的Host
	 */
	public static void getUsefulHost(final Context context) {
		// With no connection, no thread starts and every URL keeps its current value.
		if (CommonUtil.isConnected(context)) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					String usefulHost = ""; // 存放可用的HOST
					String result = "";
					// 轮询HOST队列
					for (String host : HOST_WAITER) {
						// Assigned before the request, so after the loop it holds the last host
						// tried even when none answered. The isHasEc check on result then decides
						// whether it is used.
						usefulHost = host;
						DefaultHttpClient httpClient = new DefaultHttpClient(); // http
						final HttpGet getRequest = new HttpGet(host + "/yipai"
								+ "/image.gateway"); // uri
						// Limits the connect and each socket read to 5000 ms before the next host
						// is tried.
						httpClient.getParams().setParameter(
								HttpConnectionParams.CONNECTION_TIMEOUT, 5000);
						httpClient.getParams().setParameter(
								HttpConnectionParams.SO_TIMEOUT, 5000);
						HttpResponse response = null;
						try {
							response = httpClient.execute(getRequest); // 执行请求
						} catch (UnknownHostException e) {
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A 200 with an empty body does not stop the loop, so the next host is
						// tried.
						if (response != null && response.getStatusLine().getStatusCode() == 200) {
							try {
								result = EntityUtils.toString(response.getEntity());
								if (!TextUtils.isEmpty(result)) {
									// Shut down here because break skips the shutdown at the end
									// of the loop body.
									httpClient.getConnectionManager().shutdown();
									break;
								}
							} catch (ParseException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						httpClient.getConnectionManager().shutdown();
					}
					// Example: if the first host times out and the second returns {"ec":0},
					// sUsefulHost becomes the second host and HOST becomes that host plus /yipai.
					// Each URL below is then rebuilt from those two values.
					if (!TextUtils.isEmpty(usefulHost) && isHasEc(result)) {
						sUsefulHost = usefulHost;
						HOST = sUsefulHost + "/yipai";
						HostConfig.HISTORY_SYNC_HOST = sUsefulHost
								+ "/raldetix3/updateNativeStatus.json?timemark=%s&guid=%s";
						HostConfig.AD_OTHER = HOST
								+ "/android/topshow_def.html";
						//广告二维码
						HostConfig.AD_BARCODE = HOST
								+ "/android/topshow_one.html";
						//广告logo
						HostConfig.AD_LOGO = HOST
								+ "/android/topshow_logo.html";
						//广告Face
						HostConfig.AD_FACE = HOST
								+ "/android/topshow_face.html";
						HostConfig.AD_DEFAULT = HOST
								+ "/android/topshow.html";
						HostConfig.HPNS_MSG_WELCOME = 
								HOST+ "/yiCoupon_news/wnews.html";
						HostConfig.HPNS_ACCOUNT_URI_RALDETIX = sUsefulHost
								+ "/raldetix3/register.json";
						
						/**
						 * 更新一优惠RequestUrl中相应的接口
						 */
						RequestUrl.RALDETIX_ACTIVITY_RUL = HOST + "/home_android.jsp";
						RequestUrl.RALDETIX_HOMEPAGE_URL = sUsefulHost + "/raldetix3/yiFirst.html";
						RequestUrl.RALDETIX_FAVORITE_URL = sUsefulHost + "/raldetix3/yyh/getMyCollect.html";
						
						// RequestUrl.HOST keeps a trailing slash, unlike HostConfig.HOST.
						RequestUrl.HOST = HOST + "/";
					}
				}
			});
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}
	
	/**
	 * Returns false for any parse failure, such as an empty or non-JSON body, so only a JSON
	 * object with an ec key enables a switch.
	 */
	private static boolean isHasEc(String responseResult) {
		boolean isHasEc = false;
		try {
			JSONObject jsonObject = new JSONObject(responseResult);
			isHasEc = jsonObject.has("ec");
		} catch (Exception e) {
		}
		return isHasEc;
	}
}
