/*
 * Stores Device records in the "device" table, keyed by uuid, through DbUtil's writable adapter.
 * saveDevice upserts: it checks whether the uuid exists and then inserts or updates. The instance
 * method getDevicesForUser reads every device for one qliqId.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravilin.models.qliqconnect.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceDAO {
	private static final String TAG = "DeviceDAO";
	
	private static final String DB_TABLE_DEVICE = "device";
	
	private static final String[] allColumns = { "uuid", "qliq_id", "platform", "public_key" };
	
	public static boolean saveDevice(Device device) {
		// If the existence check itself fails, DbUtil.exists returns false, so an insert is
		// attempted.
		if (!isDevice(device)) {	
			return createDevice(device);
		} else {
			return updateDevice(device);
		}
	}
	
	private static boolean isDevice(Device device) {
		String query = "SELECT uuid FROM device WHERE uuid = ?";
		return DbUtil.exists(query, device.uuid);
	}
	
	private static boolean createDevice(Device device) {
		boolean res = false;

		ContentValues args = deviceToArgs(device);
		long result = DbUtil.getWritableDatabase().insert(DB_TABLE_DEVICE, null, args);
		// A result of -1 signals a failed insert. Any other value is treated as success.
		if (result > -1) {
			res = true;
		}
		return res;
	}
	
	public static boolean updateDevice(Device device) {
		boolean result = false;

		ContentValues args = deviceToArgs(device);
		IDbAdapter db = DbUtil.getWritableDatabase();
		// True only if at least one row with that uuid changed. An unknown uuid gives false.
		if (db.update(DB_TABLE_DEVICE, args, "uuid = ?", new String[] { device.uuid }) > 0) {
			result = true;
		}
		return result;
	}

	
	/**
	 * Returns an empty list when the user has no devices. Returns null on any RuntimeException,
	 * such as an uninitialized database.
	 */
	public List<Device> getDevicesForUser(String qliqId) {
		try {
			List<Device> devices = new ArrayList<Device>();
			IDbAdapter db = DbUtil.getWritableDatabase();
			Cursor cursor = db.query(DB_TABLE_DEVICE, allColumns, "qliq_id=?", new String[] { qliqId },
					null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final Device device = cursorToUser(cursor);
				devices.add(device);
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
			return devices;
		} catch (RuntimeException e) {
			return null;
		}
	}
	
	/**
	 * Writes all four columns, including uuid, so an update rewrites the key with the same value.
	 */
	public static ContentValues deviceToArgs(Device device) {
		ContentValues args = new ContentValues();
		args.put("uuid", device.uuid);
		args.put("qliq_id", device.qliqId);
		args.put("platform", device.platform);
		args.put("public_key", device.publicKey);
		return args;
	}
	
	private static Device cursorToUser(Cursor crs) {
		Device user = new Device();
		user.qliqId = crs.getString(crs.getColumnIndexOrThrow("qliq_id"));
		user.uuid = crs.getString(crs.getColumnIndexOrThrow("uuid"));
		user.platform = crs.getString(crs.getColumnIndexOrThrow("platform"));
		user.publicKey = crs.getString(crs.getColumnIndexOrThrow("public_key"));
		return user;
	}

}
