// Stand-in for the Naver map SDK's TileRequestDispatcher (com.nhn.android.maps.nmapdata, not
// served): builds the map data requests and sends them through com.nhn.android.data.DataManager;
// the replies go to the given Handler as Message(what, result).
//  - requestData: GET <serverUrl>mapinfo?type=<n>&key=..&clientId=..&client=.. ; the JSON reply
//    {"code":0,"mapVersionUrl":"..",...} (the eight MapResponse fields) becomes a MapInfoResponse.
//  - requestLocationData: GET <serverUrl>reversegeocode?x=<lng>&y=<lat>&key=..&clientId=..&client=.. ;
//    {"placemark":{"x":..,"y":..,"address":".."}} becomes an NMapPlacemark (no "placemark": obj null).
//    Its request key is `what`, so DataManager.cancelRequest(what) drops one still queued.
//  - A reply {"error":{"code":n,"message":".."}}, a failed fetch or an unreadable reply becomes a
//    DataError (a failed fetch keeps the engine's code; an unreadable reply is 1030).
//  - getProvider: the tile source over DataManager. Fetched tiles are also written to the tile
//    cache (CacheStore) when DataManager has one; loadOfflineTile answers from that cache only.
//  - clearCache: removes one map type's tiles from the cache; the reply's arg1 is the map type and
//    obj the number of tiles removed.
// serverUrl stands for the map API server, which is not known here: a host or test points it at
// its own server.
package com.nhn.android.maps.nmapdata;

import android.os.Handler;
import android.os.Message;

import com.nhn.android.data.DBAdapter;
import com.nhn.android.data.DataManager;
import com.nhn.android.data.IDataObject;
import com.nhn.android.data.NMapDataConfig;
import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.nmapmodel.MapInfoResponse;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.nmapmodel.NMapPlacemark;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

public class TileRequestDispatcher {
    public static String serverUrl = "http://127.0.0.1/";

    static final int TYPE_MAP_INFO = 1;
    static final int TYPE_REVERSE_GEOCODE = 2;
    static final int TYPE_TILE_CACHE = 3;

    /** Engine codes: a reply stream comes with 1030; no data is the socket-failure code 1025. */
    static final int CODE_RESPONSE = 1030;
    static final int CODE_NO_DATA = 1025;

