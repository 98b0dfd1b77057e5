/*
 * Wraps one SQLCipher compiled statement so backend-neutral IDbStatement code can run it, adding
 * no state or checks of its own.
 */
package com.bravilin.services.db;

import net.sqlcipher.database.SQLiteStatement;

/**
 * Exposes a SQLCipher compiled statement through IDbStatement; every call forwards to it.
 */
public class SqlCipherDbStatement implements IDbStatement {
	private SQLiteStatement statement;

	public SqlCipherDbStatement(SQLiteStatement statement) {
		super();
		this.statement = statement;
	}

	@Override
	public long simpleQueryForLong() {
		// Yields the first column of the first result row, so the statement must be a single-value
		// query such as a count.
		return statement.simpleQueryForLong();
	}

	@Override
	public void bindString(int index, String value) {
		statement.bindString(index, value);
	}

	@Override
	public long executeInsert() {
		// Returns the new row's id, or -1 when the insert fails.
		return statement.executeInsert();
	}

	@Override
	public void close() {
		statement.close();
	}
}
