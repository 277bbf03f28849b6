// Stand-in for the Naver map SDK's CacheStore (com.nhn.android.maps.nmapdata, not served): the tile
// cache database, handed to DataManager as its DBAdapterProvider. There is one database (slot 0)
// with one table: tile bytes by URL and map type. It lives on external storage when
// NMapDataConfig's cache-in-storage is set, in the app's databases folder otherwise.
package com.nhn.android.maps.nmapdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nhn.android.data.DBAdapter;
import com.nhn.android.data.DataManager;
import com.nhn.android.data.DatabaseHelper;
import com.nhn.android.data.NMapDataConfig;

import java.io.File;

public class CacheStore implements DataManager.DBAdapterProvider {
    public static final int DB_TILE_CACHE = 0;
    static final String DB_NAME = "nmap_tile_cache.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE = "tile_cache";

    private static CacheStore instance = null;

    public static synchronized CacheStore getInstance() {
        if (instance == null) {
            instance = new CacheStore();
        }
        return instance;
    }

    /** The tile table of the cache database. */
    public static class TileCache extends DBAdapter {
        private static final Table TILE_TABLE = new Table() {
            @Override
            public String getCreateTableSql() {
                return "CREATE TABLE IF NOT EXISTS " + TABLE
                        + " (url TEXT PRIMARY KEY, map_type INTEGER NOT NULL, data BLOB NOT NULL)";
            }

            @Override
            public String getCreateIndexSql() {
                return "CREATE INDEX IF NOT EXISTS " + TABLE + "_map_type ON " + TABLE + " (map_type)";
            }

            @Override
            public String tableName() {
                return TABLE;
            }
        };

        @Override
        protected Table[] getTables() {
            return new Table[] { TILE_TABLE };
        }

        /** Cached tiles can be fetched again, so an older table is simply replaced. */
        @Override
        protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        }

        public void put(String url, int mapType, byte[] data) {
            ContentValues values = new ContentValues();
            values.put("url", url);
            values.put("map_type", mapType);
            values.put("data", data);
            database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        /** The tile kept for url, or null. */
        public byte[] get(String url) {
            Cursor cursor = query(TILE_TABLE, new String[] { "data" }, "url=?", new String[] { url },
                    null, null, null, "1");
            if (cursor == null) {
                return null;
            }
            try {
                return cursor.moveToFirst() ? cursor.getBlob(0) : null;
            } finally {
                cursor.close();
            }
        }

        /** Removes the tiles of one map type; returns how many there were. */
        public int clear(int mapType) {
            return database.delete(TABLE, "map_type=?", new String[] { String.valueOf(mapType) });
        }
    }

    private static DBAdapter open(Context context, boolean external) {
        TileCache cache = new TileCache();
        cache.open(context, DB_NAME, DB_VERSION, external);
        return cache;
    }

    @Override
    public int getDBSize() {
        return 1;
    }

    @Override
    public DBAdapter createDBAdapter(Context context, int dbType) {
        return open(context, isExternalMemory(dbType));
    }

    @Override
    public boolean isExternalMemory(int dbType) {
        return NMapDataConfig.isCacheInStorage();
    }

    @Override
    public DBAdapter getExternalDBAdapter(Context context, int dbType) {
        return open(context, true);
    }

    /** The cache database only if its file already exists; none is created. */
    @Override
    public DBAdapter getOfflineDBAdapterIfExist(Context context, int dbType) {
        boolean external = isExternalMemory(dbType);
        String dir = DatabaseHelper.getDbDirectory(external);
        if (dir == null || !new File(dir + DB_NAME).exists()) {
            return null;
        }
        return open(context, external);
    }
}
