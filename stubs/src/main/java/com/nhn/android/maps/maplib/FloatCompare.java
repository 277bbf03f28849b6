// Stand-in for the Naver map SDK's FloatCompare (com.nhn.android.maps.maplib, jar only, not
// served): compares floats within a small tolerance.
package com.nhn.android.maps.maplib;

public final class FloatCompare {
    private static final float EPSILON = 1e-5f;

    public static boolean isEqual(float a, float b) {
        return Math.abs(a - b) < EPSILON;
    }
}
