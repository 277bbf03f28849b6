// Stand-in for the Naver map SDK's NMapPlacemark (com.nhn.android.maps.nmapmodel, not served): the
// answer to a reverse-geocode request, a position and its address.
package com.nhn.android.maps.nmapmodel;

public class NMapPlacemark {
    public final double longitude;
    public final double latitude;
    public final String address;

    public NMapPlacemark(double longitude, double latitude, String address) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.address = address;
    }
}
