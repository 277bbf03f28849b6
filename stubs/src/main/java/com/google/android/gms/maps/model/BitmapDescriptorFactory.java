// Stand-in for the Google Maps SDK's BitmapDescriptorFactory (play-services-maps, not served).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        // Works without map initialisation, unlike the SDK, which throws until maps are
        // initialised.
        return new BitmapDescriptor(resourceId);
    }
}
