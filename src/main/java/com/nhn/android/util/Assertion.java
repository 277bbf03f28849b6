/*
 * Static boolean checks that never stop execution unless checkNotNull is asked to throw.
 */
package com.nhn.android.util;

public class Assertion {

	private Assertion() {
		throw new AssertionError();
	}

	public static boolean checkNotNull(final Object obj) {
		return checkNotNull(obj, false);
	}

	public static boolean checkNotNull(final Object obj, final boolean throwException) {
		if (obj != null) {
			return true;
		} else {
			if (throwException) {
				// Throwing null raises a NullPointerException.
				throw null;
			}
			return false;
		}
	}

	public static boolean checkBoundary(final int value, final int length, final int base) {
		// Returns true when the value lies outside the range from base inclusive to length
		// exclusive. With base 0 and length 5, both 5 and -1 give true, while 4 gives false.
		return value >= length || value < base;
	}

	public static boolean checkTrue(final boolean cond) {
		return cond;
	}

	public static boolean checkInstanceOf(final Object obj, final Class<?> cls) {
		return cls.isInstance(obj);
	}

	public static void canNotHappen() {
	}

}
