package com.bravilin.services.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

/**
 * Keeps user databases created in the SQLCipher 3 file format readable: after the key is set,
 * the connection is switched to SQLCipher 3 compatibility.
 */
public class SQLCipherV3Helper implements SQLiteDatabaseHook {

	public SQLCipherV3Helper(Context context) {
	}

	@Override
	public void preKey(SQLiteDatabase database) {
	}

	@Override
	public void postKey(SQLiteDatabase database) {
		database.rawExecSQL("PRAGMA cipher_compatibility = 3");
	}
}
