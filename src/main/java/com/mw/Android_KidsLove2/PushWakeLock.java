package com.mw.Android_KidsLove2;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public abstract class PushWakeLock {
	private static PowerManager.WakeLock wakeLock;

	/**
	 * Acquires at most once per process: the static lock is never released or cleared here, so
	 * later calls return early.
	 */
	static void acquire2(Context ctx) {
		Log.e("PushWakeLock", "Acquiring cpu wake lock");
		if (wakeLock != null)
			return;

		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		// ON_AFTER_RELEASE keeps the screen lit a little longer after release;
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
						PowerManager.ACQUIRE_CAUSES_WAKEUP |
						PowerManager.ON_AFTER_RELEASE,"I'm your father");		
		wakeLock.acquire();
	}
}
