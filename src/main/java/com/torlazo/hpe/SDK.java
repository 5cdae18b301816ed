/*
 * Static entry points that connect an app to a push host service. startService reads the state
 * from Service.getServiceState and, for states 0 and 2, sends a CHECK intent carrying the package
 * name and mCurrentVersion; state 2 also resets the stored registration. onRegister and
 * onUnregister validate the package name, a positive app id and a non-empty account id before
 * sending REGISTER or UNREGISTER. All outgoing intents pass through RichPushUtil.toPushHost.
 * manualRefresh relies on the static Service.mEngineAdapter, and forwards the network state only
 * when that adapter has been set.
 */
package com.torlazo.hpe;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import unnamed.HpnsStatistics;
import unnamed.Logger;
import unnamed.RichPushUtil;

public class SDK {
	public static final String TAG = "HpnsSDK";
	/**
	 * Sent as the "version" extra of every CHECK intent.
	 */
	public static final int mCurrentVersion = 7;
	public static final int HPNS_CODE_SERVICE_NOT_AVAILABLE = 100;
	public static final int HPNS_CODE_TOO_MANY_REGISTRATIONS = 101;
	public static final int HPNS_CODE_INVALID_DATA_CONNECTION = 102;
	public static final int HPNS_CODE_LAST_MSG_ON_PROCESSING = 103;
	public static final int HPNS_CODE_SYSTEM_ERROR = 104;
	public static final int HPNS_CODE_PUSH_NOTIFICATION_SUSPEND = 105;
	public static final int HPNS_CODE_INVALID_APPID = 151;
	public static final int HPNS_CODE_INVALID_SENDER = 152;

	public static void startService(Context ctx) {
		if (ctx == null) {
			Logger.error(TAG, "startService | context is null!");
			return;
		}

		int service_state = Service.getServiceState(ctx);

		Logger.debug(TAG, "startService | HpnsService info: "
				+ String.valueOf(service_state));
		// State 1 sends nothing; unknown states only log.
		switch (service_state) {
		case 0:
			checkMasterIntent(ctx);
			break;
		case 1:
			break;
		case 2:
			checkMasterIntent(ctx);
			RichPushUtil.resetRegistrationState(ctx);
			break;
		default:
			Logger.error(TAG, "startService | HpnsService check failure!");
		}
	}

	public static void manualRefresh(Context ctx) {
		if (ctx == null) {
			Logger.error(TAG, "manuleRefresh | context is null!");
			return;
		}

		// Availability is read before refreshNetworkState, so the flag reflects the state seen
		// prior to that refresh.
		boolean isNetOk = RichPushUtil.isNetworkAvailable(ctx);
		RichPushUtil.refreshNetworkState(ctx);

		// network state flag passed to the engine
		int nFlag = isNetOk ? 65556 : 131092;
		Logger.debug(TAG, "manuleRefresh | flag==" + nFlag);

		// The adapter is shared static state on Service; when it is null the refresh is logged and
		// dropped.
		if (Service.mEngineAdapter != null) {
			Service.mEngineAdapter.nmsProcessNetworkStatechanged(nFlag);
			Logger.debug(TAG, "manuleRefresh | suceesful");
		} else {
			Logger.error(TAG, "manuleRefresh | Service.mEngineAdapter == null ");
		}
	}

	public static void onRegister(Context ctx) {
		if (ctx == null) {
			Logger.error(TAG, "onRegister | context is null!");
			return;
		}

		// Each check below returns after logging, so no intent goes out unless the package, app id
		// and account id are all usable.
		String pkgName = ctx.getPackageName();
		if (TextUtils.isEmpty(pkgName)) {
			Logger.error(TAG, "onRegister | pkgName is empty!");
			return;
		}

		int appId = RichPushUtil.getAppId(ctx);
		// Any non-positive id, including 0, stops registration.
		if (appId <= 0) {
			Logger.error(TAG, "onRegister | appId <= 0!");
			return;
		}

		String userId = RichPushUtil.getAccountId(ctx);
		if (TextUtils.isEmpty(userId)) {
			Logger.error(TAG, "onRegister | accountId is empty!");
			return;
		}

		Intent intent = new Intent("com.hpns.android.intent.REGISTER");
		// A service PendingIntent for this app's Service, request code 0, travels in the "app"
		// extra so the host receives a token created by this app.
		PendingIntent pi = PendingIntent.getService(ctx, 0, new Intent(ctx,
				Service.class), 0);

		intent.putExtra("app", pi);
		intent.putExtra("packageName", pkgName);
		intent.putExtra("appId", appId);
		intent.putExtra("accountId", userId);
		// toPushHost receives the action intent and its extras, and its return value is what gets
		// started.
		ctx.startService(RichPushUtil.toPushHost(ctx, intent));
		Logger.debug(TAG, "onRegister | " + ctx.getPackageName()
				+ " package startService, action="
				+ "com.hpns.android.intent.REGISTER");
	}

	public static void onUnregister(Context ctx) {
		if (ctx == null) {
			Logger.error(TAG, "onUnregister | context is null!");
			return;
		}

		String pkgName = ctx.getPackageName();
		if (TextUtils.isEmpty(pkgName)) {
			Logger.error(TAG, "onUnregister | pkgName is empty!");
			return;
		}

		int appId = RichPushUtil.getAppId(ctx);
		if (appId <= 0) {
			Logger.error(TAG, "onUnregister | appId <= 0!");
			return;
		}

		String userId = RichPushUtil.getAccountId(ctx);
		if (TextUtils.isEmpty(userId)) {
			Logger.error(TAG, "onUnregister | accountId is empty!");
			return;
		}

		Intent intent = new Intent("com.hpns.android.intent.UNREGISTER");
		// Unlike register, this token is an immutable broadcast PendingIntent limited to this
		// package rather than a service one.
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent("").setPackage(pkgName),
				PendingIntent.FLAG_IMMUTABLE);

		intent.putExtra("app", pi);
		intent.putExtra("packageName", pkgName);
		intent.putExtra("appId", appId);
		intent.putExtra("accountId", userId);
		ctx.startService(RichPushUtil.toPushHost(ctx, intent));
		Logger.debug(TAG, "onUnregister | " + ctx.getPackageName()
				+ " package startService, action="
				+ "com.hpns.android.intent.UNREGISTER");
	}

	public static void appReceiveOneMsg(Context ctx, String data) {
		// Hands the payload straight to statistics; ctx is not null-checked here.
		HpnsStatistics.recordReceivedMsg(ctx, data);
	}

	/**
	 * Called only from startService, which has already rejected a null context.
	 */
	private static void checkMasterIntent(Context ctx) {
		if (ctx == null) {
			Logger.error(TAG, "checkMasterIntent | context is null!");
			return;
		}

		Intent intent = new Intent("com.hpns.android.intent.CHECK");
		intent.putExtra("packageName", ctx.getPackageName());
		intent.putExtra("version", mCurrentVersion);
		ctx.startService(RichPushUtil.toPushHost(ctx, intent));
		// Logged at error level although the intent has been sent.
		Logger.error(TAG, ctx, "checkMasterIntent | startService, action="
				+ "com.hpns.android.intent.CHECK");
	}
}
