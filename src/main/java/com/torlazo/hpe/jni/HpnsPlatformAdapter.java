/*
 * Gives the primary external storage root path as the system reports it.
 */
package com.torlazo.hpe.jni;

import android.os.Environment;

/** Platform facts the push engine asks for. */
public final class HpnsPlatformAdapter {

	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}
}
