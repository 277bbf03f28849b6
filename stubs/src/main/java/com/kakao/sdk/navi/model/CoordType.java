// Stand-in for the Kakao SDK's CoordType (com.kakao.sdk.navi.model, not served): the coordinate
// system of a destination.
package com.kakao.sdk.navi.model;

public enum CoordType {
    WGS84,
    KATEC
}
