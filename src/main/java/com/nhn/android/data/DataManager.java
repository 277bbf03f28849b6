/*
 * Process-wide coordinator for background requests. Requests from addDataRequest or onMessage go
 * onto dataQueue, beside a DataPollingThread built with this manager, while network work goes to
 * an NWThreadPool built with 2 and started on networkQueue. DB adapters sit in an array sized by
 * the provider and are created per type when first needed. Cancelling removes still-queued
 * requests first; for requests no longer queued, a cancel request from the
 * CancelSessionRequestCreator goes to the pool. initialize must run before adapters are used,
 * since it sets the static context and provider, and release tears everything down and clears the
 * singleton.
 */
package com.nhn.android.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.nhn.android.util.Assertion;

public class DataManager {
    public static Context appContext;
    private static DBAdapterProvider dbAdapterProvider;

    private static DataManager instance;

    private CancelSessionRequestCreator cancelRequestCreator;
    public DataPollingThread dataWorker;
    private DBAdapter[] dbAdapters;
    private int dbSize;
    public RequestQueue dataQueue;
    public RequestQueue networkQueue;
    private NWThreadPool networkPool;

    public interface DBAdapterProvider {

        public abstract int getDBSize();

        public abstract DBAdapter createDBAdapter(Context context, int dbType);

        public abstract boolean isExternalMemory(int dbType);

        public abstract DBAdapter getExternalDBAdapter(Context context, int dbType);

        public abstract DBAdapter getOfflineDBAdapterIfExist(Context context, int dbType);
    }

    public interface CancelSessionRequestCreator {

        public abstract IDataObject createCancelAllNetworkSessionRequest();

        public abstract IDataObject createCancelNetworkSessionRequestWithKey(
                int requestKey,
                boolean isCancelCallback);

        public abstract IDataObject createCancelNetworkSessionRequestWithType(
                int requestType,
                boolean isCancelCallback);
    }

    /**
     * The worker and the pool start in the constructor, so both run before initialize supplies the
     * processor.
     */
    public DataManager() {
        dataWorker = null;
        dbAdapters = null;
        dataQueue = new RequestQueue("DataQueue");
        dataWorker = new DataPollingThread(this);
        dataWorker.start();

        networkPool = new NWThreadPool(2);
        networkQueue = new RequestQueue("NetworkQueue");

        networkPool.startThreads(networkQueue);
    }

