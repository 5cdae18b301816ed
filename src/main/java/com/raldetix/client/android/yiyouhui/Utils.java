package com.raldetix.client.android.yiyouhui;

import android.os.Build;

class Utils {

	public static boolean isICSVersion(){
		return Build.VERSION.SDK_INT >= 14;
	}
}
