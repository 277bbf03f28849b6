package com.cyvazo.gumione;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class WakeLockHelper
{
	private static PowerManager.WakeLock wakeLock = null;
	
	/**
	 * Acquires the lock for ten seconds, after which it releases itself; a call while it is held
	 * returns early.
	 */
	static void acquireWakeLock(Context c) 
	{
        Log.d("AlarmAlertWakeLock", "Acquiring cpu wake lock");
        if (wakeLock != null && wakeLock.isHeld()) return;
        
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // Turns the screen on bright when acquired and keeps it on briefly after release.
        wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE, "hello");
        wakeLock.acquire(10 * 1000);
    }
}
