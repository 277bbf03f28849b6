// Stand-in for the Naver map SDK's NMapController (com.nhn.android.maps, jar only, not served):
// keeps the map's zoom level (between the minimum and maximum level) and centre, pans and zooms
// them, and keeps the tile version URLs the map info gives. Screen and map positions are related
// by a plain square projection: at level z the world is 256 * 2^z pixels wide.
package com.nhn.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.nhn.android.maps.maplib.NGeoPoint;

public class NMapController {
    public static final int MIN_ZOOM_LEVEL = 1;
    public static final int MAX_ZOOM_LEVEL = 14;
    /** The level and centre (Seoul City Hall) a map starts with. */
    public static final int DEFAULT_ZOOM_LEVEL = 11;
    public static final double DEFAULT_CENTER_LONGITUDE = 126.978371;
    public static final double DEFAULT_CENTER_LATITUDE = 37.5666091;

    private final NMapView mapView;
    private final ZoomAnimator zoomAnimator;
    private int zoomLevel = DEFAULT_ZOOM_LEVEL;
    private NGeoPoint mapCenter = new NGeoPoint(DEFAULT_CENTER_LONGITUDE, DEFAULT_CENTER_LATITUDE);
    private boolean zoomToFixingPoint = true;
    private final Rect viewFrame = new Rect();

    private String mapVersionMerged;
    private String mapVersionMergedHD;
    private String mapVersionUrl;
    private String mapVersionUrlHD;
    private String satelliteVersionUrl;
    private String satelliteVersionUrlHD;
    private String hybridVersionUrl;
    private String hybridVersionUrlHD;

    NMapController(NMapView mapView) {
        this.mapView = mapView;
        this.zoomAnimator = new ZoomAnimator(this);
    }

    private double degreesPerPixel(int level) {
        return 360.0 / (256.0 * (1 << level));
    }

    /** The map position shown at screen point (x, y). */
    NGeoPoint fromPixels(int x, int y) {
        double step = degreesPerPixel(zoomLevel);
        return new NGeoPoint(mapCenter.longitude + (x - mapView.getWidth() / 2) * step,
                mapCenter.latitude - (y - mapView.getHeight() / 2) * step);
    }

    NMapView getMapView() {
        return mapView;
    }

    /** Back to the starting level and centre. */
    void initLevelAndBounds() {
        zoomLevel = DEFAULT_ZOOM_LEVEL;
        mapCenter = new NGeoPoint(DEFAULT_CENTER_LONGITUDE, DEFAULT_CENTER_LATITUDE);
        mapView.postInvalidate();
    }

    public NGeoPoint getMapCenter() {
        return mapCenter;
    }

    /** Follows the view's size. */
    void setViewSize(int width, int height) {
        viewFrame.set(0, 0, width, height);
    }

    /** The part of the view the map is shown in (all of it); the same Rect follows later resizes. */
    public Rect getViewFrameVisible() {
        return viewFrame;
    }

    public Rect getBoundsVisible() {
        return new Rect(viewFrame);
    }

    /** Bounds exist once the view has a size. */
    public boolean hasVisibleBounds() {
        return !viewFrame.isEmpty();
    }

    public ZoomAnimator getZoomAnimator() {
        return zoomAnimator;
    }

    public boolean isAnimationSatate() {
        return zoomAnimator.isAnimating();
    }

    public boolean isZoomToFixingPoint() {
        return zoomToFixingPoint;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getMinZoomLevel() {
        return MIN_ZOOM_LEVEL;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    public boolean canZoomIn() {
        return zoomLevel < MAX_ZOOM_LEVEL;
    }

    public boolean canZoomOut() {
        return zoomLevel > MIN_ZOOM_LEVEL;
    }

    /**
     * Sets the level (kept between the minimum and maximum); with both points given, the map is
     * moved so that geoPoint stays at screenPoint. Returns whether the level changed.
     */
    public boolean setZoomLevelAt(int level, NGeoPoint geoPoint, Point screenPoint) {
        level = Math.max(MIN_ZOOM_LEVEL, Math.min(level, MAX_ZOOM_LEVEL));
        boolean changed = (level != zoomLevel);
        zoomLevel = level;
        if (geoPoint != null && screenPoint != null) {
            double step = degreesPerPixel(zoomLevel);
            mapCenter = new NGeoPoint(geoPoint.longitude - (screenPoint.x - mapView.getWidth() / 2) * step,
                    geoPoint.latitude + (screenPoint.y - mapView.getHeight() / 2) * step);
        }
        if (changed) {
            mapView.postInvalidate();
        }
        return changed;
    }

    /** One level in or out around the centre; false when the level is already at its limit. */
    public boolean zoom(boolean zoomIn) {
        if (zoomIn ? !canZoomIn() : !canZoomOut()) {
            return false;
        }
        zoomLevel += zoomIn ? 1 : -1;
        mapView.postInvalidate();
        return true;
    }

    /** Moves the map content by (dx, dy) pixels on screen. */
    public void panBy(int dx, int dy, boolean animate) {
        double step = degreesPerPixel(zoomLevel);
        mapCenter = new NGeoPoint(mapCenter.longitude - dx * step, mapCenter.latitude + dy * step);
        mapView.postInvalidate();
    }

    /** A touch on the map ended: the map is drawn in its final state. */
    public void handleTouchEnd(MotionEvent event) {
        mapView.postInvalidate();
    }

    public void setMapVersionMerged(String version) {
        mapVersionMerged = version;
    }

    public void setMapVersionMergedHD(String version) {
        mapVersionMergedHD = version;
    }

    /** Keeps the tile version URLs; returns true when any of them changed. */
    public boolean setMapVersionUrl(String mapUrl, String mapUrlHD, String satelliteUrl, String satelliteUrlHD,
            String hybridUrl, String hybridUrlHD) {
        boolean changed = !TextUtils.equals(mapVersionUrl, mapUrl)
                || !TextUtils.equals(mapVersionUrlHD, mapUrlHD)
                || !TextUtils.equals(satelliteVersionUrl, satelliteUrl)
                || !TextUtils.equals(satelliteVersionUrlHD, satelliteUrlHD)
                || !TextUtils.equals(hybridVersionUrl, hybridUrl)
                || !TextUtils.equals(hybridVersionUrlHD, hybridUrlHD);
        mapVersionUrl = mapUrl;
        mapVersionUrlHD = mapUrlHD;
        satelliteVersionUrl = satelliteUrl;
        satelliteVersionUrlHD = satelliteUrlHD;
        hybridVersionUrl = hybridUrl;
        hybridVersionUrlHD = hybridUrlHD;
        return changed;
    }

    /** Draws the map again, so its tiles are requested anew. */
    public void reload() {
        mapView.postInvalidate();
    }
}
