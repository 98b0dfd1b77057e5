/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook: called on each open, before
 * and after the key is set. The SQLiteOpenHelper stand-in calls both once the database is open.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
