// Stand-in for the Naver map SDK's ZoomAnimator (com.nhn.android.maps, jar only, not served): the
// zoom step of the map around a fixed screen point. It draws no frames: a scale set by a pinch is
// kept until finish(), and startZoom changes the level at once.
package com.nhn.android.maps;

import android.graphics.Point;

import com.nhn.android.maps.maplib.NGeoPoint;

public class ZoomAnimator {
    private final NMapController controller;
    private boolean animating = false;
    private float fromScale = 1f;
    private float toScale = 1f;
    private NGeoPoint fixedGeoPoint = null;
    private Point fixedScreenPoint = null;

    ZoomAnimator(NMapController controller) {
        this.controller = controller;
    }

    boolean isAnimating() {
        return animating;
    }

    private void fixAt(int x, int y) {
        fixedScreenPoint = new Point(x, y);
        fixedGeoPoint = controller.fromPixels(x, y);
    }

    /** Scales the map from one factor to another around (x, y). */
    public void setScale(float from, float to, int x, int y) {
        fromScale = from;
        toScale = to;
        fixAt(x, y);
        animating = true;
        controller.getMapView().postInvalidate();
    }

    /** Ends the scaling; the map is shown unscaled again. */
    public void finish() {
        animating = false;
        fromScale = 1f;
        toScale = 1f;
        controller.getMapView().postInvalidate();
    }

    public NGeoPoint getFixedGeoPoint() {
        return fixedGeoPoint;
    }

    public Point getFixedScreenPoint() {
        return fixedScreenPoint;
    }

    /** Zooms one level in or out keeping (x, y) in place; false when the level is at its limit. */
    public boolean startZoom(boolean zoomIn, boolean animate, int x, int y) {
        if (zoomIn ? !controller.canZoomIn() : !controller.canZoomOut()) {
            return false;
        }
        fixAt(x, y);
        return controller.setZoomLevelAt(controller.getZoomLevel() + (zoomIn ? 1 : -1), fixedGeoPoint,
                fixedScreenPoint);
    }
}
