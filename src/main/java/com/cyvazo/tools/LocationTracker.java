package com.cyvazo.tools;

import android.location.Location;

/**
 * The last known position of this device, in degrees. Readers on any thread see 0.0 until the
 * location feeder has set a fix.
 */
public class LocationTracker {
	protected static LocationTracker instance = null;

	/**
	 * volatile makes each double read whole and makes it visible to other threads at once.
	 */
	protected volatile double latitude = 0.0;
	protected volatile double longitude = 0.0;

	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized LocationTracker getInstance() {
		if (instance == null)
			instance = new LocationTracker();
		return instance;
	}

	/**
	 * Keeps the given fix; a null location leaves the last one in place.
	 */
	public void setLocation(Location location) {
		if (location == null)
			return;

		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
