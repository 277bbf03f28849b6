package com.nhn.android.util;

public class ThreadUtil {

	private ThreadUtil() {
		throw new AssertionError();
	}

	/**
	 * Sleeps for the given milliseconds; an interrupt only ends the sleep early.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Thread.sleep clears the interrupt flag and it is not set again here.
			e.printStackTrace();
		}
	}
}
