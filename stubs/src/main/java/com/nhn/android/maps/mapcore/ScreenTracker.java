// Stand-in for the Naver map SDK's ScreenTracker (com.nhn.android.maps.mapcore, not served): the
// tile source used when NMapDataProvider does without DataManager. It fetches each tile's URL
// with com.nhn.android.data.HttpSender and hands the reply to the tile's callback (a stream with
// the engine's code 1030, or null with 1025 on failure). It keeps no tiles, so an offline tile is
// always answered with null and 1025.
package com.nhn.android.maps.mapcore;

import com.nhn.android.data.HttpSender;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScreenTracker implements NMapTileData.Provider, HttpSender.Listener {
    private static final int CODE_RESPONSE = 1030;
    private static final int CODE_NO_DATA = 1025;

    private static ScreenTracker instance = null;

    private HttpSender sender = null;
    private final List<NMapTileData> loading = new ArrayList<NMapTileData>();

    public static synchronized ScreenTracker getInstance() {
        if (instance == null) {
            instance = new ScreenTracker();
        }
        return instance;
    }

    /** Opens the fetch thread on first use; HttpSender offers no way to end it, so it is kept. */
    public synchronized void start() {
        if (sender == null) {
            sender = new HttpSender(-1, this, "ScreenTracker");
        }
    }

    /** Drops every tile still waiting; replies still arriving are ignored. */
    public synchronized void stop() {
        cancelAllLoadingTiles();
    }

    private synchronized NMapTileData takeLoading(String url) {
        for (Iterator<NMapTileData> it = loading.iterator(); it.hasNext();) {
            NMapTileData tile = it.next();
            if (tile.getRequestUrl().equals(url)) {
                it.remove();
                return tile;
            }
        }
        return null;
    }

    @Override
    public void loadTile(NMapTileData tileData) {
        synchronized (this) {
            if (sender != null) {
                loading.add(tileData);
                sender.enqueueGet(tileData.getRequestUrl());
                return;
            }
        }
        tileData.callbackFunc(null, 0, CODE_NO_DATA);
    }

    @Override
    public void loadOfflineTile(int offscreen, int recycleLevel, NMapTileData tileData) {
        tileData.callbackFunc(null, offscreen, CODE_NO_DATA);
    }

    @Override
    public synchronized void cancelAllLoadingTiles() {
        if (sender != null) {
            sender.cancelPendingRequests();
        }
        loading.clear();
    }

    /** With checkImageBuffer, the tile's bitmap is recycled as well. */
    @Override
    public synchronized void cancelLoadingTile(int requestKey, boolean checkImageBuffer) {
        for (Iterator<NMapTileData> it = loading.iterator(); it.hasNext();) {
            NMapTileData tile = it.next();
            if (tile.getRequestKey() == requestKey) {
                it.remove();
                if (checkImageBuffer) {
                    tile.recycleBitmap();
                }
            }
        }
    }

    @Override
    public void onSuccess(String url, InputStream data) {
        NMapTileData tile = takeLoading(url);
        if (tile != null) {
            tile.callbackFunc(data, 0, CODE_RESPONSE);
        }
    }

    @Override
    public void onFailure(String url) {
        NMapTileData tile = takeLoading(url);
        if (tile != null) {
            tile.callbackFunc(null, 0, CODE_NO_DATA);
        }
    }
}
