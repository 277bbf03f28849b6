/*
 * Turns two-finger touch gestures and zoom-button clicks into map zoom changes. onTouchEvent
 * passes every event to the scale detector, whose ScaleListener multiplies a running scale, clamps
 * it to the limits from updateZoomLimits, and drives the zoom animator through applyScale. On up
 * or cancel, finishZoom converts the final lastScale into whole zoom levels through applyZoom and
 * resets the gesture state. A two-finger tap with no movement zooms out one level through
 * zoomCentered and zoomAtPoint. The zoom controls view is built on first request, and
 * showZoomControls reposts a hide task on the shared handler so the controls disappear after the
 * system timeout unless they hold focus.
 */
package com.nhn.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ZoomControls;

import com.nhn.android.maps.maplib.FloatCompare;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.util.Assertion;

/**
 * Pinch Zoom 기능을 관리하는 class.
 */
final class PinchZoomController
{	
	/**
	 * Delay in milliseconds before hideZoomControlsTask hides the controls, read once for the
	 * class.
	 */
	private static final long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
	
	private final NMapView mapView;
	private final NMapController mapController;
	private final Handler handler;
	private ZoomControls zoomControls;
	private Runnable hideZoomControlsTask;
	
	/** pinch zoom 기능 구현을 위한 scale gesture detector */
	private NMapScaleGestureDetector scaleDetector = null;
	
