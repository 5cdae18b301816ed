/*
 * Application subclass that stores itself in a static field for getApplication. At start-up it
 * sets the server domain, opens the database, updates unrecognized history and initializes JPush,
 * in that order. The TelephonyManager is fetched lazily on first request.
 */
package com.raldetix.client.android.util;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;

import com.raldetix.client.android.yiyouhui.provider.RaldetixDatabaseHelper;
import com.raldetix.client.android.yiyouhui.util.FileUtil;
import com.raldetix.client.android.yiyouhui.util.HistoryUtil;

/**
 * Application类
 */
public class RaldetixApp extends Application {
	
	public final static String TAG = "RaldetixApplication";
	
	private RaldetixDatabaseHelper mOpenDb;
	
	private TelephonyManager mTelephonyManager;

	/**
	 * Null until onCreate runs. The setter and getter are both synchronized, so other threads see
	 * the assigned instance.
	 */
	private static RaldetixApp sRaldetixApp = null;
	
	private static synchronized void setRaldetixApp(RaldetixApp raldetixApp) {
		sRaldetixApp = raldetixApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setRaldetixApp(this);
		// The server setting (expaidomain) applies before the first request, which the splash
		// sends.
		FileUtil.setDomain(this);
		mOpenDb = RaldetixDatabaseHelper.
				getInstance(getApplicationContext());
		// Opening the database once here does the work during start-up; the returned handle is not
		// kept.
		mOpenDb.getReadableDatabase();
		HistoryUtil.updateUnRecognizedHistory(this);
		// Debug mode is switched on unconditionally, before init.
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
	}
	
	public synchronized static RaldetixApp getApplication(){
		return sRaldetixApp;
	}
	
	@Override
	public void onTerminate() {
	}
	
	public TelephonyManager getTelephonyManager() {
		// Cached on first call without synchronization.
		if(mTelephonyManager == null) {
			mTelephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		}
		return mTelephonyManager;
	}
}
