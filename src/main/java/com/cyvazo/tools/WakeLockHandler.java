/*
 * Lazy singleton around a screen-bright wake lock. If the power service is unavailable, wakeLock
 * stays null and acquire and release do nothing. getInstance uses its context only on the first
 * call.
 */
package com.cyvazo.tools;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class WakeLockHandler {
	static protected WakeLockHandler instance;

	public WakeLockHandler(Context context) {
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if (null == pm) {
			Log.e("WakeLockHandler", "Can not get the power system service.");
			return;
		}
		
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "wakelock");
	}
	
	public static WakeLockHandler getInstance(Context context) {
		if (instance == null)
			instance = new WakeLockHandler(context);
		
		return instance;
	}
	
	/**
	 * This initializer runs before the constructor body despite its position, so it never
	 * overwrites the lock set there.
	 */
	protected PowerManager.WakeLock wakeLock = null;
	
	public void acquire() {
		if (wakeLock != null)
			wakeLock.acquire();
	}
	
	public void release() {
		if (wakeLock != null)
			wakeLock.release();
	}
	
}
