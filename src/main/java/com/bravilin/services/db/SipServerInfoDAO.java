/*
 * Persists SIP server settings (fqdn, port, transport and a multi-device flag) in the
 * sip_server_info table. saveSipServerInfo checks whether a row with the object's id exists and
 * then either inserts or updates. Inserts leave the id column out, so the database assigns it. The
 * read methods copy a cursor row back into a SipServerInfo, treating any nonzero multi_device as
 * true.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravilin.sip.SipServerInfo;
import com.bravilin.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SipServerInfoDAO {
	private final static String DB_TABLE_SIP_SERVER_INFO = "sip_server_info";
	private final static String TAG = SipServerInfoDAO.class.getSimpleName();

	private static final String[] allColumns = { "id", "fqdn",
			"port", "transport", "multi_device" };

	/**
	 * Upsert keyed by sipServerId. With no row of that id, a new row is inserted and the database
	 * picks its id, so this sipServerId is not stored. Otherwise the row with that id is updated.
	 * Returns the result of whichever branch ran.
	 */
	public static boolean saveSipServerInfo(final SipServerInfo sipServerInfo) {
		boolean result = false;
		if (!sipServerExists(sipServerInfo.sipServerId)) {
			result = createSipServerInfo(sipServerInfo);
		} else {
			result = updateSipServerInfo(sipServerInfo);
		}
		return result;
	}

	/**
	 * The id is bound as a decimal string, for example 42 becomes "42".
	 */
	private static boolean sipServerExists(long sipServerId) {
		return DbUtil
				.exists("SELECT * FROM " + DB_TABLE_SIP_SERVER_INFO
						+ " WHERE id = ?",
						Long.toString(sipServerId));
	}

	/**
	 * Matches on the combination of fqdn, port and transport instead of the id.
	 */
	private static boolean sipServerExists(SipServerInfo sipServerInfo) {
		return DbUtil.exists("SELECT * FROM " + DB_TABLE_SIP_SERVER_INFO
				+ " WHERE fqdn = ? AND port = ? AND transport = ?", sipServerInfo.fqdn,
				sipServerInfo.port.toString(), sipServerInfo.transport);
	}

	/**
	 * Returns null when no row has this fqdn or when a RuntimeException occurs. If several rows
	 * share the fqdn, only the first one the query returns is read.
	 */
	public static SipServerInfo getSipServerInfo(String fqdn) {
		SipServerInfo sipServerInfo = new SipServerInfo();
		Cursor cursor = null;

		try {
			IDbAdapter db = DbUtil.getWritableDatabase();
			cursor = db.query(DB_TABLE_SIP_SERVER_INFO, allColumns, "fqdn = ?",
					new String[] { fqdn }, null, null, null);
			if (cursor != null) {
				// The cursor is closed here because the early return skips the close further down.
				if (!cursor.moveToFirst()) {
					cursor.close();
					return null;
				}
				sipServerInfo.sipServerId = cursor.getLong(cursor
						.getColumnIndexOrThrow("id"));
				sipServerInfo.fqdn = cursor.getString(cursor
						.getColumnIndexOrThrow("fqdn"));
				sipServerInfo.port = cursor.getInt(cursor
						.getColumnIndexOrThrow("port"));
				sipServerInfo.transport = cursor.getString(cursor
						.getColumnIndexOrThrow("transport"));
				sipServerInfo.multiDevice = cursor.getInt(cursor
						.getColumnIndexOrThrow("multi_device")) == 0 ? false : true;
				cursor.close();
			}
		} catch (RuntimeException e) {
			sipServerInfo = null;
		}
		return sipServerInfo;
	}

	/**
	 * No ORDER BY is used, so "first" is whichever row the database returns first. The result is
	 * null when the table is empty or the query fails, and a failure is logged.
	 */
	public static SipServerInfo getFirstSipServerInfo() {
		SipServerInfo serverInfo = null;
		try {
			IDbAdapter db = DbUtil.getWritableDatabase();
			Cursor cursor = db.rawQuery("SELECT * FROM "
					+ DB_TABLE_SIP_SERVER_INFO, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					serverInfo = new SipServerInfo();
					serverInfo.sipServerId = cursor.getLong(cursor
							.getColumnIndexOrThrow("id"));
					serverInfo.fqdn = cursor.getString(cursor
							.getColumnIndexOrThrow("fqdn"));
					serverInfo.port = cursor.getInt(cursor
							.getColumnIndexOrThrow("port"));
					serverInfo.transport = cursor.getString(cursor
							.getColumnIndexOrThrow("transport"));
					serverInfo.multiDevice = cursor.getInt(cursor
							.getColumnIndexOrThrow("multi_device")) == 0 ? false
							: true;
				}
				cursor.close();
			}
		} catch (RuntimeException re) {
			Log.e(TAG, "Cannot query for SipServerInfo: " + re.getMessage());
		}

		return serverInfo;
	}

	/**
	 * Success means insert returned a value above -1, so any row id of 0 or more counts as
	 * success.
	 */
	public static boolean createSipServerInfo(final SipServerInfo sipServerInfo) {
		long result = -1;

		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		final String date = dateFormat.format(new Date());

		ContentValues initialValues = new ContentValues();
		initialValues.put("fqdn", sipServerInfo.fqdn);
		initialValues.put("port", sipServerInfo.port);
		initialValues.put("transport", sipServerInfo.transport);
		// The flag is stored as 1 or 0. The read methods turn any nonzero value back into true.
		initialValues.put("multi_device", sipServerInfo.multiDevice ? 1
				: 0);

		result = DbUtil.getWritableDatabase().insert(DB_TABLE_SIP_SERVER_INFO,
				null, initialValues);
		return result > -1;
	}

	/**
	 * Rewrites fqdn, port, transport and multi_device on the row matching sipServerId. The id
	 * itself is never changed. Returns true only when at least one row was updated.
	 */
	public static boolean updateSipServerInfo(final SipServerInfo sipServerInfo) {
		boolean result = false;

		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		final String date = dateFormat.format(new Date());

		ContentValues args = new ContentValues();
		args.put("fqdn", sipServerInfo.fqdn);
		args.put("port", sipServerInfo.port);
		args.put("transport", sipServerInfo.transport);
		args.put("multi_device", sipServerInfo.multiDevice ? 1 : 0);

		IDbAdapter dbAdapter = DbUtil.getWritableDatabase();
		int resultRow = dbAdapter.update(DB_TABLE_SIP_SERVER_INFO, args,
				"id = ?",
				new String[] { String.valueOf(sipServerInfo.sipServerId) });
		if (resultRow > 0) {
			result = true;
		}
		return result;
	}
}
