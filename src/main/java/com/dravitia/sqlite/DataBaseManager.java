/*
 * Counts users of a single writable connection obtained from the helper; both counting methods
 * lock on the one instance, so the count and the connection always change together.
 */
package com.dravitia.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * Shares one database connection among all threads. Each openDatabase is matched by a
 * closeDatabase, and the connection is closed only when the last user has closed it.
 */
public class DataBaseManager {

    private static DataBaseManager instance;

    private final MySQLiteOpenHelper helper;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase; database is non-null exactly
     * while this is above zero.
     */
    private int openCount;
    private SQLiteDatabase database;

    private DataBaseManager(MySQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Only the first call's helper is used; every caller passes the one MySQLiteOpenHelper.
     */
    public static synchronized DataBaseManager getInstance(MySQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DataBaseManager(helper);
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (openCount == 0) {
            database = helper.getWritableDatabase();
        }
        openCount++;
        return database;
    }

    public synchronized void closeDatabase() {
        // An unmatched close is ignored, since a count of -1 would make the next open skip
        // getWritableDatabase and return null.
        if (openCount == 0) {
            return;
        }
        openCount--;
        if (openCount == 0) {
            database.close();
            database = null;
        }
    }
}
