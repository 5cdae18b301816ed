package com.raldetix.client.android.global;

/**
 * These strings are storage keys and asset paths. Changing a key leaves values saved under the old
 * name unread. TOSD_ASSERT_DIR is relative to the assets folder and has no leading slash.
 */
public class GlobalConstants {
	
    /**
     * 纬度存放的 key 值
     */
	public static final String LATITUDE = "Latitude";
	
    /**
     * 经度存放的 key 值
     */
	public static final String LONGITUDE = "Longitude";
	
	/**
	 * 气泡导航版本号存放的 key 值
	 */
	public static final String BUBBLE_NAVIGATION_VERSION_KEY = "bubbleVersion";
	
	/**
	 * 气泡导航JPush 中跳转URL 存放的 key 值
	 */
	public static final String JPUSH_TARGET_URL_KEY = "jpush_url";
	
	/**
	 * 更新Apk的目标URL
	 */
	public static final String UPDATE_APK_LOCAL_URL_KEY = "local_apk_url";
	
	/**
	 * 目前Apk的版本
	 */
	public static final String APK_VERSION = "apkVersion";
	/**
	 * 是否需要更新文件
	 */
	public static final String IS_NEED_UPDATE = "isNeedUpdate";
	/**
	 * 本地气泡导航的页面名称
	 */
	public static final String BUBBLE_NAVIGATION = "bubbleNavigation.html";
	
	/**
	 * 对应的assert 资源文件夹内的目录
	 */
	public static final String TOSD_ASSERT_DIR = "html/raldetix3";
	
}
