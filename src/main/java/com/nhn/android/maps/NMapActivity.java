/*
 * Base activity for map screens. It creates an NMapContext in onCreate and passes each lifecycle
 * step and map setup call on to it. It also keeps a static reference to the current instance. A
 * subclass can set isFinishingOnCreation before super.onCreate runs to skip making the context,
 * and onDestroy then skips its teardown.
 */
package com.nhn.android.maps;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.nmapmodel.NMapPlacemark;

public abstract class NMapActivity extends Activity {

	public static interface OnDataProviderListener {

		/** 역 지오코딩 요청에 대한 응답 :  placemark 는 0이거나 1개. */
		void onReverseGeocoderResponse(NMapPlacemark placemark, NMapError errInfo);

	}

	private static NMapActivity instance = null;
	private NMapContext mapContext;
	private boolean touchDisabled;

	/**
	 * Set in onCreate and cleared when that activity is destroyed, so this returns null once the
	 * map screen is gone.
	 */
	public static NMapActivity getInstance() {
		return NMapActivity.instance;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While touch is disabled, every touch event is consumed here and never reaches the views.
		if (touchDisabled)
			return true;
		return super.dispatchTouchEvent(ev);
	}

	public void enableTouchEvent(boolean enabled) {
		touchDisabled = !enabled;
	}
	
	/**
	 * Must be set before super.onCreate; when it is true, mapContext stays null, so every
	 * forwarding method below does nothing.
	 */
	protected boolean isFinishingOnCreation = false;

	/** 역 지오코딩 요청 세팅. 응답은 OnDataProviderListener로 리턴됨. 부담되면 아껴 쓰세요. */
	public void findPlacemarkAtLocation(double longitude, double latitude) {
		if (mapContext != null)
			mapContext.findPlacemarkAtLocation(longitude, latitude);
	}

	protected void initMapLevelAndBounds() {
		if (mapContext != null)
			mapContext.initMapLevelAndBounds();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishingOnCreation)
			return;
		// The context is created after the parent's onCreate, so the activity is set up before the
		// context's own onCreate runs.
		mapContext = new NMapContext(this);
		if (mapContext != null)
			mapContext.onCreate();
		instance = this;
	}

	@Override
	protected void onDestroy() {
		if (isFinishingOnCreation) {
			super.onDestroy();
			return;
		}
		if (mapContext != null)
			mapContext.onDestroy();
		// Compared first so that destroying an older activity does not clear a newer one that its
		// own onCreate has already stored.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The context pauses before the activity and resumes after it, in onResume; onStop and
		// onStart keep the same mirrored order.
		if (mapContext != null)
			mapContext.onPause();
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mapContext != null)
			mapContext.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mapContext != null)
			mapContext.onStart();
	}

	@Override
	protected void onStop() {
		if (mapContext != null)
			mapContext.onStop();
		super.onStop();
	}

	@Deprecated
	public void setHighestZoomLevelEnabled(boolean hlevEnable) {
	}

	public void setMapDataProviderListener(OnDataProviderListener onDataProvideListener) {
		if (mapContext != null)
			mapContext.setMapDataProviderListener(onDataProvideListener);
	}

	public void setMapTileDataProvider(NMapTileData.Provider mapTileProvider) {
		if (mapContext != null)
			mapContext.setMapTileDataProvider(mapTileProvider);
	}

	/** NMapView 객체 초기화 */
	protected void setupMapView(NMapView mapView) {
		if (mapContext != null)
			mapContext.setupMapView(mapView);
	}

}
