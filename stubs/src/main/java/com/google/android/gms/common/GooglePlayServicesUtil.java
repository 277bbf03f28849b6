// Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base): the stand-in
// location service is Android's own LocationManager, so "available" means the device has one.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Only checks for a LocationManager; the real method checks the Play services app.
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS
                : ConnectionResult.SERVICE_MISSING;
    }
}
