/*
 * Wraps the SQLite database opened through DatabaseHelper and offers the app's reads and writes on
 * the history and notice tables. Database handles open lazily on first use, are kept in fields for
 * reuse, and are released by close, after which the next call reopens them. Each write runs in its
 * own transaction, and the update, save and insert methods are synchronized on the manager, so
 * writes through one instance run one at a time. Errors are caught and logged instead of being
 * passed to callers, so a failed write leaves the table unchanged and gives the caller no signal.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyvazo.gumione.Constants;

import app.log.DebugLog;
import app.packet.OrderDetail;

import java.util.Locale;

public class DatabaseManager {
    protected SQLiteDatabase writableDb = null; // 쓰기작업시 사용하는 db
    protected SQLiteDatabase readableDb = null; // 읽기작업시 사용하는 db
    protected DatabaseHelper helper = null; // 쿼리 시행시 사용
    protected Context context = null; // 데이터베이스를 관리하는 객체를 생성하면서 넘겨주는 context


    public DatabaseManager(Context context) {
        setContext(context);

    }

    /**
     * DB를 끝낸다.
     */
    public void close() {
        // Close the database

        if (this.readableDb != null) {
            this.readableDb.close();
            // Nulling the field lets getReadableDb open a fresh handle after close instead of
            // returning a closed one.
            this.readableDb = null;
        }

        if (this.writableDb != null) {
            this.writableDb.close();
            this.writableDb = null;
        }
    }

    /**
     * 이 관리자의 컨텍스트를 가져옵니다.
     */
    public Context getContext() {
        return context;
    }

    /**
     * 읽기 전용 데이터베이스에 액세스하기위한 DB를 얻습니다.
     */
    protected SQLiteDatabase getReadableDb() {
        // The helper is built once from the context stored at that moment; later setContext calls
        // do not affect an existing helper.
        if (helper == null) {
            helper = new DatabaseHelper(getContext());
        }
        if (readableDb == null) {
            readableDb = helper.getReadableDatabase();
            // Collation follows the device locale for queries through this handle.
            readableDb.setLocale(Locale.getDefault());
        }
        return readableDb;
    }

    /**
     * 쓰기가 가능한 데이터베이스에 액세스하기위한 DB를 얻습니다.
     */
    protected SQLiteDatabase getWritableDb() {
        if (helper == null) {
            helper = new DatabaseHelper(getContext());
        }
        if (writableDb == null) {
            writableDb = helper.getWritableDatabase();
            writableDb.setLocale(Locale.getDefault());
        }
        return writableDb;
    }

    /*
     * remark 에서 배차 표시 앞부분을 잘라내고 state 와 함께 갱신 하는 코드
     */
    public synchronized void updateRemark(int id, int state) {
        try {

            Cursor cursor = getReadableDb().rawQuery(
                    "select cabaflag,remark from tbhistorys where _id = ?",
                    new String[]{String.valueOf(id)});

            // The break means the loop reads at most the first row; with no row for this id,
            // remark stays empty.
            cursor.moveToFirst();
            String remark = "";
            while (!cursor.isAfterLast()) {

                // parseBoolean accepts only "true", ignoring case, so a null or any other cabaflag
                // value clears Constants.flagM.
                boolean isCaba = Boolean.parseBoolean(cursor.getString(0));

                if (!isCaba) {
                    Constants.flagM = false;
                }

                remark = cursor.getString(1);
                break;
            }
            cursor.close();
            // Keeps the text from the marker onward, e.g. "x<font color='#FFFFFF'>배차:A" becomes
            // "<font color='#FFFFFF'>배차:A"; if the marker is absent, indexOf gives -1, substring
            // throws, and the catch below logs it without updating.
            remark = remark.substring(remark.indexOf("<font color='#FFFFFF'>배차:"));

            // If the update throws, the transaction is still ended (not committed).
            getWritableDb().beginTransaction();
            try {
                getWritableDb().execSQL("update tbhistorys set remark= ?, state = ? where _id = ?",
                        new String[]{remark, String.valueOf(state), String.valueOf(id)});
                getWritableDb().setTransactionSuccessful();
            } finally {
                getWritableDb().endTransaction();
            }
        } catch (SQLException e) {
            // An SQL failure also clears Constants.flagM, while other exceptions are only logged.
            Constants.flagM = false;
            Log.e("DatabaseManager", e.getMessage());
        } catch (Exception e) {
            Log.e("DatabaseManager", e.getMessage());
        }
    }

    public synchronized void updateHistoryState(int id, int state, boolean isDelete) {
        try {
            // A delete ignores state; otherwise only the state column of matching rows changes.
            if (isDelete) {
                getWritableDb().beginTransaction();
                try {
                    getWritableDb().execSQL("delete from tbhistorys where _id = ?", new String[]{String.valueOf(id)});
                    getWritableDb().setTransactionSuccessful();
                } finally {
                    getWritableDb().endTransaction();
                }
            } else {
                getWritableDb().beginTransaction();
                try {
                    getWritableDb().execSQL("update tbhistorys set state = ? where _id = ?",
                            new String[]{String.valueOf(state), String.valueOf(id)});
                    getWritableDb().setTransactionSuccessful();
                } finally {
                    getWritableDb().endTransaction();
                }

            }

        } catch (SQLException e) {
            Log.e("DatabaseManager", e.getMessage());
        } catch (Exception e) {
            Log.e("DatabaseManager", e.getMessage());
        }
    }

    /*
     * 같은 _id 의 데이터를 삭제하고 새로 저장 하는 코드
     */
    public synchronized void saveHistory(OrderDetail detail) {

        try {
            getWritableDb().beginTransaction();
            try {
                // Deleting before inserting in one transaction replaces any earlier row with this
                // id, since the schema puts no uniqueness on _id; if the insert fails, the delete
                // is rolled back too.
                getWritableDb().execSQL("delete from tbhistorys where _id = ?", new String[]{String.valueOf(detail.getOrderId())});
                DebugLog.logError("저장:::" + detail.getRemark());
                // Values bind by position to the column list, so adding or reordering a column
                // means changing both lists together; numbers are bound as strings and SQLite's
                // column affinity stores numeric text as numbers.
                getWritableDb().execSQL(
                        "insert into tbhistorys (_id, state, callwhen, cost, paytype, receipts, latitude, longitude, coname, cancelphone, calltime, callnum, cname, smemo, dmemo, remark, cabaflag, tel4, isSpecialOrder) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        new String[]{String.valueOf(detail.getOrderId()), String.valueOf(detail.getState()),
                                detail.getImportantNote(), String.valueOf(detail.getAmount()), detail.getAddress(),
                                String.valueOf(detail.getCoin()), String.valueOf(detail.getLatitude()),
                                String.valueOf(detail.getLongitude()), detail.getCompany(), detail.getPhoneNumber(),
                                detail.getTimeText(), detail.getGuestPhone(), detail.getCustomerMemo(), detail.getDeparture(),
                                detail.getDestination(), detail.getRemark(), String.valueOf(detail.getCabaFlag()), detail.getTel4(),
                                detail.getTag()});
                getWritableDb().setTransactionSuccessful();
            } finally {
                getWritableDb().endTransaction();
            }
        } catch (SQLException e) {
            Log.e("DatabaseManager", e.getMessage());
        } catch (Exception e) {
            Log.e("DatabaseManager", e.getMessage());
        }

    }

    public synchronized void insertNotice(int id, String title, String memo, String mtype) {

        try {
            String[] data = {String.valueOf(id), title, memo, mtype};
            getWritableDb().beginTransaction();
            try {
                // No row is deleted first, so repeated ids add further notice rows; rdate is
                // filled by its column default.
                getWritableDb().execSQL("insert into tbnotices (_id,title, memo,mtype) values (?,?,?,?)", data);
                getWritableDb().setTransactionSuccessful();
            } finally {
                getWritableDb().endTransaction();
            }
        } catch (Exception e) {
            // Failures here are printed instead of logged through Log and never reach the caller.
            e.printStackTrace();
        }

    }

    public void setContext(Context context) {
        this.context = context;
    }

}
