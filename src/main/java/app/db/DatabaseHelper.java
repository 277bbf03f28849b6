/*
 * Creates and versions the local SQLite file that holds the notice and call history tables.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // Schema version 2; when an existing file has a lower version, SQLiteOpenHelper runs
        // onUpgrade on the next open.
        super(context, "startecjb.db", null, 0x2);

    }

    void createTables(SQLiteDatabase db) {
        String[] queryList = {
                "create table tbnotices ( _id integer,title text, memo text,mtype text, rdate datetime default current_timestamp )"
                ,
                "create table tbhistorys ( _id integer, state integer, callwhen text, cost integer, paytype text, receipts integer, latitude integer, longitude integer, coname text, cancelphone text, calltime text, callnum text, cname text, smemo text, dmemo text, remark text, cabaflag text, tel4 text, isSpecialOrder text, rdate datetime default current_timestamp )"};
        // Statements run in order and any failure is only logged, so if the first create fails the
        // second is never attempted.
        try {

            for (int idx = 0; idx < queryList.length; idx++) {
                db.execSQL(queryList[idx]);

            }
        } catch (Exception e) {

            Log.e("SimpleOpenHelper", e.getMessage());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops both tables and recreates them empty, discarding all stored notices and
        // history instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS tbnotices");
        db.execSQL("DROP TABLE IF EXISTS tbhistorys");
        createTables(db);
    }
}
