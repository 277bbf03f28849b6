package com.cyvazo.tools;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Phone and SIM details of this device. Every getter returns "" rather than null when the value is
 * missing or the phone permission is not granted.
 */
public class DeviceInfo {
	protected TelephonyManager telephony = null;

	public DeviceInfo(Context context) {
		// May be null where the service is unavailable; every getter checks for that.
		telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The line 1 number (needs READ_PHONE_STATE, or READ_PHONE_NUMBERS from API 30).
	 */
	public String getPhoneNumber() {
		if (telephony == null)
			return "";

		// Without the permission the call throws SecurityException, which is turned into "".
		try {
			return nonNull(telephony.getLine1Number());
		} catch (SecurityException e) {
			Log.e("DeviceInfo", e.toString());
			return "";
		}
	}

	public String getModel() {
		return nonNull(Build.MODEL);
	}

	public String getSimOperatorName() {
		if (telephony == null)
			return "";
		return nonNull(telephony.getSimOperatorName());
	}

	/**
	 * MCC+MNC of the SIM provider, e.g. "45005".
	 */
	public String getSimOperator() {
		if (telephony == null)
			return "";
		// Empty until the SIM is ready. "45005" splits into MCC 450 and MNC 05, and an MNC may
		// have 3 digits.
		return nonNull(telephony.getSimOperator());
	}

	protected static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
