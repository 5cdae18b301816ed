/*
 * Holds two process-wide static string arrays, both empty until reassigned.
 */
package com.raldetix.client.android.yiyouhui.model;

public class BubbleItems {
	public static String[] items = {};
	public static String[] itemsUrl = {};
}
