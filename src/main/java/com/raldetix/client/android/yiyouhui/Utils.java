/*
 * Reports whether the device runs API level 14 (Ice Cream Sandwich) or later.
 */
package com.raldetix.client.android.yiyouhui;

import android.os.Build;

class Utils {

	public static boolean isICSVersion(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
