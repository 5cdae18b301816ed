/*
 * Lazily creates one shared partial wake lock, which keeps the CPU running while the screen may be
 * off, and acquires it on request. acquireWakeLock builds the singleton on first use from the
 * given context and takes the lock again on every later call.
 */
package unnamed;

import android.content.Context;
import android.os.PowerManager;

public final class WakeLockHolder {
	public static WakeLockHolder instance;
	private PowerManager powerManager;
	private WakeLockHolder(Context context) {
		powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HpnsWakeLock");
	}

	/**
	 * A null context is only logged, and the lock is not taken; the from string names the caller
	 * in the log.
	 */
	public static void acquireWakeLock(Context context, String from) {
		if (context == null) {
			Logger.error("HpnsWakeLock",
					"hpnsSetWakeupLock | context is null! for " + from);
		} else {
			if (instance == null)
				instance = new WakeLockHolder(context);
			if (instance.wakeLock == null) {
				Logger.error(
						"HpnsWakeLock",
						"hpnsSetWakeupLock | mHpnsWakeLock.mWakeLock is null! for " + from);
			} else {
				instance.wakeLock.acquire();
			}
		}
	}

	/**
	 * Assigned once in the constructor and shared through instance.
	 */
	public PowerManager.WakeLock wakeLock;
}
