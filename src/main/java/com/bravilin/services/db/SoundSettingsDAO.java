package com.bravilin.services.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.ChatMessage.Priority;
import com.bravilin.models.qliqconnect.SoundNotificationProfile;
import com.bravilin.models.qliqconnect.SoundSetting;
import com.bravilin.utils.Log;
import com.bravilin.utils.UserNotifications;
import com.bravilin.utils.UserNotifications.EventPriority;
import com.bravilin.utils.UserNotifications.SoundEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Provides methods that allow to communicate with the sound settings DB tables.
 */
public class SoundSettingsDAO {

	private static final String DB_TABLE_SOUND_SETTINGS = "sound_settings";
	private static final String[] ALL_COLUMNS = new String[] { 
		"event", 
		"priority", 
		"profile_id" 
		};
	
	private static final String TAG = SoundSettingsDAO.class.getSimpleName();

	/**
	 * Upserts on the (event, priority) pair: a new row returns the insert result, an existing row
	 * returns the count of updated rows.
	 */
	public static long saveSoundSetting(SoundSetting setting) {
		if (!settingExists(setting)) {
			return createSetting(setting);
		} else {
			return updateSetting(setting);
		}
	}
	
	/**
	 * Returns true both when the table has no rows and when the query throws, since empty starts
	 * as true.
	 */
	public static boolean isTableEmpty() {
		boolean empty = true;
		try {
	        Cursor cursor = DbUtil.getWritableDatabase().rawQuery(
	                    "SELECT event FROM " + DB_TABLE_SOUND_SETTINGS + " LIMIT 1", null);
	        empty = !cursor.moveToFirst();
	        cursor.close();
		} catch (RuntimeException ex) {
			Log.e(TAG, "DB query 'SELECT event" 
					+ " FROM " + DB_TABLE_SOUND_SETTINGS + " LIMIT 1" + 
					"' failed: " + ex);
		}
		return empty;
	}
	
	/**
	 * Same rule as isTableEmpty, but only rows for INCOMING_CARE_CHANNEL count.
	 */
	public static boolean isIncomingCareChannelsSoundsEmpty() {
		boolean empty = true;
		try {
	        Cursor cursor = DbUtil.getWritableDatabase().rawQuery(
	                    "SELECT event FROM " + DB_TABLE_SOUND_SETTINGS + 
	                    " WHERE event = ? LIMIT 1", 
	                    new String[] { SoundEvent.INCOMING_CARE_CHANNEL.name() } );
	        empty = !cursor.moveToFirst();
	        cursor.close();
		} catch (RuntimeException ex) {
			Log.e(TAG, "DB query 'SELECT event" 
					+ " FROM " + DB_TABLE_SOUND_SETTINGS + " WHERE event = ? LIMIT 1" + 
					"' failed: " + ex);
		}
		return empty;
	}
	
	private static boolean settingExists(SoundSetting setting) {
		return DbUtil.exists("SELECT * FROM " + DB_TABLE_SOUND_SETTINGS + 
				" WHERE event = ? AND priority = ?", 
				setting.getEvent().name(), setting.getEventPriority().name());
	}
	
	private static long createSetting(SoundSetting setting) {
		ContentValues values = settingToArgs(setting);
		return DbUtil.getWritableDatabase().insert(DB_TABLE_SOUND_SETTINGS, null, values);
	}
	
	private static long updateSetting(SoundSetting setting) {
		ContentValues values = settingToArgs(setting);
		return DbUtil.getWritableDatabase().update(DB_TABLE_SOUND_SETTINGS, values, "event = ? AND " 
				+ "priority = ?", new String[] {setting.getEvent().name(), setting.getEventPriority().name()});
	}
	
	/**
	 * Enums are stored by name(), and cursorToSetting reads them back with valueOf, so renaming an
	 * enum constant makes existing rows unreadable.
	 */
	private static ContentValues settingToArgs(SoundSetting setting) {
		ContentValues values = new ContentValues();
		values.put("event", setting.getEvent().name());
		values.put("priority", setting.getEventPriority().name());
		values.put("profile_id", setting.getProfile().getId());
		return values;
	}
	
