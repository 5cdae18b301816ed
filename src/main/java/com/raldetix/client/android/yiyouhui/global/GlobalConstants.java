/*
 * Collects shared string keys, asset file and folder names, and two int codes that tell upload and
 * delete HTTP listeners apart.
 */
package com.raldetix.client.android.yiyouhui.global;

public class GlobalConstants {
	/**
	 * Same file name as HostConfig.HOMEURL.
	 */
	public static final String BUBBLE_NAVIGATION = "bubbleNavigation.html";
	public static final String RALDETIX_HTML_FILES = "raldetix3";
	public static final String RALDETIX_IMAGES = "images";
	public static final String RALDETIX_IMAGES_SPLASH = "images_splash";
	/**
	 * Asset path that ends in the same folder name as RALDETIX_HTML_FILES.
	 */
	public static final String TOSD_ASSERT_DIR = "html/raldetix3";

	/**
	 * These are key names; their string values, not the constant names, are what get stored and
	 * matched.
	 */
	public static final String JPUSH_TARGET_URL_KEY = "jpush_url";
	public static final String JPUSH_TARGET_IMAGE_ID_KEY = "jpush_image_id";
	public static final String UPDATE_APK_LOCAL_URL_KEY = "local_apk_url";
	public static final String BUBBLE_NAVIGATION_VERSION_KEY = "bubbleVersion";
	public static final String BUBBLE_ITEMS = "bubbleItems";
	/**
	 * Distinct codes 0 and 1 let one listener tell an upload result from a delete.
	 */
	public static final int HTTP_LISTENER_FOR_UPLOAD = 0;
	public static final int HTTP_LISTENER_FOR_DELETE = 1;
}
