/*
 * Schedules repeating wake-up alarms that restart the SDK Service with an extra naming the timer.
 */
package com.torlazo.hpe.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torlazo.hpe.Service;

/** Repeating timers that start the SDK's Service with their id under "timerId". */
public final class HpnsTimer {

	/** Returns 0 when set, -1 when the Service is not running. */
	public static int setTimer(int timerId, int seconds) {
		Context context = Service.getContext();
		if (context == null) {
			return -1;
		}
		Intent intent = new Intent(context, Service.class).putExtra("timerId", timerId);
		// The timer id is also the request code, so each id keeps its own alarm, and setting the
		// same id again replaces that alarm.
		PendingIntent pi = PendingIntent.getService(context, timerId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The long multiply avoids int overflow: 86400 seconds gives a first alarm 86,400,000 ms
		// from now and then one a day.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L,
				seconds * 1000L, pi);
		return 0;
	}
}
