/*
 * Builds and runs SQLite queries for the contact-group screens. It returns group-list cursors:
 * organisation groups with a pending-invitations row, local lists, or on-call groups built in
 * memory as a MatrixCursor. It also returns member cursors for a group or local list, and reloads
 * the device address book into the address_book table. Group rows carry numeric type codes that
 * cursorToContactGroup maps back to ContactGroup types, with badge counts read from preferences.
 * Query methods leave cursors on their first row, catch runtime failures, print them and return
 * whatever cursor was obtained (null if the query itself failed), and the caller must close it.
 */
package com.bravilin.services.db;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.models.qliqconnect.OnCallGroups;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.utils.Log;
import com.bravilin.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupDAO {
	private static final String TAG = ContactGroupDAO.class.getSimpleName();

	/**
	 * Table that setAddressBookContacts clears and refills from the device contacts.
	 */
	public static final String DB_TABLE_ADDRESS_BOOK = "address_book";
	/**
	 * Column name used both as the SQL alias in group queries and as a MatrixCursor column, so
	 * every branch of getCursorContactGroupList yields the same column.
	 */
	public static final String FIELD_CAN_SHOW_BUTTON = "can_show_button";
	private static final String DB_VIEW_QLIQ_GROUP_AND_SIP_CONTACT = "qliq_group_and_sip_contact";
	/**
	 * Type codes written into the "type" column of group-list rows and decoded by
	 * cursorToContactGroup; the outer "order by type" also sorts rows by these values, so pending
	 * invitations (0) come before user groups (6).
	 */
	private static final int pendingInvitations = 0;
	private static final int allContacts = 2;
	private static final int androidContacts = 4;
	private static final int userGroup = 6;
	private static final int localGroup = 8;
    private static final int onCallGroup = 16;

    // filters for getCursorContactGroupList
    public static final int FILTER_ORG_GROUPS = 0;
    public static final int FILTER_MY_GROUPS = 1;
    public static final int FILTER_ON_CALL = 2;

    /**
     * Maps null to "" so address-book inserts store empty strings rather than SQL NULL.
     */
    public static String getValue(String val) {
		return val == null ? "" : val;
	}

	/**
	 * Reads name, acronym and _id, then decodes the numeric type into a ContactGroupType and a
	 * badge count. Any type code not listed leaves type and badgeCounter as this method found
	 * them, so the query and this mapping must agree on the constants.
	 */
	public static ContactGroup cursorToContactGroup(final Cursor cursor, Context ctx) {
		ContactGroup item = new ContactGroup();
		item.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		item.acronim = cursor.getString(cursor.getColumnIndexOrThrow("acronym"));
		item.id = cursor.getString(cursor.getColumnIndexOrThrow(BaseColumns._ID));

		// calc_acronym is optional: when the column exists it replaces acronym, even with a null
		// value, as it does for top-level org groups.
		if (cursor.getColumnIndex("calc_acronym") != -1){
			item.acronim = cursor.getString(cursor.getColumnIndexOrThrow("calc_acronym"));
		}

		int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		SharedPreferences shar = PreferenceManager.getDefaultSharedPreferences(ctx);

		if (type == pendingInvitations) {
			item.type = ContactGroup.ContactGroupType.PendingInvitations;

            int newContactsCount = shar.getInt("new_invite_count",0);
			item.badgeCounter = newContactsCount;

		} else if (type == allContacts) {
			item.type = ContactGroup.ContactGroupType.AllContacts;
			int newContactsCount = shar.getInt("new_contacts_count",0);
			item.badgeCounter = newContactsCount;

		} else if (type == androidContacts) {
			item.type = ContactGroup.ContactGroupType.AndroidContacts;
			item.badgeCounter = 0;

		} else if (type == userGroup) {
			item.type = ContactGroup.ContactGroupType.UserGroup;

			// A user group's badge is the size of the string set stored in preferences under the
			// group's name, so two groups with the same name share one count.
			item.badgeCounter = PreferenceUtils
        			.getStringSet(ctx, item.name).size();

		} else if (type == localGroup) {
			item.type = ContactGroup.ContactGroupType.LocalList;
			item.badgeCounter = 0;
		}
        else if (type == onCallGroup) {
            item.type = ContactGroup.ContactGroupType.OnCallGroup;
            item.badgeCounter = 0;
        }

		return item;
	}

	// returns null for an unknown filter
	public static Cursor getCursorContactGroupList(CharSequence s, Context ctx, int filter) {
		Cursor cursor = null;
		try {
			long startTime = System.currentTimeMillis();

			String where = "";

			// The prefix filter doubles single quotes so the text fits inside a SQL literal; for
			// example "O'Br" becomes name like 'O''Br%'.
			if ((s != null) && (s.length() != 0)) {
				where = " where (name like '" + s.toString().replace("'", "''") + "%') ";
			}

			// userWhere adds the signed-in user's id on top of the name filter. With s = "Ca" it
			// becomes " where (name like 'Ca%')  and (user_qliq_id = <id>) ", and with no text it
			// is only the user clause.
			String userWhere = where;
			if (QliqUserDAO.getMyUser()!=null) {
				if (!TextUtils.isEmpty(where)) {
					userWhere =  where + " and (user_qliq_id = " + QliqUserDAO.getMyUser().qliqId + ") ";
				} else {
					userWhere =  " where (user_qliq_id = "+QliqUserDAO.getMyUser().qliqId+") ";
				}
			}

            String sql = "";
            if (filter == FILTER_ORG_GROUPS) {
                // Both halves of the union must list the same seven columns in the same order. The
                // label row has no FROM clause, so the name filter applies to the localized label
                // itself and the row only appears when that label matches the typed prefix.
                sql = "select '"
                        + ctx.getString(R.string.pending_invitations)
                        + "' as name, " + Integer.toString(pendingInvitations)
                        + " as type, null acronym,  null calc_acronym, null calc_acronym2, "
                        + getDefValueCanShowButtonInQuery() + ", 0 "
                        + BaseColumns._ID + " " + where + " union all "
                        + " select name, "
                        + Integer.toString(userGroup)
                        + ", qg.acronym,  case when qg.parent_qliq_id is null then null "
                        + "else qg.calc_acronym end calc_acronym,  "
                        + "qg.calc_acronym calc_acronym2,  "
                        + "case when (qg.deleted = 0 AND qg.open_membership = 1 AND qg.belongs = 0) then 0 "
                        + "     when (qg.deleted = 0 AND qg.open_membership = 1 AND qg.belongs = 1) then 1 "
                        + "     else null "
                        + " end can_show_button "
                        + ", qg.qliq_id " + BaseColumns._ID + " from user_group "
                        + "join " + DB_VIEW_QLIQ_GROUP_AND_SIP_CONTACT + " qg "
                        + " on (user_group.group_qliq_id = qg.qliq_id) " + userWhere
                ;

            } else if (filter == FILTER_MY_GROUPS) {
                // Local lists are not restricted to the signed-in user, only by the name prefix.
                sql = " select name, " + Integer.toString(localGroup)
                        + " as type, null acronym, null calc_acronym,  null calc_acronym2, "
                        + getDefValueCanShowButtonInQuery() + ", id " + BaseColumns._ID
                        + "  from local_list" + where
                ;

            } else if (filter == FILTER_ON_CALL) {

                // On-call groups come from QliqGroupDAO.getOnCallGroups rather than from a table,
                // so this branch builds its own cursor and returns before the SQL sort below.
                OnCallGroups onCallGroupsMsg = QliqGroupDAO.getOnCallGroups();

                // A missing message or group list yields null, the same result as an unknown
                // filter.
                if (onCallGroupsMsg==null || onCallGroupsMsg.message==null || onCallGroupsMsg.message.groups==null)
                    return null;

                // Column names match what cursorToContactGroup reads (name, acronym, _id,
                // calc_acronym, type), so these rows decode as OnCallGroup with a zero badge.
                final String[] columnNames = {
                        BaseColumns._ID,
                        "qliq_id",
                        "name",
                        "type",
                        "acronym",
                        "calc_acronym",
                        "qu_contact_id1",
                        FIELD_CAN_SHOW_BUTTON
                };

                MatrixCursor matrixCursor = new MatrixCursor(columnNames);

                for (QliqGroup grp : onCallGroupsMsg.message.groups) {
                    // Groups without a name are skipped because the prefix match below calls
                    // toUpperCase on the name.
                    if (grp.name==null) continue;

                    // name prefix filter, applied in memory
                    if (TextUtils.isEmpty(s) || grp.name.toUpperCase().startsWith(s.toString().toUpperCase())) {
                        // The group's qliqId fills _id, qliq_id and qu_contact_id1 alike; type is
                        // stored as the string "16", which getInt on the cursor parses back.
                        matrixCursor.addRow(new String[]{
                                grp.qliqId
                                ,grp.qliqId
                                , grp.name
                                , String.valueOf(onCallGroup)
                                , null //acronym
                                , null //calc_acronym
                                , grp.qliqId
                                , null
                        });
                    }
                }

                // Positioned on the first row like the SQL branches, so callers can read without
                // moving first.
                matrixCursor.moveToFirst();


                return matrixCursor;

            } else {
				return null;
            }

			// Wrapping the union in a subquery lets one ORDER BY cover both halves. Sorting is by
			// type first, then calc_acronym2 and calc_acronym, with upper(name) making the last
			// key case-insensitive.
			sql = "select * from (" + sql + ") "
					+ "order by type, calc_acronym2, calc_acronym, upper("
					+ "name" + ") ";

			cursor = DbUtil.getReadableDatabase().rawQuery(sql, null);

			if (cursor != null)
				cursor.moveToFirst();

			long endTime = System.currentTimeMillis();

			Log.d(TAG, "getCursorContactGroupList query time: "
					+ (endTime - startTime));
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		return cursor;
	}

	/**
	 * Supplies a null can_show_button column for branches that have no button logic, keeping
	 * column counts equal across the union.
	 */
	public static String getDefValueCanShowButtonInQuery(){
		return " null " + FIELD_CAN_SHOW_BUTTON;
	}

	/**
	 * collate nocase gives case-insensitive ordering by last name and then first name.
	 */
	public static String getOrderForAndroidUser(){
		return " order by ADDRESS_BOOK.last_name collate nocase, ADDRESS_BOOK.first_name collate nocase";
	}

	public static String getOrderForQliqUser(){
		return " order by qliq_user.last_name collate nocase, qliq_user.first_name collate nocase";
	}

	/**
	 * Collects display names from the first rows of a member cursor. If the cursor has a qliq_id
	 * column the fields are read without prefix, otherwise with the "qu_" prefix used by the
	 * v_qliq_user view. Returns null when the cursor is null or empty.
	 */
	public static String[] getNameOfMembers(Cursor cursor, boolean isNeedCursorClose) {
		String[] result = null;

		List<String> tmpResult = new ArrayList<String>();

		if (cursor !=null){
			if (cursor.moveToFirst()){
				do {
					QliqUser user = QliqUserDAO.cursorToFullQliqUser(cursor,(cursor.getColumnIndex("qliq_id")!=-1?"":"qu_"));

					// The check runs before adding, so the loop stops once four names are held;
					// for example, with six members the result has four names.
					if (tmpResult.size() > 3){
						break;
					} else {
						tmpResult.add(user.getDisplayName());
					}
				} while (cursor.moveToNext());
			}

			// Closing is left to the caller unless isNeedCursorClose is set.
			if (isNeedCursorClose){
				cursor.close();
			}
		}

		if (tmpResult.size() > 0){
			result = tmpResult.toArray(new String[tmpResult.size()]);
		}

		return result;
	}

	/**
	 * Both member queries are called with the four-row limit, matching the four-name cap above.
	 * Any Throwable is logged and the result is null.
	 */
	public static String[] getNameOfMembers(ContactGroup contactGroup) {
		String[] result = null;

		try {
			Cursor mCursorContacts = null;

			if (contactGroup.type == ContactGroup.ContactGroupType.LocalList) {
				mCursorContacts = getLocalGroupContacts("", contactGroup.id, true);
			} else {
				mCursorContacts = getQliqGroupContacts("", contactGroup.id, true);
			}

			result = ContactGroupDAO.getNameOfMembers(mCursorContacts, true);

		} catch (Throwable e) {
			Log.e(TAG, "getNameOfMembers failed:", e);
		}

		return result;
	}

	/**
	 * Scans every member of the local list without the four-row limit and stops at the first pager
	 * user; the cursor is closed here.
	 */
	public static boolean isPagerUsersContainsInGroup(String localListId) {
		boolean isPagerUsersExist = false;

		Cursor mCursorContacts = getLocalGroupContacts("", localListId, false);

		if (mCursorContacts != null) {
			if (mCursorContacts.moveToFirst()){
				do {
					QliqUser qliqUser = QliqUserDAO.cursorToFullQliqUser(mCursorContacts,"");

					if (qliqUser != null && qliqUser.isPagerUser) {
						isPagerUsersExist = true;
						break;
					}
				} while(mCursorContacts.moveToNext());
			}
			mCursorContacts.close();
		}

		return isPagerUsersExist;
	}

	/**
	 * Aliases contact_id as both _id and qliq_id so address-book rows have the columns cursor
	 * adapters and getNameOfMembers look for.
	 */
	public static String getFieldsForAndroidUser(int type_qliq_user){
		String result =
			" ADDRESS_BOOK.*, "
					+ "ADDRESS_BOOK.contact_id " + BaseColumns._ID + ", "
					+ "ADDRESS_BOOK.contact_id " + "qliq_id, "
			+ Integer.toString(type_qliq_user) + " type_qliq_user "
			;
		return result;
	}

	/**
	 * qliq_id is selected twice, once under its own name and once as _id. qu_contact_id1 comes
	 * from the left-joined contact table, so it is null for users without a contact row.
	 * type_qliq_user is a constant from the argument.
	 */
	public static String getFieldsForQliqUser(int type_qliq_user){
		String result =
  		    "   qliq_user.qliq_id, qliq_user.contact_id, qliq_user.profession, qliq_user.credentials " //leave " space comma space "
				+ ", qliq_user.first_name, qliq_user.last_name, qliq_user.status, qliq_user.avatar_url " //leave " space comma space "
				+ " , qliq_user.presence_message, qliq_user.presence_status, qliq_user.qliq_id " + BaseColumns._ID //leave " space comma space "
				+ " , contact.contact_id qu_contact_id1, " //leave " space comma space "
			+ Integer.toString(type_qliq_user) + " type_qliq_user"
			  + ", qliq_user.pager_info, qliq_user.is_pager_only_user, qliq_user.service "
			;
		return result;
	}

	public static Cursor getQliqGroupContacts(CharSequence constraint, String contactGroupId, boolean isLimitForOneLetter) {
		Cursor cursor = null;

		try {
			long startTime = System.currentTimeMillis();

			String nameFilter = "";

			if ((constraint != null) && (constraint.length() != 0)) {
				// Matches the prefix against "first last" and "last first", so "Smi" finds "John
				// Smith" through "Smith John".
				nameFilter = " and ( ((qliq_user.first_name || ' ' || qliq_user.last_name) like '"
						+ constraint.toString().replace("'", "''") + "%') "
						+ "or        ((qliq_user.last_name || ' ' || qliq_user.first_name) like '"
						+ constraint.toString().replace("'", "''") + "%')) ";
			}

			String fieldsForQliqUser = getFieldsForQliqUser(Contact.QliqContactType.QliqContactTypeQliqUser.toValue());

			String myUserIdFilter = "";
			String myUserId = QliqUserDAO.getMyUserId();
			if (!TextUtils.isEmpty(myUserId)) {
				 myUserIdFilter =  " and (user_qliq_id <> ?) ";
			}

			// The arguments passed to rawQuery must match the ? placeholders in order: the group
			// id, then the user id when the exclusion filter was added.
			String sql =
					" select " + fieldsForQliqUser
					+ " from qliq_user join user_group on (qliq_id = user_qliq_id) "
					+ " left join contact on (qliq_user.contact_id = contact.contact_id) "
					+ " where group_qliq_id = ? " + myUserIdFilter + nameFilter
					+ getOrderForQliqUser()
					;

			// Limits the result to four rows, the most getNameOfMembers uses.
			if (isLimitForOneLetter) {
				sql += " limit " + Integer.toString(4);
			}

			if (QliqUserDAO.getMyUser()!=null) {
				cursor = DbUtil.getReadableDatabase().rawQuery(
						sql, new String[]{contactGroupId, myUserId});
			} else {
				cursor = DbUtil.getReadableDatabase().rawQuery(
						sql, new String[]{contactGroupId});
			}

			if (cursor!=null)
				cursor.moveToFirst();

			long endTime = System.currentTimeMillis();

			Log.d(TAG, "getQliqGroupContacts query time: " +
					"contactGroupId = " + contactGroupId + "; " +
					"constraint = " + constraint+ "; " +
					"limitForLetter = " + (isLimitForOneLetter ? "true " : "false ") +
					"; Time = " + (endTime - startTime) );
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		return cursor;
	}

    // ==================================== Queries =========================================

	public static Cursor getQliqGroupContacts(CharSequence constraint) {

        Cursor cursor = null;

        try {
            long startTime = System.currentTimeMillis();

            String nameFilter = "";

            if ((constraint != null) && (constraint.length() != 0)) {
                nameFilter = " and ( ((qu_first_name || ' ' || qu_last_name) like '"
                        + constraint.toString().replace("'", "''") + "%') "
                        + "or        ((qu_last_name || ' ' || qu_first_name) like '"
                        + constraint.toString().replace("'", "''") + "%')) ";
            }

            int qliqUserType = Contact.QliqContactType.QliqContactTypeQliqUser.toValue();

            String myUserIdFilter = "";
            if (QliqUserDAO.getMyUser() != null) {
                // ifnull turns a null qu_qliq_id into '' so such rows still pass the comparison; a
                // plain null <> value would evaluate to null and drop them.
                myUserIdFilter = " and (ifnull(qu_qliq_id, '') <> '" + QliqUserDAO.getMyUser().qliqId + "') ";
            }

            // group_qliq_user holds one group name per user, whichever the limited subquery
            // returns first. Rows are ordered case-insensitively by first name, last name, email,
            // then mobile.
            String sql =
                    "select "
                    + Integer.toString(qliqUserType) + " type_qliq_user, "
                    + "  (select a.qg_name from v_qliq_group a "
                    + "join user_group b "
                    + "    on (a.qg_qliq_id = b.group_qliq_id and b.user_qliq_id = v_qliq_user.qu_qliq_id) "
                    + "limit 1 "
                    + " ) group_qliq_user "
                    + " , * "
                    + "from v_qliq_user "
                    + "where (qu_qliq_id in (select distinct user_qliq_id from user_group)) "
                            + myUserIdFilter + nameFilter
                    + " order by qu_first_name collate nocase, qu_last_name collate nocase, "
                    + " qu_email collate nocase, "
                    + " qu_mobile collate nocase "
                    ;

            cursor = DbUtil.getReadableDatabase().rawQuery(sql, null);

            if (cursor != null) {
                cursor.moveToFirst();
            }

            long endTime = System.currentTimeMillis();

            Log.d(TAG, "getQliqGroupContacts only constraint query time: " + (endTime - startTime));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return cursor;
	}

	/**
	 * Reloads the address_book table only when the AddressBook singleton has no cached contact
	 * list; otherwise the call does nothing. The fetched entries are cached before the table is
	 * written.
	 */
	public static void setAddressBookContacts(ContentResolver resolver, Context ctx) {
		AddressBookService addressBookService = new AddressBookService();

		List<Contact> listContact = null;
		boolean transactionStarted = false;

		try {
            long startTime = System.currentTimeMillis();

            AddressBook instanse = AddressBook.getInstanse(ctx);

			listContact = instanse.getListContact();

			if (listContact == null) {
				List<Contact> allEntries = addressBookService.getAllEntries(resolver);
				instanse.setListContact(allEntries);

				DbUtil.getReadableDatabase().beginTransaction();
				transactionStarted = true;

				// The delete runs inside the transaction so it is only marked for commit together
				// with the inserts. moveToFirst makes the rawQuery statement actually execute
				// before the cursor is closed.
				Cursor deleteCursor = DbUtil.getReadableDatabase().rawQuery(
						"delete from " + DB_TABLE_ADDRESS_BOOK, null);
				deleteCursor.moveToFirst();
				deleteCursor.close();

				boolean isOk = true;

				for (Contact item : allEntries) {
					isOk = DbUtil
							.update("INSERT INTO "
									+ DB_TABLE_ADDRESS_BOOK
									+ " (contact_id, first_name, last_name, mobile, phone, email) values "
									+ " (?, ?, ?, ?, ?, ?) ",
									String.valueOf(item.contactId),
									ContactGroupDAO.getValue(item.firstName),
									ContactGroupDAO.getValue(item.lastName),
									ContactGroupDAO.getValue(item.mobile),
									ContactGroupDAO.getValue(item.phone),
									ContactGroupDAO.getValue(item.email));

					// The first failed insert stops the loop and leaves isOk false, so
					// setTransactionSuccessful is skipped and the batch is not marked for commit.
					if (!isOk) {
						break;
					}
				}

				if (isOk) {
					DbUtil.getWritableDatabase().setTransactionSuccessful();
				}

				long endTime = System.currentTimeMillis();

				Log.d(TAG, "setAddressBookContacts query time: " +
						(endTime - startTime));
			}

        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // the transaction is only opened when the contact list had to be reloaded
            if (transactionStarted) {
                DbUtil.getWritableDatabase().endTransaction();
            }
        }
	}

	/**
	 * Members of a local list are found by joining contact_local_list to qliq_user on contact_id.
	 * Users with status 'deleted' are dropped, and the signed-in user is excluded by contact id
	 * rather than qliq id.
	 */
	public static Cursor getLocalGroupContacts(CharSequence constraint, String contactGroupId, boolean isLimitForOneLetter) {
		Cursor cursor = null;

		try {
			String nameFilter = "";

			if ((constraint != null) && (constraint.length() != 0)) {
				nameFilter = " and ( ((qliq_user.first_name || ' ' || qliq_user.last_name) like '"
						+ constraint.toString().replace("'", "''") + "%') "
						+ "or        ((qliq_user.last_name || ' ' || qliq_user.first_name) like '"
						+ constraint.toString().replace("'", "''") + "%')) ";
			}

			String fieldsForQliqUser = getFieldsForQliqUser(Contact.QliqContactType.QliqContactTypeQliqUser.toValue());

			String myUserIdFilter = "";
			if (QliqUserDAO.getMyUser()!=null) {
				myUserIdFilter =  " and (contact_local_list.contact_id <> ?) ";
			}

			String sql =
					" select " + fieldsForQliqUser
					+ " from contact_local_list "
					+ "join qliq_user on (contact_local_list.contact_id = qliq_user.contact_id) "
					+ "left join contact on (qliq_user.contact_id = contact.contact_id) "
					+ " where (qliq_user.status != 'deleted') AND list_id = ? "
					+ myUserIdFilter + nameFilter
					+ getOrderForQliqUser();

			if (isLimitForOneLetter) {
				sql += " limit " + Integer.toString(4);
			}

			// Parameter order follows the placeholders: the list id for list_id, then the user's
			// contactId for the exclusion filter when a user is signed in.
			if (QliqUserDAO.getMyUser()!=null) {
				cursor = DbUtil.getReadableDatabase().rawQuery(
						sql,
						new String[]{
								contactGroupId
								,Long.toString(QliqUserDAO.getMyUser().contactId)
						});
			} else {
				cursor = DbUtil.getReadableDatabase().rawQuery(sql,
						new String[]{contactGroupId});
			}

			if (cursor!=null)
				cursor.moveToFirst();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		return cursor;
	}

}
