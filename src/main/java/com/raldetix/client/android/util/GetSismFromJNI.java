/*
 * Loads the native raldetix_android library on class initialization and exposes its bitmap
 * similarity call.
 */
package com.raldetix.client.android.util;

import android.graphics.Bitmap;

/**
 * 
 * 类描述：调用JNI接口，获取结构相似性值
 */
public class GetSismFromJNI {

	static {
		System.loadLibrary("raldetix_android");
	}

	/**
	 * 功能描述：获取两幅图之间的结构相似性。
	 * @return float
	 */
	public native float getSism(Bitmap bitmap1, Bitmap bitmap2, int lineNum,
			int rowNum);
}
