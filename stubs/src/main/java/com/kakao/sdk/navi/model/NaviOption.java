// Stand-in for the Kakao SDK's NaviOption (com.kakao.sdk.navi.model, not served): the options of a
// navigation request; its callers set only the coordinate type.
package com.kakao.sdk.navi.model;

public final class NaviOption {
    private final CoordType coordType;

    public NaviOption(CoordType coordType) {
        this.coordType = coordType;
    }

    public CoordType getCoordType() {
        return coordType;
    }
}
