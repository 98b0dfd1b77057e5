/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException, which the stand-in throws when a
 * database file cannot be opened (SQLCipher throws it for a wrong key or a damaged file). Errors in
 * SQL statements come as android.database.sqlite.SQLiteException.
 */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String message) {
        super(message);
    }
}
