// Plain stand-in for the push SDK's native engine (a device-level host this app cannot carry). It
// keeps in memory the registration ids the push host (com.hpns.android.PushService stand-in) gives
// out, a hardware id made from the device's ANDROID_ID and the last network state flag.
package com.torlazo.hpe.jni;

import android.content.Context;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class HpnsEngine {
	private static HpnsEngine instance;
	private final Map<Integer, String> regIds = new HashMap<Integer, String>();
	private final String hid;
	private int networkFlag;

	private HpnsEngine(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		hid = String.format("%08X", (androidId == null ? "" : androidId).hashCode());
	}

	public static synchronized HpnsEngine getInstance(Context context) {
		if (instance == null) {
			instance = new HpnsEngine(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized String register(int appId) {
		String regId = regIds.get(appId);
		if (regId == null) {
			regId = UUID.randomUUID().toString().replace("-", "");
			regIds.put(appId, regId);
		}
		return regId;
	}

	public synchronized void unregister(int appId) {
		regIds.remove(appId);
	}

	public synchronized String nmsQueryRegIdViaAppId(int appId) {
		String regId = regIds.get(appId);
		return regId == null ? "" : regId;
	}

	public String nmsGetHID() {
		return hid;
	}

	public int nmsGetMajorVersion() {
		return 1;
	}

	public int nmsGetMinorVersion() {
		return 0;
	}

	public synchronized void nmsProcessNetworkStatechanged(int flag) {
		networkFlag = flag;
	}
}
