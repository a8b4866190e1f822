package jp.co.veldavik.android.papelook.hellokittycollage;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock that turns the screen on when a push message arrives.
 */
public abstract class WakeLocker {

	private static PowerManager.WakeLock sWakeLock;

	@SuppressWarnings("deprecation")
	public static void acquire(Context context) {
		release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "WakeLocker:push");
		sWakeLock.acquire();
	}

	/** Releases the lock if one is held; safe when nothing was acquired. */
	public static void release() {
		if (sWakeLock != null && sWakeLock.isHeld()) {
			sWakeLock.release();
		}
		sWakeLock = null;
	}
}
