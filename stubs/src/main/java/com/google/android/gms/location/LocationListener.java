// Stand-in for Google Play services' location LocationListener (play-services-location; the Play
// services host app cannot run here): receives the fixes FusedLocationProviderApi hands on.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
