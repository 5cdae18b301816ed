/*
 * Reads the system language and Android release on each call, so a language change shows on the
 * next call.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.os.Build;

import java.util.Locale;

/**
 * Facts about the phone's system.
 */
public class PhoneInfo {

	/** The system language code, e.g. "zh" or "en". */
	public static String getOSLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** The Android release, e.g. "15". */
	public static String getOSVersionName() {
		return Build.VERSION.RELEASE;
	}
}
