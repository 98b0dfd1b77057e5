/*
 * Database operations used by DbOpenHelper and the DAOs, with the same shapes as Android's
 * SQLiteDatabase methods. Transactions follow the order beginTransaction,
 * setTransactionSuccessful, endTransaction, as DbOpenHelper uses them.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.database.Cursor;

public interface IDbAdapter {

    void execSQL(String sql);

    void execSQL(String sql, String[] args);

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                 String groupBy, String having, String orderBy);

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                 String groupBy, String having, String orderBy, String limit);

    Cursor rawQuery(String sql, String[] selectionArgs);

    long insert(String table, String nullColumnHack, ContentValues values);

    int delete(String table, String whereClause, String[] whereArgs);

    int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    void beginTransaction();

    void endTransaction();

    void setTransactionSuccessful();

    boolean inTransaction();

    /**
     * The returned statement can be bound and executed repeatedly, as restoreData does with
     * bindString and executeInsert. The caller closes it.
     */
    IDbStatement compileStatement(String sql);
}
