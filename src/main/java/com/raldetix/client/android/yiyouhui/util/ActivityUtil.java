/*
 * Tracks one app session in preferences and reports its end to HttpService. onResume stores a
 * start time under a shared key only when none is set, and onPause, once the app is in the
 * background, has sendExit send that time and reset the key to -1, the "no session" marker.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.content.Context;
import android.content.Intent;

import com.raldetix.client.android.yiyouhui.service.HttpService;

public class ActivityUtil {
	
	public static void onResume(Context context){
		if (!ContextUtil.isBackground(context)) {
			long startTime = PreferenceHelper.getLong(context, "application_start_time_key", -1);
			if (startTime == -1) {
				PreferenceHelper.setLong(context, "application_start_time_key", System.currentTimeMillis());
			}
		}
	}
	
	public static void onPause(Context context){
		if (ContextUtil.isBackground(context)) {
			sendExit(context);
		}
	}
	
	public static void sendExit(Context context){
		long startTime = PreferenceHelper.getLong(context, "application_start_time_key", -1);
		if (startTime != -1) {
			// 通知服务器应用退出，并带上启动时间
			Intent intent = new Intent(context, HttpService.class);
			intent.putExtra("action", "application_exit");
			intent.putExtra("startTime", startTime);
			context.startService(intent);
			// Resetting to -1 makes later calls send nothing until onResume records a new start
			// time.
			PreferenceHelper.setLong(context, "application_start_time_key", -1);
		}
	}
	
}
