// Stand-in for the Naver map SDK's MapConfig (com.nhn.android.maps.maplib, not served): map-wide
// switches.
package com.nhn.android.maps.maplib;

public final class MapConfig {
    /** Whether map and label layers come as one merged tile set. */
    public static boolean useMergedVersion = false;
}
