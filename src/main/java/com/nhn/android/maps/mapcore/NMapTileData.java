/*
 * Represents one tile request handed to the data backend through IDataObject. It carries the URL,
 * the tile indices, the priority and a key derived from the indices, and passes the fetched
 * response back to its Callback. Provider is the loader interface for loading and cancelling
 * tiles, and it is what NMapDataProvider.getTileDataProvider returns. The bitmap slot is filled by
 * callers and released with recycleBitmap. The other IDataObject methods return fixed values, and
 * setCacheControl ignores its argument.
 */
package com.nhn.android.maps.mapcore;

import android.graphics.Bitmap;
import android.os.Handler;

import com.nhn.android.data.IDataObject;

import java.io.InputStream;

/**
 * data request class that has object for getting tile data
 * 
 */
public class NMapTileData implements IDataObject {
    
    /** request url */
    private final String requestUrl;
    
    /** tile X index */
    private final int tileX;
    
    /** tile Y index */
    private final int tileY;
    
    /** request type */
    private int requestType;
    
    /** request priority */
    private final int priority;
    
    private final Callback callback;
    
    private Bitmap bitmap;
    
    
    
    /** interface for tile data request */
    public static interface Provider {
        
        public void loadTile(NMapTileData tileData);
        
        public void loadOfflineTile(int offscreen, int recycleLevel, NMapTileData tileData);
        
        public void cancelAllLoadingTiles();
        
        public void cancelLoadingTile(int requestKey, boolean checkImageBuffer);
    }
    
    /** callback interface for tile data process */
    public static interface Callback {
        
        public void processData(InputStream responseStream, int offScreen, NMapTileData tileData, int responseCode);
    }
    
    
    /**
     * Computed from the indices alone, so the same tile requested under different URLs gets the
     * same key.
     */
    private final int requestKey;
    
    
    public NMapTileData(String requestUrl, int tileX, int tileY, int priority, Callback callback) {
        this.requestKey = tileKey(tileX, tileY);
        this.requestUrl = requestUrl;
        this.tileX = tileX;
        this.tileY = tileY;
        this.priority = priority;
        this.callback = callback;
        
        this.bitmap = null;
        this.requestType = 0;
    }
    
    /** generate tile key value */
    public static int tileKey(int tileX, int tileY) {
        // Hashes the string "x:y"; tile (3,5) hashes "3:5", so equal indices always give equal
        // keys.
        return (tileX + ":" + tileY).hashCode();
    }
    
    public int getTileX() {
        return tileX;
    }
    
    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }
    
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getTileY() {
        return tileY;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
    
    
    // =========================================================
    //  IDataObject implements
    // =========================================================
    
    public void callbackFunc(Object response, int offscreen, int responseCode) {
        if (this.callback != null) {
            // A response that is not an InputStream reaches the callback as null together with the
            // response code, and with no callback the response is dropped.
            this.callback.processData((response instanceof InputStream) ? (InputStream) response : null,
                    offscreen, this, responseCode);
        }
    }

    public long getCacheControl() {
        return 0;
    }

    public String getCookie() {
        return null;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getRequestKey() {
        return this.requestKey;
    }

    public int getRequestType() {
        return this.requestType;
    }

    public String getRequestUrl() {
        return this.requestUrl;
    }

    public Handler getUIHandler() {
        return null;
    }

    public boolean getValueLcsRequest() {
        return false;
    }

    public boolean getValueSendBCookie() {
        return false;
    }

    public boolean isCancelRequest() {
        return false;
    }

    public boolean isSPLogRequest() {
        return false;
    }

    public void setCacheControl(long cacheTime) {
    }
    
    public void recycleBitmap() {
    	// Clearing the field after recycling keeps a second call from recycling again, and makes
    	// getBitmap return null afterwards.
    	if ( this.bitmap != null ) {
    		this.bitmap.recycle();
    		this.bitmap = null;
    	}
    }
}