	/**
	 * Product of all scale factors in the current gesture; finishZoom and finishZoomAt reset it to
	 * 1.
	 */
	private float scale = 1.0f;
	/**
	 * Scale last handed to the zoom animator, so applyScale animates from the previous frame's
	 * value to the new one; applyZoom reads it to pick the level change.
	 */
	private float lastScale = 1.0f;
	/**
	 * Clamp bounds for scale, recomputed by updateZoomLimits when a gesture starts so a pinch can
	 * never ask for more levels than the controller allows.
	 */
	private float minScale = 0.25f;
	private float maxScale = 4.0f;
	/**
	 * Set only after the scale leaves the 0.95 to 1.05 dead zone; while set, move events are
	 * consumed and up or cancel finishes the animation.
	 */
	private boolean isScaling = false;
	private boolean scaleChanged = false;
	private boolean zoomPending = false;
	private final int pinchThreshold = 3;
	/**
	 * Marks a second finger that went down before scaling began, so a later ACTION_UP can be read
	 * as a two-finger tap.
	 */
	private boolean multiTouch = false;
	
	
	protected PinchZoomController(NMapView mapView, NMapController mapController)
	{	
		this.mapView = mapView;
		this.mapController = mapController;
		this.handler = new Handler();
		
		// scale gesture detector 설정
		NMapScaleGestureDetector detector = ScaleGestureHub.getInstance().createScaleGestureDetector(mapView.getContext(), mapController.getViewFrameVisible());
		// A null detector makes onTouchEvent return false for every event, so pinch zoom is simply
		// off.
		if ((this.scaleDetector = detector) != null) {
			this.scaleDetector.setOnScaleGestureListener(new ScaleListener());
		}
	}
	
	
	/**
	 * Zoom control이 보여질 layout parameters를 넣어 view object를 만들어낸다.
	 */
	private ZoomControls createZoomControls(NMapView.LayoutParams layoutParams)
	{
		ZoomControls result = new ZoomControls(this.mapView.getContext());
		
		result.setLayoutParams(
			(layoutParams == null) ? new NMapView.LayoutParams(
				NMapView.LayoutParams.WRAP_CONTENT, NMapView.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM
			) : layoutParams
		);
		result.setZoomSpeed(2000);
		
		result.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomCentered(true);
			}
		});
		result.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomCentered(false);
			}
		});
		
		return result;
	}
	
	
	/**
	 * Applies a level change and shows the controls only when the listener saw a real scale
	 * change, but always resets the gesture state so the next pinch starts from scale 1. geoPoint
	 * and screenPoint are null when no animator was available.
	 */
	private void finishZoom(NGeoPoint geoPoint, Point screenPoint)
	{
		if (this.scaleChanged) {
			applyZoom(geoPoint, screenPoint);
			showZoomControls(false);
		}
		
		this.zoomPending = false;
		this.scaleChanged = false;
		this.isScaling = false;
		this.scale = 1.0f;
		this.lastScale = 1.0f;
	}
	
	
	private void finishAnimation()
	{
		ZoomAnimator zoomAnimator = this.mapController.getZoomAnimator();
		if (zoomAnimator != null) {
			zoomAnimator.finish();
		}
	}
	
	
	/**
	 * Maps lastScale to a level change with thresholds at halves and doubles: 2.2 gives +1, 3.0
	 * gives +2, 0.5 gives -1, 0.3 gives -2, and 0.9 or 1.2 give 0. A value below 0.25 matches no
	 * branch and leaves the level unchanged. The result is clamped to the controller's range, and
	 * the controls and view refresh only when setZoomLevelAt reports a change.
	 */
	private void applyZoom(NGeoPoint geoPoint, Point screenPoint)
	{
		if (!FloatCompare.isEqual(this.lastScale, 1.0f)) {
			int zoomLevel = this.mapController.getZoomLevel();
			
			if (this.lastScale >= 3.0f) {
				zoomLevel = zoomLevel + 2;
			} else if (this.lastScale >= 1.5f) {
				zoomLevel = zoomLevel + 1;
			} else if (this.lastScale >= 0.75f) {
				zoomLevel = zoomLevel + 0;
			} else if (this.lastScale >= 0.375f) {
				zoomLevel = zoomLevel - 1;
			} else if (this.lastScale >= 0.25f) {
				zoomLevel = zoomLevel - 2;
			}
			
			// 최대 혹은 최소 레벨을 넘는 경우에 대한 처리
			if (zoomLevel > this.mapController.getMaxZoomLevel()) {
				zoomLevel = this.mapController.getMaxZoomLevel();
			}
			if (zoomLevel < this.mapController.getMinZoomLevel()) {
				zoomLevel = this.mapController.getMinZoomLevel();
			}
			
			if (this.mapController.setZoomLevelAt(zoomLevel, geoPoint, screenPoint)) {
				updateZoomControls();
				this.mapView.postInvalidate();
			}
		}
	}
	
	
	/**
	 * 현재 줌 레벨에 따라 최소/최대 스케일을 조정한다. 
	 */
	private void updateZoomLimits()
	{
		// Limits how far a pinch can scale from the room left above and below the current level.
		// With a maximum of 14, level 12 gets maxScale 4 (up to +2), level 13 gets 2 (up to +1),
		// and level 14 gets 1.2, which applyZoom turns into 0. The minimum side works the same way
		// with 0.25, 0.5 and 0.9, so the gesture still gives visible feedback where no level
		// change is possible.
		int zoomLevel = this.mapController.getZoomLevel();
		
		if (this.mapController.canZoomIn()) {
			if (zoomLevel < this.mapController.getMaxZoomLevel() - 1) {
				this.maxScale = 4.0f;
			} else {
				if (zoomLevel >= this.mapController.getMaxZoomLevel()) {
					this.maxScale = 1.2f;
				} else {
					this.maxScale = 2.0f;
				}
			}
		} else {
			this.maxScale = 1.2f;
		}
		
		if (this.mapController.canZoomOut()) {
			if (zoomLevel > this.mapController.getMinZoomLevel() + 1) {
				this.minScale = 0.25f;
			} else if (zoomLevel > this.mapController.getMinZoomLevel()) {
				this.minScale = 0.5f;
			} else {
				this.minScale = 0.9f;
			}
		} else {
			this.minScale = 0.9f;
		}
	}
	
	
	/**
	 * Current zoom controls를 갱신한다. 
	 */
	private void updateZoomControls()
	{
		// Does nothing until getZoomControls has created the view.
		if (this.zoomControls != null) {
			boolean canZoomIn = this.mapController.canZoomIn();
			boolean canZoomOut = this.mapController.canZoomOut();
			
			this.zoomControls.setIsZoomInEnabled(canZoomIn);
			this.zoomControls.setIsZoomOutEnabled(canZoomOut);
		}
	}
	
	
	/**
	 * Pinch Zoom 기능 관리를 위한 handler를 리턴한다.
	 * @return Pinch Zoom 기능 관리를 위한 handler 객체.
	 */
	protected Handler getHandler()
	{
		return this.handler;
	}
	
	
	/**
	 * Zoom control view를 리턴한다. 처음 호출 시 숨겨진 상태로 생성되며, zoom이 일어났을 때 화면에 보여준다.
	 */
	protected View getZoomControls(NMapView.LayoutParams layoutParams)
	{
		// The view and hide task are built only on the first call; layoutParams passed to later
		// calls are ignored.
		if (this.zoomControls == null) {
			this.zoomControls = createZoomControls(layoutParams);
			this.zoomControls.setVisibility(View.GONE);
			
			this.hideZoomControlsTask = new Runnable() {
				public void run() {
					// While the controls hold focus, the task reschedules itself instead of hiding
					// them, so they stay up as long as the user is on them.
					if (!zoomControls.hasFocus()) {
						zoomControls.hide();
					} else {
						handler.removeCallbacks(hideZoomControlsTask);
						handler.postDelayed(hideZoomControlsTask, zoomControlsTimeout);
					}
				}
			};
		}
		
		return this.zoomControls;
	}
	
	
	/**
	 * 특정 지점을 중심으로 zoom in/out animation을 시작한다.
	 * @param scale animation 이 완료되었을 때의 scale 설정
	 * @param focusPoint scaling을 중심으로 둘 지점에 대한 sreen point 지정
	 */
	protected void animateZoom(float scale, Point focusPoint)
	{
		// Ignored while the controller reports a running animation. The animation is anchored at
		// the centre of the visible bounds, unless fixed-point zoom is on and a non-zero focus
		// point was given; with no visible bounds the view centre is used.
		if (this.mapController.isAnimationSatate()) {
			return;
		}

		int posX;
		int posY;
		
		if (this.mapController.hasVisibleBounds()) {
			float focusX = 0.0f;
			float focusY = 0.0f;
			
			if (focusPoint != null) {
				focusX = focusPoint.x;
				focusY = focusPoint.y;
			}
			
			if (!this.mapController.isZoomToFixingPoint() || (focusX == 0 && focusY == 0)) {
				Rect bounds = this.mapController.getBoundsVisible();
				posX = bounds.centerX();
				posY = bounds.centerY();
			} else {
				posX = Math.round(focusX);
				posY = Math.round(focusY);
			}
		} else {
			posX = this.mapView.getWidth() / 2;
			posY = this.mapView.getHeight() / 2;
		}
		
		ZoomAnimator zoomAnimator = this.mapController.getZoomAnimator();
		if (zoomAnimator != null) {
			this.scale = scale;
			this.lastScale = 1f;
			zoomAnimator.setScale(1f, this.scale, posX, posY);
			// Storing the target here lets a later finishZoomAt turn this animation's scale into a
			// level change.
			this.lastScale = this.scale;
		}
	}
	
	
	/**
	 * Scaling factor를 적용한다.
	 */
	protected void applyScale(ZoomAnimator zoomAnimator)
	{
		// Picks the anchor the same way as animateZoom, but takes the focus from the scale
		// detector. A focus of exactly (0,0) is treated as no focus and falls back to the centre.
		if (!Assertion.checkNotNull(zoomAnimator)) {
			return;
		}
		
		int posX;
		int posY;
		
		if (this.mapController.hasVisibleBounds()) {
			float focusX = 0.0f;
			float focusY = 0.0f;
			
			if (this.scaleDetector != null) {
				focusX = this.scaleDetector.getFocusX();
				focusY = this.scaleDetector.getFocusY();
			}
			
			if (!this.mapController.isZoomToFixingPoint() || (focusX == 0 && focusY == 0)) {
				Rect bounds = this.mapController.getBoundsVisible();
				posX = bounds.centerX();
				posY = bounds.centerY();
			} else {
				posX = Math.round(focusX);
				posY = Math.round(focusY);
			}
		} else {
			posX = this.mapView.getWidth() / 2;
			posY = this.mapView.getHeight() / 2;
		}
		
		zoomAnimator.setScale(this.lastScale, this.scale, posX, posY);
	}
	
	
	/**
	 * Unlike finishZoom, this applies the level change whether or not a pinch marked the scale as
	 * changed, and it recomputes the scale limits for the new level.
	 */
	protected void finishZoomAt(NGeoPoint geoPoint, Point screenPoint)
	{
		applyZoom(geoPoint, screenPoint);
		updateZoomLimits();
		this.scale = 1.0f;
		this.lastScale = 1.0f;
	}
	
	
	/**
	 * Zoom control을 화면에 보여준다.
	 * @param shouldRequestFocuse zoomControls를 visible 상태로 만드는 것 외에 focus를 point하도록 설정할지 지정. 
	 */
	protected void showZoomControls(boolean shouldRequestFocuse)
	{
		if (this.zoomControls != null) {
			if (this.zoomControls.getVisibility() == View.GONE) {
				this.zoomControls.show();
			}
			
			if (shouldRequestFocuse) {
				this.zoomControls.requestFocus();
			}
			
			// Removing before posting keeps a single pending hide, so every show restarts the full
			// timeout.
			this.handler.removeCallbacks(this.hideZoomControlsTask);
			this.handler.postDelayed(this.hideZoomControlsTask, zoomControlsTimeout);
		}
	}
	
	
	/**
	 * Returns true when the event was consumed by zoom handling.
	 */
	protected boolean onTouchEvent(MotionEvent event)
	{
		if (this.scaleDetector == null) {
			return false;
		}
		
		boolean result = false;
		
		// scale gesture detector에 click 관련 이벤트를 넘겨 스케일링 계산을  하게 한다.
		this.scaleDetector.onTouchEvent(event);
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.multiTouch = false;
			break;
			
		case MotionEvent.ACTION_POINTER_2_DOWN:
			if (!this.isScaling) {
				if (ScaleGestureHub.getInstance().getPointerCount(event) == 2) {
					this.multiTouch = true;
					// Cancels the map's own gesture so the second finger is not also treated as a
					// pan.
					this.mapView.getMapGestureDetector().cancelGesture();
					result = true;
				}
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			// scaling 중에는 move 이벤트를 소비한다.
			if (this.isScaling) {
				result = true;
			}
			break;
			
		case MotionEvent.ACTION_POINTER_2_UP:
			if (!this.isScaling) {
				if (ScaleGestureHub.getInstance().getPointerCount(event) == 2) {
					if (!this.mapView.getMapGestureDetector().hasMoved()) {
						// A two-finger touch that lifts one finger without moving is a tap and
						// zooms out one level around the centre.
						zoomCentered(false);
					}
					this.multiTouch = false;
					this.mapView.getMapGestureDetector().cancelGesture();
					result = true;
				}
			}
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			{
				NGeoPoint geoPoint = null;
				Point screenPoint = null;
				
				// The animator's fixed points are read before finishAnimation so that finishZoom
				// can anchor the level change at the same spot the pinch was centred on.
				if (this.isScaling) {
					ZoomAnimator zoomAnimator = this.mapController.getZoomAnimator();
					if (zoomAnimator != null) {
						geoPoint = zoomAnimator.getFixedGeoPoint();
						screenPoint = zoomAnimator.getFixedScreenPoint();
					}
					
					finishAnimation();
					this.mapController.handleTouchEnd(event);
					this.mapView.getMapStateReporter().onTouchUp(event);
					result = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP && this.multiTouch) {
					if (!this.mapView.getMapGestureDetector().hasMoved()) {
						zoomCentered(false);
					}
					this.multiTouch = false;
					result = true;
				}
				
				// Runs on every up or cancel so the gesture state is always reset, even when
				// nothing was scaled.
				finishZoom(geoPoint, screenPoint);
			}
			break;
		}
		
		// Any event seen while two pointers are down is consumed, so other handlers never act on
		// multi-touch input.
		if (!result && ScaleGestureHub.getInstance().getPointerCount(event) == 2) {
			result = true;
		}
		
		return result;
	}
	
	
	/**
	 * With an animator, starts an animated one-step zoom only if the controller allows that
	 * direction. Without one, it first pans so the point becomes the view centre, then zooms: on a
	 * 480x800 view, point (300,500) pans by (-60,-100). Button states and the controls are
	 * refreshed whatever the result.
	 */
	protected boolean zoomAtPoint(boolean zoomIn, int posX, int posY)
	{
		if (this.mapController.isAnimationSatate()) {
			return false;
		}
		
		boolean result = false;
		ZoomAnimator zoomAnimator = this.mapController.getZoomAnimator();
		
		if (zoomAnimator != null) {
			if (zoomIn ? this.mapController.canZoomIn() : this.mapController.canZoomOut()) {
				result = zoomAnimator.startZoom(zoomIn, true, posX, posY);
			}
		} else {
			if (!this.mapView.isCenterPoint(posX, posY)) {
				this.mapController.panBy(
					this.mapView.getWidth() / 2 - posX, this.mapView.getHeight() / 2 - posY, false
				);
			}
			result = this.mapController.zoom(zoomIn);
		}
		
		updateZoomControls();
		showZoomControls(false);
		
		return result;
	}
	
	
	protected boolean zoomCentered(boolean zoomIn)
	{
		int posX;
		int posY;
		
		if (this.mapController.hasVisibleBounds()) {
			Rect bounds = this.mapController.getBoundsVisible();
			posX = bounds.centerX();
			posY = bounds.centerY();
		} else {
			posX = this.mapView.getWidth() / 2;
			posY = this.mapView.getHeight() / 2;
		}
		
		return zoomAtPoint(zoomIn, posX, posY);
	}
	
	
	
	/**
	 * Pinch Zoom 처리를 위한 ScaleGestureListener 구현.
	 */
	private class ScaleListener
		implements NMapScaleGestureDetector.OnScaleGestureListener
	{
		/**
		 * Each factor is multiplied into scale, but until it leaves the dead zone nothing is
		 * applied and lastScale stays 1: factors 1.02 then 1.04 give 1.0608, which starts scaling,
		 * cancels the map pan gesture and fixes the limits for this gesture.
		 */
		public boolean onScale(float factor)
		{
			scale *= factor;
			
			if (!isScaling) {
				if (Math.abs(scale - 1.0f) < 0.05f) {
					return true;
				}
				
				mapView.getMapGestureDetector().cancelGesture();
				
				updateZoomLimits();
				
				isScaling = true;
			}
			
			scale = Math.max(minScale, Math.min(scale, maxScale));
			
			if (!scaleChanged) {
				scaleChanged = true;
			}
			
			ZoomAnimator zoomAnimator = mapController.getZoomAnimator();
			if (zoomAnimator != null) {
				applyScale(zoomAnimator);
			}
			
			lastScale = scale;
			
			return true;
		}
	}
}
