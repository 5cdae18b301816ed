/*
 * Handles the broadcast that carries the result of a POST request and routes it by the URL that
 * was posted to. For token posts the index is parsed from the response, saved through
 * RichPushUtil, and success or failure is marked in RichPushStats. For report posts, a response
 * containing success makes DbConnector recreate its table. A null context, intent, action or
 * extras bundle ends handling with only a log line.
 */
package com.torlazo.richpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import unnamed.DbConnector;
import unnamed.RichPushStats;
import unnamed.RichPushUtil;
import unnamed.Logger;

public class RpPostRspReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null) {
			Logger.info("RpPostRspReceiver", "onReceive | context is null!");
			return;
		}

		if (intent == null || intent.getAction() == null) {
			Logger.info("RpPostRspReceiver", "onReceive | intent/action is null!");
			return;
		}

		final String action = intent.getAction();
		Logger.info("RpPostRspReceiver", context, "onReceive | action: " + action);

		// Any other action is only logged.
		if ("com.hpns.android.intent.POSTRESPONSE".equals(action)) {
			doRspData(context, intent.getExtras());
		} else {
			Logger.info("RpPostRspReceiver", "onReceive | action is UNKNOWN!");
		}
	}

	private void doRspData(Context context, Bundle bundle) {
		if (context == null) {
			Logger.info("RpPostRspReceiver", "doRspData | context is null!");
			return;
		}

		if (bundle == null) {
			Logger.info("RpPostRspReceiver", "doRspData | bundle is null!");
			return;
		}

		final String url = bundle.getString("URL");
		final String rsp = bundle.getString("RESULT");
		// Built from the hpns.push.host system property, falling back to a fixed host; the posted
		// URL must match this exactly for the token branch to run.
		final String tokenUrl = System.getProperty("hpns.push.host", "http://push.example") + "/advertisement/posttoken.php";

		if (url.equals(tokenUrl)) {
			doTokenRspIndex(context, rsp);
		} else if (url.equals(RichPushStats.reportUrl)) {
			doReportEvent(context, rsp);
		} else {
			Logger.info("RpPostRspReceiver", "doRspData | url is wrong!");
		}
	}

	private void doReportEvent(Context context, String result) {

		if (TextUtils.isEmpty(result) || (context == null)) {
			Logger.info("RpPostRspReceiver", "doReportEvent | result is empty!");
			return;
		} else {
			// Any response containing success anywhere triggers recreateTable; every other
			// response leaves the table as it is.
			if (result.contains("success")) {
				DbConnector dbConnector = DbConnector.getInstance(context);
				if (null != dbConnector) {
					dbConnector.recreateTable();
				}
			}
		}
	}

	/**
	 * Marker that must appear in the token response; the index is the text right after it.
	 */
	static final String POST_SUCCESS = "success, index:";

	private void doTokenRspIndex(Context context, String rsp) {
		if (context == null) {
			Logger.info("RpPostRspReceiver", "doRspData | context is null!");
			return;
		}

		if (TextUtils.isEmpty(rsp)) {
			Logger.info("RpPostRspReceiver", "doRspData | rsp is empty!");
			return;
		}

		int beginIndex = rsp.indexOf(POST_SUCCESS);
		if (beginIndex != -1) {

			// Example: for the response "ok\nsuccess, index:42\nend", this keeps "42\nend", and
			// the cut at the newline below leaves "42".
			rsp = rsp.substring(beginIndex + POST_SUCCESS.length());

			// Success is marked as soon as the marker is found, before the index is trimmed or
			// saved.
			RichPushStats.markIndexReceived();

			int endIndex = rsp.indexOf('\n');
			rsp = rsp.substring(0, endIndex < 0 ? rsp.length() : endIndex);
			Logger.debug("RpPostRspReceiver", "rsp index: " + rsp);
			if (null != rsp) {
				RichPushUtil.saveIndex(context, rsp);
			} else {
				Logger.info("RpPostRspReceiver",
						"doRspData | rsp index error, can't find prefix.");
				return;
			}
			return;
		}

		Logger.info("RpPostRspReceiver", "doRspData | rsp index error, not start with: "
				+ POST_SUCCESS);
		// Reached only when the marker appears nowhere in the response.
		RichPushStats.markIndexFailed();
	}
}
