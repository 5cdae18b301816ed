/*
 * Converts dip values using the system resources' display density rather than a given context's.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.content.res.Resources;

public class CommonLib {

	/**
	 * Converts dip to pixels with the screen's density, rounded.
	 */
	public static int getPixByDip(int dip) {
		// Adding 0.5 before the int cast rounds to nearest: 3 dip at density 1.5 gives 4.5 + 0.5 =
		// 5.0, so 5.
		return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
