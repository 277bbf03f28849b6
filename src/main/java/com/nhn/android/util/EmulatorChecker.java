/*
 * Reports an emulator when the device model name contains "sdk". One named model is mapped to its
 * own kind, which also counts as not an emulator.
 */
package com.nhn.android.util;

import android.os.Build;

public class EmulatorChecker {//에물레이터 플레그
	public static boolean isEmulator() {
		int deviceKind = getDeviceKind();

		boolean ret = (deviceKind == 102) ? true : false;

		return ret;
	}

	private static int getDeviceKind()
	{
		
		
		String model = Build.MODEL;
		if (model.equals("SHW-M110S"))
		{
			return 101;
		}
		else if (model.contains("sdk"))
		{
			return 102;
		}
		else
		{
			return 100;
		}
				
	}
}