    private DBAdapter getDBAdapterInternal(int i, boolean bFromFile) {
        DBAdapter dbAdapter;
        if (!Assertion.checkNotNull(dbAdapters)) {
            return null;
        }
        // An index outside the array throws here, outside the try block.
        dbAdapter = dbAdapters[i];
        try {
            if (dbAdapterProvider != null) {
                // For external-memory types, each call closes the cached adapter and takes a fresh
                // one from the provider while storage is mounted. If storage is not mounted, the
                // slot is cleared and null is returned. Other types are created once and cached.
                if ((true == bFromFile) && dbAdapterProvider.isExternalMemory(i)) {
                    if (StorageUtil.isExternalStorageMounted()) {
                        if (null != dbAdapter) {
                            if (dbAdapter.isOpen()) {
                                dbAdapter.closeDatabase();
                            }
                            dbAdapters[i] = null;
                            dbAdapter = null;
                        }
                        dbAdapter = dbAdapterProvider.getExternalDBAdapter(appContext, i);
                    } else {
                        Log.e("getDBAdapter", "not available external memory " + i);
                        dbAdapters[i] = null;
                        dbAdapter = null;
                    }
                } else {
                    ensureDBAdapter(i);
                    dbAdapter = dbAdapters[i];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            dbAdapters[i] = null;
            dbAdapter = null;
        }
        // With no provider, the cached slot is returned unchanged.
        if (null != dbAdapter)
            dbAdapters[i] = dbAdapter;

        return dbAdapter;
    }

    public static DataManager getInstance() {
        // Creating the instance starts its worker and network threads. After release, a later call
        // builds a new manager.
        if (instance == null)
            instance = new DataManager();

        return instance;
    }

    private void setDBAdapter(DBAdapter dbadapter, int i) {
        if (!Assertion.checkBoundary(i, dbSize, 0)
                && Assertion.checkNotNull(dbAdapters))
            dbAdapters[i] = dbadapter;
    }

    private void cancelNetworkSessionByKey(int key, boolean isCancelCallback) {
        // Without a creator, cancelling only affects requests that are still queued.
        if (cancelRequestCreator == null)
            return;

        IDataObject cancelSessionRequest = cancelRequestCreator
                .createCancelNetworkSessionRequestWithKey(key, isCancelCallback);
        enqueueNetworkRequest(cancelSessionRequest);
    }

    private void enqueueNetworkRequest(IDataObject object) {
        Assertion.checkNotNull(networkPool);

        // Requests here go straight to the pool through distribute, not into networkQueue, so
        // clearing that queue never drops them.
        networkPool.distribute(object);
    }

    private void cancelNetworkSessionByType(int requestType, boolean isCancelCallback) {
        if (cancelRequestCreator == null)
            return;

        IDataObject cancelSessionRequest = cancelRequestCreator
                .createCancelNetworkSessionRequestWithType(requestType, isCancelCallback);
        enqueueNetworkRequest(cancelSessionRequest);
    }

    private void cancelAllNetworkSessions() {
        if (cancelRequestCreator == null)
            return;

        IDataObject cancelSessionRequest = cancelRequestCreator.createCancelAllNetworkSessionRequest();
        enqueueNetworkRequest(cancelSessionRequest);
    }

    private void shutdownNetworkPool() {
        if (networkPool != null) {
            networkPool.stopAll();
            networkPool = null;
        }
    }

    /**
     * initDBAdapters allocates only once, so a second initialize keeps the existing array and
     * size. The static context and provider are set after it, before any adapter is created
     * through them.
     */
    public void initialize(Context context, IDataProcess dataProcess, DBAdapterProvider dbAdapterProvider, boolean bDBLogging) {
        NMapDataConfig.setPackageName(context.getPackageName());

        if (dbAdapterProvider != null) {
            DBAdapter.setLoggingEnabled(bDBLogging);
            initDBAdapters(dbAdapterProvider.getDBSize());
        }

        setDataProcess(dataProcess);

        DataManager.appContext = context;
        DataManager.dbAdapterProvider = dbAdapterProvider;

        String packageName = context.getPackageName();
        NMapDataConfig.setPackageName(packageName);

        String appVersionName;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            appVersionName = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            // A missing package falls back to "x.x" as the version in every string built below.
            appVersionName = "x.x";
        }

        StringBuilder builder = new StringBuilder();

        // Builds "<appName>/<version> (Android <release>; <model>)". The builder is emptied after
        // each value, so one instance serves all four strings.
        builder.append(NMapDataConfig.appName)
                .append("/")
                .append(appVersionName)
                .append(" (Android ")
                .append(Build.VERSION.RELEASE)
                .append("; ")
                .append(Build.MODEL)
                .append(")");

        NMapDataConfig.setUserAgent(builder.toString());
        builder.setLength(0);

        builder.append("client://")
                .append(NMapDataConfig.appName);
        NMapDataConfig.setReferer(builder.toString());
        builder.setLength(0);

        builder.append("android_NaverMap_")
                .append(appVersionName);
        NMapDataConfig.setAppVersionTag(builder.toString());
        builder.setLength(0);

        builder.append("nApps (Android ")
                .append(Build.VERSION.RELEASE)
                .append("; ")
                .append(Build.MODEL)
                .append("; ")
                .append(NMapDataConfig.appName)
                .append("; ")
                .append(appVersionName)
                .append(")");
        NMapDataConfig.setNAppsUserAgent(builder.toString());
    }

    public void onMessage(Handler handler, int arg, Object msg) {
        // handler and arg are ignored, and msg must be an IDataObject or the cast throws
        // ClassCastException.
        addDataRequest((IDataObject) msg);
    }

    public void setCancelRequestCreator(CancelSessionRequestCreator cancelSessionRequestCreator) {
        cancelRequestCreator = cancelSessionRequestCreator;
    }

    public void addDataRequest(IDataObject object) {
        if (!Assertion.checkNotNull(dataQueue))
            return;

        dataQueue.enqueue(object);
    }

    public void setDataProcess(IDataProcess dataProcess) {
        dataWorker.setProcessor(dataProcess);
    }

    public boolean initDBAdapters(int size) {
        boolean result;
        // Returns false and keeps the old array when one is already allocated. A new size
        // therefore needs closeAllDBAdapters first, which nulls the array.
        if (dbAdapters == null) {
            result = true;
            dbSize = size;
            dbAdapters = new DBAdapter[size];
        } else {
            Log.e("DataManager", "mDBAdapter is not null");
            result = false;
        }
        return result;
    }

    public DBAdapter getDBAdapter(int i) {
        // Always passes true, so external-memory types are fetched again on every call.
        return getDBAdapterInternal(i, true);
    }

    public void closeAllDBAdapters() {
        for (int i = 0; i < dbSize; i++) {
            closeDBAdapter(i);
        }
        // Dropping the array after closing each slot lets initDBAdapters allocate again.
        dbAdapters = null;
    }

    public synchronized void cancelAllRequests() {
        if (!Assertion.checkNotNull(dataQueue))
            return;

        // Both queues are emptied first, and then one cancel-all request goes to the pool for
        // sessions already running. A null dataQueue, as after release, stops before any of this.
        dataQueue.clear();
        if (!Assertion.checkNotNull(networkQueue))
            return;

        networkQueue.clear();
        cancelAllNetworkSessions();
    }

    public void closeDBAdapter(int i) {
        if (!Assertion.checkNotNull(dbAdapters))
            return;

        if (dbAdapters[i] != null) {
            dbAdapters[i].closeDatabase();
            dbAdapters[i] = null;
        }
    }

    public synchronized void cancelRequest(int key) {
        if (!Assertion.checkNotNull(dataQueue))
            return;

        // A key still in either queue is simply removed. Only when neither queue holds it is the
        // request treated as running, and a cancel-by-key is sent with isCancelCallback false.
        if (!dataQueue.removeByKey(key)) {
            if (!Assertion.checkNotNull(networkQueue)) {
                return;
            } else if (!networkQueue.removeByKey(key)) {
                cancelNetworkSessionByKey(key, false);
            }
        }
    }

    public boolean isReleased() {
        // appContext is set by initialize and cleared by release, so this is true before
        // initialize and after release.
        return appContext == null;
    }

    public void release() {
        // Cancelling runs before shutdownNetworkPool because the cancel-all request is handed to
        // networkPool, which that call nulls. Clearing instance lets getInstance build a fresh
        // manager.
        cancelAllRequests();
        shutdownNetworkPool();
        closeAllDBAdapters();
        dataWorker.requestStop();
        dataWorker = null;
        networkQueue = null;
        dataQueue = null;
        appContext = null;
        instance = null;
        dbAdapterProvider = null;
    }

    public synchronized void removeRequest(int key) {
        if (!Assertion.checkNotNull(dataQueue))
            return;

        // Works like cancelRequest but sends no cancel for a running request; only a queued copy
        // is removed.
        if (!dataQueue.removeByKey(key)) {
            if (!Assertion.checkNotNull(networkQueue))
                return;

            networkQueue.removeByKey(key);
        }
    }

    public synchronized void cancelRequestsByType(int requestType) {
        if (!Assertion.checkNotNull(dataQueue))
            return;

        dataQueue.removeByType(requestType);
        if (!Assertion.checkNotNull(networkQueue)) {
            return;
        } else {
            networkQueue.removeByType(requestType);
            // Unlike cancelRequest, the type cancel is sent every time, with isCancelCallback
            // true, even when queued matches were found.
            cancelNetworkSessionByType(requestType, true);
            return;
        }
    }

    public void ensureDBAdapter(int dbType) {
        // Does nothing before initDBAdapters. Otherwise an empty slot is filled once through the
        // provider, which initialize must already have set.
        if (dbAdapters != null) {
            if (dbAdapters[dbType] == null) {
                DBAdapter dbAdapter = DataManager.dbAdapterProvider
                        .createDBAdapter(appContext, dbType);
                setDBAdapter(dbAdapter, dbType);
            }
            Assertion.checkNotNull(dbAdapters[dbType]);
        }
    }
}
