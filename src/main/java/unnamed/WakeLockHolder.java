package unnamed;

import android.content.Context;
import android.os.PowerManager;

public final class WakeLockHolder {
	public static WakeLockHolder instance;
	private PowerManager powerManager;
	private WakeLockHolder(Context context) {
		powerManager = (PowerManager)context.getSystemService("power");
		wakeLock = powerManager.newWakeLock(1, "HpnsWakeLock");
	}

	public static void acquireWakeLock(Context context, String from) {
		if (context == null) {
			Logger.error("HpnsWakeLock",
					(new StringBuilder("hpnsSetWakeupLock | context is null! for "))
							.append(from).toString());
		} else {
			if (instance == null)
				instance = new WakeLockHolder(context);
			if (instance.wakeLock == null) {
				Logger.error(
						"HpnsWakeLock",
						(new StringBuilder(
								"hpnsSetWakeupLock | mHpnsWakeLock.mWakeLock is null! for "))
								.append(from).toString());
			} else {
				instance.wakeLock.acquire();
				return;
			}
		}
	}

	public PowerManager.WakeLock wakeLock;
}
