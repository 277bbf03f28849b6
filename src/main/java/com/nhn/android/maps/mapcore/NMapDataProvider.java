/*
 * Shared singleton that starts and stops the tile data backend, fetches map server information,
 * and turns backend messages into map view updates and listener callbacks. start and quit keep a
 * reference count: the first start initializes the backend chosen by the static useDataManager
 * flag, and the quit that brings the count to zero releases it. requestMapAppInfoWithApiKey and
 * requestMapAppInfoWithAppName either apply the cached MapInfo or register the app and ask the
 * dispatcher for map info. handleMessage then handles the map info reply (what 1) and
 * reverse-geocode replies (what 2) on the caller's handler. The cached MapInfo and its fetch time
 * are static, so they outlive provider restarts until the 12-hour timeout, which is checked in
 * start and when requesting.
 */
package com.nhn.android.maps.mapcore;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nhn.android.data.DataManager;
import com.nhn.android.data.NMapDataConfig;
import com.nhn.android.maps.NMapActivity;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.MapConfig;
import com.nhn.android.maps.nmapdata.CacheStore;
import com.nhn.android.maps.nmapdata.DataError;
import com.nhn.android.maps.nmapdata.DataRequestFactory;
import com.nhn.android.maps.nmapdata.MapResponse;
import com.nhn.android.maps.nmapdata.TileRequestDispatcher;
import com.nhn.android.maps.nmapmodel.MapInfo;
import com.nhn.android.maps.nmapmodel.MapInfoResponse;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.nmapmodel.NMapPlacemark;
import com.nhn.android.util.Assertion;

import java.net.URLEncoder;
import java.util.Calendar;

/**
 * NMapDataProvider는 네트워크 연결을 담당하는 프로바이더 객체이다. 
 */
public class NMapDataProvider {
    
    /** 지도 타일 데이터를 스토리지(SD card)에 캐싱을 하는지 */
    private static boolean tileCachesInStorage = false;
    /**
     * Set by requestMapAppInfoWithApiKey before registerApp runs, so registerApp copies the
     * current key into NMapDataConfig.
     */
    private String apiKey = null;
    
    /** 싱글톤 인스턴스 */
    private static NMapDataProvider instance = null;
    private static boolean useDataManager = true;
    
    /** reference count */
    private int refCount = 0;
    /**
     * Built once and shared; it stays null until buildAppVersionInfo runs with a non-null context,
     * and findPlacemarkAtLocation refuses to work while it is null.
     */
    private static String appVersionInfo = null;
    
    /** 지도에 사용할 정보 */
    private static MapInfo cachedMapInfo = null;
    /** 지도 API 서버로부터 서버 정보를 가져온 시간값 */
    private static long cacheTime = 0;
    /** ms, MapInfo의 유지시간 */
    private static final long CACHE_TIMEOUT_MS = 1000 * 60 * 60 * 12;  // 12시간
    
    /**
     * True when start found a DataManager that was not released and so did not initialize it; quit
     * then leaves that DataManager running.
     */
    private boolean dataManagerNotReady = false;
    /**
     * Stored only by the first start, and needed by requestMapAppInfoWithApiKey and
     * buildAppVersionInfo.
     */
    private Context context = null;
    
    
    /**
     * 외부에서 객체 생성 불가.
     */
    private NMapDataProvider() {
        super();
    }
    
    /**
     * Leaves an existing message untouched; codes 1024 through 1038 inclusive get a generic
     * network message, and any other code keeps a null message. The same object is changed and
     * returned.
     */
    private DataError fillErrorMessage(DataError status) {
        if (status.mErrMsg != null) {
            return status;
        }
        
        if (status.mErrCode >= 1024 && status.mErrCode <= 1038) {
            status.mErrMsg = "Network error";  
        }
        return status;
    }
    
