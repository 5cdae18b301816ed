/*
 * Web screen shown inside HistoryGroupActivity as the single-result view. It marks itself current
 * in onResume and reads its day from the intent, so back broadcasts a return to that day's screen
 * instead of finishing. launchActivity asks the group to show it by broadcasting a day and url
 * pair, while loadWeb starts it on its own.
 */
package com.raldetix.client.android.yiyouhui;

import android.content.Context;
import android.content.Intent;

public class HistoryShowView extends ShowADWebActivity {

	private String mOneDay = "";

	public static void loadWeb(Context context, String url) {
		 Intent intent = new Intent();
		 intent.setClass(context, HistoryShowView.class);
		 intent.putExtra("url", url);
		 context.startActivity(intent);
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		HistoryGroupActivity.sCurrentShow = HistoryGroupActivity.SINGLE_HISTORY_RESULT;
		mOneDay = getIntent().getStringExtra("one_day");
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setAction(HistoryGroupActivity.SWITCH_TO_SINGE_HISTORY);
		intent.putExtra("one_day", mOneDay);
		sendBroadcast(intent);
	}
	
	/**
	 * launch activity to view single result history
	 */
	public static void launchActivity(Context context, String url, String param) {
		/* send action to HistoryGroupActivity */
		Intent intent = new Intent();
		intent.setAction(HistoryGroupActivity.SWITCH_TO_SINGE_HISTORY_RESULT);
		// The order matters: the group reads index 0 as the day and index 1 as the url.
		String[] s = { param, url };
		intent.putExtra("single", s);
		context.sendBroadcast(intent);
	}
}
