package com.mw.Android_KidsLove2;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public abstract class PushWakeLock {

	/**
	 * Wakes the screen for each push: the lock is acquired and released at once, and
	 * ON_AFTER_RELEASE keeps the screen lit for the normal timeout.
	 */
	static void acquire(Context ctx) {
		Log.e("PushWakeLock", "Acquiring cpu wake lock");

		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		// ON_AFTER_RELEASE keeps the screen lit a little longer after release;
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired.
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
						PowerManager.ACQUIRE_CAUSES_WAKEUP |
						PowerManager.ON_AFTER_RELEASE,"I'm your father");		
		wakeLock.acquire();
		wakeLock.release();
	}
}
