// Stand-in for the Google Maps SDK's CameraUpdate (play-services-maps, not served): a camera move
// to a target, a zoom level, or both (a part left out is null / NaN).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
