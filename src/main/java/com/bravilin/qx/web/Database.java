package com.bravilin.qx.web;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bravilin.utils.Log;

/**
 * The core's own connection to the app's database (the file DbUtil opens), through
 * android.database.sqlite as the app's SQLCipher stand-in does, so the key is kept but not applied.
 * A file that cannot be opened stays in place for the app's own recovery.
 */
public final class Database {
  private static SQLiteDatabase db;
  private static String path;
  private static String key;

  private Database() {
  }

  public static synchronized boolean open(String databasePath, String databaseKey) {
    close();
    try {
      db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY,
          corrupt -> { });
    } catch (SQLiteException e) {
      Log.e("qxlib", "Cannot open database", e);
      return false;
    }
    path = databasePath;
    key = databaseKey;
    return true;
  }

  public static synchronized boolean isOpen() {
    return db != null;
  }

  public static synchronized String path() {
    return path;
  }

  public static synchronized String key() {
    return key;
  }

  public static synchronized void close() {
    if (db != null) db.close();
    db = null;
    path = null;
    key = null;
  }

  /** The open database; throws IllegalStateException when none is open. */
  static synchronized SQLiteDatabase get() {
    if (db == null) throw new IllegalStateException("qxlib database is not open");
    return db;
  }
}
