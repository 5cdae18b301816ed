/*
 * Receives package broadcasts. When this app's own package is replaced by an install, it deletes
 * the stored download record for the update URL held in the user info. Added and removed
 * broadcasts are only logged.
 */
package com.raldetix.client.android.yiyouhui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.raldetix.client.android.yiyouhui.upgrade.FileDBService;
import com.raldetix.client.android.yiyouhui.util.UserInfoUtil;

/**
 * 
 * 监控应用程序的升级，当apk文件覆盖安装后，删除升级文件的下载记录
 */
public class AppUpdateBroadcast extends BroadcastReceiver {
	private static final String TAG = "AppUpdateBroadcast";

	@Override
	public void onReceive(Context context, Intent intent) {
		// 替换应用程序广播
		if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			String replacedPackage = intent.getDataString();
			Log.i(TAG, "replace package name:" + replacedPackage);
			String currentPackage = context.getApplicationContext()
					.getPackageName();
			Log.i(TAG, "current package name:" + currentPackage);
			// The data string is a package URI such as "package:<name>", so the match uses
			// contains rather than equality.
			if(replacedPackage.trim().contains(currentPackage.trim())) {
				Log.i(TAG,"package name equals");
				FileDBService fds = new FileDBService(context);
				UserInfoUtil util = new UserInfoUtil(context);
				// The download record is keyed by the update URL, and the deletion is skipped when
				// no URL was saved.
				if(util.getUpdateUrl() != null)
					fds.delete(util.getUpdateUrl());
			}else 
				Log.i(TAG, "package name not equals");
		}
		// 新安装应用程序广播
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			String packageName = intent.getDataString();
			Log.e("add package name:", packageName);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {// 卸载应用程序的广播
			String packageName = intent.getDataString();
			Log.e("delete package name:", packageName);
		}
	}

}
