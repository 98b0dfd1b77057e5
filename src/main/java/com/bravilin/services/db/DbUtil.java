/*
 * Holds one process-wide instance that owns the current user's database helper. prepareDBForUser
 * must run first: it creates the instance on its first call, closes any previous helper, and opens
 * a SqlCipherDbHelper on the file "<qliqId>.sqlite" at code version 73. getWritableDatabase and
 * getReadableDatabase throw SQLiteException until then, and again after close. The package's DAOs
 * go through the static exists, update and deleteAll helpers or through the writable adapter.
 * close also shuts down the QxLib database, and exportToPlainText writes an unencrypted copy of
 * the current database.
 */
package com.bravilin.services.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.utils.Log;

public class DbUtil {
    static final String EVENT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String TAG = "DbUtil";
    /**
     * Passed to the helper and used by DbOpenHelper as the upgrade target. Raising it requires an
     * assets/sql/database-N.sql file for each new N.
     */
    private static final int DATABASE_CODE_VERSION = 73;
    private final Context mCtx;
    private IDbHelperAdapter mDbHelper;
    private String mDatabaseFileName;
    private static DbUtil instance;
    private String userQliqId;

    private DbUtil(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Keeps the instance with its context, qliqId and file name but clears the helper. getQliqId
     * and getDatabasePath still return the last session's values, while the adapter getters throw.
     * Errors while closing are logged, and the helper is cleared either way.
     */
    public static void close() {
        Log.i(TAG, "close");
        if (instance != null) {
            if (instance.mDbHelper != null) {
                try {
                    instance.mDbHelper.close();

                    //
                    // Close database in Qx library
                    //
                    QliqApplication.getApp().closeQxLibDatabase();

                } catch (Exception e) {
                    Log.e(TAG, "Cannot close database: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
            instance.mDbHelper = null;
        }
    }

    /**
     * The context is used only when the instance is first created, so later calls keep the first
     * context. Preference keys are converted before the session is opened.
     */
    public static synchronized void prepareDBForUser(Context context, String qliqId) {
        if (instance != null && instance.mDbHelper != null) {
            instance.mDbHelper.close();
        }

        Log.v(TAG, "Preparing database for user " + qliqId);

        if (instance == null) {
            instance = new DbUtil(context);
        }

        // Convert from old format preferences
        QliqPreferences.convertUserNameKeysToQliqIdBasedKeys(qliqId);

        instance.prepareDBForUserSession(qliqId);
    }

    private void prepareDBForUserSession(String qliqId) {
        userQliqId = qliqId;
        if (mDbHelper != null) {
            Log.v(TAG, "Closing previous database helper");
            mDbHelper.close();
        }

        // A null or empty qliqId fails with SQLiteException before any new helper is created.
        if (qliqId == null || qliqId.length() == 0) {
            Log.e(TAG, "QliqId not valid. qliqId=" + qliqId);
            throw new SQLiteException("qliqId is not valid.");
        }

        Log.v(TAG, "Creating helper for database " + qliqId + ".sqlite");


        mDatabaseFileName = getDatabaseFileName(mCtx, qliqId);

        Log.i(TAG, "Using SQLCipher database backend");

        mDbHelper = new SqlCipherDbHelper(mCtx, qliqId, mDatabaseFileName, DATABASE_CODE_VERSION);
    }

    /**
     * The context is not used. A qliqId of "abc" gives "abc.sqlite".
     */
    public static String getDatabaseFileName(Context context, String qliqId) {
        return qliqId + ".sqlite";
    }


    /**
     * Requires prepareDBForUser to have run, so that the path and password refer to the current
     * user's file.
     */
    public static void instantiateAdapterAndTriggerUpdate(Context context) {
        String databaseFilePath = DbUtil.getDatabasePath();
        String databasePassword = DbUtil.getDatabasePassword();
        QliqApplication.getApp().initQxLibDatabase(context, databaseFilePath, databasePassword);

        // Instantiating the adapter triggers onCreate\onUpgrade
        getWritableDatabase();
    }

    public static IDbAdapter getWritableDatabase() throws SQLiteException {
        if (instance == null) {
            throw new SQLiteException("DbUtil is not initialized.");
        } else if (instance.mDbHelper == null) {
            throw new SQLiteException("DbUtil is not initialized.");
        } else {
            return instance.mDbHelper.getWritableDatabaseAdapter();
        }
    }

    public static IDbAdapter getReadableDatabase() throws SQLiteException {
        if (instance == null) {
            throw new SQLiteException("DbUtil is not initialized.");
        } else if (instance.mDbHelper == null) {
            throw new SQLiteException("DbUtil is not initialized.");
        } else {
            return instance.mDbHelper.getReadableDatabaseAdapter();
        }
    }

    /**
     * Returns true when the query yields at least one row. Any RuntimeException, including an
     * uninitialized database, is logged and gives false.
     */
    public static boolean exists(String query, String... args) {
        boolean result = false;

        try {
            IDbAdapter db = getWritableDatabase();
            Cursor cursor = db.rawQuery(query, args);
            try {
                result = cursor.moveToFirst();
            } finally {
                // Do not forget to close the cursor at the end
                cursor.close();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "DB query '" + query + "' failed: " + e);
        }
        return result;
    }

    /**
     * Unlike the query-string overload, this one lets exceptions propagate. A null cursor gives
     * false.
     */
    public static boolean exists(String tableName, String[] columns, String condition,
                                 String[] args, String groupBy, String having, String sortOrder) {
        boolean result = false;

        IDbAdapter db = getWritableDatabase();
        Cursor crs = db.query(tableName, columns, condition, args, groupBy, having, sortOrder);

        if (crs != null) {
            if (crs.moveToFirst()) {
                result = true;
            }
            crs.close();
        }

        return result;
    }

    static void deleteAll(String tableName) {
        getWritableDatabase().delete(tableName, null, null);
    }

    /**
     * moveToFirst makes the cursor step the statement. A true result means only that no
     * RuntimeException occurred, not that any row changed.
     */
    public static boolean update(String query, String... args) {
        boolean result = false;

        try {
            IDbAdapter db = getWritableDatabase();
            Cursor cursor = db.rawQuery(query, args);
            try {
                cursor.moveToFirst();
            } finally {
                cursor.close();
            }
            result = true;
        } catch (RuntimeException e) {
            Log.e("Sqlite update failed: ", e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True only while a helper is open and the session's qliqId equals the given one.
     */
    public static boolean isInitializedForUserSession(String qliqId) {
        return instance != null && instance.mDbHelper != null && instance.userQliqId.equals(qliqId);
    }

    public static String getDatabasePath() {
        if (instance != null) {
            // Resolves the file name inside the context's database directory. Before the first
            // prepareDBForUser call this returns null.
            return instance.mCtx.getDatabasePath(instance.mDatabaseFileName).getAbsolutePath();

        } else {
            return null;
        }
    }

    public static String getDatabasePassword() {
        if (instance != null && instance.mDbHelper instanceof SqlCipherDbHelper) {
            // Null when there is no instance or the helper has been cleared by close.
            return ((SqlCipherDbHelper) instance.mDbHelper).getDatabasePassword();
        } else {
            return null;
        }
    }

    public static String getQliqId() {
        if (instance != null) {
            return instance.userQliqId;
        }

        return null;
    }

    /**
     * Copies the open encrypted database into the given file, attached with an empty key, using
     * sqlcipher_export. user_version is written to the copy separately, only when it is positive
     * and the export query returned a row. In the path, single quotes are doubled for the SQL
     * literal, so a'b.db becomes 'a''b.db'. On any error the cursor is closed, the attached file
     * is detached if it was attached, and the method returns false.
     */
    public static boolean exportToPlainText(String exportDatabaseFilePath) {
        IDbAdapter db = null;
        Cursor cursor = null;
        boolean attached = false;
        try {
            db = getReadableDatabase();


            // Read user version to restore later
            int userVersion = 0;
            cursor = db.rawQuery("PRAGMA user_version", null);
            if (cursor.moveToFirst()) {
                userVersion = cursor.getInt(0);
            }
            cursor.close();


            // Export
            db.execSQL("ATTACH DATABASE '" + String.valueOf(exportDatabaseFilePath).replace("'", "''") + "' AS plaintext KEY ''");
            attached = true;
            cursor = db.rawQuery("SELECT sqlcipher_export('plaintext')", null);

            if (cursor.moveToFirst()) {
                if (userVersion > 0) {
                    db.execSQL("PRAGMA plaintext.user_version = " + userVersion);
                }
            }
            cursor.close();

            db.execSQL("DETACH DATABASE plaintext");
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Cannot export database to plain text: " + e);
            if (cursor != null) {
                cursor.close();
            }
            if (attached) {
                try {
                    db.execSQL("DETACH DATABASE plaintext");
                } catch (Exception detachError) {
                    Log.e(TAG, "Cannot detach plaintext database: " + detachError);
                }
            }
        }

        return false;
    }


    static int getDatabaseCodeVersion() {
        return DATABASE_CODE_VERSION;
    }
}