	/**
	 * valueOf throws IllegalArgumentException on a stored name with no matching constant; callers
	 * catch RuntimeException, so one such row ends the whole read.
	 */
	private static SoundSetting cursorToSetting(Cursor cursor) {
		SoundEvent event = SoundEvent.valueOf(SoundEvent.class, cursor.getString(cursor.getColumnIndex("event")));
		EventPriority eventPriority = EventPriority.valueOf(EventPriority.class, cursor.getString(cursor.getColumnIndex("priority")));
		SoundNotificationProfile profile = SoundNotificationProfileDAO.getNotificationProfile(cursor.getInt(cursor.getColumnIndex("profile_id")));
		
		SoundSetting setting = new SoundSetting();
		setting.setEvent(event);
		setting.setEventPriority(eventPriority);
		setting.setProfile(profile);
		
		return setting;
	}
	
	/**
	 * Retrieves a SoundSetting for a given event.
	 * 
	 * Only one SoundSetting can be found.
	 * 
	 * @param event The event to retrieve the setting for.
	 * @return The setting, or null if none is found.
	 */
	public static SoundSetting getSoundSetting(SoundEvent event) {
		Cursor cursor = null;
		SoundSetting setting = null;
		try {
			// Matches any priority for the event; with several rows the first one returned is
			// used, and no order is given.
			cursor = DbUtil.getReadableDatabase().query(DB_TABLE_SOUND_SETTINGS, ALL_COLUMNS, "event = ?", new String[] {event.name()}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				setting = cursorToSetting(cursor);
			}
		} catch (RuntimeException ex) {
			Log.w(TAG, "Error retrieving sound setting", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return setting;
	}
	
	/**
	 * Obtains a particular sound setting for a message with a given priority.
	 * 
	 * @param event The event to obtain the setting for, i.e. incoming.
	 * @param priority The priority of the message, i.e. normal.
	 * @return The setting, or the default setting if none is set.
	 */
	public static SoundSetting getSoundSetting(SoundEvent event, ChatMessage.Priority priority) {
		// Any priority not listed stays UNDEFINED; a null priority throws NullPointerException at
		// the switch.
		EventPriority eventPriority = EventPriority.UNDEFINED;
		
		switch(priority) {
		case NORMAL: eventPriority = EventPriority.NORMAL; break;
		case FOR_YOUR_INFORMATION: eventPriority = EventPriority.FYI; break;
		case AS_SOON_AS_POSSIBLE: eventPriority = EventPriority.ASAP; break;
		case URGENT: eventPriority = EventPriority.URGENT; break;
		}
		
		return getSoundSetting(event, eventPriority);
	}
	
	
	public static SoundSetting getSoundSetting(SoundEvent event, EventPriority eventPriority) {
		Cursor cursor = null;
		// Never returns null: the default instance is kept when no row matches or the query fails.
		SoundSetting setting = SoundSetting.defaultInstance();
		try {
			cursor = DbUtil.getReadableDatabase().query(DB_TABLE_SOUND_SETTINGS, ALL_COLUMNS, "event = ? AND priority = ?", new String[] {event.name(), eventPriority.name()}, null, null, null);
			if (cursor.moveToFirst()) {
				setting = cursorToSetting(cursor);
			}
		} catch (RuntimeException ex) {
			Log.w(TAG, "Error retrieving sound setting", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return setting;
	}
	
	/**
	 * Retrieves all the sound settings.
	 * 
	 * @return A list with all the sound settings for events.
	 */
	public static List<SoundSetting> getSoundSettings() {
		List<SoundSetting> settings = new ArrayList<SoundSetting>();
		Cursor cursor = null;
		try {
			// Rows come back ordered by profile_id; a failing row stops the loop and the rows read
			// so far are returned.
			cursor = DbUtil.getReadableDatabase().query(DB_TABLE_SOUND_SETTINGS, ALL_COLUMNS, null, null, null, null, "profile_id");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				settings.add(cursorToSetting(cursor));
				cursor.moveToNext();
			}
		} catch (RuntimeException ex) {
			Log.w(TAG, "Error retrieving sound setting", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return settings;
	}
	
	/**
	 * Selects sound settings which are subset of given message priority types.
	 * Then only select re-trigger interval from IN 'incoming' sound event (ignore other events).
	 * Then select the minimum re-trigger (reminder) interval from the ones available.
	 *  
	 * @param priorities a set of message priorities
	 * @return the sound profile with the minimum reminder interval, or null if none is found.
	 */
	public static SoundNotificationProfile getSoundProfileWithMinReminder(Set<ChatMessage.Priority> priorities) {
    	
		// Only the event is bound; priority names are written into the SQL as quoted literals. For
		// a set iterating NORMAL then URGENT this builds "event = ? AND priority IN ('NORMAL',
		// 'URGENT')".
		StringBuilder query = new StringBuilder();
    	
    	query.append("event = ?");
    	query.append(" AND priority IN (");

		int i = 0;
    	for (ChatMessage.Priority priority : priorities) {
    		query.append("'");

    		switch (priority) {
    		case NORMAL:
    			query.append(UserNotifications.EventPriority.NORMAL.name());
    			break;
			case FOR_YOUR_INFORMATION:
				query.append(UserNotifications.EventPriority.FYI.name());
    			break;
			case AS_SOON_AS_POSSIBLE:
				query.append(UserNotifications.EventPriority.ASAP.name());
    			break;
			case URGENT:
				query.append(UserNotifications.EventPriority.URGENT.name());
    			break;
    		default: // ignore
    			Log.w(TAG, priority.name() + " is uknown priority");
    		}
    		
    		// The last element closes the list with "')" and the others add "', ", so i must track
    		// the position within priorities.size().
    		if (i == (priorities.size() - 1)) {
    			query.append("")
    				.append("')");
    		} else {
    			query.append("")
    				.append("', ");
    		}

    		i++;
    	}
    			
    	SoundNotificationProfile minProfile = null;
    	
		Cursor cursor = null;
		try {
			cursor = DbUtil.getReadableDatabase().query(DB_TABLE_SOUND_SETTINGS, ALL_COLUMNS, query.toString(), new String[] {SoundEvent.INCOMING.name()}, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				SoundSetting setting = cursorToSetting(cursor);
	    		// Ties keep the first row seen, and unlike getSoundProfileWithMaxPriority a
	    		// profile with a zero or negative interval can win here.
	    		if (minProfile == null) {
	    			minProfile = setting.getProfile();
	    		} else if (setting.getProfile().getReminderInterval() < minProfile.getReminderInterval()) {
	    			minProfile = setting.getProfile();
	    		}
				cursor.moveToNext();
			}
		} catch (RuntimeException ex) {
			Log.w(TAG, "Error retreiving sound setting", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    	
    	return minProfile;
	}

	/**
	 * Goes through the given priorities in iteration order and, for each one, looks up the settings
	 * of the given event with a positive reminder interval, keeping the profile with the smallest interval.
	 * The first profile found this way is returned.
	 * 
	 *  @param priorities - set of priorities.
	 *  @param event - define which event data we need to select ('incoming' or 'outgoing'). 
	 *  @return the profile found, or null if none.
	 */
    public static SoundNotificationProfile getSoundProfileWithMaxPriority(Set<Priority> priorities, SoundEvent event) {

    	// Runs one query per priority and stops at the first priority that yields a profile, so
    	// the set's iteration order decides the result.
    	Log.i(TAG, "getSoundProfileWithMaxPriority: " + priorities.size());
    	
    	for (Priority priority : priorities) {
    		
    		StringBuilder query = new StringBuilder();
        	
        	query.append("event = ?");
        	query.append(" AND priority IN (");
        	// Each query holds exactly one priority literal; only the event is a bound argument.
        	query.append("'").append(priority != null ? priority.toEventPriority().name() : "").append("'");
			query.append(")");

			SoundNotificationProfile maxProfile = null;
			
			Cursor cursor = null;
			try {
				cursor = DbUtil.getReadableDatabase().query(DB_TABLE_SOUND_SETTINGS, ALL_COLUMNS, query.toString(), new String[] { event.name() }, null, null, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					SoundSetting setting = cursorToSetting(cursor);
					// Profiles whose reminder interval is zero or less are never picked.
					if (setting.getProfile().getReminderInterval() > 0) {
						if (maxProfile == null) {
		    				maxProfile = setting.getProfile();
		    			} else if (setting.getProfile().getReminderInterval() < maxProfile.getReminderInterval()) {
		    				maxProfile = setting.getProfile();
		    			}
	    			}
					cursor.moveToNext();
				}
			} catch (RuntimeException ex) {
				// A failed query for one priority is only logged; the loop moves on to the next
				// priority.
				Log.w(TAG, "Error retrieving sound setting", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
	    	if (maxProfile != null) {
	    		return maxProfile;
	    	}
    	}
    	
    	return null;
	}
}
