// Stand-in for the Naver map SDK's NMapScaleGestureDetector (com.nhn.android.maps, jar only, not
// served): Android's ScaleGestureDetector, handing each step's scale factor to its listener. The
// focus point is kept inside the view frame it was made for.
package com.nhn.android.maps;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class NMapScaleGestureDetector {

    public interface OnScaleGestureListener {
        boolean onScale(float factor);
    }

    private final ScaleGestureDetector detector;
    private final Rect viewFrame;
    private OnScaleGestureListener listener;

    NMapScaleGestureDetector(Context context, Rect viewFrame) {
        this.viewFrame = viewFrame;
        this.detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                return listener != null && listener.onScale(d.getScaleFactor());
            }
        });
    }

    public void setOnScaleGestureListener(OnScaleGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public float getFocusX() {
        return Math.max(viewFrame.left, Math.min(detector.getFocusX(), viewFrame.right));
    }

    public float getFocusY() {
        return Math.max(viewFrame.top, Math.min(detector.getFocusY(), viewFrame.bottom));
    }
}
