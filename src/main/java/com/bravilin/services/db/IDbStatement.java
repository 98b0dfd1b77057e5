package com.bravilin.services.db;

/**
 * A compiled statement of an IDbAdapter, shaped like SQLiteStatement, so DbOpenHelper can count
 * and seed rows on any backend.
 */
public interface IDbStatement {
    long simpleQueryForLong();

    void bindString(int index, String value);

    long executeInsert();

    void close();
}
