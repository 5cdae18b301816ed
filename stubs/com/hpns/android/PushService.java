// Plain stand-in for the device's push host service that answers the actions
// com.hpns.android.intent.REGISTER, UNREGISTER and CHECK. It registers app ids with the engine
// stand-in (com.torlazo.hpe.jni.HpnsEngine) and answers through the caller's "app" PendingIntent;
// CHECK starts the calling package's SDK service.
package com.hpns.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torlazo.hpe.jni.HpnsEngine;

public class PushService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		HpnsEngine engine = HpnsEngine.getInstance(this);
		if ("com.hpns.android.intent.REGISTER".equals(action)) {
			reply(intent, engine.register(intent.getIntExtra("appId", 0)));
		} else if ("com.hpns.android.intent.UNREGISTER".equals(action)) {
			engine.unregister(intent.getIntExtra("appId", 0));
			reply(intent, "");
		} else if ("com.hpns.android.intent.CHECK".equals(action) && intent.getStringExtra("packageName") != null) {
			startService(new Intent().setClassName(intent.getStringExtra("packageName"), "com.torlazo.hpe.Service"));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void reply(Intent request, String regId) {
		PendingIntent app = request.getParcelableExtra("app");
		if (app == null) {
			return;
		}
		try {
			app.send(this, 0, new Intent().putExtra("appId", request.getIntExtra("appId", 0)).putExtra("regId", regId));
		} catch (PendingIntent.CanceledException e) {
			// the caller is gone: nothing to answer
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
