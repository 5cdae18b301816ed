/*
 * Gathers unrelated static helpers for background work, login and unread-message checks, email
 * validation, social-account state through UMSnsService, date formatting and full-screen toggling.
 * None of them keeps state of its own. Each reads or changes only the Context, preferences, HpnsDB
 * or window it is given.
 */
package com.raldetix.client.android.yiyouhui.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.raldetix.client.android.yiyouhui.hpns.HpnsDB;
import com.umeng.api.sns.UMSnsService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class CommonUtil {

	public static void runInNewThread(final Runnable runnable) {
		// A null runnable is ignored. Otherwise it runs inside an AsyncTask at minimum thread
		// priority, and its result is discarded.
		if (runnable != null) {
			@SuppressWarnings("unchecked")
			AsyncTask<Void, Void, Void> task = new AsyncTask() {

				@Override
				protected Object doInBackground(Object... params) {
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					runnable.run();
					return null;
				}

			};

			task.execute();
		}
	}

	/**
	 * 判断是否登录
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isLogin(Context context) {
		// The user counts as logged in only when the stored GUID differs from the device UUID. A
		// GUID still equal to it means not logged in.
		return !PreferenceHelper.getGUID(context).equals(ContextUtil.getDeviceUuid(context));
	}

	/**
	 * 是否有未读的推送消息
	 */
	public static boolean isHasMessage(Context context) {
		Cursor cursor = HpnsDB.getInstance(context).queryNotRead();
		try {
			return cursor.getCount() > 0;
		} finally {
			// The finally block closes the cursor even if getCount throws.
			cursor.close();
		}
	}

	/**
	 * 判断是否为有效的邮箱地址
	 * 
	 * @param email
	 * @return
	 */
	public static boolean isEmail(String email){
		boolean ret = false;
		Pattern emailer = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
		if (email != null) {
			email = email.toLowerCase(Locale.getDefault());
			if (!(email.endsWith(".con") || email.endsWith(".cm"))) {
				ret = emailer.matcher(email).matches();
			}
		}
		return ret;
	}
	
	/**
	 * 判断新浪微博是否授权
	 * 
	 * @param context
	 * @return
	 */
	public static boolean getSina(Context context) {
		return UMSnsService.isAuthorized(context, UMSnsService.SHARE_TO.SINA);
	}	

	public static boolean getTencent(Context context) {
		return UMSnsService.isAuthorized(context, UMSnsService.SHARE_TO.TENC);
	}

	public static boolean getRenRen(Context context) {
		return UMSnsService.isAuthorized(context, UMSnsService.SHARE_TO.RENR);
	}

	/**
	 * 清除在友盟的账号信息
	 * 
	 * @param context
	 */
	public static void clearUM(Context context) {
		UMSnsService.writeOffAccount(context, UMSnsService.SHARE_TO.SINA);
		UMSnsService.writeOffAccount(context, UMSnsService.SHARE_TO.TENC);
		UMSnsService.writeOffAccount(context, UMSnsService.SHARE_TO.RENR);
	}

	public static String formatDate(String format, String time) {
		// time must be epoch milliseconds written as decimal text, for example
		// System.currentTimeMillis() + "". Non-numeric text throws NumberFormatException.
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
		return sdf.format(new Date(Long.parseLong(time)));
	}
	
    public static String formatDate(long time, Context context) {
    	// Uses the default-locale, date-only format, so the time of day is dropped.
    	DateFormat formatter = DateFormat.getDateInstance();
    	return formatter.format(time);
    }

	public static void exitFullScreen(Activity act) {
		WindowManager.LayoutParams params = act.getWindow().getAttributes();
		// Clearing FLAG_FULLSCREEN and then FLAG_LAYOUT_NO_LIMITS undoes exactly the two flags
		// that setFullScreen sets.
		params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		act.getWindow().setAttributes(params);
		act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	public static void setFullScreen(Activity act) {

		WindowManager.LayoutParams params = act.getWindow().getAttributes();
		params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		act.getWindow().setAttributes(params);
		act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

	}
}
