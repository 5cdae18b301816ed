/*
 * Holds switches and log tags for debug output, one boolean and tag pair per area: location,
 * WebView, WebView history, stored history, scanning, manual photos, JPush, local URLs and asset
 * copying.
 */
package com.raldetix.client.android.debug;

/**
 * 
 * @ClassName: DebugCenter 
 * @Description:log 调试类
 * 
 */
public class DebugCenter {
	/**
	 * LOG调试开关，true打开，false关闭.
	 */
	
	/**
	 * 定位调试.
	 */
	public static final  boolean LOCATED_BY_BAIDU_DEBUG = true;
	/**
	 * Only the location, WebView and WebView history switches are on; every other switch here is
	 * false.
	 */
	public static final  String  LOCATED_BY_BAIDU_TAG = "TestLocation";
	/**
	 * WebView.
	 */
	public static final boolean WEBVIEW_DEBUG = true;
	public static final  String  WEBVIEW_TAG = "TestWebView";
	/**
	 * 历史记录.
	 */
	public static final boolean WEBVIEW_HISTORY_DEBUG = true;
	public static final  String  WEBVIEW_HISTORY_TAG = "TestWebViewHistory";
	
	/**
	 * 打印入库的内容.
	 */
	public static final boolean TAKE_HISTORY_DEBUG = false;
	public static final  String  TAKE_HISTORY_TAG = "TakeHistory";
	/**
	 * 自动扫描.
	 */
	public static final boolean AUTOSCAN_DEBUG = false;
	public static final  String  AUTOSCAN_TAG = "AutoScan";
	/**
	 * 手动拍照.
	 */
	public static final boolean TAKEPHOTO_MANUALLY_DEBUG =false;
	public static final  String  TAKEPHOTO_MANUALLY_TAG = "TakePhotoManually";
	

	/**
	 * JPush.
	 */
	public static final boolean JPUSH_DEBUG = false;
	/**
	 * The switches are static final constants, so turning one on or off needs a rebuild, not a
	 * runtime setting.
	 */
	public static final  String  JPUSH_TAG = "Jpush";
	
	/**
	 * 加载本地URL
	 */
	public static final boolean LOAD_LOCAL_URL_DEBUG = false;
	public static final  String  LOAD_LOCAL_URL_TAG = "loadLocalTag";
	
	/**
	 * 复制assets文件
	 */
	public static final boolean COPY_ASSETS_FILE_DEBUG = false;
	public static final  String  COPY_ASSETS_FILE_TAG = "CopyAssetFile";
}
