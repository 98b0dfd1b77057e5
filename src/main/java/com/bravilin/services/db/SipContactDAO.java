/*
 * Stores, deletes and looks up rows of the sip_contact table, matching rows by the contact_qliq_id
 * column. save turns a contact into ContentValues through contactToArgs, builds an "insert or
 * replace" statement with one placeholder per value, and runs it on the writable adapter from
 * DbUtil. The key and type lookups read one column of the first matching row through two private
 * helpers. Those helpers fall back to null or 0 when no row matches or the query throws.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravilin.models.sip.SipContact;
import com.bravilin.utils.Log;

import java.util.Map;

/**
 * Data access object for the sip_contact table.
 */
public class SipContactDAO {
	private final static String DB_TABLE = "sip_contact";
	private static final String TAG = SipContactDAO.class.getSimpleName();

	/**
	 * Returns true once the statement has run, and false after logging any RuntimeException. With
	 * "insert or replace", SQLite replaces an existing row that conflicts on a unique or primary
	 * key instead of failing.
	 */
	public static boolean save(SipContact contact) {
		boolean result = false;
		try {
			String saveSql = "";
			ContentValues args;
			args = SipContactDAO.contactToArgs(contact);

			Object[] namesArray = args.keySet().toArray();
			String[] valuesArray = new String[namesArray.length];
			String columnNames = "";
			String qMarks = "";

			int counter = 0;
			// Names, placeholders and valuesArray are filled in the same pass, so the i-th column
			// lines up with the i-th "?" and the i-th value. The five entries from contactToArgs
			// give five of each.
			for (Object o : args.valueSet()) {
				Map.Entry pairs = (Map.Entry) o;
				columnNames += (columnNames.length() == 0 ? "" : ", ")
						+ pairs.getKey();
				qMarks += (qMarks.length() == 0 ? "" : ", ") + "?";

				// A null value stays null instead of becoming the text "null".
				valuesArray[counter] = pairs.getValue() != null ? pairs
						.getValue().toString() : null;
				counter++;
			}

			saveSql = "insert or replace into " + DB_TABLE + " (" + columnNames
					+ ")  values (" + qMarks + ")";
			IDbAdapter db = DbUtil.getWritableDatabase();
			db.execSQL(saveSql, valuesArray);

			result = true;
		} catch (RuntimeException e) {
			Log.e(TAG, "saveEx error: " + e.getMessage());
		}

		return result;
	}

	/**
	 * The id is turned into a string with String.valueOf. The result is true only when at least
	 * one row was removed.
	 */
	public static boolean delete(SipContact contact) {
		boolean result = false;
		IDbAdapter dbAdapter = DbUtil.getWritableDatabase();
		int resultRow = dbAdapter.delete(DB_TABLE, "contact_qliq_id = ?",
				new String[] {String.valueOf(contact.getQliqId())});
		if (resultRow > 0) {
			result = true;
		}
		return result;
	}

	public static boolean deleteSipContactByUserId(String qliqId) {
		boolean res = false;
		IDbAdapter dbAdapter = DbUtil.getWritableDatabase();
		int resultRow = dbAdapter.delete(DB_TABLE, "contact_qliq_id = ?",
				new String[] { qliqId });
		if (resultRow > 0) {
			res = true;
		}
		return res;
	}

	public static String getPrivateKeyForQliqId(String qliqId) {
		return getStringForColumn("private_key", "contact_qliq_id", qliqId);
	}

	public static String getPublicKeyForQliqId(String qliqId) {
		return getStringForColumn("public_key", "contact_qliq_id", qliqId);
	}

	/**
	 * Reads column from the first row where matchColumn equals qliqId. The result is null when no
	 * row matches, when the stored value is null, or when the query throws (the error is logged).
	 * The finally block closes the cursor on every path.
	 */
	private static String getStringForColumn(String column, String matchColumn, String qliqId) {
		String result = null;
		Cursor cursor = null;
		try {
			cursor = DbUtil.getWritableDatabase().query(DB_TABLE,
					new String[] { column },
					matchColumn + "=?",
					new String[] { qliqId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(0);
			}
		} catch (RuntimeException ex) {
			Log.e(TAG, ex.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * A missing row makes getIntForColumn return 0, so the result is whatever fromValue maps 0 to.
	 */
	public static SipContact.SipContactType getTypeForQliqId(String qliqId) {
		int res = getIntForColumn("type", "contact_qliq_id", qliqId);
		return SipContact.SipContactType.fromValue(res);
	}

	/**
	 * Returns 0 when no row matches or on error, so a stored 0 looks the same as "not found".
	 */
	private static int getIntForColumn(String column, String matchColumn, String qliqId) {
		int result = 0;
		Cursor cursor = null;
		try {
			cursor = DbUtil.getWritableDatabase().query(DB_TABLE,
					new String[] { column },
					matchColumn + "=?", new String[] { qliqId }, null, null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} catch (RuntimeException ex) {
			Log.e(TAG, ex.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * These keys become the column names in save. The type is stored as its toValue() number,
	 * which getTypeForQliqId turns back into an enum through fromValue.
	 */
	public static ContentValues contactToArgs(SipContact contact) {
		ContentValues args = new ContentValues();
		args.put("contact_qliq_id", contact.getQliqId());
		args.put("sip_uri", contact.getSipUri());
		args.put("private_key", contact.getPrivateKey());
		args.put("public_key", contact.getPublicKey());
		args.put("type", contact.getSipContactType().toValue());

		return args;
	}
}
