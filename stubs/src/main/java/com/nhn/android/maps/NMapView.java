// Stand-in for the Naver map SDK's NMapView (com.nhn.android.maps, jar only, not served): the map
// view, a ViewGroup that draws no tiles. It owns its NMapController, zooms the map on a two-finger
// gesture (its PinchZoomController, which sees each touch first), pans it when dragged (its gesture
// detector), lays out child views (such as zoom controls) by gravity, and keeps the outcome of map
// initialisation in plain fields.
package com.nhn.android.maps;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.nhn.android.maps.nmapmodel.NMapError;

public class NMapView extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int gravity;

        public LayoutParams(int width, int height, int gravity) {
            super(width, height);
            this.gravity = gravity;
        }
    }

    /** Turns a one-finger drag into a pan of the map. */
    public class MapGestureDetector {
        private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        private float downX;
        private float downY;
        private float lastX;
        private float lastY;
        private boolean moved;
        private boolean cancelled;

        void onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                moved = false;
                cancelled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (cancelled) {
                    break;
                }
                if (!moved && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    moved = true;
                }
                if (moved) {
                    mapController.panBy(Math.round(event.getX() - lastX), Math.round(event.getY() - lastY), false);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            }
        }

        /** Ends the current drag; moves are ignored until the next touch starts. */
        public void cancelGesture() {
            cancelled = true;
        }

        /** Whether the current touch has moved beyond the touch slop. */
        public boolean hasMoved() {
            return moved;
        }
    }

    /** Brings the map up to date when a touch ends. */
    public class MapStateReporter {
        public void onTouchUp(MotionEvent event) {
            postInvalidate();
        }
    }

    private final NMapController mapController;
    private final MapGestureDetector gestureDetector;
    private final MapStateReporter stateReporter;
    private final PinchZoomController pinchZoomController;

    /** Set by handleMapInitialized: whether the map was set up, and the error if it was not. */
    public boolean mapInitialized = false;
    public NMapError mapInitError = null;

    public NMapView(Context context) {
        super(context);
        mapController = new NMapController(this);
        gestureDetector = new MapGestureDetector();
        stateReporter = new MapStateReporter();
        pinchZoomController = new PinchZoomController(this, mapController);
    }

    public NMapController getMapController() {
        return mapController;
    }

    public MapGestureDetector getMapGestureDetector() {
        return gestureDetector;
    }

    public MapStateReporter getMapStateReporter() {
        return stateReporter;
    }

    public boolean isCenterPoint(int x, int y) {
        return x == getWidth() / 2 && y == getHeight() / 2;
    }

    /** The map is set up when error is null. */
    public void handleMapInitialized(NMapError error) {
        mapInitialized = (error == null);
        mapInitError = error;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mapController.setViewSize(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pinchZoomController.onTouchEvent(event)) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Rect container = new Rect(0, 0, right - left, bottom - top);
        Rect frame = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int gravity = (params instanceof LayoutParams) ? ((LayoutParams) params).gravity
                    : Gravity.TOP | Gravity.LEFT;
            Gravity.apply(gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), container, frame);
            child.layout(frame.left, frame.top, frame.right, frame.bottom);
        }
    }
}
