/*
 * Holds one compile-time flag, DEBUG, set to true.
 */
package com.raldetix.client.android.yiyouhui.debug;

public class DebugCenter {

	public static final boolean DEBUG = true;
}
