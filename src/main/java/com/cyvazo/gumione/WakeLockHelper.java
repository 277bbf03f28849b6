package com.cyvazo.gumione;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class WakeLockHelper
{
	private static PowerManager.WakeLock wakeLock = null;
	
	/**
	 * Acquires the lock only once; later calls return early, and no code here ever releases it.
	 */
	static void acquireWakeLock(Context c) 
	{
        Log.d("AlarmAlertWakeLock", "Acquiring cpu wake lock");
        if (wakeLock != null) return;
        
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // Turns the screen on bright when acquired and keeps it on briefly after release.
        wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE, "hello");
        wakeLock.acquire();
    }
}
