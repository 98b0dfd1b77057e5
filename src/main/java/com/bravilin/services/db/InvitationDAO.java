/*
 * Stores invitation records in a local SQLite table and reads them back, keyed by uuid and linked
 * to users through qliq_id. Writes go through invitationToArgs, which turns an Invitation into
 * column values, and reads go through cursorToInvitation, which rebuilds an Invitation and also
 * loads its user with QliqUserDAO. The list and lookup methods run their query, map rows with
 * cursorToInvitation and close the cursor. The two cursor methods instead return an open cursor
 * that the caller must close. Dates are kept as "yyyy-MM-dd HH:mm:ss" text, written by
 * getDateString and parsed by getDateFromString.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.Invitation;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class InvitationDAO{

	private static final String DB_TABLE_INVITATION = "invitation"; 

	private static final String TAG = "InvitationDAO";
	
    /**
     * Projection for the query() calls; the last entry repeats uuid under the alias _id, the
     * column name that Android cursor adapters require.
     */
    private static final String[] allColumns = { 
    		"uuid", 
    		"url", 
    		"qliq_id", 
    		"email", 
    		"mobile", 
    		"name", 
    		"profession", 
    		"specialty", 
    		"operation", 
    		"invited_at", 
    		"status", 
    		"uuid _id"
    };
	
    /**
     * Upsert by uuid: an existing row is updated in place, otherwise a new row is inserted, so
     * saving the same invitation twice leaves one row.
     */
    public static boolean saveInvitation(Invitation invite) {
    	return !isInvitation(invite) ? createInvitation(invite) : updateInvitation(invite);
    }
    
	private static boolean isInvitation(Invitation invite) {
		return DbUtil.exists(
			"SELECT uuid" 
				+ " FROM " + DB_TABLE_INVITATION 
				+ " WHERE uuid = ?", 
			invite.uuid);
	}

	/**
	 * SQLiteDatabase.insert returns the new row id, or -1 on failure, so any id of 0 or more
	 * counts as success.
	 */
	private static boolean createInvitation(Invitation invite) {
        ContentValues initialValues = invitationToArgs(invite);
		long insertId = DbUtil.getWritableDatabase().insert(DB_TABLE_INVITATION, null, initialValues);
		return insertId > -1;
	}
	
	/** Update an existing Invitation object with a new one (by uuid)  */
	public static boolean updateInvitation(Invitation toInvitation) {
        // Every mapped column is overwritten, not only the changed ones; the result is false when
        // no row has this uuid, as nothing is inserted here.
        ContentValues args = invitationToArgs(toInvitation);
        int rowsAffected =  DbUtil.getWritableDatabase().update(
        	DB_TABLE_INVITATION, args, 
        	"uuid = ?", 
        	new String[] { toInvitation.uuid });
		return rowsAffected > 0;
	}
	
	/**
	 * Removes every invitation row with this qliq_id, whatever its operation or status, and
	 * returns false when none matched.
	 */
	public static boolean deleteInvitationForUser(String qliqId) {
		int rowsAffected = DbUtil.getWritableDatabase().delete(
				DB_TABLE_INVITATION, 
				"qliq_id = ?",
				new String[] { qliqId });
		return rowsAffected > 0;
	}
	
	
	///////////////////////////////////////////////////////////
	// Selects (queries) for Invitations
	///////////////////////////////////////////////////////////

	// 1. Select sent invitations (cursor)
	public static Cursor getSentInvitationsCursor(CharSequence filter) {
		// The returned cursor is already moved to its first row and belongs to the caller, who
		// must close it; on a RuntimeException it is logged and null is returned.
		Cursor cursor = null;
        try {
        	String where = "";
        	// A null or empty filter adds no clause, so every sent invitation that is not canceled
        	// is returned.
        	if (filter != null && filter.length() != 0) {
        		// escape quotes so the filter stays inside the LIKE literal
        		String pattern = filter.toString().replace("'", "''");
				where = "and ((ifnull(upper(b.qu_first_name), 'я') like '%" + pattern + "%') or      "
							+ "(ifnull(upper(b.qu_last_name), 'я') like '%" + pattern + "%') or      "
							+ "(ifnull(upper(b.qu_email), 'я') like '%" + pattern + "%') or      "
							+ "(ifnull(upper(b.qu_mobile), 'я') like '%" + pattern + "%') or      "
							+ "(ifnull(upper(a.email), 'я') like '%" + pattern + "%') or      "
							+ "(ifnull(upper(mobile), 'я') like '%" + pattern + "%')) ";
        	}
            // Sorting the date text DESC gives newest first, because the fixed-width "yyyy-MM-dd
            // HH:mm:ss" text sorts in the same order as time; the left join keeps invitations that
            // have no matching user row.
            cursor = DbUtil.getWritableDatabase().rawQuery(
            		"select a.*, a.uuid _id"
            			+ " from " + DB_TABLE_INVITATION + " a "
            			+ " left join v_qliq_user b on (a.qliq_id = b.qu_qliq_id)"
                       + " where a.operation=?"
                       + " AND a.status!=? "
                       + where
                       + " order by a.invited_at DESC",
                       new String[]{Invitation.InvitationOperation.sent.toValue(), "canceled"});
                                
            if (cursor != null)
               cursor.moveToFirst();
        } catch (RuntimeException e) {
        	Log.e(TAG, e.toString());
        }

        return cursor;
	}
	
	// 1'. Select sent invitations (array list)
	public static List<Invitation> getSentInvitations() {
		List<Invitation> invitations = new ArrayList<Invitation>();
		Cursor cursor = null;
        try {
        	// An empty filter selects the full list; the cursor is rewound below before the rows
        	// are mapped.
        	cursor = getSentInvitationsCursor("");
        	cursor.moveToFirst();
        	// Each row costs one extra user lookup inside cursorToInvitation.
        	while(!cursor.isAfterLast()) {
            	Invitation invite = cursorToInvitation(cursor);
            	invitations.add(invite);
        		cursor.moveToNext();
        	}
        } catch (RuntimeException e) {
        	Log.e(TAG, e.toString());
        } finally {
        	// Closing in finally frees the cursor even when mapping a row throws part way through.
        	if(cursor != null) {
        		cursor.close();
        	}
        }
        return invitations;
	}
	
	
	
	// 2. Select received invitations (cursor)
	public static Cursor getReceivedInvitationsCursor(CharSequence filter) {
		// Same contract as getSentInvitationsCursor: positioned on the first row, owned by the
		// caller, null on error.
		Cursor cursor = null;
        try {
        	String where = "";
        	if(filter != null && filter.length() != 0) {
        		// escape quotes so the filter stays inside the LIKE literal
        		String pattern = filter.toString().replace("'", "''");
        		where = "and ((ifnull(upper(b.qu_first_name), 'я') like '%" + pattern + "%') or      "
	 						+ "(ifnull(upper(b.qu_last_name), 'я') like '%" + pattern + "%') or      "
	 						+ "(ifnull(upper(b.qu_email), 'я') like '%" + pattern + "%') or      "
	 						+ "(ifnull(upper(b.qu_mobile), 'я') like '%" + pattern + "%') or      "
	 						+ "(ifnull(upper(a.email), 'я') like '%" + pattern + "%') or      "
	 						+ "(ifnull(upper(mobile), 'я') like '%" + pattern + "%')) ";
        	}
    		// Received invitations are hidden once declined or accepted; every other status is
    		// shown.
    		cursor = DbUtil.getWritableDatabase().rawQuery(
        		"select a.*, a.uuid _id"
    				+ " from " + DB_TABLE_INVITATION + " a "
    				+ " left join v_qliq_user b on (a.qliq_id = b.qu_qliq_id)"
        		   + " where a.operation=?"
        		   + " AND a.status!=?"
        		   + " AND a.status!=? "
        		   + where
        		   + " order by a.invited_at DESC",
        		new String[] {
        				Invitation.InvitationOperation.received.toValue(), 
        				"declined",
        				"accepted"});
            if (cursor != null)
               cursor.moveToFirst();
        } catch (RuntimeException e) {
        	Log.e(TAG, e.getMessage());
        }

        return cursor;
	}
	
	// 2'. Select received invitations (array list)
	public static List<Invitation> getReceivedInvitations() {
		List<Invitation> invitations = new ArrayList<Invitation>();
		Cursor cursor = null;
        try {
        	// An empty filter returns every received invitation that is still open.
        	cursor = getReceivedInvitationsCursor("");
        	if(cursor != null) {
        		cursor.moveToFirst();
        		while(!cursor.isAfterLast()) {
                	Invitation invite = cursorToInvitation(cursor);
                	invitations.add(invite);
        			cursor.moveToNext();
        		}
                cursor.close();
            }
        } catch (RuntimeException e) {
        	Log.e(TAG, e.getMessage());
        } finally {
        	if(cursor != null) {
        		cursor.close();
        	}
        }
        return invitations;
	}
	
	// 3. Select pending invitations count (declined + accepted + new)
	public static int getPendingInvitationCount() {
		// The total comes from two separate queries, and only their row counts are used.
		int count = 0;
        Cursor cursor = null;
        try {
			// First count: received invitations that were declined or accepted.
			String where = "operation=? AND (status=? OR status=?)";
            cursor = DbUtil.getWritableDatabase().query(
                    DB_TABLE_INVITATION, allColumns, 
                    where, 
                    new String[]{
                            Invitation.InvitationOperation.received.toValue(), 
                            Invitation.InvitationStatus.InvitationStatusDeclined.toValue(),
                            Invitation.InvitationStatus.InvitationStatusAccepted.toValue()}, 
                    null, null, null);
            if (cursor != null) {
            	count += cursor.getCount();
            	cursor.close();
            }
			where = "operation=? AND status=?";
            cursor = DbUtil.getWritableDatabase().query(
			            DB_TABLE_INVITATION, allColumns, 
			            where, 
			            new String[]{
                            Invitation.InvitationOperation.received.toValue(), 
                            Invitation.InvitationStatus.InvitationStatusNew.toValue()}, 
			            null, null, null);
            if (cursor != null) {
            	count += cursor.getCount();
            	cursor.close();
            }	
        } catch (SQLiteException e) {
        	Log.e(TAG, e.getMessage());
        } finally {
        	if(cursor != null) {
        		cursor.close();
        	}
        }
        return count;
	}
	

	///////////////////////////////////////////////////////////
	// General
	///////////////////////////////////////////////////////////
	
	/** Build database values from Invitation object  */
    public static ContentValues invitationToArgs(Invitation invite) {
        // Fills nine columns. The operation, status and invitedAt fields must be non-null, or the
        // calls below throw a NullPointerException.
        ContentValues values = new ContentValues();
        values.put("uuid", invite.uuid);
        values.put("url", invite.url);
		values.put("qliq_id", invite.qliqId);
		values.put("email", invite.email);
		values.put("mobile", invite.mobile);
        values.put("name", invite.name);
        values.put("operation", invite.operation.toValue());
        // Stored as local-time text in the same pattern that getDateFromString parses back.
        values.put("invited_at", getDateString(invite.invitedAt));
        values.put("status", invite.status.toValue());

        return values;
    }
    
	/** Get Invitation object from cursor  */
    public static Invitation cursorToInvitation(Cursor cursor) {
    	// Columns are found by name, not by position, so this works both with the allColumns
    	// projection and with the "a.*" join queries. A missing column throws
    	// IllegalArgumentException.
    	Invitation invite = new Invitation();
    	invite.uuid 		= cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
    	invite.url 			= cursor.getString(cursor.getColumnIndexOrThrow("url"));
    	invite.qliqId 		= cursor.getString(cursor.getColumnIndexOrThrow("qliq_id"));
    	invite.email 		= cursor.getString(cursor.getColumnIndexOrThrow("email"));
    	invite.mobile 		= cursor.getString(cursor.getColumnIndexOrThrow("mobile"));
    	invite.name 		= cursor.getString(cursor.getColumnIndexOrThrow("name"));
    	invite.operation 	= Invitation.InvitationOperation.fromValue(cursor.getString(cursor.getColumnIndexOrThrow("operation")));
    	String date 		= cursor.getString(cursor.getColumnIndexOrThrow("invited_at"));
        invite.invitedAt     = Calendar.getInstance();
        // Text that cannot be parsed gives 0 millis, so invitedAt becomes the epoch rather than
        // null.
        invite.invitedAt.setTimeInMillis(getDateFromString(date));
    	invite.status 		= Invitation.InvitationStatus.fromValue(cursor.getString(cursor.getColumnIndexOrThrow("status")));
    	
    	// extras
    	invite.contact 		= QliqUserDAO.getUserWithId(invite.qliqId);
		
		return invite;
    }

    
	/** Get date (millis) from string  */
	private static long getDateFromString(String dateString) {
		// Stays 0 when parsing fails, so callers get the epoch instead of an exception.
		long result = 0;
        // A new formatter on each call, as SimpleDateFormat is not thread-safe; parsing uses the
        // device's default time zone, the same zone getDateString writes in.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            result = sdf.parse(dateString).getTime();
        } catch (ParseException e) {
            Log.e(TAG, "Parsing ISO8601 datetime failed", e);
        }
		return result;
    }

	/** Get date(String) from Calendar  */
	private static String getDateString(Calendar calendar) {
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    return sdf.format(calendar.getTime());
	}
	
	
	/** Get Invitation object for given object (contact or qliquser)  */
	public static Invitation getInvitationForContact(Contact contact) {
		// Tries three routes in order: a QliqUser uses its own qliqId; any other contact uses the
		// user linked to its contactId; address-book and local contacts without a linked user are
		// matched to another contact by email, then by mobile, and that contact's linked user is
		// used.
		if (contact instanceof QliqUser) {
			return getInvitationByQliqId(((QliqUser)contact).qliqId);
		} else {
			// for contacts containing contact user
			QliqUser contactUser = QliqUserDAO.getUserWithContactId(contact.contactId);
			if (contactUser != null)
				return getInvitationByQliqId(contactUser.qliqId);
			// for contacts not containing contact user
			else if (contact.contactType == Contact.QliqContactType.QliqContactTypeAddressBookContact || contact.contactType == Contact.QliqContactType.QliqContactTypeLocalContact) {
				Contact contactUserByContact = null;
				// Email is tried first, and mobile is tried only when email is empty or finds no
				// contact.
				if (!TextUtils.isEmpty(contact.email))
					contactUserByContact = ContactDAO.getContactByEmail(contact.email);
				if (contactUserByContact == null && !TextUtils.isEmpty(contact.mobile))
					contactUserByContact = ContactDAO.getContactByMobile(contact.mobile);
				if (contactUserByContact != null) {
					contactUser = QliqUserDAO.getUserWithContactId(contactUserByContact.contactId);
					if (contactUser != null)
						return getInvitationByQliqId(contactUser.qliqId);
				}
			}
		}

		// Reached when no route leads to a user; a found user with no open invitation also gives
		// null through getInvitationByQliqId.
		return null;
	}
	
	/** Get Invitation object by qliqId  */
    public static Invitation getInvitationByQliqId(String qliqId) {
    	Cursor cursor = null;
    	Invitation invite = null;
        try {
            // Only sent invitations that are neither accepted nor canceled match; with several
            // matches, only the first row the cursor returns is mapped.
            cursor = DbUtil.getWritableDatabase().query(
                    DB_TABLE_INVITATION, allColumns, 
                    "qliq_id=? AND operation=? AND status!=? AND status!=?",
                    new String[]{qliqId, 
                                 "sent",
                                 "accepted", 
                                 "canceled"}, 
                    null, null, null);

            // moveToFirst is false on an empty result, so null is returned when nothing matches.
            if (cursor != null && cursor.moveToFirst()) {
            	invite = cursorToInvitation(cursor);
            }
        } catch (RuntimeException e) {
        	Log.e(TAG, e.getMessage());
        } finally {
        	if(cursor != null) {
        		cursor.close();
        	}
        }

        return invite;
    }
    
	/** Get Invitation by Id  */
    public static Invitation getInvitationById(String uuid) {
    	Invitation invite = null;
    	Cursor cursor = null;
        try {
            // uuid is the key used by saveInvitation, so at most the first matching row is mapped;
            // the result is null when none is found or the query throws.
            cursor = DbUtil.getWritableDatabase().query(
                    DB_TABLE_INVITATION, allColumns, 
                    "uuid=?", new String[] { uuid }, null, null, null);
    
            if (cursor != null && cursor.moveToFirst()) {
            	invite = cursorToInvitation(cursor);
            }
        } catch (RuntimeException e) {
        	Log.e(TAG, e.getMessage());
        } finally {
        	if(cursor != null) {
        		cursor.close();
        	}
        }

        return invite;
    }

}
