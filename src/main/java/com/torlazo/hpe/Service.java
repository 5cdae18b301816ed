/*
 * Runs as the SDK's Android service. While alive it publishes its application context and the
 * engine through static fields that the rest of the SDK reads, and onDestroy clears them, which is
 * how getServiceState and HpnsTimer tell that it is not running. Intents carrying timerId 14 start
 * the statistics thread, and intents carrying a regId record the first registration time.
 */
package com.torlazo.hpe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;

import com.torlazo.hpe.jni.HpnsEngine;

import unnamed.HpnsStatistics;
import unnamed.Logger;

/**
 * The SDK's own service: while it runs it holds the context and the push engine the SDK queries,
 * takes the push host's registration answers (the "app" PendingIntent of SDK.onRegister) and posts
 * the statistics on its daily timer.
 */
public class Service extends android.app.Service {
	public static HpnsEngine engine;
	public static HpnsEngine mEngineAdapter;
	private static Context context;

	public static Context getContext() {
		return context;
	}

	/**
	 * -1: no push host answers CHECK; 1: this service runs; 0: not running, the registration was
	 * made with this SDK version; 2: not running, registered with another version or never.
	 */
	public static int getServiceState(Context ctx) {
		if (ctx.getPackageManager().resolveService(new Intent("com.hpns.android.intent.CHECK"), 0) == null) {
			return -1;
		}
		if (context != null) {
			return 1;
		}
		SharedPreferences sp = ctx.getSharedPreferences("hpns", Context.MODE_PRIVATE);
		int version = sp.getInt("sdk_version", 0);
		// The version is written on every call, so after a call that returns 2 the next one
		// returns 0 until the SDK version changes.
		sp.edit().putInt("sdk_version", SDK.mCurrentVersion).commit();
		return version == SDK.mCurrentVersion ? 0 : 2;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first: HpnsTimer.setTimer returns -1 while getContext is null, so any timer
		// scheduling must come after this line.
		context = getApplicationContext();
		engine = HpnsEngine.getInstance(context);
		mEngineAdapter = engine;
		HpnsStatistics.setPostStatisticsTimer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getIntExtra("timerId", 0) == 14) {
			HpnsStatistics.startStatisticsThread();
		} else if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("regId"))) {
			Logger.debug("HpnsService", "registered appId " + intent.getIntExtra("appId", 0));
			HpnsStatistics.storeFirstRegPnTime(this);
		}
		// START_STICKY asks the system to restart the service after it is killed; such restarts
		// may deliver a null intent, hence the null checks above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		context = null;
		engine = null;
		mEngineAdapter = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
