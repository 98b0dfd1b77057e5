/*
 * Exposes an SQLCipher SQLiteDatabase through the IDbAdapter interface, so the DbOpenHelper and
 * DbUtil code can work without SQLCipher types. Every method forwards to the single database held
 * in the field. compileStatement wraps the compiled statement in SqlCipherDbStatement.
 * Transactions follow the wrapped database's rules: call beginTransaction, then
 * setTransactionSuccessful once the work succeeds, then endTransaction, which commits only if the
 * transaction was marked successful.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravilin.utils.Log;

import net.sqlcipher.database.SQLiteDatabase;

public class SqlCipherDbAdapter implements IDbAdapter {
	/**
	 * The database is supplied by whoever creates the adapter and is never closed here, so its
	 * lifetime stays with the opener.
	 */
	private SQLiteDatabase db;

	public SqlCipherDbAdapter(SQLiteDatabase db) {
		super();
		this.db = db;
	}

	@Override
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		// Selection arguments bind to the ? placeholders in order, and the caller must close the
		// returned cursor.
		return db.rawQuery(sql, selectionArgs);
	}

	@Override
	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	@Override
	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	@Override
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	@Override
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	@Override
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	@Override
	public void beginTransaction() {
		db.beginTransaction();
	}

	@Override
	public void endTransaction() {
		// A failure to end the transaction, such as a failed commit, is logged and rethrown so
		// callers see it. Ending with no open transaction (IllegalStateException) is only logged,
		// as callers end in finally even when beginTransaction was not reached.
		try {
			db.endTransaction();
		} catch (Throwable e) {
			Log.e("SqlCipherDbAdapter", e.toString());
			if (!(e instanceof IllegalStateException)) {
				throw e;
			}
		}
	}

	@Override
	public boolean inTransaction() {
		return db.inTransaction();
	}

	@Override
	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();		
	}

	@Override
	public void execSQL(String sql) {
		db.execSQL(sql);		
	}

	@Override
	public void execSQL(String sql, String[] bindArgs) {
		db.execSQL(sql, bindArgs);
	}

	@Override
	public IDbStatement compileStatement(String sql) {
		// Each call compiles a new statement and wraps it, so callers use it through IDbStatement.
		return new SqlCipherDbStatement(db.compileStatement(sql));
	}
}
