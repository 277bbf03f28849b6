// Stand-in for the Google Maps SDK's GoogleMap (play-services-maps, not served). Nothing is drawn:
// the map keeps its type, markers, camera target and zoom, and flags in plain fields. Its callers
// use the minified names f(boolean) = setMyLocationEnabled and b/d(CameraUpdate) = the two camera
// moves (moveCamera / animateCamera; both just move here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public int mapType = MAP_TYPE_NORMAL;
    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    public LatLng cameraTarget = null;
    public float cameraZoom = 0f;
    public boolean myLocationEnabled = false;
    public OnMyLocationButtonClickListener myLocationButtonClickListener = null;
    private final UiSettings uiSettings = new UiSettings();

    public void setMapType(int type) {
        mapType = type;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    /** setMyLocationEnabled(boolean) */
    public void f(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** moveCamera(CameraUpdate) */
    public void b(CameraUpdate update) {
        applyCamera(update);
    }

    /** animateCamera(CameraUpdate) */
    public void d(CameraUpdate update) {
        applyCamera(update);
    }

    private void applyCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }
}
