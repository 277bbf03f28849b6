/*
 * Base for SQLite stores: a subclass supplies its tables and upgrade steps, open builds a helper
 * and opens a writable database, and the helper runs every table's create SQL each time a writable
 * database opens. Queries go through a retry loop that, after three failed attempts, drops and
 * recreates the table. The database and helper fields are used by every method, so open must run
 * before querying, dropping or closing.
 */
package com.nhn.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.nhn.android.util.ThreadUtil;

public abstract class DBAdapter {
    public AdapterOpenHelper helper;
    public SQLiteDatabase database;
    private Table[] tables;
    private String databaseName;

    private void createTable(SQLiteDatabase db, Table table) {
        db.execSQL(table.getCreateTableSql());

        String sql = table.getCreateIndexSql();
        if (TextUtils.isEmpty(sql) == false) {
            db.execSQL(sql);
        }
    }

    private void recreateTable(Table table) {
        dropTable(table.tableName());
        createTable(database, table);
    }

    public static void setLoggingEnabled(boolean enabled) {
        DatabaseHelper.initDbDirs(enabled);
    }

    protected Cursor query(Table table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return queryWithRetry(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, 0);
    }

    protected Cursor queryWithRetry(Table table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit, int retryCount) {
        // Attempts run with counts 0, 1 and 2, sleeping 10 ms after each SQLException. The call
        // with count 3 recreates the table, losing its rows, and returns null, so callers must
        // handle a null cursor.
        if (retryCount == 3) {
            recreateTable(table);
            return null;
        }
        try {
            return database.query(table.tableName(), columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (SQLException e) {
            e.printStackTrace();
            ThreadUtil.sleep(10L);
            return queryWithRetry(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, retryCount + 1);
        }
    }

    public String getDatabaseName() {
        // Returns the helper's file path, not the name passed to open.
        return helper.getDbFilePath();
    }

    public void open(Context context, String name, int version, boolean externalDbPath) {
        // tables must be set before the helper exists, because opening the database calls onOpen,
        // which iterates it.
        tables = getTables();
        databaseName = name;
        helper = new AdapterOpenHelper(context, name, version, externalDbPath, this);
        openWritableDatabase();
    }

    final void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An SQLException from the subclass upgrade is logged and not rethrown, so the helper's
        // onUpgrade still returns normally.
        try {
            onUpgrade(db, oldVersion, newVersion);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    protected void dropTable(String tableName) {
        database.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    protected abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    protected abstract Table[] getTables();

    public void openWritableDatabase() {
        database = helper.getWritableDatabase();
    }

    public void closeDatabase() {
        database.close();
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    private class AdapterOpenHelper extends DatabaseHelper {
        private final DBAdapter adapter;

        public AdapterOpenHelper(Context context, String name, int version, boolean externalDbPath, DBAdapter adapter) {
            super(context, name, null, version, externalDbPath);
            this.adapter = adapter;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Read-only opens skip table creation. Otherwise every table's create and index SQL
            // runs on each open, so those statements meet tables that may already exist.
            if (db.isReadOnly()) {
                return;
            }
            for (Table table : tables) {
                createTable(db, table);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (adapter != null) {
                adapter.onUpgradeDatabase(db, oldVersion, newVersion);
            }
            // onCreate is empty, so tables are built in onOpen rather than here.
            onCreate(db);
        }
    }

    public interface Table {
        String getCreateIndexSql();

        String getCreateTableSql();

        String tableName();
    }
}
