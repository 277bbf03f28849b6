// Stand-in for the Google Maps SDK's CameraUpdateFactory (play-services-maps, not served), under
// the names its callers use: b(float) is the minified zoomTo(float).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /** zoomTo(float) */
    public static CameraUpdate b(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
