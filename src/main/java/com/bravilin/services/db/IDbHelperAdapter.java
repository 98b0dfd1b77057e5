/*
 * Owns the open database. DbUtil gets its adapters here and closes it.
 */
package com.bravilin.services.db;

public interface IDbHelperAdapter {
    public void close();

    IDbAdapter getReadableDatabaseAdapter();

    IDbAdapter getWritableDatabaseAdapter();
}
