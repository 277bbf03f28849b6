// Stand-in for the Naver map SDK's ScaleGestureHub (com.nhn.android.maps, jar only, not served):
// makes pinch detectors and reads pointer counts.
package com.nhn.android.maps;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;

public class ScaleGestureHub {
    private static final ScaleGestureHub instance = new ScaleGestureHub();

    public static ScaleGestureHub getInstance() {
        return instance;
    }

    /** A pinch detector whose focus stays inside viewFrame. */
    public NMapScaleGestureDetector createScaleGestureDetector(Context context, Rect viewFrame) {
        return new NMapScaleGestureDetector(context, viewFrame);
    }

    public int getPointerCount(MotionEvent event) {
        return event.getPointerCount();
    }
}