    /**
     * If the response is not successful, the MapInfo is returned with none of its version fields
     * filled from the response, and handleMessage still stores it.
     */
    private MapInfo toMapInfo(MapInfoResponse response) {
        MapInfo mapInfo = new MapInfo();
        MapResponse mapInfoData = response.mapResponse;
        if (mapInfoData.isSuccess()) {
            mapInfo.info.mapVersionUrl = MapInfo.parse(mapInfoData.mapVersionUrl);
            mapInfo.info.satelliteVersionUrl = MapInfo.parse(mapInfoData.satelliteVersionUrl);
            mapInfo.info.mapVersionUrlHD = MapInfo.parse(mapInfoData.mapVersionUrlHD);
            mapInfo.info.satelliteVersionUrlHD = MapInfo.parse(mapInfoData.satelliteVersionUrlHD);
            mapInfo.info.hybridVersionUrlHD = MapInfo.parse(mapInfoData.hybridVersionUrlHD);
            mapInfo.info.hybridVersionUrl = MapInfo.parse(mapInfoData.hybridVersionUrl);
            mapInfo.info.mapVersionMerged = MapInfo.parse(mapInfoData.mapVersionMerged); 
            mapInfo.info.mapVersionMergedHD = MapInfo.parse(mapInfoData.mapVersionMergedHD);
        }
        
        return mapInfo;
    }
    
    
    /**
     * 디바이스와 운영체제 정보를 포함한 정보(app version information)를 구성한다.
     *
     * @param context MapView를 포함하는 context 정보
     * @return 생성된 app version 정보 문자열
     */
    private final String buildAppVersionInfo(Context context, String appName) {
        // With a null context the current value is returned unchanged, which may be null.
        if (!Assertion.checkNotNull(context)) {
            return appVersionInfo;
        }
        
        if (appVersionInfo == null) {
            String encodedDeviceName = "android";
            String encodedAppName = appName;
            try {
                encodedAppName = URLEncoder.encode(appName, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            String versionName = "0.0.0";
            try {
                versionName = URLEncoder.encode(context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // For an app name "MyApp" and version "1.2" the result is "android_MyApp_1.2". If
            // encoding fails the raw app name is used, and if the package lookup fails the version
            // stays "0.0.0".
            appVersionInfo = encodedDeviceName + "_" + encodedAppName + "_" + versionName;
        }
        
        return appVersionInfo;
    }
    
    private void cancelPlacemarkRequest() {
        if (useDataManager) {
            // Cancels request id 2, the id findPlacemarkAtLocation uses, so a new lookup replaces
            // one still pending.
            DataManager.getInstance().cancelRequest(2);
        }
    }
    
    private void notifyReverseGeocode(NMapPlacemark placemark, NMapError error,
            NMapActivity.OnDataProviderListener listener) {
        if (listener != null) {                    
            listener.onReverseGeocoderResponse(placemark, error);
        } 
    }
    
    private void storeMapInfo(MapInfo mapInfo, Handler uiHandler, NMapView widget) {
        // Captured before cachedMapInfo is overwritten, so only the first stored info makes
        // applyMapInfo report initialization to the map view.
        boolean initialized = (cachedMapInfo != null) ? true : false;
        
        cachedMapInfo = mapInfo;
        cacheTime = Calendar.getInstance().getTime().getTime();
        
        applyMapInfo(mapInfo, uiHandler, widget, initialized);
    }
    
    /**
     * setMapVersionUrl returns true only when the version strings changed. In that case the three
     * storage caches (kinds 0, 1 and 2) are cleared when storage caching is on, and the map
     * reloads. When initialized is false, the map view is told that initialization succeeded with
     * a null error.
     */
    private void applyMapInfo(MapInfo mapInfo, Handler uiHandler, NMapView widget, boolean initialized) {
        if (widget != null) {
            MapInfo.Info mapInfoData = mapInfo.info;
            // map/label merged 여부
            if (MapConfig.useMergedVersion) {
                widget.getMapController().setMapVersionMerged(mapInfoData.mapVersionMerged);
                widget.getMapController().setMapVersionMergedHD(mapInfoData.mapVersionMergedHD);
            }
            
            // url, 타입별 hd, merge 여부 정보
            if (widget.getMapController().setMapVersionUrl(mapInfoData.mapVersionUrl, mapInfoData.mapVersionUrlHD,
                    mapInfoData.satelliteVersionUrl, mapInfoData.satelliteVersionUrlHD,
                    mapInfoData.hybridVersionUrl, mapInfoData.hybridVersionUrlHD)) { // version string이 바뀌었을 경우에만 리로드
                // 버전 정보가 변경되었을 때 스토리지 캐시를 클리어한다.
                if (tileCachesInStorage) {
                    TileRequestDispatcher.clearCache(uiHandler, 0, 0);
                    TileRequestDispatcher.clearCache(uiHandler, 0, 1);
                    TileRequestDispatcher.clearCache(uiHandler, 0, 2);
                }
                // 화면 리로드
                widget.getMapController().reload();
            }
            
            if (!initialized) {
                widget.handleMapInitialized(null);
            }
        }
    }
    
    
    /**
     * Created on the first call and shared by every later caller.
     */
    public static NMapDataProvider getInstance() {
        if (instance == null) {
            instance = new NMapDataProvider();
        }
        
        return instance;
    }
    
    /**
     * 시작 시 데이터 매니저 관련 정보를 설정한다.
     * 
     * @param clientId 클라이언트 아이디(사용처, 용도등의 구분자)
     * @param clientVersion 사용처의 버전을 구분할 수 있는 정보.
     */
    protected void registerApp(int clientId, String clientVersion) {
        if (useDataManager) {
            NMapDataConfig.setClientInfo(clientId, clientVersion);
            NMapDataConfig.apiKey = apiKey;
        }
    }
    
    public void findPlacemarkAtLocation(double x, double y, Handler handler) {
        if (useDataManager) {
            // A null appVersionInfo means the map info request has not run yet, so the lookup is
            // logged and dropped rather than sent.
            if (appVersionInfo != null) {
                this.cancelPlacemarkRequest();
                TileRequestDispatcher.requestLocationData(handler, 2, x, y);
            } else {
                Log.e("NMapDataProvider", "findPlacemarkAtLocation: " +
                    "NMapView is not initialized yet.");
            }
        }
    }
    
    /**
     * 타일 데이터를 받을 수 있는 인터페이스를 리턴한다.
     * 
     * @return 타일 데이터 인터페이스
     */
    public NMapTileData.Provider getTileDataProvider() {
        // The backend is chosen from the static flag at call time.
        if (useDataManager) {
            return TileRequestDispatcher.getProvider();
        } else {            
            return ScreenTracker.getInstance();
        }
    }
    
    /**
     * Returns false only for an unknown message id. Errors for ids 1 and 2 still return true. For
     * id 1, a MapInfo is stored as is, a MapInfoResponse is converted first, and any other object
     * is dropped. A DataError reaches the map view only while no MapInfo is cached, so a failed
     * refresh keeps the old info. For id 2, a placemark or an error is forwarded to the listener.
     */
    public boolean handleMessage(Message msg, Handler uiHandler,
            NMapView widget, NMapActivity.OnDataProviderListener listener) {
        boolean state = true;
        
        switch (msg.what) {
        case 1: // map info 응답
            {
                Object obj = msg.obj;
                MapInfo mapInfo = null;
                
                if (obj instanceof MapInfo) {
                    mapInfo = (MapInfo)obj;
                } else if (obj instanceof MapInfoResponse) {
                    mapInfo = this.toMapInfo((MapInfoResponse)obj);
                } else if (obj instanceof DataError) {
                    DataError status = this.fillErrorMessage((DataError)obj);
                    NMapError error = new NMapError(status.mErrCode,
                            status.mErrMsg);
                    
                    if (widget != null && cachedMapInfo == null) {
                        widget.handleMapInitialized(error);
                        return state;
                    } else {
                        return state;
                    }
                } else {
                    return state;
                }
                
                this.storeMapInfo(mapInfo, uiHandler, widget);
            }
            break;
            
        case 2: // reverse geocoder 응답
            {
                Object obj = msg.obj;
                
                if (obj instanceof NMapPlacemark) {
                    this.notifyReverseGeocode((NMapPlacemark)obj,
                            null, listener);
                } else if (obj instanceof DataError) {
                    DataError status = this.fillErrorMessage((DataError)obj);
                    NMapError error = new NMapError(status.mErrCode,
                            status.mErrMsg);
                    this.notifyReverseGeocode(null,
                            error, listener);
                }
            }
            break;
            
        case 0:
            break;
            
        default:
            state = false;
            break;
        }
        
        return state;
    }
    
    /**
     * Calls made after the count has reached zero do nothing, so extra quits cannot release the
     * backend twice.
     */
    public void quit(NMapView widget) {
        if (refCount > 0) {
            --refCount;
            
            if (refCount == 0) {
                if (useDataManager) {
                    if (!dataManagerNotReady) { 
                        DataManager.getInstance().release();
                    }
                } else {
                    ScreenTracker.getInstance().stop();
                }
            }
        }
    }
    
    public void requestMapAppInfoWithApiKey(String apiKey, Handler uiHandler,
            NMapView widget, boolean reload) {
        // The key is stored before the context check, so it is kept even when the request cannot
        // proceed yet.
        this.apiKey = apiKey;
        
        if (!Assertion.checkNotNull(context)) {
            return;
        }
        
        NMapDataConfig.setPackageName(context.getPackageName());
        requestMapAppInfoWithAppName(context.getPackageName(), uiHandler, widget, reload);
    }
    
    /**
     * 지도 API 서버로부터 MapInfo 데이타를 가져온다.
     *  
     * @param appName 앱 이름(app version)을 구하기 위한 파라미터 값으로 임의 설정 가능
     * @param uiHandler 메시지 핸들러
     * @param widget 위젯 설정을 적용시킬 map view
     * @param reload 이미 초기화된 경우 true. false이면 map view에 초기화 완료를 알린다.
     */
    public void requestMapAppInfoWithAppName(String appName,
            Handler uiHandler, NMapView widget, boolean reload) {
        // With no cached info, it registers the app under client id 3 and requests fresh info.
        // With cached info, it applies that info at once, using reload as the initialized flag,
        // and fetches again only when cacheTime is positive and older than 12 hours. For example,
        // info fetched 13 hours ago is 46,800,000 ms old, which exceeds 43,200,000 ms, so it is
        // requested again.
        if (useDataManager) {
            if (cachedMapInfo == null) {
                this.registerApp(3, buildAppVersionInfo(context, appName));
            } else {
                this.applyMapInfo(cachedMapInfo, uiHandler, widget, reload);
                if (cacheTime <= 0 || Calendar.getInstance().getTime().getTime() - cacheTime <= CACHE_TIMEOUT_MS) {
                    return;
                }
            }
            
            // The reply arrives on uiHandler as message 1 and is handled by handleMessage.
            TileRequestDispatcher.requestData(uiHandler, 1, 0);
        }
    }  
    
    /**
     * 스토리지(SD card)에 타일 데이터를 캐싱할지 여부를 설정한다.
     * 
     * @param dataCacheInStorage 캐시를 스토리지에 캐싱할 때는 true
     */
    public void setTileCachesInStorage(boolean dataCacheInStorage) {
        // Static, so it applies to later start calls and to cache clearing when map versions
        // change.
        tileCachesInStorage = dataCacheInStorage;      
    }
    
    /**
     * 실제 지도 데이터를 가져오는 {@link com.nhn.android.data.DataManager} 객체를 초기화한다.
     */
    public void start(Context context, NMapView widget) {
        // An expired cache is dropped here, so the next info request fetches from the server. Only
        // the first start initializes the backend and stores context; later calls only raise the
        // count.
        if (cacheTime > 0 && Calendar.getInstance().getTime().getTime() - cacheTime > CACHE_TIMEOUT_MS) {
            cachedMapInfo = null;
            cacheTime = 0;
        }
        
        if (refCount == 0) {
            if (useDataManager) {
                NMapDataConfig.setCacheInStorage(tileCachesInStorage);
                CacheStore tileDataCache = (tileCachesInStorage) ? CacheStore.getInstance() : null;
                // An already initialized DataManager is reused rather than initialized again, and
                // is flagged so quit will not release it.
                if (DataManager.getInstance().isReleased()) {
                    DataManager.getInstance().initialize(
                            context, DataRequestFactory.getInstance(), tileDataCache, false);
                    dataManagerNotReady = false;
                } else {
                    dataManagerNotReady = true;
                }
            } else {
                ScreenTracker.getInstance().start();
            }
            
            this.context = context;
        }
        
        ++refCount;
    }
    
    /**
     * 타일 데이터 프로바이더로 DataManager를 사용할지 선택한다.
     *
     * @param flag DataManager를 사용할 경우 true
     */
    public void useNMapDataprovider(boolean flag) {
        // Static and read on each call, so start, quit and getTileDataProvider each use the value
        // current when they run.
        useDataManager = flag;
    }
}
