package com.bravilin.services.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;

import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Scanner;
import java.util.regex.Pattern;

public class DbOpenHelper {
    private static final String TAG = "DbOpenHelper";

    /**
     * Creates the initial schema and data, then applies all SQL updates.
     */
    public static void onCreate(Context context, IDbAdapter db) {
        onUpgrade(context, db, 0, DbUtil.getDatabaseCodeVersion());
    }

    public static void onUpgrade(Context context, IDbAdapter db, int oldVersion, int newVersion) {
        //
        // Init database from bundled schema and data
        //
        if (oldVersion == 0) {
            restoreFromSchema(context, db, R.raw.common_schema);
            restoreFromSchema(context, db, R.raw.qliqconnect_schema);
            restoreData(context, db, "quick_message", R.raw.quick_message);
            restoreData(context, db, "taxonomy", R.raw.taxonomy);
        }

        //
        // Apply SQL update scripts from assets
        //
        AssetManager assetManager = context.getAssets();
        // Starts at 18 or just past the old version, whichever is higher, and ends at DbUtil's
        // code version of 73. A new database (old version 0) runs scripts 18 to 73, an old version
        // of 40 runs 41 to 73, and an old version of 73 runs none. Each version N needs the asset
        // sql/database-N.sql, because a missing file ends the upgrade with an exception.
        for (int version = Math.max(18, oldVersion + 1); version <= DbUtil.getDatabaseCodeVersion(); version++) {

            InputStream inputStream = null;

            // Skip update 32 if its columns already exist
            if (oldVersion > 0 && version == 32) {
                // This probe applies only to upgrades. If both columns can be selected, the
                // version is stamped and its script is skipped. If either the Android or the
                // SQLCipher exception is thrown, the error is printed and the script runs as
                // usual.
                try {
                    db.rawQuery("SELECT open_membership, belongs FROM qliq_group LIMIT 1", null);
                    Log.i(TAG, "Skipping database update to version " + version);

                    // Stamps the version the same way a successful script does, so user_version
                    // ends up the same on both paths.
                    db.execSQL("PRAGMA user_version = " + version);

                    continue;
                } catch(SQLiteException e) {
                    e.printStackTrace();
                } catch(net.sqlcipher.database.SQLiteException e) {
                    e.printStackTrace();
                }
            }

            try {
                // Open update for version
                String sqlFileName = "sql/database-" + version + ".sql";
                inputStream = assetManager.open(sqlFileName);


                // Execute update script
                Log.i(TAG, "Updating database to version " + version);
                updateDatabaseFromStream(db, inputStream, sqlFileName);

                db.execSQL("PRAGMA user_version = " + version);

            } catch (IOException e) {
                Log.e(TAG, "Cannot read update sql file for version " + version + ": " + e.getMessage());
                // Any failure is rethrown unchecked, which stops the loop. user_version then stays
                // at the last version that succeeded.
                throw new RuntimeException(e);
            } catch (Exception e) {
                Log.e(TAG, "Exception during updating database", e);
                throw new RuntimeException(e);
            } finally {
                //
                // Close input stream
                //
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        // Runs only after every update script has succeeded, so QxLib opens the fully migrated
        // file. Upgrades of an existing database do not initialize QxLib here.
        if (oldVersion == 0) {

            //
            // Init QxLib SQLite database
            //
            String databaseFilePath = DbUtil.getDatabasePath();
            String databasePassword = DbUtil.getDatabasePassword();
            QliqApplication.getApp().initQxLibDatabase(context, databaseFilePath, databasePassword);
        }
    }

    /**
     * Reads the whole script and splits it at a semicolon followed by optional whitespace and a
     * newline. For example, "CREATE TABLE a(x);\nALTER TABLE a ADD y;\n" becomes two statements. A
     * semicolon that is not at the end of a line does not split. The whole run is one transaction:
     * an error other than a duplicate column is logged with the chunk index and rethrown, and
     * setTransactionSuccessful is never reached.
     */
    private static void updateDatabaseFromStream(IDbAdapter db, InputStream is, String fileName) throws Exception {
        // Counts split chunks, not text lines, so the "line" in the log messages is the
        // statement's position in the script.
        int line = 0;
        String statement = null;
        try {
            db.beginTransaction();

            String text = convertStreamToString(is);
            String[] statements = text.split(";\\s*\n");
            for (String s : statements) {
                line++;

                statement = s.trim();
                Log.d(TAG, "Executing statement " + statement);

                if (statement.length() == 0) {
                    continue;
                } else if (statement.startsWith("--")) {
                    continue;
                }

                // execute statement
                try {
                    db.execSQL(statement);
                } catch (SQLiteException e) {
                    // Tolerating duplicate columns lets an ADD COLUMN run again on a schema that
                    // already has the column without aborting the script.
                    if (!isDuplicateNameException(e)) {
                        throw e;
                    }

                    Log.e(TAG, "Skip error in statement at line " + line + " in file " + fileName + ": " + statement + ": " + e.getMessage());
                } catch (net.sqlcipher.database.SQLiteException e) {
                    // catch exception from processing SQLCipher database
                    if (!isDuplicateNameException(e)) {
                        throw e;
                    }

                    Log.e(TAG, "Skip error in statement at line " + line + " in file " + fileName + ": " + statement + ": " + e.getMessage());
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {

            Log.e(TAG, "Error in statement at line " + line + " in file " + fileName + ": " + statement + ": " + e.getMessage());
            throw e;
        } finally {
            // Always ends the transaction. The changes are committed only if
            // setTransactionSuccessful ran first, so a rethrown error rolls back the whole script.
            db.endTransaction();
        }
    }

    private static boolean isDuplicateNameException(Exception e) {
        String message = e.getMessage();
        // A null message counts as not a duplicate, so that exception is rethrown.
        return message != null && message.contains("duplicate column name");
    }

    private static String convertStreamToString(InputStream is) {
        // The delimiter "\A" matches only at the start of input, so next() returns the entire
        // stream as one token. An empty stream yields "". Bytes are decoded with the platform
        // default charset.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Runs one SQL statement per line until the end of the resource or the first empty line. For a
     * line such as "t","CREATE TABLE t(x)", the table name is taken between the first character
     * and the character before the first comma. The SQL starts two characters after that comma and
     * excludes the last two characters. Read errors are only logged.
     */
    private static void restoreFromSchema(Context context, IDbAdapter db, int resourceId) {
        Resources r = context.getResources();
        InputStream is = r.openRawResource(resourceId);
        InputStreamReader isReader = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isReader);
        String str;
        try {
            while ((str = br.readLine()) != null) {
                if (str.length() <= 0) {
                    break;
                }

                int firstAmpose = str.indexOf(",");
                String tableName = str.substring(1, firstAmpose - 1);
                String sql = str.substring(firstAmpose + 2, str.length() - 2);
                db.execSQL(sql);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Seeds the table only when it has no rows. The first resource line is the column list, which
     * is used verbatim in the INSERT and counted by its commas to size the placeholders. Each
     * later line, up to the first empty one, is inserted as one row. All rows go in a single
     * transaction with one reused compiled statement.
     */
    private static void restoreData(Context context, IDbAdapter db, String tableName, int resourceId) {
        IDbStatement statement = db.compileStatement("SELECT count(*) FROM " + tableName);
        long count = statement.simpleQueryForLong();
        statement.close();
        if (count == 0) {
            Resources r = context.getResources();
            System.out.println("getResourcePackageName: " + r.getResourcePackageName(resourceId));
            InputStream is = r.openRawResource(resourceId);
            InputStreamReader isReader = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isReader);
            String str;
            Pattern delimiter = Pattern.compile(",");
            try {
                str = br.readLine();
                if (str != null && str.length() >= 1) {
                    StringBuilder insertStatement = new StringBuilder("INSERT INTO " + tableName + " (" + str + ") values(");
                    String[] values = delimiter.split(str);
                    for (int i = 0; i < values.length; i++) {
                        insertStatement.append("?,");
                    }

                    // Drops the trailing comma of the last "?,", so a header of "id,name" gives
                    // "INSERT INTO t (id,name) values(?,?)".
                    insertStatement.deleteCharAt(insertStatement.length() - 1);
                    insertStatement.append(")");
                    statement = db.compileStatement(insertStatement.toString());

                    delimiter = Pattern.compile("\",\"");
                    db.beginTransaction();
                    while ((str = br.readLine()) != null) {
                        if (str.length() <= 0) {
                            break;
                        }

                        // Removes the outer quotes, so "1","Hi" becomes 1","Hi before it is split
                        // on the "," separator.
                        str = str.substring(1, str.length() - 1);
                        // The limit of -1 keeps trailing empty fields, so 1"," splits into "1" and
                        // "" and the column positions stay aligned.
                        values = delimiter.split(str, -1);
                        for (int i = 0; i < values.length; i++) {
                            String value = values[i];
                            // A field reading NULL in any letter case is bound as the
                            // two-character text '', not as SQL NULL.
                            if (value.equalsIgnoreCase("NULL")) {
                                statement.bindString(i + 1, "''");
                            } else {
                                statement.bindString(i + 1, value);
                            }
                        }
                        statement.executeInsert();
                    }
                    statement.close();
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                try {
                    br.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

}
