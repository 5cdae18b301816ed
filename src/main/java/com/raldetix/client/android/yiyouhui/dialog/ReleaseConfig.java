package com.raldetix.client.android.yiyouhui.dialog;

/**
 * 本类是定义当前包使用的主要版本
 */
public class ReleaseConfig {
	/**
	 * debug版本则此值为true
	 */
	public static final boolean DEBUG = true;
}