    /** Map data requests go ahead of tiles. */
    private static final int REQUEST_PRIORITY = 100;

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static String clientQuery() {
        return "&key=" + encode(NMapDataConfig.apiKey)
                + "&clientId=" + NMapDataConfig.getClientId()
                + "&client=" + encode(NMapDataConfig.getClientVersion());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    private static CacheStore.TileCache tileCache(DataManager dataManager) {
        DBAdapter adapter = dataManager.getDBAdapter(CacheStore.DB_TILE_CACHE);
        return (adapter instanceof CacheStore.TileCache) ? (CacheStore.TileCache) adapter : null;
    }

    public static void requestData(Handler handler, int what, int dataType) {
        String url = serverUrl + "mapinfo?type=" + dataType + clientQuery();
        DataManager.getInstance().addDataRequest(new DataRequest(url, TYPE_MAP_INFO, handler, what));
    }

    public static void requestLocationData(Handler handler, int what, double x, double y) {
        String url = serverUrl + "reversegeocode?x=" + x + "&y=" + y + clientQuery();
        DataManager.getInstance().addDataRequest(new DataRequest(url, TYPE_REVERSE_GEOCODE, handler, what));
    }

    public static void clearCache(Handler handler, int what, int mapType) {
        DataManager.getInstance().addDataRequest(new ClearCacheRequest(handler, what, mapType));
    }

    public static NMapTileData.Provider getProvider() {
        return provider;
    }

    private static final NMapTileData.Provider provider = new NMapTileData.Provider() {
        @Override
        public void loadTile(NMapTileData tileData) {
            DataManager dataManager = DataManager.getInstance();
            dataManager.addDataRequest(new TileRequest(tileData, dataManager));
        }

        /** From the tile cache only; recycleLevel plays no part without a renderer. */
        @Override
        public void loadOfflineTile(int offscreen, int recycleLevel, NMapTileData tileData) {
            DataManager.getInstance().addDataRequest(new OfflineTileRequest(tileData, offscreen));
        }

        @Override
        public void cancelAllLoadingTiles() {
            DataManager.getInstance().cancelAllRequests();
        }

        @Override
        public void cancelLoadingTile(int requestKey, boolean checkImageBuffer) {
            DataManager.getInstance().cancelRequest(requestKey);
        }
    };

    /** A map info or reverse-geocode request fetched over HTTP. */
    private static class DataRequest implements IDataObject {
        private final String url;
        private final int type;
        private final Handler handler;
        private final int what;
        /** The reply's Cache-Control max-age; map data is not cached here, so it is only kept. */
        private long cacheControl = 0;

        DataRequest(String url, int type, Handler handler, int what) {
            this.url = url;
            this.type = type;
            this.handler = handler;
            this.what = what;
        }

        private Object parse(JSONObject json) throws Exception {
            JSONObject error = json.optJSONObject("error");
            if (type == TYPE_MAP_INFO) {
                MapInfoResponse result = new MapInfoResponse();
                if (error != null) {
                    result.errInfo = new NMapError(error.getInt("code"), error.optString("message", null));
                    return new DataError(result);
                }
                MapResponse response = new MapResponse();
                response.code = json.getInt("code");
                response.mapVersionUrl = json.optString("mapVersionUrl", null);
                response.satelliteVersionUrl = json.optString("satelliteVersionUrl", null);
                response.mapVersionUrlHD = json.optString("mapVersionUrlHD", null);
                response.satelliteVersionUrlHD = json.optString("satelliteVersionUrlHD", null);
                response.hybridVersionUrlHD = json.optString("hybridVersionUrlHD", null);
                response.hybridVersionUrl = json.optString("hybridVersionUrl", null);
                response.mapVersionMerged = json.optString("mapVersionMerged", null);
                response.mapVersionMergedHD = json.optString("mapVersionMergedHD", null);
                result.mapResponse = response;
                return result;
            }
            if (error != null) {
                return new DataError(error.getInt("code"), error.optString("message", null));
            }
            JSONObject placemark = json.optJSONObject("placemark");
            if (placemark == null) {
                return null;
            }
            return new NMapPlacemark(placemark.getDouble("x"), placemark.getDouble("y"),
                    placemark.optString("address", null));
        }

        @Override
        public void callbackFunc(Object response, int offscreen, int responseCode) {
            Object result;
            if (response instanceof InputStream) {
                try {
                    result = parse(new JSONObject(new String(readAll((InputStream) response), "UTF-8")));
                } catch (Exception e) {
                    result = new DataError(CODE_RESPONSE, null);
                }
            } else {
                result = new DataError(responseCode, null);
            }
            Message.obtain(handler, what, result).sendToTarget();
        }

        @Override
        public String getCookie() {
            return null;
        }

        @Override
        public int getPriority() {
            return REQUEST_PRIORITY;
        }

        @Override
        public int getRequestKey() {
            return what;
        }

        @Override
        public int getRequestType() {
            return type;
        }

        @Override
        public String getRequestUrl() {
            return url;
        }

        @Override
        public void setCacheControl(long cacheTime) {
            cacheControl = cacheTime;
        }
    }

    /** A tile fetched over HTTP for the tile's own callback; the bytes also go to the tile cache. */
    private static class TileRequest implements IDataObject {
        private final NMapTileData tile;
        private final DataManager dataManager;

        TileRequest(NMapTileData tile, DataManager dataManager) {
            this.tile = tile;
            this.dataManager = dataManager;
        }

        @Override
        public void callbackFunc(Object response, int offscreen, int responseCode) {
            if (!(response instanceof InputStream)) {
                tile.callbackFunc(response, offscreen, responseCode);
                return;
            }
            byte[] data;
            try {
                data = readAll((InputStream) response);
            } catch (IOException e) {
                tile.callbackFunc(null, offscreen, CODE_NO_DATA);
                return;
            }
            tile.callbackFunc(new ByteArrayInputStream(data), offscreen, responseCode);
            // The write is done on the data thread, where all cache work happens (a released
            // manager takes no more requests).
            dataManager.addDataRequest(new CacheWriteRequest(tile, data));
        }

        @Override
        public String getCookie() {
            return tile.getCookie();
        }

        @Override
        public int getPriority() {
            return tile.getPriority();
        }

        @Override
        public int getRequestKey() {
            return tile.getRequestKey();
        }

        @Override
        public int getRequestType() {
            return tile.getRequestType();
        }

        @Override
        public String getRequestUrl() {
            return tile.getRequestUrl();
        }

        @Override
        public void setCacheControl(long cacheTime) {
            tile.setCacheControl(cacheTime);
        }
    }

    /** A request DataRequestFactory answers on the data thread, without the network. */
    abstract static class LocalRequest implements IDataObject {
        abstract void process(DataManager dataManager);

        @Override
        public String getCookie() {
            return null;
        }

        @Override
        public int getPriority() {
            return REQUEST_PRIORITY;
        }

        @Override
        public int getRequestType() {
            return TYPE_TILE_CACHE;
        }

        @Override
        public String getRequestUrl() {
            return null;
        }

        @Override
        public void setCacheControl(long cacheTime) {
            throw new UnsupportedOperationException("not fetched over HTTP");
        }
    }

    private static class ClearCacheRequest extends LocalRequest {
        private final Handler handler;
        private final int what;
        private final int mapType;

        ClearCacheRequest(Handler handler, int what, int mapType) {
            this.handler = handler;
            this.what = what;
            this.mapType = mapType;
        }

        @Override
        void process(DataManager dataManager) {
            CacheStore.TileCache cache = tileCache(dataManager);
            int removed = (cache != null) ? cache.clear(mapType) : 0;
            Message.obtain(handler, what, mapType, 0, removed).sendToTarget();
        }

        @Override
        public void callbackFunc(Object response, int offscreen, int responseCode) {
            Message.obtain(handler, what, new DataError(responseCode, null)).sendToTarget();
        }

        @Override
        public int getRequestKey() {
            return what;
        }
    }

    private static class CacheWriteRequest extends LocalRequest {
        private final NMapTileData tile;
        private final byte[] data;

        CacheWriteRequest(NMapTileData tile, byte[] data) {
            this.tile = tile;
            this.data = data;
        }

        @Override
        void process(DataManager dataManager) {
            CacheStore.TileCache cache = tileCache(dataManager);
            if (cache != null) {
                cache.put(tile.getRequestUrl(), tile.getRequestType(), data);
            }
        }

        @Override
        public void callbackFunc(Object response, int offscreen, int responseCode) {
            throw new UnsupportedOperationException("answered on the data thread");
        }

        @Override
        public int getRequestKey() {
            return tile.getRequestKey();
        }
    }

    private static class OfflineTileRequest extends LocalRequest {
        private final NMapTileData tile;
        private final int offscreen;

        OfflineTileRequest(NMapTileData tile, int offscreen) {
            this.tile = tile;
            this.offscreen = offscreen;
        }

        @Override
        void process(DataManager dataManager) {
            CacheStore.TileCache cache = tileCache(dataManager);
            byte[] data = (cache != null) ? cache.get(tile.getRequestUrl()) : null;
            if (data != null) {
                tile.callbackFunc(new ByteArrayInputStream(data), offscreen, CODE_RESPONSE);
            } else {
                tile.callbackFunc(null, offscreen, CODE_NO_DATA);
            }
        }

        @Override
        public void callbackFunc(Object response, int offscreen, int responseCode) {
            tile.callbackFunc(response, this.offscreen, responseCode);
        }

        @Override
        public int getRequestKey() {
            return tile.getRequestKey();
        }
    }
}
