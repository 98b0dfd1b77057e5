/*
 * Saves and loads sound notification settings in the sound_notification_profile table, keyed by an
 * integer id. saveNotificationProfile inserts when no row has the profile's id and copies the new
 * id into the profile, and otherwise updates that row. profileToArgs and cursorToProfile are the
 * two conversions between object and row. They store the booleans as 1/0 and the volume as its
 * enum constant name.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.bravilin.models.qliqconnect.SoundNotificationProfile;
import com.bravilin.utils.Log;
import com.bravilin.utils.UserNotifications;

public class SoundNotificationProfileDAO {
	private final static String DB_TABLE_SOUND_NOTIFICATION_PROFILE = "sound_notification_profile";
	private final static String TAG = SoundNotificationProfileDAO.class.getSimpleName();
	private static final String[] ALL_COLUMNS = {
		"id",
		"vibrate",
		"sound",
		"volume",
		"reminder_interval",
		"sound_file_path"
	};

	/**
	 * The returned value depends on the branch. After an insert it is the new row id, which is
	 * also set on the profile. After an update it is the number of rows changed, for example 1,
	 * not the profile id.
	 */
	public static long saveNotificationProfile(final SoundNotificationProfile profile) {

			long id;
			if (!profileExists(profile)) {
				id = createProfile(profile);
				profile.setId(id);
			} else {
				id = updateProfile(profile);
			}
			return id;
	}

	/**
	 * Uses the readable database. Returns null when no row has this id or when an SQLiteException
	 * is thrown (logged). Other runtime exceptions propagate, but the finally block still closes
	 * the cursor.
	 */
	public static SoundNotificationProfile getNotificationProfile(final int profileId) {
		SoundNotificationProfile profile = null;
		Cursor cursor = null;
		try {
			final IDbAdapter db = DbUtil.getReadableDatabase();
			cursor = db.query(DB_TABLE_SOUND_NOTIFICATION_PROFILE, ALL_COLUMNS, "id = ?", new String[] { String.valueOf(profileId) }, null, null, null);
			if (cursor.moveToFirst()) {
				profile = cursorToProfile(cursor);
			}
		} catch (SQLiteException e) {
			Log.w(TAG, "Error retreiving notification profile", e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return profile;
	}

	/**
	 * Any id with no matching row, including one a new profile starts with, sends the save down
	 * the insert path.
	 */
	private static boolean profileExists(SoundNotificationProfile profile) {
		return DbUtil.exists("SELECT * FROM " + DB_TABLE_SOUND_NOTIFICATION_PROFILE + " WHERE id = ?", String.valueOf(profile.getId()));
	}

	private static long createProfile(final SoundNotificationProfile profile) {
		ContentValues values = profileToArgs(profile);
		return DbUtil.getWritableDatabase().insert(DB_TABLE_SOUND_NOTIFICATION_PROFILE, null, values);
	}

	private static long updateProfile(final SoundNotificationProfile profile) {
		ContentValues values = profileToArgs(profile);
		IDbAdapter dbAdapter = DbUtil.getWritableDatabase();
		return dbAdapter.update(DB_TABLE_SOUND_NOTIFICATION_PROFILE, values, "id = ?", new String[] { String.valueOf(profile.getId()) });
	}

	/**
	 * The id is left out, so an insert lets the database assign it and an update never changes it.
	 * The volume is stored by name() so that valueOf can turn it back into the enum.
	 */
	private static ContentValues profileToArgs(SoundNotificationProfile profile) {
		ContentValues args = new ContentValues();
		args.put("vibrate", profile.isVibrate() ? 1 : 0);
		args.put("sound", profile.isSound() ? 1 : 0);
		args.put("volume", profile.getVolume().name());
		args.put("reminder_interval", profile.getReminderInterval());
		args.put("sound_file_path", profile.getSoundFilePath());
		return args;
	}

	/**
	 * The booleans are true only for exactly 1, which matches what profileToArgs writes.
	 * Enum.valueOf throws if the stored volume is not a constant name of UserNotifications.Volume.
	 */
	private static SoundNotificationProfile cursorToProfile(Cursor cursor) {
		SoundNotificationProfile profile = new SoundNotificationProfile();
		final int id = cursor.getInt(cursor.getColumnIndex("id"));
		final boolean vibrate = cursor.getInt(cursor.getColumnIndex("vibrate")) == 1;
		final boolean sound = cursor.getInt(cursor.getColumnIndex("sound")) == 1;
		final String volume = cursor.getString(cursor.getColumnIndex("volume"));
		final int reminderInterval = cursor.getInt(cursor.getColumnIndex("reminder_interval"));
		final String soundFilePath = cursor.getString(cursor.getColumnIndex("sound_file_path"));
		profile.setId(id);
		profile.setVibrate(vibrate);
		profile.setSound(sound);
		profile.setVolume(UserNotifications.Volume.valueOf(volume));
		profile.setReminderInterval(reminderInterval);
		profile.setSoundFilePath(soundFilePath);
		return profile;
	}
	
}
