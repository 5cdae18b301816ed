/*
 * Routes two JPush broadcast actions by comparing the intent action and ignores every other
 * action. Each branch copies the incoming extras into a new explicit intent, so the target sees
 * the same keys.
 */
package com.raldetix.client.android.yiyouhui.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

/**
 * Hands JPush's broadcasts to the app: a received notification goes to HandlePushReceiveService,
 * which stores it in the push history; an opened one goes to JpushHandlerActivity, which opens
 * the screen it names. Both get the broadcast's extras as they are.
 */
public class JpushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
			Intent service = new Intent(context, HandlePushReceiveService.class);
			service.putExtras(intent);
			context.startService(service);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
			Intent open = new Intent(context, JpushHandlerActivity.class);
			open.putExtras(intent);
			// A receiver's context has no activity task, so NEW_TASK is needed for startActivity
			// to succeed from here.
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(open);
		}
	}
}
