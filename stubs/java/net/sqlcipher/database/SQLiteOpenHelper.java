/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper. It opens, creates and upgrades
 * the database through android.database.sqlite.SQLiteOpenHelper: the data is NOT encrypted and the
 * password is not checked. A file that cannot be opened is reported as SQLiteException and left in
 * place (the platform's default would delete it), so the app's own recovery decides what to do.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;

public abstract class SQLiteOpenHelper {
    static final DatabaseErrorHandler KEEP_FILE = database -> { };

    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name,
                            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version,
                            final SQLiteDatabaseHook hook) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version, KEEP_FILE) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                if (hook != null) {
                    SQLiteDatabase database = new SQLiteDatabase(db);
                    hook.preKey(database);
                    hook.postKey(database);
                }
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public SQLiteDatabase getWritableDatabase(String password) {
        try {
            return new SQLiteDatabase(helper.getWritableDatabase());
        } catch (android.database.sqlite.SQLiteCantOpenDatabaseException
                 | android.database.sqlite.SQLiteDatabaseCorruptException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public SQLiteDatabase getReadableDatabase(String password) {
        try {
            return new SQLiteDatabase(helper.getReadableDatabase());
        } catch (android.database.sqlite.SQLiteCantOpenDatabaseException
                 | android.database.sqlite.SQLiteDatabaseCorruptException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void close() {
        helper.close();
    }
}
