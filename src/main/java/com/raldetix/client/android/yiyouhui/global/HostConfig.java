/*
 * Holds server host lists, fixed request parameters and relative paths that are joined to a host
 * to build request URLs. Several fields are public and non-final, so other code can reassign them
 * at run time, while the rest are compile-time constants.
 */
package com.raldetix.client.android.yiyouhui.global;

public class HostConfig {
	/**
	 * Base URLs have no trailing slash, so the paths below, which start with /, append directly;
	 * one entry carries an explicit port 8081.
	 */
	public static String[] HOST_WAITER = { "http://m.apphost.example",
			"http://api.apphost.example", "http://n.apphost.example", "http://gdcs.apphost.example:8081", "http://m.mirrorhost.example","http://m1.mirrorhost.example" };

	/**
	 * Bare domain names, without scheme or suffix.
	 */
	public static String[] DOMAIN_RALDETIX = { "apphost", "mirrorhost" };

	public static String CID = "yiyouhui";

	public static String SOURCE_ID = "YOUR_SOURCE_ID";

	public static String SYSTEM_TYPE = "2";

	public static String UPLOAD_IMAGE_GATEWAY = "/image.gateway";

	/**
	 * A format string: the two %s take a timemark and a guid in that order, e.g.
	 * String.format(HISTORY_SYNC_HOST, t, g).
	 */
	public static String HISTORY_SYNC_HOST = "/raldetix3/updateNativeStatus.json?timemark=%s&guid=%s";

	/**
	 * A full file URL into the app assets, unlike the relative paths here.
	 */
	public static String ABOUT = "file:///android_asset/html/about.html";

	public static String FAILED_URL = "/android/failure.html";

	public static final String HOMEURL = "bubbleNavigation.html";

	public static final String GET_SHARE_INFO_URL = "/takelog?action=imgClassify";

	public static final String IMAGE_UPLOAD_URL = "/up/takeImage";

	public static final String IMAGE_UPLOAD_RESULT_URL = "/scan_detail.html";

	/**
	 * Paths ending in = expect a value, such as a query or barcode, appended directly.
	 */
	public static final String SHARE_TO_HOTIMG_URL = "/takelog?action=addFastShare&query=";

	public static final String SPLASH_GET = "/web?data=";

	public static final String BAR_URL = "/raldetix3/barcodeSearch.html?bc=";

	public static final String ADD_FAVORITE = "/favorites/addCollection.json";
	
	public static final String DELETEFAVORITE = "/favorites/removeCollection.json";

	public static final String GET_FAVORITES = "/favorites/getUserCollections.json";
	
	public static final String CHECK_FAVORITES= "/favorites/getUserFavoriteIsNull.json";

	public static final String BAR_URL2 = "/zhongfang/barcode2.jsp?bc=";

	/**
	 * Expects the id list appended after ids=.
	 */
	public static String UPDATE_UNRECOGNIZED_HISTORY = "/raldetix3/getTakeImgEdited.json?ids=";

	public static final String CHECK_SPLASH_VERSION = "/splash/getVersion.html";
	
	public static final String REMEN = "/raldetix3/yiFirst.html";

	public static final String ZHOUBIAN = "/expai3/yyh/getCouponNear";

	public static final String HPNS_MSG_WELCOME = "/yipai/yiCoupon_news/wnews.html";

	/**
	 * Unlike the other paths this one already embeds its full query, including a source_id literal
	 * separate from SOURCE_ID.
	 */
	public static String UPDATE_YIPAI = "/yipai/executor.action?cmd=CMD1020&action=checkVersion&m=android&source_id=YOUR_SOURCE_ID";
}
