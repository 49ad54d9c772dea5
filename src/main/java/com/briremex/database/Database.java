/*
 * Holds one process-wide SQLiteDatabase handle behind static methods that every table class uses.
 * Init must run first: it builds the DBHelper and opens it. Until an open succeeds the handle is
 * null, so the query and write wrappers would throw NullPointerException.
 */
package com.briremex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Database {

    private static final String TAG = "SD " + Database.class.getSimpleName();

    private static final String mDBName = "BrireMex.db";
    /**
     * Raising this number makes DBHelper.onUpgrade run on existing files, with their stored
     * version as the old version.
     */
    private static final int mDBVersion = 3;

    private static DBHelper mDBHelper;
    private static SQLiteDatabase mSQLiteDatabase;

    private static boolean mDBOpened = false;

    public static boolean Init(Context context) {
        mDBHelper = new DBHelper(context, mDBName, null, mDBVersion);
        return Database.open();
    }

    public static boolean open() {
        try {
            if(!mDBOpened) {
                // getWritableDatabase is where onCreate or onUpgrade run; a failure there is
                // logged and returns false, leaving mDBOpened false so a later open tries again.
                mSQLiteDatabase = mDBHelper.getWritableDatabase();
                mDBOpened = true;
                return true;
            }
            else {
                return true;
            }
        }
        catch(Exception error) {
            Log.e(TAG, error.getMessage());
            return false;
        }
    }

    public static boolean close() {
        try {
            if(mDBOpened) {
                mSQLiteDatabase.close();
                mDBOpened = false;
            }
        }
        catch(Exception error) {
            Log.e(TAG, error.getMessage());
        }
        return false;
    }

    public static Cursor executeQuery(String query, String[] queryParams) throws SQLException {
        return mSQLiteDatabase.rawQuery(query, queryParams);
    }

    public static long Insert(String tableName, ContentValues contentValues) throws SQLException {
        // Returns the new row id, or -1 when SQLite rejects the row without throwing.
        return mSQLiteDatabase.insert(tableName, null, contentValues);
    }

    public static long Delete(String tableName, String filter, String[] filterValues) throws SQLException {
        return mSQLiteDatabase.delete(tableName, filter, filterValues);
    }

    public static long Update(String tableName, ContentValues contentValues, String filter, String[] filterValues) throws SQLException {
        return mSQLiteDatabase.update(tableName, contentValues, filter, filterValues);
    }

}
