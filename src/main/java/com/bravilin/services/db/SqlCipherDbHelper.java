/*
 * Opens one user's SQLCipher-encrypted database, using a password read from QliqPreferences by
 * that user's id, and returns it wrapped in SqlCipherDbAdapter. The constructor loads the native
 * libraries and makes sure the database directory exists before anything opens the database.
 * Schema creation and upgrades are handed to DbOpenHelper. If opening with the password throws,
 * the file is checked. When it opens as a plain SQLite file, its contents are exported into an
 * encrypted copy that replaces it, and the open is then retried once.
 */
package com.bravilin.services.db;

import android.content.Context;
import android.text.TextUtils;

import com.bravilin.QliqPreferences;
import com.bravilin.utils.Log;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class SqlCipherDbHelper extends SQLiteOpenHelper implements IDbHelperAdapter {
	private final static String TAG = SqlCipherDbHelper.class.getSimpleName();
	
	public static enum State {
		DOES_NOT_EXIST, UNENCRYPTED, ENCRYPTED, UNKNOWN
	}
	
	private Context mCtx = null;
	private String mDbName;
	private String mQliqId;
	
	public SqlCipherDbHelper(Context context, String qliqId, String dbName, int version) {
		super(context, dbName, null, version, new SQLCipherV3Helper(context));
		mCtx = context;
		mDbName = dbName;
		mQliqId = qliqId;
		// This runs in the constructor, so the native libraries are loaded before any database is
		// opened through this helper.
		initializeSqlCipher(context, mDbName);
	}
	
	/**
	 * Loads the SQLCipher native libraries and makes sure the directory
	 * of the database file exists.
	 */
	private void initializeSqlCipher(Context context, String dbName) {
		SQLiteDatabase.loadLibs(context);

		File dbFile = context.getDatabasePath(dbName);

		if (dbFile.exists()) {
			Log.v(TAG, "dbFile exists: " + dbFile.getAbsolutePath());
			return;
		}

		File parent = dbFile.getParentFile();
		// If the directory cannot be created, the failure is only logged and construction still
		// completes.
		boolean success = parent.isDirectory() || parent.mkdirs();

		if (!success) {
			Log.v(TAG, "initializeSqlCipher: unsuccessful. Can't create dirs: " + parent.getAbsolutePath());
		}
	}

	@Override
	public void onCreate(net.sqlcipher.database.SQLiteDatabase db) {
		// The raw database is wrapped so that DbOpenHelper creates and upgrades the schema through
		// IDbAdapter.
		SqlCipherDbAdapter dbAdapter = new SqlCipherDbAdapter(db);
		DbOpenHelper.onCreate(mCtx, dbAdapter);
	}
	
	@Override
	public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
		SqlCipherDbAdapter dbAdapter = new SqlCipherDbAdapter(db);
		DbOpenHelper.onUpgrade(mCtx, dbAdapter, oldVersion, newVersion);
	}
	
	@Override
	public IDbAdapter getWritableDatabaseAdapter() {
		net.sqlcipher.database.SQLiteDatabase db = null;
		String pass = getDatabasePassword();
		try {
			db = getWritableDatabase(pass);
		} catch (net.sqlcipher.database.SQLiteException e) {
			Log.w(TAG, "Error opening database", e);
			// checkDatabaseState may encrypt a plain file first. The retry that follows is outside
			// the try, so a second SQLiteException reaches the caller. getReadableDatabaseAdapter
			// uses the same two-step path.
			checkDatabaseState(pass);

			// Now try the sqlciphered database
			db = getWritableDatabase(pass);
		}
		return new SqlCipherDbAdapter(db);
	}

	@Override
	public IDbAdapter getReadableDatabaseAdapter() {
		net.sqlcipher.database.SQLiteDatabase db = null;
		String pass = getDatabasePassword();
		try {
			db = getReadableDatabase(pass);
		} catch (net.sqlcipher.database.SQLiteException e) {
			Log.w(TAG, "Error opening database", e);
			checkDatabaseState(pass);

			// Now try the sqlciphered database
			db = getReadableDatabase(pass);
		}
		return new SqlCipherDbAdapter(db);
	}
	
	private void checkDatabaseState(String pass) {
		File dbFile = mCtx.getDatabasePath(mDbName);

		State state = getDatabaseState(dbFile);
		if (state == State.UNENCRYPTED) {
			convertToEncryptedDb(dbFile, pass);
		}
	}
	
	/**
	 * return {@link State} for database
	 *
	 * @return {@link State}
	 */
	public static State getDatabaseState(File dbFile) {
		if (dbFile.exists()) {
			SQLiteDatabase db = null;
			try {
				// Opening read-only and then calling getVersion forces a real read of the file.
				// Success marks the file UNENCRYPTED, while any exception, including one from a
				// damaged file, marks it ENCRYPTED.
				db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READONLY);
				db.getVersion();

				Log.e(TAG, "Database is not encrypted");
				return State.UNENCRYPTED;
			} catch (Exception e) {
				Log.e(TAG, "Database encrypted");
				return State.ENCRYPTED;
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}

		Log.e(TAG, "Database does not exist");
		return State.DOES_NOT_EXIST;
	}
	
	private void convertToEncryptedDb(File dbFile, String pass) {
		File dbFileEncrypted = null;
		SQLiteDatabase unencryptedDb = null;
		try {
			Log.i(TAG, "Database is not encrypted. Starting encryption.");

			// Path of the encrypted copy
			dbFileEncrypted = mCtx.getDatabasePath("en" + mDbName);
			unencryptedDb = SQLiteDatabase.openOrCreateDatabase(dbFile, "", null);

			// Copy content into the encrypted database; quotes are escaped for the SQL literals
			String escapedPath = dbFileEncrypted.getAbsolutePath().replace("'", "''");
			String escapedPass = pass != null ? pass.replace("'", "''") : null;
			// Attaching with KEY makes the attached file encrypted with the user's password.
			// sqlcipher_export then copies all schema and data from the plain database into it
			// before it is detached.
			unencryptedDb.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", escapedPath, escapedPass));
			unencryptedDb.rawExecSQL("select sqlcipher_export('encrypted')");
			unencryptedDb.rawExecSQL("DETACH DATABASE encrypted");

			// Replace the plain database with the encrypted copy
			unencryptedDb.close();
			// The plain handle is closed first. The original file is then deleted and the
			// encrypted copy takes its name, so the retried open reads the encrypted file.
			dbFile.delete();
			dbFileEncrypted.renameTo(mCtx.getDatabasePath(mDbName));
			Log.i(TAG, "Database succesfully encrypted");
		} catch (Exception e) {
			Log.w(TAG, "Error encrypting database", e);
			e.printStackTrace();
			if (unencryptedDb != null && unencryptedDb.isOpen()) {
				unencryptedDb.close();
			}
		}
	}
	

	
	/**
	 * Obtains the password to use on the database
	 * This password is stored in the preferences
	 *
	 * @return the password for the database as String
	 */
	public String getDatabasePassword() {
		String pass = QliqPreferences.getDbPassword(mQliqId);
		
		// An empty password is only logged and is still returned to the caller.
		if (TextUtils.isEmpty(pass)) {
			Log.e(TAG, "Database password is empty!!!");
		}
		
		return pass;
	}
}
