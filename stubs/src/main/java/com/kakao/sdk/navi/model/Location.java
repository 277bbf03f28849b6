// Stand-in for the Kakao SDK's navi Location (com.kakao.sdk.navi.model, not served): a named
// destination; x is the longitude and y the latitude, as text.
package com.kakao.sdk.navi.model;

public final class Location {
    private final String name;
    private final String x;
    private final String y;

    public Location(String name, String x, String y) {
        this.name = name;
        this.x = x;
        this.y = y;
    }

    public String getName() {
        return name;
    }

    public String getX() {
        return x;
    }

    public String getY() {
        return y;
    }
}
