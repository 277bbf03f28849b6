// Stand-in for the Naver map SDK's NMapContext (com.nhn.android.maps, jar only, not served): ties a
// map screen's lifecycle to NMapDataProvider. It starts the data provider with the activity and
// quits it on destroy, asks for the map info once a map view is set up, routes the provider's
// replies (map info, reverse geocode) on the main looper back into NMapDataProvider.handleMessage,
// and stops tile loading and zooming while the screen is away.
package com.nhn.android.maps;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nhn.android.maps.mapcore.NMapDataProvider;
import com.nhn.android.maps.mapcore.NMapTileData;

public class NMapContext {
    private final NMapActivity activity;
    private final Handler handler;
    private NMapView mapView = null;
    private NMapActivity.OnDataProviderListener dataProviderListener = null;
    private NMapTileData.Provider tileDataProvider = null;

    public NMapContext(NMapActivity activity) {
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                NMapDataProvider.getInstance().handleMessage(msg, this, mapView, dataProviderListener);
            }
        };
    }

    /** The tile source set by setMapTileDataProvider, else the data provider's. */
    private NMapTileData.Provider getTileDataProvider() {
        return (tileDataProvider != null) ? tileDataProvider
                : NMapDataProvider.getInstance().getTileDataProvider();
    }

    public void onCreate() {
        NMapDataProvider.getInstance().start(activity, mapView);
    }

    public void onDestroy() {
        NMapDataProvider.getInstance().quit(mapView);
        handler.removeCallbacksAndMessages(null);
    }

    /** Map info older than its validity is fetched again when the screen comes back. */
    public void onStart() {
        if (mapView != null) {
            NMapDataProvider.getInstance().requestMapAppInfoWithAppName(activity.getPackageName(), handler,
                    mapView, true);
        }
    }

    public void onResume() {
        if (mapView != null) {
            mapView.postInvalidate();
        }
    }

    public void onPause() {
        getTileDataProvider().cancelAllLoadingTiles();
    }

    public void onStop() {
        if (mapView != null) {
            mapView.getMapController().getZoomAnimator().finish();
        }
    }

    public void findPlacemarkAtLocation(double longitude, double latitude) {
        NMapDataProvider.getInstance().findPlacemarkAtLocation(longitude, latitude, handler);
    }

    public void initMapLevelAndBounds() {
        if (mapView != null) {
            mapView.getMapController().initLevelAndBounds();
        }
    }

    public void setMapDataProviderListener(NMapActivity.OnDataProviderListener listener) {
        dataProviderListener = listener;
    }

    public void setMapTileDataProvider(NMapTileData.Provider provider) {
        tileDataProvider = provider;
    }

    /** Takes the map view and asks for the map info that sets it up. */
    public void setupMapView(NMapView view) {
        mapView = view;
        NMapDataProvider.getInstance().requestMapAppInfoWithAppName(activity.getPackageName(), handler, view,
                false);
    }
}
