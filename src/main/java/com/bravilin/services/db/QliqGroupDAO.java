/*
 * Keeps groups, user memberships, qliqStor assignments and on-call group data in the local
 * database and shared preferences. Group rows live in qliq_group and memberships in user_group;
 * group_qliqstor pairs a group id with a user id. Reads that return full groups join qliq_group
 * with sip_contact, because the SIP URI and keys are stored through SipContactDAO after each
 * successful insert or update. Most readers catch RuntimeException, log it and return an empty or
 * default result instead of throwing. On-call groups are kept in a static copy tied to the current
 * user's id and written to preferences under a per-user key.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.OnCallGroup;
import com.bravilin.models.qliqconnect.OnCallGroups;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.web.UpdateGroupMembershipService;
import com.bravilin.utils.Log;
import com.bravilin.utils.PreferenceUtils;
import com.bravilin.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QliqGroupDAO {
	private final static String TAG = "QliqGroupDAO";
	
	public final static String DB_TABLE_QLIQ_GROUP = "qliq_group";
	/**
	 * A view whose columns carry a "qg_" prefix, read by getGroupsOfUser through cursorToGroup
	 * with that prefix.
	 */
	public final static String DB_VIEW_QLIQ_GROUP = "v_qliq_group";
	
	public final static String DB_TABLE_USER_GROUP = "user_group";
	public final static String FIELD_TYPE_QLIQ_UNION = "type_qliq_union";
	public static final String FIELD_PARENT_ACRONYM = "parent_acronym";
	
	public final static String keyGroupsName = "GROUPS";
	
	/**
	 * Inserts provided group into local DB or updates existing one
	 * @param group
	 * @return
	 */
	public static boolean saveGroup(QliqGroup group) {
		// Picks insert or update from a lookup by qliq_id that ignores the deleted flag, so a
		// soft-deleted group is updated in place. Insert counts as success only when the returned
		// row id is above 0, while createGroup itself treats any value above -1 as success.
		if (!isGroup(group))
			return createGroup(group) > 0;
		else
			return updateGroup(group);
	}
	
	/**
	 * Checks if provided group exists in local DB
	 * @param group
	 * @return
	 */
	public static boolean isGroup(QliqGroup group) {
		String sql = "SELECT qliq_id FROM " + DB_TABLE_QLIQ_GROUP + " WHERE qliq_id = ?";
		
		// Looks only at qliq_group with no join, so a group with no sip_contact row still counts
		// as existing here even though the joined readers cannot return it.
		return DbUtil.exists(sql, group.qliqId);
	}
	
	/**
	 * Inserts provided group into local DB
	 * @param group
	 * @return
	 */
	public static long createGroup(QliqGroup group) {
		ContentValues values = groupToArgs(group);

		// groupToArgs has no SIP fields, so the SIP URI and keys are saved separately, and only
		// after the insert reports a row id above -1.
		long rc = DbUtil.getWritableDatabase().insert(DB_TABLE_QLIQ_GROUP, null, values);
		if (rc > -1) {
			SipContactDAO.save(group);
		}
		
		return rc;
	}
	
	/**
	 * Saves properties of the provided group into local DB
	 * @param group
	 * @return
	 */
	public static boolean updateGroup(QliqGroup group) {
		ContentValues values = groupToArgs(group);

		// Success means at least one row matched the qliq_id; if none matched, the SIP contact is
		// not saved either.
		boolean rc = DbUtil.getWritableDatabase().update(DB_TABLE_QLIQ_GROUP, 
				values, 
				"qliq_id = ?", 
				new String[]{group.qliqId}) > 0;
		if (rc) {
			SipContactDAO.save(group);
		}
		
		return rc;
	}
	
	/**
	 * Adds a user to group
	 * @param user The user that should be added to the group
	 * @param group The group that the user should be added to
	 * @return 
	 */
	public static boolean addUser(QliqUser user, QliqGroup group) {
		boolean ok = true;
		try {
			long start = System.currentTimeMillis();
			
			// INSERT OR REPLACE settles a uniqueness conflict by replacing the conflicting row, so
			// a repeat call can rewrite access_type instead of failing; any other failure is
			// logged and reported as false.
			String sql = "insert or replace into " + DB_TABLE_USER_GROUP + " (user_qliq_id, group_qliq_id, access_type) values (?, ?, ?)";
			DbUtil.getWritableDatabase().execSQL(sql,
					new String[] {user.qliqId, group.qliqId, group.accessType});
		} catch (RuntimeException e) {
			Log.e(TAG, "addUser error: " + e.getMessage());
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Checks if user belongs to a group
	 * @param user The user
	 * @param group The group
	 * @return
	 */
	public static boolean isUserInGroup(QliqUser user, QliqGroup group) {
		// Delegates to the id-based overload, so the check is on the presence of a row only,
		// whatever its access_type.
		return isUserInGroup(user, group.qliqId);
	}

	/**
	 * Checks if user belongs to a group
	 * @param user The user
	 * @param qliqId The qliq id of the group
	 * @return
	 */
	public static boolean isUserInGroup(QliqUser user, String qliqId) {
		boolean isUserInGroup = false;
		try {
			long start = System.currentTimeMillis();
			
			String sql = "SELECT user_qliq_id FROM " + DB_TABLE_USER_GROUP + " WHERE user_qliq_id = ? AND group_qliq_id = ?";

			// A database error is logged and treated as "not in group".
			isUserInGroup =  DbUtil.exists(sql, user.qliqId, qliqId);
		} catch (RuntimeException e) {
			Log.e(TAG, "isUserInGroup error: " + e.getMessage());
		}
		
		return isUserInGroup;
	}
	
	/**
	 * Counts user_group rows whose access_type is 'member' for the group, leaving out the current
	 * user's own row. If no current user can be loaded, the result is 0 without querying. Example:
	 * three member rows, one of them the current user, give 2.
	 */
	public static int getMemberCountForQliqId(String qliqId) {
		int count = 0;

		Cursor c = null;
		try {
			QliqUser me = QliqUserDAO.getMyUser();
			if (me == null) {
				return count;
			}

			long start = System.currentTimeMillis();
			// Non-member rows are excluded by the access_type filter, and any query error leaves
			// the count at 0.
			c = DbUtil.getReadableDatabase().rawQuery(
					"SELECT COUNT(group_qliq_id) FROM user_group WHERE access_type = 'member' AND group_qliq_id = ? AND user_qliq_id != ?",
					new String[] {
		        		qliqId,
		        		me.qliqId
		        	}
		    );
		    
			if (c.moveToFirst()) {
		       	count = c.getInt(0);
		    }
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
		     if (c != null)
		    	 c.close();
		}
		
		return count;
	}
	
	/**
	 * Checks user's membership in a group
	 * @param user The user
	 * @param group The group
	 * @return <code>true</code> if user has the membership in the group, <code>false</code> if not
	 */
	public static boolean isMember(QliqUser user, QliqGroup group) {
		boolean isMember = false;
		Cursor c = null;
		try {
			long start = System.currentTimeMillis();
			
			c = DbUtil.getReadableDatabase().query(
					"user_group",
		            allUserGroupColumns,
		        	"user_qliq_id = ? AND group_qliq_id = ?",
		        	new String[] {
		        		user.qliqId,
		        		group.qliqId
		        	},
		            null, null, null
		    );
		    
			if (c.moveToFirst()) {
		       	// The first matching row decides the result: true only for access_type exactly
		       	// "member". A missing row or a query error both give false.
		       	isMember = c.getString(c.getColumnIndexOrThrow("access_type")).equals("member");
		    } else {
		       	Log.w(TAG, "The user doesn't belong to specified group");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		
		return isMember;
	}
	
	/**
	 * Takes the group's qliq_id as a string. Returns true when at least one user in the group
	 * other than the current user has is_pager_only_user = 1, and false when there is no current
	 * user or the query fails.
	 */
	public static boolean isPagerUsersContainsInGroup(String group) {
		boolean isPagerContains = false;
		
		QliqUser me = QliqUserDAO.getMyUser();
		if(null == me)
			return isPagerContains;
		
		Cursor c = null;
		int countPagers = 0;
		
		try {
			
			// count pager-only users in the group, excluding the current user
		    String queryPagers = "SELECT COUNT(is_pager_only_user) AS PAGER_USERS_COUNT"
		    		+ " FROM (SELECT * FROM qliq_user" 
		    			+ " WHERE qliq_id IN (SELECT user_qliq_id FROM user_group WHERE group_qliq_id = ? and user_qliq_id != ?)"
		    			+ ")" 
		    		+ " WHERE is_pager_only_user = 1";
		    
		    c = DbUtil.getReadableDatabase().rawQuery(queryPagers,
		        	new String[] {
		        		group,
		        		me.qliqId
		        	}
		    );
		    
			if (c.moveToFirst()) {
				countPagers = c.getInt(0);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		if(countPagers > 0) {
			isPagerContains = true;
		}
		
		return isPagerContains;
	}
	
	/**
	 * Adds a user to a group
	 * @param user The user to be added to the group
	 * @param group The group which the user will belong to
	 * @return
	 */
	public static long addUserToGroup(QliqUser user, QliqGroup group) {
		// Uses a plain insert instead of INSERT OR REPLACE, so any conflict is not resolved by
		// replacement and the adapter's insert result is returned as is.
		ContentValues values = new ContentValues();

		values.put("user_qliq_id", user.qliqId);
		values.put("group_qliq_id", group.qliqId);
		values.put("access_type", group.accessType);

		return DbUtil.getWritableDatabase().insert(DB_TABLE_USER_GROUP, null, values);
	}
			
	/**
	 * Returns a group with specified qliqId
	 * @param qliqId
	 * @return
	 */
	public static QliqGroup getGroupWithQliqId(String qliqId) {
		QliqGroup group = null;
		
		try {
			long start = System.currentTimeMillis();
			
			// The INNER JOIN in selectQuery means a group without a sip_contact row is not found.
			// The deleted flag is not filtered, so soft-deleted groups are still returned.
			Cursor cursor = DbUtil.getReadableDatabase().rawQuery(selectQuery() + 
		    		" WHERE g.qliq_id = ?", 
		    		new String[]{qliqId});
		    
		    // Only the first row is mapped; an exception leaves the result null.
		    if (cursor.moveToFirst()) {
		    	group = cursorToGroup(cursor);
		    }
		    
		    cursor.close();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		
	    return group;
	}
	
	public static QliqGroup getGroupWithName(String name) {
		QliqGroup group = null;
		
		try {
			long start = System.currentTimeMillis();
			
			// Matches the exact name; if several groups share it, only the first row returned is
			// used.
			Cursor cursor = DbUtil.getReadableDatabase().rawQuery(selectQuery() + 
		    		" WHERE name = ?", 
		    		new String[]{name});
		    
		    if (cursor.moveToFirst()) {
		    	group = cursorToGroup(cursor);
		    }
		    
		    cursor.close();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		
	    return group;
	}

	public static HashSet<String> getAllNotDeletedGroupIds() {
		HashSet<String> groupIds = new HashSet<String>();
		try {
			// Reads qliq_group directly with no sip_contact join, so ids of groups lacking a SIP
			// contact are included, unlike getGroups.
			Cursor c = DbUtil.getReadableDatabase().rawQuery("SELECT qliq_id FROM qliq_group WHERE deleted = 0", null);
		    if (c.moveToFirst()) {
		      do {
		    	  groupIds.add(c.getString(0));
		      } while (c.moveToNext());
		    }
		    c.close();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		
		return groupIds;
	}
	
	public static List<QliqGroup> getGroups() {
	    List<QliqGroup> groups = new ArrayList<QliqGroup>();

	    try {
	    	long start = System.currentTimeMillis();
	    	
		    // Returns only groups not soft-deleted that also have a sip_contact row; on an
		    // exception the groups collected so far are returned.
		    Cursor cursor = DbUtil.getReadableDatabase().rawQuery(selectQuery() + " WHERE deleted = 0" , null);
		    if (cursor.moveToFirst()) {
		      do {
		    	  groups.add(cursorToGroup(cursor));
		      } while (cursor.moveToNext());
		    }
		    cursor.close();

	   	} catch (RuntimeException e) {
	   		e.printStackTrace();
	   	}

	    return groups;
	}
	
	public static List<QliqGroup> getGroups(boolean open, boolean belongs) {
	    List<QliqGroup> groups = new ArrayList<QliqGroup>();

	    try {
	    	long start = System.currentTimeMillis();
	    	
	    	// Booleans are stored as 1/0 and bound as strings. Example: open = true, belongs =
	    	// false binds "1" and "0".
	    	String openFlag = open ? "1" : "0";
	    	String belongsFlag = belongs ? "1" : "0";

            Cursor cursor = DbUtil.getReadableDatabase().rawQuery(selectQuery() + " WHERE deleted = 0 AND open_membership = ? AND belongs = ?", new String[]{
                    openFlag,
                    belongsFlag
            });
		    if (cursor.moveToFirst()) {
		      do {
		    	  groups.add(cursorToGroup(cursor));
		      } while (cursor.moveToNext());
		    }
		    cursor.close();

	   	} catch (RuntimeException e) {
	   		e.printStackTrace();
	   	}

	    return groups;
	}
	
	/**
	 * Retrieves list of users who belong to the specified group 
	 * @param context The application context
	 * @param group Users who belong to this group will be returned
	 */	
	public static List<QliqUser> getUsersOfGroup(Context context, QliqGroup group) {
		List<QliqUser> users = new ArrayList<QliqUser>();

		try {
			long start = System.currentTimeMillis();
			
			// Column 0 is user_qliq_id because allUserGroupColumns lists it first; the loop below
			// relies on that order.
			Cursor c = DbUtil.getWritableDatabase().query(
					"user_group",
		            allUserGroupColumns,
		        	"group_qliq_id=?",
		        	new String[]{ group.qliqId },
		            null, null, null
		    );
			
			String myQliqId = QliqPreferences.getQliqId();

			if (c.moveToFirst()) {
		        do {
		        	// do not include current user into list
		        	if (!myQliqId.trim().equals(c.getString(0).trim())) {
			       		users.add(QliqUserDAO.getUserWithId(c.getString(0)));
			        }
		       	} while (c.moveToNext());
			}
			c.close();
			Log.d(TAG, "getUsersOfGroup query time: " + (System.currentTimeMillis() - start));

	    } catch (RuntimeException e) {
	       	e.printStackTrace();
	    }

		return users;
	}
	
	/**
	 * Deletes specified user from all the groups
	 * @param qliqId The unique id of the user to be deleted from all the groups
	 * @return
	 */
	public static boolean deleteUserFromAllGroups(String qliqId) {
	    boolean deleted = false;

	    try {
	    	long start = System.currentTimeMillis();
	    	
	    	// Same delete as removeGroupMembershipsForUser, except this one catches errors and
	    	// reports whether any membership row was removed.
	    	deleted = DbUtil.getWritableDatabase().delete("user_group",
	    							 "user_qliq_id = ?",
	    							 new String[]{qliqId}) > 0;

	    	Log.d(TAG, "deleteUserFromAllGroups query time: " + (System.currentTimeMillis() - start));

	    } catch (RuntimeException e) {
	    	e.printStackTrace();
	    }

	    return deleted;
	}
	
	/**
	 * Gets users of specified group filtered by membership value
	 * @param context The application context
	 * @param group The group
	 * @param is_true <code>true</code> for members, <code>false</code> for non-members
	 * @return {@link List} of {@link Contact} 
	 */
	public static List<Contact> getUsersWithMembership(Context context, QliqGroup group, boolean is_true) {
		List<Contact> users = new ArrayList<Contact>();

		try {
			long start = System.currentTimeMillis();
			
			// Maps the flag to the access_type text stored in user_group: true selects "member",
			// false selects "non-member".
			String access_type = is_true ? "member" : "non-member";
			
			Cursor c = DbUtil.getWritableDatabase().query(
					"user_group",
		            allUserGroupColumns,
		        	"group_qliq_id = ? AND access_type = ?",
		        	new String[]{ group.qliqId, access_type },
		            null, null, null
		    );
			
			String myQliqId = QliqPreferences.getQliqId();

			if (c.moveToFirst()) {
		        do {
		        	// do not include current user into list
		        	if (!myQliqId.equals(c.getString(0).trim())) {
			       		Contact contact = QliqUserDAO.getUserWithId(c.getString(0));
			       		// Each contact is tagged with the group's name and the qliq-user contact
			       		// type before being added.
			       		contact.groupName = group.name;
			       		contact.contactType = Contact.QliqContactType.QliqContactTypeQliqUser;
			       		
			       		users.add(contact);
			        }
		       	} while (c.moveToNext());
			}
			c.close();
			Log.d(TAG, "getUsersWithMembership query time: " + (System.currentTimeMillis() - start));

	    } catch (RuntimeException e) {
	    	e.printStackTrace();
	    }

		return users;	
	}

	/**
	 * Retrieves groups of specified user
	 * 
	 * @param usr
	 * @return
	 */
	public static List<QliqGroup> getGroupsOfUser(QliqUser usr) {
		List<QliqGroup> groups = new ArrayList<QliqGroup>();
		
		if (usr == null) {
			return groups;
		}

		try {
			long start = System.currentTimeMillis();
			
			// Joins memberships to the view on the group id and sorts by group name. The view's
			// columns are prefixed "qg_", which is why cursorToGroup is called with that prefix.
			String query = "select b.* from user_group a join "
					+ DB_VIEW_QLIQ_GROUP 
					+ " b on (a.group_qliq_id = b.qg_qliq_id)  where a.user_qliq_id=? order by qg_name";
			
	      	Cursor c = DbUtil.getReadableDatabase().rawQuery(query, new String[] { usr.qliqId });
	       	if (c.moveToFirst()) {
	       		do {
	       			QliqGroup g = cursorToGroup(c, "qg_");
	       			if (g != null) {
	       				groups.add(g);
	       			}
	       		} while (c.moveToNext());
	       	}
	       	c.close();
	       	
			Log.d(TAG, "getGroupsOfUser query time: " + (System.currentTimeMillis() - start));
	    } catch (RuntimeException e) {
	       	Log.e(TAG, e.getMessage());
	    }

		return groups;
	}
	
	/**
	 * Booleans become 1/0 integers, matching the == 1 checks in cursorToGroup. The SIP URI and
	 * keys are not included; those are stored through SipContactDAO.
	 */
	public static ContentValues groupToArgs(QliqGroup group) {
		ContentValues values = new ContentValues();

		values.put("qliq_id", group.qliqId);
		values.put("parent_qliq_id", group.parentQliqId);
		values.put("name", group.name);
		values.put("acronym", group.acronym);
		values.put("address", group.address);
		values.put("city", group.city);
		values.put("state", group.state);
		values.put("zip", group.zip);
		values.put("phone", group.phone);
		values.put("fax", group.fax);
		values.put("npi", group.npi);
		values.put("taxonomy_code", group.taxonomyCode);
		values.put("open_membership", group.openMembership ? 1 : 0);
		values.put("belongs", group.belongs ? 1 : 0);
		values.put("can_broadcast", group.canBroadcast ? 1 : 0);
		values.put("can_message", group.canMessage ? 1 : 0);
		values.put("deleted", group.isDeleted ? 1 : 0);
		
		return values;
	}

	private static QliqGroup cursorToGroup(Cursor cursor) {
		return cursorToGroup(cursor, "");
	}
	
	/**
	 * The prefix is added to every column name except parent_acronym, which is looked up as is.
	 * Columns read with getColumnIndexOrThrow must be present or an IllegalArgumentException is
	 * thrown. The address, contact and SIP columns are optional: when absent, the matching fields
	 * keep their defaults.
	 */
	public static QliqGroup cursorToGroup(Cursor cursor, String prefix) {
		QliqGroup group = new QliqGroup();
		group.qliqId = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "qliq_id"));
		group.parentQliqId = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "parent_qliq_id"));
		group.name = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "name"));
		group.acronym = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "acronym"));
		if (cursor.getColumnIndex( prefix + "address") != -1) { 
			group.address = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "address"));
		}
		if (cursor.getColumnIndex( prefix + "city") != -1) { 
			group.city = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "city"));
		}
		if (cursor.getColumnIndex( prefix + "state") != -1) { 
			group.state = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "state"));
		}
		if (cursor.getColumnIndex(prefix + "zip") != -1) { 
			group.zip = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "zip"));
		}
		if (cursor.getColumnIndex( prefix + "phone") != -1) { 
			group.phone = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "phone"));
		}
		if (cursor.getColumnIndex( prefix + "fax") != -1) { 
			group.fax = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "fax"));
		}
		if (cursor.getColumnIndex(prefix + "sip_uri") != -1) {
			group.sipUri = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "sip_uri"));
		}
		if (cursor.getColumnIndex(prefix + "private_key") != -1) {
			group.privateKey = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "private_key"));
		}
		if (cursor.getColumnIndex(prefix + "public_key") != -1) {
			group.publicKey = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "public_key"));
		}
		group.npi = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "npi"));
		group.taxonomyCode = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "taxonomy_code"));
		group.openMembership = cursor.getInt(cursor.getColumnIndexOrThrow(prefix + "open_membership")) == 1;
		group.belongs = cursor.getInt(cursor.getColumnIndexOrThrow(prefix + "belongs")) == 1;
		group.canBroadcast = cursor.getInt(cursor.getColumnIndexOrThrow(prefix + "can_broadcast")) == 1;
		group.canMessage = cursor.getInt(cursor.getColumnIndexOrThrow(prefix + "can_message")) == 1;
		group.isDeleted = cursor.getInt(cursor.getColumnIndexOrThrow(prefix + "deleted")) == 1;
		
		// When the cursor carries parent_acronym, as the group cursor from
		// getCursorGroupsAndContacts does, it overwrites the group's own acronym read above.
		if(cursor.getColumnIndex(FIELD_PARENT_ACRONYM) != -1){
			group.acronym = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_PARENT_ACRONYM));
		}
		

		return group;
	}
	
	/**
	 * Deletes the user's rows in every group; unlike deleteUserFromAllGroups, database errors
	 * propagate to the caller.
	 */
	public static void removeGroupMembershipsForUser(QliqUser user) {
		DbUtil.getWritableDatabase().delete("user_group", 
				"user_qliq_id=?", 
				new String[] {user.qliqId});
	}
	
	public static void removeUserFromGroup(QliqUser user, QliqGroup group) {
		DbUtil.getWritableDatabase().delete("user_group", 
				"user_qliq_id = ? AND group_qliq_id = ?", 
				new String[]{ user.qliqId, group.qliqId });
	}

	
	// checks whether the given user is the qliqStor of any group
 	public static boolean isQliqStorOfAnyGroup(String qliqId) {
 		// Checks the qliq_id column of group_qliqstor, so the result is true when the user is
 		// assigned as qliqStor of at least one group. Errors are logged and give false.
 		boolean is = false;
 		try {
 			Cursor itr = DbUtil.getReadableDatabase()
 					.rawQuery("SELECT qliq_id FROM group_qliqstor WHERE qliq_id = ?",
 					new String[] {qliqId});
 			is = itr.moveToNext();
 			itr.close();
 		} catch (RuntimeException ex) {
 			Log.e(TAG, "Getting qliqStor id for group " + qliqId + " failed:", ex);
 		}
 		return is;
 	}
 	
 	public static QliqUser getQliqStorOfAnyGroup() {
 		QliqUser qliqUser = null;
 		try {
 			Cursor itr = DbUtil.getReadableDatabase()
 					.rawQuery("SELECT qliq_id FROM group_qliqstor LIMIT 1",
 					null);
 			if (itr.moveToNext())
 				qliqUser = QliqUserDAO.getUserWithId(itr.getString(0));
 			itr.close();
 		} catch (RuntimeException ex) {
 			Log.e(TAG, "Getting qliqStor of any group failed:", ex);
 		}
 		return qliqUser;
 	}
 	
 	
	public static QliqUser getQliqStorForGroup(String groupQliqId) {
		QliqUser qliqUser = null;
		try {
			long start = System.currentTimeMillis();
			
			Cursor itr = DbUtil.getReadableDatabase()
					.rawQuery("SELECT qliq_id FROM group_qliqstor WHERE group_qliq_id = ?",
					new String[] {groupQliqId});
			// Only the first matching row is used; with no assignment, or on an error, the result
			// is null.
			if (itr.moveToNext())
				qliqUser = QliqUserDAO.getUserWithId(itr.getString(0));
			itr.close();
			
			Log.d(TAG, "getQliqStorForGroup query time: " + (System.currentTimeMillis() - start));
		} catch (RuntimeException ex) {
			Log.e(TAG, "Getting qliqStor id for group " + groupQliqId + " failed:", ex);
		}
		return qliqUser;
	}
	
	public static boolean setQliqStorForGroup(QliqGroup group, QliqUser qliqUser) {
		// Writes the pair (group id, user id). INSERT OR REPLACE lets a uniqueness conflict
		// overwrite an existing assignment instead of failing.
		return DbUtil.update(
				"INSERT OR REPLACE INTO group_qliqstor (group_qliq_id, qliq_id) VALUES (?, ?)", 
				group.qliqId, qliqUser.qliqId);
	}
	
	public static boolean deleteQliqStorForGroup(QliqGroup group) {
		return DbUtil.update("DELETE FROM group_qliqstor WHERE group_qliq_id = ?", 
				group.qliqId);
	}
	
	/**
	 * Retrieves set of groups this qliqStor is responsible for
	 * @param qliqUser
	 */
	public static Set<QliqGroup> groupsForQliqStor(QliqUser qliqUser) {
		Set<QliqGroup> groups = new HashSet<QliqGroup>();
		try {
			long start = System.currentTimeMillis();
			
			// Each group id is resolved through getGroupWithQliqId, so ids whose group is missing
			// or lacks a sip_contact row are skipped.
			Cursor itr = DbUtil.getReadableDatabase()
					.rawQuery("SELECT group_qliq_id FROM group_qliqstor WHERE qliq_id =  ?",
							  new String[] { qliqUser.qliqId });
			while (itr.moveToNext()) {
				QliqGroup g = getGroupWithQliqId(itr.getString(0));
				if (g != null)
					groups.add(g);
			}
			itr.close();
			
			Log.d(TAG, "groupsForQliqStor query time: " + (System.currentTimeMillis() - start));
		} catch (RuntimeException ex) {
			Log.e(TAG, "Getting groups for qliqStor " + qliqUser.qliqId + " failed:", ex);
		}

		return groups;
	}
	

	/**
	 * Joins and/or leaves one or more groups based on the operations specified
	 */
	public static boolean joinOrLeaveGroups(List<UpdateGroupMembershipService.GroupOperation> operations) {
		boolean success = false;
		IDbAdapter db = null;
		try {
			db = DbUtil.getWritableDatabase();
			db.beginTransaction();
			ContentValues values1 = new ContentValues();
			values1.put("belongs", 0);
			ContentValues values2 = new ContentValues();
			values2.put("belongs", 1);
			for (UpdateGroupMembershipService.GroupOperation operation : operations) {
				if (operation.type == UpdateGroupMembershipService.GroupOperation.Type.Join) {
					db.update("qliq_group",
							  values2,
							  "qliq_id = ?", 
							  new String[] { operation.groupQliqId });
				} else {
					db.update("qliq_group",
							  values1,
							  "qliq_id = ?", 
							  new String[] { operation.groupQliqId });
				}
			}
			db.setTransactionSuccessful();
			success = true;
		} catch (RuntimeException e) {
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
		return success;
	}
	
	// columns of the qliq_group table
	private static final String[] allGroupColumns = new String[] {
		"qliq_id",
		"parent_qliq_id",
		"name",
		"acronym",
		"address",
		"city",
		"state",
		"zip",
		"phone",
		"fax",
		"npi",
		"taxonomy_code",
		"open_membership",
		"belongs",
		"can_broadcast",
		"can_message",
		"deleted"
	};
	
	private static final String[] allSipContactColumns = new String[] {
		"sip_uri",
		"private_key",
		"public_key"
	};
	
	/**
	 * Only the first column carries the "g." alias, giving "SELECT g.qliq_id, parent_qliq_id, …,
	 * deleted, sip_uri, private_key, public_key ".
	 */
	private static String selectColumns() {
		return "SELECT g." + StringUtils.join(allGroupColumns, ", ") + 
			", sip_uri, private_key, public_key ";
	}
	
	/**
	 * The INNER JOIN keeps only groups whose qliq_id has a matching sip_contact.contact_qliq_id;
	 * callers append their own WHERE clause after the trailing space.
	 */
	private static String selectQuery() {
		return selectColumns() +
			" FROM " + DB_TABLE_QLIQ_GROUP + " g INNER JOIN sip_contact ON sip_contact.contact_qliq_id = g.qliq_id ";
	}

	public static boolean removeAllUsers(String groupQliqid) {
		String whereClause = "group_qliq_id = ?";
		String[] whereArgs = new String[]{groupQliqid};
		// Returns false when the group had no membership rows to delete.
		return DbUtil.getWritableDatabase().delete("user_group", whereClause, whereArgs) > 0;
	}

	private static final String[] allUserGroupColumns = {
		"user_qliq_id",
		"group_qliq_id",
		"access_type",
	};
	
	/**
	 * Removes the qliq_group row, then clears the group's qliqStor assignment through a throwaway
	 * QliqGroup that carries only the id. The result reflects only the first delete.
	 */
	public static boolean delete(String qliqId) {
		boolean rc = DbUtil.getWritableDatabase().delete("qliq_group",
				 "qliq_id = ?",
				 new String[]{qliqId}) > 0;
		
		QliqGroup group = new QliqGroup();
		group.qliqId = qliqId;
		QliqGroupDAO.deleteQliqStorForGroup(group);
		
		return rc;
	}

	/**
	 * Handles a group that is no longer in the contacts: users belonging only to this group
	 * are marked as deleted and the group's memberships are removed. If conversations still
	 * reference the group, it is marked as deleted in the local db, otherwise it is deleted.
	 * @param groupQliqId
	 */
	public static void handleRemovalOfGroupFromContacts(String groupQliqId) {
		Log.i(TAG, "The " + groupQliqId +  " has been removed from our contacts");
		// Users are marked as deleted before the group's memberships are removed.
		QliqUserDAO.setUsersBelongingToThisGroupOnlyStatusAsDeleted(groupQliqId);
		removeAllUsers(groupQliqId);
		
		QliqGroup group = getGroupWithQliqId(groupQliqId);
		if (group != null) {
			// With conversations still present, the group is soft-deleted: deleted = 1 hides it
			// from getGroups and getAllNotDeletedGroupIds, while getGroupWithQliqId can still load
			// it. Otherwise its row and qliqStor assignment are deleted.
			if (ConversationDAO.hasConversationsWithQliqId(groupQliqId)) {
				Log.i(TAG, "There are conversations with the group; marking group as deleted in local db");
				group.canBroadcast = false;
				group.canMessage = false;
				group.isDeleted = true;
				QliqGroupDAO.updateGroup(group);
			} else {
				Log.i(TAG, "No conversations with the group; deleting group from local db");
				QliqGroupDAO.delete(groupQliqId);
			}
		} else {
			Log.i(TAG, "The group doesn't exist in local db, nothing to delete");
		}
	}

	// appends cond to where (joined with 'and') when mask is set
	public static String addCondition(
			boolean mask,
			String cond,
			String where) {
		
		// Examples: mask true, where "a = 1", cond "b = 2" gives "a = 1 and b = 2"; an empty where
		// gives "b = 2"; mask false returns where unchanged.
		if (mask) {
			if (TextUtils.isEmpty(where))
				return cond;
			return where + " and " + cond;
		}
		return where;
	}

	public static final String aliasQliqGroupTable = "qg";
	public static final String aliasQliqUserTable = "qu";

	/**
	 * Builds a cursor that can hold group rows followed by user rows, each part enabled by its
	 * flag. A non-empty constraint is a prefix filter: "jo" is bound as "jo%". The result is
	 * positioned on its first row, and is null if an exception occurs. It is not closed here;
	 * closing the MergeCursor closes the cursors it wraps.
	 */
	public static Cursor getCursorGroupsAndContacts(
			CharSequence constraint,
			boolean startedByGroupConvo, boolean startedByContache) {
		
		Cursor retMergedCursor = null;
		try {
			long start = System.currentTimeMillis();
			boolean hasConstraint = constraint != null && constraint.length() != 0;
	
			Cursor cursorQliqUserByOrder = null;
			if (startedByContache) {
				String nameCondition = "";
				if (hasConstraint)
					nameCondition = " and ( ((qliq_user.first_name || ' ' || qliq_user.last_name) like ?)"
							+ " or        ((qliq_user.last_name || ' ' || qliq_user.first_name) like ?)) ";
				
				int qliqUserType = Contact.QliqContactType.QliqContactTypeQliqUser.toValue();
				String myUserCondition = "";
				if (QliqUserDAO.getMyUser() != null)
					myUserCondition = " (qliq_user.qliq_id <> ? and qliq_user.status != 'deleted') ";
	
				// With no current user, the name filter stands alone, so its leading " and " is
				// stripped. Example: " and ( (...) like ?) ..." becomes " ( (...) like ?) ..."
				// after " where ".
				String where = !TextUtils.isEmpty(myUserCondition)
						? " where " + myUserCondition + nameCondition
						: (!TextUtils.isEmpty(nameCondition) ? " where " + nameCondition.replaceFirst("^ and ", " ") : "");
	
				final String sql = " select " + ContactGroupDAO.getFieldsForQliqUser(qliqUserType)
						+ " from qliq_user left join contact on (qliq_user.contact_id = contact.contact_id) "
						+ where + ContactGroupDAO.getOrderForQliqUser();
				
				// values for the name filter, bound after the current user's id
				String[] likeArgs = hasConstraint
						? new String[] { constraint.toString() + "%", constraint.toString() + "%" }
						: new String[0];
				if (QliqUserDAO.getMyUser() != null) {
					String[] args = new String[likeArgs.length + 1];
					args[0] = QliqUserDAO.getMyUser().qliqId;
					System.arraycopy(likeArgs, 0, args, 1, likeArgs.length);
					cursorQliqUserByOrder = DbUtil.getReadableDatabase().rawQuery(sql, args);
				} else
					cursorQliqUserByOrder = DbUtil.getReadableDatabase().rawQuery(sql,
							likeArgs.length == 0 ? null : likeArgs);
			}

			Cursor cursorForGroups = null; 
			if (startedByGroupConvo) {
				final String sql = " select "
						+ "qliq_group.qliq_id _id, qliq_group.*, "
						+ " case when qparent.acronym is not null then qparent.acronym "
						+" 	    else qliq_group.acronym end as parent_acronym "
						+ " from qliq_group left join qliq_group qparent on (qliq_group.parent_qliq_id = qparent.qliq_id) "
						+ " where qliq_group.deleted = 0 "
						+ (hasConstraint ? "and (qliq_group.name like ?)"
								: "") + " order by qparent.acronym collate nocase, qliq_group.name collate nocase ";
	
				cursorForGroups = DbUtil.getReadableDatabase().rawQuery(sql,
						hasConstraint ? new String[] { constraint.toString() + "%" } : null);
			}
	
			// Groups are placed before users when both cursors exist.
			if (cursorForGroups == null && cursorQliqUserByOrder != null)
				retMergedCursor = new MergeCursor(new Cursor[] { cursorQliqUserByOrder });
			else if (cursorForGroups != null && cursorQliqUserByOrder == null)
				retMergedCursor = new MergeCursor(new Cursor[] { cursorForGroups });
			else
				retMergedCursor = new MergeCursor(new Cursor[] { cursorForGroups, cursorQliqUserByOrder });
			retMergedCursor.moveToFirst();
	
			Log.d(TAG, "getCursorGroupsAndContacts query time: " + (System.currentTimeMillis() - start));
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return retMergedCursor;
	}
	
	public static int getCountRecs(String tableName) {
		int ret = 0;
		Cursor cur = null;
		try {
			long start = System.currentTimeMillis();
			// tableName is placed into the SQL text rather than bound, so it must be a table name.
			// A query error gives 0.
			cur = DbUtil.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + tableName, null);
			
			if (cur.moveToFirst())
				ret = cur.getInt(0);
			Log.d(TAG, "getCountRecs query time: " + (System.currentTimeMillis() - start));
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		return ret;
	}
	
	private static final String onCallGroupsPreferencePrefix = "onCallGroups";
	/**
	 * Keys stored data by user. Example: qliq id "abc" gives "onCallGroups_abc".
	 */
	private static String getOnCallGroupsPreferenceKey(String qliqId) {
		return onCallGroupsPreferencePrefix + '_' + qliqId;
	}

	/**
	 * Static copy shared by the synchronized save and get methods; onCallGroupsQliqId records the
	 * user it belongs to.
	 */
	private static OnCallGroups onCallGroups;
	private static String onCallGroupsQliqId;
	
	/**
	 * Saves groups with on-call users to shared preferences as a {@link OnCallGroups} object.
	 * @param groups
	 */
	public static synchronized void saveOnCallGroups(OnCallGroups groups) {
		// The static copy is replaced before writing to preferences, so later reads by the same
		// user are answered from memory.
		String qliqId = QliqPreferences.getQliqId();
		onCallGroups = groups;
		onCallGroupsQliqId = qliqId;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(QliqApplication.getApp());
		PreferenceUtils.setObject(sharedPreferences,
				groups,
				getOnCallGroupsPreferenceKey(qliqId));
	}
	
	/**
	 * Returns groups containing a user with on-call status, as a {@link OnCallGroups} object.
	 * @return on call groups or <code>null</code> if on call groups aren't set
	 */
	public static synchronized OnCallGroups getOnCallGroups() {
		// Once loaded or saved for the current user, the static copy is returned without rereading
		// preferences. A null result means nothing was stored under the current user's key.
		String qliqId = QliqPreferences.getQliqId();
		if (onCallGroups != null && TextUtils.equals(qliqId, onCallGroupsQliqId)) {
			return onCallGroups;
		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(QliqApplication.getApp());
		onCallGroups = (OnCallGroups) PreferenceUtils.getObject(sharedPreferences,
				getOnCallGroupsPreferenceKey(qliqId));
		onCallGroupsQliqId = qliqId;
		return onCallGroups;
	}
	
	/**
	 * Returns the timestamp when the provided on-call group was last updated, or 0 if unknown.
	 * @param qliqId The group qliq id
	 * @return
	 */
	public static long lastUpdatedOnCallGroup(String qliqId) {
		// Returns lastUpdated from the first group whose qliqId equals the argument. It gives 0
		// when nothing is stored for the current user or no group matches.
		OnCallGroups groups = getOnCallGroups();
		if (groups != null) {
			for (OnCallGroup group: groups.message.groups) {
				if (group.qliqId != null && group.qliqId.equals(qliqId)) {
					return group.lastUpdated;
				}
			}
		}
		return 0;
	}
}
