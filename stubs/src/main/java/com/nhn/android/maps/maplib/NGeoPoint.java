// Stand-in for the Naver map SDK's NGeoPoint (com.nhn.android.maps.maplib, not served): a
// position in degrees, longitude first.
package com.nhn.android.maps.maplib;

public class NGeoPoint {
    public double longitude;
    public double latitude;

    public NGeoPoint(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Override
    public String toString() {
        return "NGeoPoint(" + longitude + ", " + latitude + ")";
    }
}
