/*
 * Stores qliq users in the local SQLite database, reads them back, and turns database rows and
 * in-memory recipients into QliqUser, QliqGroup and Contact objects. Writes go through saveUser
 * and saveUserEx, which build an "insert or replace" on qliq_user and then save the SIP contact.
 * The saveUser path, the delete and the bulk status updates can announce changes with a local
 * USER_MODIFIED_BROADCAST. Reads either build filtered list cursors over qliq_user or
 * address_book, or look up one user in the v_qliq_user view, whose columns carry a "qu_" prefix.
 * The static mMyUser is shared state: lists leave it out, id lookups return it directly, and a
 * save with the same id replaces it. A MatrixCursor with a fixed 29-column layout lets mixed lists
 * of users and groups be shown as a cursor and read back by position.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.utils.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QliqUserDAO {
    private static final String TAG = "QliqUserDAO";

    /**
     * Action of the local broadcast sent after users change. saveUser adds the saved id under
     * QLIQ_USER_ID_PARAM, but the delete and bulk status methods send it with no extra, so
     * receivers must handle a missing id.
     */
    public static final String USER_MODIFIED_BROADCAST = "USER_MODIFIED_BROADCAST";
    public static final String QLIQ_USER_ID_PARAM = "qliqUserId";
    /**
     * Values for the filter argument of getAllUsersEx. Each picks a WHERE clause, and any value
     * other than 1, 2, 3 or 5 gets the FILTER_QLIQ clause. FILTER_ANDROID instead switches the
     * query to the address_book table.
     */
    public final static int FILTER_QLIQ = 0;
    public final static int FILTER_AVAILABLE = 1;
    public final static int FILTER_DND = 2;
    public final static int FILTER_AWAY = 3;
    public final static int FILTER_ANDROID = 4;
    public final static int FILTER_PENDING = 5;

    public final static String DB_TABLE_QLIQ_USER = "qliq_user";
    public final static String DB_VIEW_QLIQ_USER = "v_qliq_user";

    /**
     * Names of computed columns added to select lists: select_qliq_user and group_qliq_user by
     * getAllUsersEx, and type_qliq_user by the single-user lookups. cursorToFullQliqUser reads
     * them without the row prefix, and only when they are present.
     */
    public final static String FIELD_SELECTED_QLIQ_USER = "select_qliq_user";
    public final static String FIELD_TYPE_QLIQ_USER = "type_qliq_user";
    public final static String FIELD_TYPE_FICT = "type_fict";
    public final static String FIELD_GROUP_QLIQ_USER = "group_qliq_user";

    public final static String[] allColumns = {
            "qliq_id",
            "contact_id",
            "npi",
            "credentials",
            "taxonomy_code",
            "avatar_url",
            "status",
            "presence_status",
            "presence_message",
            "forwarding_qliq_id"
    };

    /**
     * Current user shared by the static methods. getAllUsersEx leaves its id out of lists,
     * getUserWithId returns it without a query, and saveUserEx swaps in the saved object when the
     * ids match. It stays null until setMyUser is called.
     */
    private static QliqUser mMyUser;
    public static void setMyUser(QliqUser value) {
        mMyUser = value;
    }
    public static QliqUser getMyUser() {
        return mMyUser;
    }
    /**
     * Returns null while no user is cached; getAllUsersEx then excludes nobody.
     */
    public static String getMyUserId() {
        return getMyUser() != null ? getMyUser().qliqId : null;
    }

    /**
     * Saves the user and always sends the change broadcast.
     */
    public static boolean saveUser(QliqUser user) {
        return saveUser(user, true);
    }

    /**
     * Writes one user row and its SIP contact, returning true only if both steps ran without a
     * RuntimeException. It changes the passed user: an empty email is replaced by a generated one,
     * and a qliqdirect address sets the status to "qliqdirect". The contact_id subquery binds
     * emailEx rather than user.email, so the row links to the contact whose email matches it. If
     * no contact has that email, the scalar subquery yields NULL.
     */
    public static boolean saveUserEx(QliqUser user, String emailEx) {
        boolean isOk = false;
        if (TextUtils.isEmpty(emailEx)) {
            if (TextUtils.equals(user.status, "qliqstor") ||
                    QliqGroupDAO.isQliqStorOfAnyGroup(user.qliqId)) {
                user.email = user.qliqId + "@qliqstor.net";
            } else {
                user.email = user.qliqId + "@missing_email.bravilin.net";
                Log.e(TAG, "Empty email supplied for qliq user : " + user.qliqId +
                        " generating a fake email: " + user.email);
            }
            emailEx = user.email;
        }

        if( !TextUtils.isEmpty(emailEx) ){
            // Either qliqdirect domain overrides whatever status the caller set, which also drops
            // such users from the default list filter in getAllUsersEx.
            if (emailEx.endsWith("@qliqdirect.net") || emailEx.endsWith("@qliqdirect.test")) {
                user.status = "qliqdirect";
            }
        }

        String sql = null;
        try {
            // emailEx is non-empty by this point, so userToArgs stores the contact_id subquery
            // text rather than user.contactId.
            ContentValues args = userToArgs(user, emailEx);

            String[] bindArgs = new String[args.size()];
            String columnList = "";
            String valueList = "";
            // The iteration order of valueSet need not follow the order of the put calls. That is
            // harmless because each entry's column name, placeholder and bind value are all added
            // in the same pass at the same index.
            Set<Map.Entry<String, Object>> valueSet = args.valueSet();
            int index = 0;
            for (Map.Entry<String, Object> entry : valueSet) {
                // Each column adds exactly one placeholder, either a bare "?" or the "?" inside
                // the contact_id subquery, so bindArgs[index] always lines up with the placeholder
                // order in the VALUES list.
                columnList = columnList + (TextUtils.isEmpty(columnList) ? "" : ", ") + entry.getKey();
                // The subquery is spliced in as SQL text, not bound, so its one "?" is the
                // placeholder that takes emailEx; bound as a value, the subquery text would be
                // stored as a literal string.
                if(entry.getKey().equals("contact_id")){
                    // the contact id is a subquery on the email, bound in its place
                    valueList = valueList + (TextUtils.isEmpty(valueList) ? "" : ", ") + entry.getValue();
                    bindArgs[index] = emailEx;
                } else {
                    valueList = valueList + (TextUtils.isEmpty(valueList) ? "" : ", ") + "?";
                    // Every value is bound as a string, including the integer flags, and SQLite
                    // column affinity turns numeric text back into numbers. Null values stay SQL
                    // NULL.
                    bindArgs[index] = entry.getValue() == null ? null : entry.getValue().toString();
                }
                index++;
            }

            // "insert or replace" removes any row that clashes on a unique key before inserting.
            // Columns not in this list, such as presence_status when it is null, therefore get
            // their defaults instead of keeping their old values. The result looks like "insert or
            // replace into qliq_user (qliq_id, contact_id, ...) values (?, (select contact_id from
            // contact where email = ?), ...)".
            sql = "insert or replace into " + DB_TABLE_QLIQ_USER + " (" + columnList + ") "+ " values (" + valueList + ")";

            IDbAdapter db = DbUtil.getWritableDatabase();
            db.execSQL(sql, bindArgs);

            // Runs after the row is written; if it throws, the qliq_user row stays but the method
            // still returns false.
            SipContactDAO.save(user);

            // Keeps the cached current user in step with what was just saved, so getUserWithId
            // goes on returning current data for it.
            if (mMyUser != null && mMyUser.qliqId.equals(user.qliqId)) {
                setMyUser(user);
            }

            isOk = true;
        } catch (RuntimeException e) {
            Log.e(TAG, "saveUserEx error: " + e.getMessage() + "; sql: " + sql);
        }

        return isOk;
    }

    /**
     * Delegates to saveUserEx with the user's own email, then sends USER_MODIFIED_BROADCAST
     * carrying the id if broadcast is true. saveUserEx reports failure by returning false rather
     * than throwing, so the broadcast also fires when the save failed. The catch here covers only
     * the broadcast and a null user.
     */
    public static boolean saveUser(QliqUser user, boolean broadcast) {
        boolean isOk = false;
        try {
            isOk = saveUserEx( user, user.email );
            if (broadcast) {
                Intent intent = new Intent(USER_MODIFIED_BROADCAST);
                intent.putExtra(QLIQ_USER_ID_PARAM, user.qliqId);
                QliqApplication.sendLocalBroadcast(intent);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "saveUser error: " + e.getMessage());
        }
        return isOk;
    }

    /**
     * Unpaged form: a limit of 0 means no LIMIT clause is added.
     */
    public static Cursor getAllUsersEx(CharSequence filterString, int filter, boolean orderBySelectedFirst, String localListName) {
        return getAllUsersEx( filterString,filter, orderBySelectedFirst, localListName, 0, 0);
    }

    /**
     * Builds one SQL string for the chosen filter and returns a cursor already moved to its first
     * row, so callers should read the current row before stepping on. An empty result leaves the
     * cursor past the end, and the method returns null when the query throws before a cursor
     * exists. limit and offset take effect only when limit is positive.
     */
    private static Cursor getAllUsersEx(CharSequence filterString, int filter, boolean orderBySelectedFirst, String localListName, int limit, int offset) {
        Cursor cursor = null;
        try {
            long before = System.currentTimeMillis();

            // A non-null list name makes the selected flag mean local-list membership instead of
            // favorite, and supplies the query's one bind argument.
            boolean useLocalList = localListName != null;

            String whereFilter = "";
            int typeQliqUser = Contact.QliqContactType.QliqContactTypeQliqUser.toValue();
            // Every branch first drops deleted users. The presence filters then match a single
            // EstablishedPresenceStatus id, the pending filter matches status 'pending', and the
            // default also hides qliqstor, qliqdirect and service users.
            if( filter == FILTER_AVAILABLE ){
                whereFilter = " where (" + DB_TABLE_QLIQ_USER + ".status != 'deleted') " +
                        " and (" + DB_TABLE_QLIQ_USER + ".presence_status = " + Integer.toString(QliqUser.EstablishedPresenceStatus.ONLINE.getId()) + ") ";
            } else if (filter == FILTER_DND) {
                whereFilter = " where (" + DB_TABLE_QLIQ_USER + ".status != 'deleted') " +
                        " and (" + DB_TABLE_QLIQ_USER + ".presence_status = " + Integer.toString(QliqUser.EstablishedPresenceStatus.DO_NOT_DISTURB.getId()) + ") ";
            } else if (filter == FILTER_AWAY) {
                whereFilter = " where (" + DB_TABLE_QLIQ_USER + ".status != 'deleted') " +
                        " and (" + DB_TABLE_QLIQ_USER + ".presence_status = " + Integer.toString(QliqUser.EstablishedPresenceStatus.AWAY.getId()) + ") ";
            } else if (filter == FILTER_PENDING) {
                    whereFilter = " where (" + DB_TABLE_QLIQ_USER + ".status != 'deleted') " +
                            " and (" + DB_TABLE_QLIQ_USER + ".status = 'pending') ";
                    typeQliqUser = Contact.QliqContactType.QliqContactTypeQliqUser.toValue();
            } else {
                whereFilter = " where (" + DB_TABLE_QLIQ_USER + ".status != 'deleted') " +
                        " and (" + DB_TABLE_QLIQ_USER + ".status != 'qliqstor') and (" + DB_TABLE_QLIQ_USER + ".status != 'qliqdirect')" +
                        " and (" + DB_TABLE_QLIQ_USER + ".service != 1) ";
            }

            // Exclude my own user from the list
            String mee = getMyUserId();
            if (mee != null) {
                whereFilter += " and (" + DB_TABLE_QLIQ_USER + ".qliq_id <> '" + mee + "') ";
            }

            String whereFilterAndroid = "";
            // The same prefix is matched against "first last" and "last first", so either name can
            // be typed first. For example, "Ann S" matches Ann Smith through the first form and
            // "Smith A" through the second, and the text "O'B" is sent as 'O''B%'. A null or empty
            // filter adds no name condition.
            if (filterString != null && filterString.length() != 0) {
                // quotes are doubled so the text stays inside the SQL literal
                String filterText = filterString.toString().replace("'", "''");
                whereFilter +=  " and (" +
                        " ((" + DB_TABLE_QLIQ_USER + ".first_name || ' ' || " + DB_TABLE_QLIQ_USER + ".last_name) like '" + filterText + "%')" +
                        " or        " +
                        "((" + DB_TABLE_QLIQ_USER + ".last_name || ' ' || " + DB_TABLE_QLIQ_USER + ".first_name) like '" + filterText + "%')) ";
                whereFilterAndroid = " where (" +
                        " ((" + "address_book" + ".first_name || ' ' || " + "address_book" + ".last_name) like '" + filterText + "%')" +
                        " or        " +
                        "((" + "address_book" + ".last_name || ' ' || " + "address_book" + ".first_name) like '" + filterText + "%')) ";
            }

            // Every qliq row gets a select_qliq_user column. It is the constant 0 by default, and
            // otherwise the matching favorite's contact_id or 0. The local-list form below is
            // assigned after the favorites form, so it wins when both are requested.
            String orderBySelected = " , 0 " + FIELD_SELECTED_QLIQ_USER;
            if (orderBySelectedFirst) {
                orderBySelected = ", ifnull((select contact_id from favorite_contacts " +
                        "          where contact_id = " + DB_TABLE_QLIQ_USER + ".contact_id and contact_type = " + Integer.toString(typeQliqUser) + " limit 1),"
                        + " 0) "
                        + "" + FIELD_SELECTED_QLIQ_USER;
            }

            // This "?" is the only placeholder in the qliq query and is bound to localListName
            // through args.
            if (useLocalList) {
                orderBySelected = ", ifnull((select contact_id from contact_local_list " +
                        "join local_list          " +
                        "on (contact_id = " + DB_TABLE_QLIQ_USER + ".contact_id  and list_id = id and name = ?) limit 1), 0)" +
                        " " + FIELD_SELECTED_QLIQ_USER;
            }

            String query;
            // Address book rows come from address_book with their own name filter. whereFilter,
            // orderBySelected and the group column apply only to the qliq_user query.
            if (filter == FILTER_ANDROID) {
                query = "select " + ContactGroupDAO.getFieldsForAndroidUser(Contact.QliqContactType.QliqContactTypeAddressBookContact.toValue()) + " from address_book" +
                        whereFilterAndroid;

            } else {
                // The left join keeps users listed even when they have no contact row. The group
                // subquery takes one of the user's groups with limit 1 and no ordering, so which
                // group is returned is not fixed.
                query = " select " + ContactGroupDAO.getFieldsForQliqUser(typeQliqUser) + orderBySelected +
                        ", ( select b.name from user_group a join qliq_group b                           on (a.user_qliq_id =  " + DB_TABLE_QLIQ_USER + ".qliq_id" +
                        "                           and b.qliq_id = a.group_qliq_id) limit 1   ) " +
                        FIELD_GROUP_QLIQ_USER + " from " + DB_TABLE_QLIQ_USER + " left join contact on (" + DB_TABLE_QLIQ_USER + ".contact_id = contact.contact_id)" +
                        whereFilter;
            }

            // args stays null unless a local list is used, which matches the number of
            // placeholders in the qliq query.
            String args[] = null;
            if (useLocalList) {
                args = new String[] {localListName};
            }

            String limitStr = "";
            // For example, a limit of 20 with an offset of 40 appends " limit 20 offset 40",
            // returning rows 41 to 60 of the sorted result.
            if (limit > 0) {
                limitStr = " limit " + Integer.toString(limit) + " offset " + Integer.toString(offset);
            }

            if (filter == FILTER_ANDROID) {
                cursor = DbUtil.getReadableDatabase().rawQuery(query + ContactGroupDAO.getOrderForAndroidUser() + limitStr,args);
            } else {
                cursor = DbUtil.getReadableDatabase().rawQuery(query + ContactGroupDAO.getOrderForQliqUser()  + limitStr, args);
            }

            if( cursor!=null )
                cursor.moveToNext();
            Log.d(TAG, "getAllUsersEx query time: " + (System.currentTimeMillis() - before));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Looks up one user by qliq id and returns the cached current user without a query when the
     * ids match. Otherwise it reads the first matching row of v_qliq_user, with a constant type
     * column appended so cursorToFullQliqUser sets contactType. Returns null when no row matches
     * or the query fails, and any opened cursor is closed in finally.
     */
    public static QliqUser getUserWithId(final String qliqId) {
        if (mMyUser != null && TextUtils.equals(qliqId, mMyUser.qliqId)) {
            // no need to retrieve me from DB
            return mMyUser;
        }
        QliqUser user = null; Cursor cursor = null;
        try {
            String query = "select *, " + Integer.toString(Contact.QliqContactType.QliqContactTypeQliqUser.toValue()) +
                    " " + FIELD_TYPE_QLIQ_USER + " from " + DB_VIEW_QLIQ_USER + " WHERE qu_qliq_id = ?";
            cursor = DbUtil.getReadableDatabase().rawQuery(query, new String[]{qliqId});
            if (cursor.moveToFirst()) {
                user = cursorToFullQliqUser(cursor, "qu_");
            }
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
        }finally {
            if( cursor!=null )
                cursor.close();
        }
        return user;
    }


    /**
     * Reads at most two ids, so the cost does not grow with the table. The count includes deleted
     * users and the current user, and the result is false on failure.
     */
    public static boolean hasMoreThenOneUser() {
        boolean hasMoreThenOne = false;
        try {
            long startTime = System.currentTimeMillis();
            String query = "SELECT qliq_id FROM " +
                    DB_TABLE_QLIQ_USER + " LIMIT 2";
            Cursor cursor = DbUtil.getReadableDatabase().rawQuery( query, null);

            if (cursor.moveToNext()){
                hasMoreThenOne = (cursor.getCount() > 1);
            }

            cursor.close();
            Log.d(TAG, "hasMoreThenOneUser query time: " + (System.currentTimeMillis() - startTime));
        } catch (RuntimeException ex) {
            Log.e(TAG, "hasMoreThenOneUser failed:", ex);
        }
        return hasMoreThenOne;
    }


    /**
     * Maps a user to column values for saveUserEx. With a non-empty emailEx, contact_id holds the
     * raw subquery text, which saveUserEx splices into the SQL; with an empty one it holds the
     * numeric id. presence_status is left out when null. sync_status is always 0, so a saved row
     * does not match setAllOtherUserStatusAsDeleted until setSyncStatus(1) runs again.
     */
    private static ContentValues userToArgs(QliqUser user, String emailEx) {
        ContentValues args = new ContentValues();

        args.put("qliq_id", user.qliqId);
        if (TextUtils.isEmpty(emailEx)) {
            args.put("contact_id", user.contactId);
        } else {
            args.put("contact_id", "(select contact_id from contact where email = ?)");
        }
        args.put("npi", user.npi);
        args.put("credentials", user.credentials);
        args.put("profession", user.profession);
        args.put("taxonomy_code", user.taxonomyCode);

        args.put("status", user.status);
        if (user.establishedPresenceStatus != null)
            args.put("presence_status", user.establishedPresenceStatus.getId());
        args.put("presence_message", user.establishedPresenceMessage);
        args.put("forwarding_qliq_id", user.establishedForwardingQliqId);
        args.put("avatar_url", user.avatarUrl);

        args.put("mobile", user.mobile);
        args.put("email", user.email);

        args.put("first_name", user.firstName);
        args.put("middle_name", user.middleName);
        args.put("last_name", user.lastName);

        args.put("pager_info", user.pagerInfo);
        args.put("is_pager_only_user", user.isPagerUser ? 1:0);
        args.put("service", user.service ? 1:0);
        args.put("sync_status", 0);

        return args;
    }

    /**
     * Reads an address_book row by position, so the order must match the fields used for that
     * query in getAllUsersEx: 0 id, 1 first name, 2 last name, 3 mobile, 4 phone, 5 email, 6
     * avatar. Column 0 fills both qliqId, as text, and contactId, as an int, and contactType is
     * always the address-book type.
     */
    public static QliqUser cursorToAndroidUser(Cursor cursor) {
        QliqUser user = new QliqUser();
        user.qliqId = cursor.getString(0);
        user.contactId = cursor.getInt(0);
        user.firstName = cursor.getString(1);
        user.lastName = cursor.getString(2);
        user.mobile = cursor.getString(3);
        user.phone = cursor.getString(4);
        user.email = cursor.getString(5);
        user.avatarUrl = cursor.getString(6);
        user.contactType = Contact.QliqContactType.QliqContactTypeAddressBookContact;
        return user;
    }

    /**
     * Positional reader for a short user row. Indexes 10 and 11 are skipped and 12 holds the
     * contact type, so any change to the column order of the producing query must be made here
     * too. The pager and service flags count as true for any positive value.
     */
    public static QliqUser cursorToSummaryQliqUser(Cursor cursor) {
        QliqUser user = new QliqUser();
        user.qliqId = cursor.getString(0);
        user.contactId = cursor.getLong(1);
        user.profession = cursor.getString(2);

        user.credentials = cursor.getString(3);
        user.firstName = cursor.getString(4);
        user.lastName = cursor.getString(5);
        user.status = cursor.getString(6);

        user.avatarUrl = cursor.getString(7);

        user.establishedPresenceMessage = cursor.getString(8);
        user.establishedPresenceStatus = QliqUser.EstablishedPresenceStatus.fromId(cursor.getInt(9));

        user.contactType = Contact.QliqContactType.fromValue(cursor.getInt(12));

        user.pagerInfo = cursor.getString(13);
        user.isPagerUser = cursor.getInt(14) > 0;
        user.service = cursor.getInt(15) > 0;

        return user;
    }

    /**
     * Builds a full user from named columns, each named as prefix plus column, for example
     * "qu_status" with prefix "qu_". Columns read with getColumnIndexOrThrow are required, and a
     * cursor without one throws IllegalArgumentException. Optional columns are read only when
     * getColumnIndex finds them; otherwise the field keeps its default. Name, email, address and
     * phone fields come from the same row through cursorToContact.
     */
    public static QliqUser cursorToFullQliqUser(Cursor cursor, String prefix) {
        QliqUser user = new QliqUser();
        user.qliqId = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "qliq_id"));
        user.contactId = cursor.getLong(cursor.getColumnIndexOrThrow(prefix + "contact_id"));

        int colInd = cursor.getColumnIndex(prefix + "sip_uri");
        if (colInd != -1) {
            user.sipUri = cursor.getString(colInd);
        }
         colInd = cursor.getColumnIndex(prefix + "public_key");
        if (colInd != -1) {
            user.publicKey = cursor.getString(colInd);
        }
        colInd = cursor.getColumnIndex( prefix + "npi" );
        if (colInd != -1) {
            user.npi = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "npi"));
        }
        user.credentials = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "credentials"));
        user.profession = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "profession"));

        colInd = cursor.getColumnIndex( prefix + "taxonomy_code" );
        if (colInd != -1) {
            user.taxonomyCode = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "taxonomy_code"));
        }

        user.avatarUrl = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "avatar_url"));

        user.status = cursor.getString(cursor.getColumnIndexOrThrow( prefix + "status"));

        user.establishedPresenceStatus = QliqUser.EstablishedPresenceStatus.fromId(
                cursor.getInt(cursor.getColumnIndexOrThrow(prefix + "presence_status")));
        user.establishedPresenceMessage = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "presence_message"));

        colInd = cursor.getColumnIndex(prefix + "forwarding_qliq_id");
        if (colInd != -1) {
            user.establishedForwardingQliqId = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "forwarding_qliq_id"));
        }

        user.pagerInfo = cursor.getString( cursor.getColumnIndexOrThrow( prefix + "pager_info"));
        user.isPagerUser = cursor.getInt(cursor.getColumnIndexOrThrow(prefix + "is_pager_only_user")) > 0;
        user.service = cursor.getInt(cursor.getColumnIndexOrThrow(prefix + "service")) > 0;

        // cursorToContact always returns a new object, so this block always runs and overwrites
        // same-named user fields. nameDescription example: last "Smith", first "Ann" and
        // credentials "MD" give "Smith, Ann MD", and without credentials "Smith, Ann". A null name
        // is concatenated as the text "null".
        Contact contact = cursorToContact(cursor, prefix);
        if (contact != null) {
            // set the fields that are common for both Contact and User to User fields
            user.email = contact.email;
            user.firstName = contact.firstName;
            user.middleName = contact.middleName;
            user.lastName = contact.lastName;
            user.address = contact.address;
            user.city = contact.city;
            user.state = contact.state;
            user.zip = contact.zip;
            user.mobile = contact.mobile;
            user.phone = contact.phone;
            user.fax = contact.fax;

            String nameDescription;
            if (user.credentials != null && user.credentials.length() > 0) {
                nameDescription = user.lastName + ", " + user.firstName + " " + user.credentials;
            } else {
                nameDescription = user.lastName + ", " + user.firstName;
            }
            user.nameDescription = nameDescription;

            user.simpleName = user.firstName + " " + user.lastName;

            // These three columns are read without the prefix because they are aliases added by
            // the queries. getUserWithEmail adds no type_qliq_user column of its own.
            colInd = cursor.getColumnIndex(FIELD_TYPE_QLIQ_USER);
            if (colInd != -1) {
                user.contactType = Contact.QliqContactType.fromValue(cursor.getInt(colInd));
            }

            colInd = cursor.getColumnIndex(FIELD_SELECTED_QLIQ_USER);
            if (colInd != -1) {
                user.selected = cursor.getInt(colInd) != 0;
            }

            colInd = cursor.getColumnIndex(FIELD_GROUP_QLIQ_USER);
            if (colInd != -1) {
                user.groupName = cursor.getString(colInd);
            }
        }

        return user;
    }

    /**
     * Sorted, with no dummy row, so an empty list returns null.
     */
    public static MatrixCursor getQliqUsersToCursor(List<IRecipient> matrixUsers){
       return getQliqUsersToCursor(matrixUsers, true, false);
    }

    /**
     * Lays users and groups out in one 29-column MatrixCursor whose positions are what
     * cursorToMatrixUser and cursorToMatrixGroup read. Returns null for an empty list unless a
     * dummy row is requested. Sorting happens in place, so the caller's list order changes.
     * Elements that are neither QliqUser nor QliqGroup get no row.
     */
    public static MatrixCursor getQliqUsersToCursor(List<IRecipient> matrixUsers, boolean sort, boolean addDummyZeroRow){

        if (matrixUsers.size() == 0 && !addDummyZeroRow)
            return null;

        if( sort ) {
            Collections.sort(matrixUsers, sRecipientComparator);
        }

        // Column positions are fixed: 1 qliq_id, 2 contact_id, 9 presence_status, 19
        // type_qliq_user, and 20 to 28 the group fields. The readers use these numbers, so
        // inserting a column shifts all of them.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id",
                "qliq_id",
                "contact_id",
                "contact_id1",
                "npi",
                "credentials",
                "taxonomy_code",
                "avatar_url",
                "status",
                "presence_status",
                "presence_message",
                "forwarding_qliq_id",
                "profession",
                "qu_matrix_cursor",
                "email",
                "first_name",
                "middle_name",
                "last_name",
                "mobile",
                "type_qliq_user",
                "parent_qliq_id",
                "name",
                "acronym",
                "open_membership",
                "belongs",
                "can_broadcast",
                "can_message",
                "deleted",
                "parent_acronym"
        });

        // The dummy row has _id "0" and contact_id "-1". Since -1 is non-zero,
        // cursorToMatrixIRecipient reads it back as a user, and because -1 is below 45000 it is
        // flagged as a qliq user.
        if( addDummyZeroRow ){
            matrixCursor.addRow(new String[]{"0",
                    "-1",
                    "-1",
                    "-1",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    "0",
                    null,
                    null,
                    null,
                    null,
                    null,
                    Integer.toString(Contact.QliqContactType.QliqContactTypeQliqUser.toValue()),
                    null,
                    null ,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null});
        }

        for (IRecipient matrixUser : matrixUsers){
            if (matrixUser instanceof QliqUser) {
                QliqUser user = (QliqUser) matrixUser;
                // A null presence status is written as "0", and a null contact type falls back to
                // the qliq user type, so these columns are never null for user rows.
                String[] row = new String[]{
                        user.qliqId,                 //_id
                        user.qliqId,                 //qliq_id
                        Long.toString(user.contactId),
                        Long.toString(user.contactId),
                        user.npi,
                        user.credentials,
                        user.taxonomyCode,
                        user.avatarUrl,
                        user.status,
                        user.establishedPresenceStatus != null ? Integer.toString(user.establishedPresenceStatus.getId()) : "0",
                        user.establishedPresenceMessage,
                        user.establishedForwardingQliqId,
                        user.profession,
                        "0",
                        user.email,
                        user.firstName,
                        user.middleName,
                        user.lastName,
                        user.mobile,
                        Integer.toString(user.contactType != null ?
                                user.contactType.toValue() :
                                Contact.QliqContactType.QliqContactTypeQliqUser.toValue()),
                        null,
                        null ,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null };
                matrixCursor.addRow(row);
                continue;
            }

            if (matrixUser instanceof QliqGroup) {
                QliqGroup group = (QliqGroup) matrixUser;
                // Group rows leave contact_id null, which MatrixCursor.getLong returns as 0;
                // cursorToMatrixIRecipient uses that 0 to tell groups from users. Flags are stored
                // as "1" or "0" through getValue.
                String[] row = new String[]{
                        group.qliqId,     //_id
                        group.qliqId,     //qliq_id
                        null, //contact_id
                        null, //contact_id1
                        group.npi,
                        null, //credentials
                        group.taxonomyCode,
                        null, //avatar_url
                        null, //status
                        null, //presence_status
                        null, //presence_message
                        null, //forwarding_qliq_id
                        null, //profession
                        "0",  //qu_matrix_cursor
                        null, //email
                        null, //first_name
                        null, //middle_name
                        null, //last_name
                        null, //mobile
                        null, //type_qliq_user
                        group.parentQliqId, //parent_qliq_id
                        group.name, //name
                        group.acronym, //acronym
                        getValue(group.openMembership), //open_membership
                        getValue(group.belongs),        //belongs
                        getValue(group.canBroadcast),   //can_broadcast
                        getValue(group.canMessage),     //can_message
                        getValue(group.isDeleted),      //deleted
                        group.acronym};                //parent_acronym
                matrixCursor.addRow(row);
            }
        }
        return matrixCursor;
    }

    /**
     * Reads a user back from the layout built by getQliqUsersToCursor, by fixed position.
     * middle_name at index 16 is not read, so it stays unset. Example: contact id 120 gives
     * isQliqUsers true, and 45000 gives false.
     */
    public static QliqUser cursorToMatrixUser(Cursor cursor){
        QliqUser matrixUser = new QliqUser();

        matrixUser.qliqId = cursor.getString(1);
        matrixUser.contactId = cursor.getLong(2);
        matrixUser.profession = cursor.getString(12);
        matrixUser.credentials = cursor.getString(5);

        matrixUser.mobile = cursor.getString(18);
        matrixUser.npi = cursor.getString(4);
        matrixUser.taxonomyCode = cursor.getString(6);

        matrixUser.status = cursor.getString(8);
        matrixUser.avatarUrl = cursor.getString(7);

        matrixUser.establishedPresenceMessage = cursor.getString(10);
        matrixUser.establishedPresenceStatus = QliqUser.EstablishedPresenceStatus.fromId(cursor.getInt(9));
        matrixUser.establishedForwardingQliqId = cursor.getString(11);

        matrixUser.email = cursor.getString(14);
        matrixUser.firstName = cursor.getString(15);

        matrixUser.lastName = cursor.getString(17);
        matrixUser.mobile = cursor.getString(18);


        matrixUser.contactType = Contact.QliqContactType.fromValue(cursor.getInt(19));
        // contact ids from 45000 up are not treated as qliq users
        matrixUser.isQliqUsers = matrixUser.contactId < 45000L ;
        return matrixUser;
    }

    /**
     * Reads a group from the same layout. Flags at 23 to 27 count as true only when exactly 1,
     * which matches what getValue writes.
     */
    private static QliqGroup cursorToMatrixGroup(Cursor cursor){
        QliqGroup matrixGroup = new QliqGroup();

        matrixGroup.qliqId = cursor.getString(1);

        matrixGroup.npi = cursor.getString(4);
        matrixGroup.taxonomyCode = cursor.getString(6);

        matrixGroup.parentQliqId = cursor.getString(20);
        matrixGroup.name = cursor.getString(21);
        matrixGroup.acronym = cursor.getString(22);
        matrixGroup.openMembership = cursor.getInt(23)==1;
        matrixGroup.belongs = cursor.getInt(24)==1;
        matrixGroup.canBroadcast = cursor.getInt(25)==1;
        matrixGroup.canMessage = cursor.getInt(26)==1;
        matrixGroup.isDeleted = cursor.getInt(27)==1;

        return matrixGroup;
    }

    /**
     * Picks the reader by contact_id at index 2: non-zero means a user row, and 0, including a
     * null read as 0, means a group row.
     */
    public static IRecipient cursorToMatrixIRecipient(Cursor cursor){
        IRecipient iRecipient;
        if (cursor.getLong(2) != 0) {
            iRecipient = cursorToMatrixUser(cursor);
        }else{
            iRecipient = cursorToMatrixGroup(cursor);
        }
        return  iRecipient ;
    }
    /**
     * Orders recipients for getQliqUsersToCursor: nulls go after all non-null entries, and the
     * rest compare by first name, last name, mobile and email through
     * Contact.nullSafeStringComparator. Both sides are cast to Contact, so every element being
     * sorted must be a Contact or the sort throws ClassCastException.
     */
    private static Comparator<IRecipient> sRecipientComparator = new Comparator<IRecipient>() {
        public int compare(IRecipient iRecipient1, IRecipient iRecipient2) {
            if (iRecipient1 == null) {
                return iRecipient2 == null ? 0 : 1;
            } else if (iRecipient2 == null) {
                return -1;
            }
            int cmp;

            Contact contact1 = (Contact) iRecipient1;
            Contact contact2 = (Contact) iRecipient2;


            cmp = Contact.nullSafeStringComparator(contact1.firstName, contact2.firstName);
            if (cmp != 0) {
                return cmp;
            }
            cmp = Contact.nullSafeStringComparator(contact1.lastName, contact2.lastName);
            if (cmp != 0) {
                return cmp;
            }

            cmp = Contact.nullSafeStringComparator(contact1.mobile, contact2.mobile);
            if (cmp != 0) {
                return cmp;
            }
            return Contact.nullSafeStringComparator(contact1.email, contact2.email);
        }
    };

    /**
     * Builds the contact part of a full user row with the same prefix rules. contact_id and the
     * first and last names are required, and the rest are optional. The names are also combined as
     * "Last, First" and "First Last".
     */
    private static Contact cursorToContact(Cursor cursor, String prefix) {
        Contact contact = new Contact();

        contact.contactId = cursor.getInt(cursor.getColumnIndexOrThrow(prefix + "contact_id"));
        int colInd = cursor.getColumnIndex(prefix + "email");
        if (colInd != -1) {
            contact.email = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "email"));
        }
        contact.firstName = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "first_name"));
        colInd = cursor.getColumnIndex(prefix + "middle_name");
        if (colInd != -1) {
            contact.middleName = cursor.getString(colInd);
        }
        contact.lastName = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "last_name"));

        colInd = cursor.getColumnIndex(prefix + "address");
        if (colInd != -1) {
            contact.address = cursor.getString(colInd);
        }
        colInd = cursor.getColumnIndex(prefix + "city");
        if (colInd != -1) {
            contact.city = cursor.getString(colInd);
        }
        colInd = cursor.getColumnIndex(prefix + "state");
        if (colInd != -1) {
            contact.state = cursor.getString(colInd);
        }
        colInd = cursor.getColumnIndex(prefix + "zip");
        if (colInd != -1) {
            contact.zip = cursor.getString(colInd);
        }
        colInd = cursor.getColumnIndex(prefix + "mobile");
        if (colInd != -1) {
            contact.mobile = cursor.getString(cursor.getColumnIndexOrThrow(prefix + "mobile"));
        }
        colInd = cursor.getColumnIndex(prefix + "phone");
        if (colInd != -1) {
            contact.phone = cursor.getString(colInd);
        }
        colInd = cursor.getColumnIndex(prefix + "fax");
        if (colInd != -1) {
            contact.fax = cursor.getString(colInd);
        }

        contact.nameDescription = contact.nameDescription = contact.lastName + ", " + contact.firstName;

        contact.simpleName = contact.firstName + " " + contact.lastName;

        return contact;
    }

    /**
     * Works like getUserWithId but matches qu_contact_id and never checks the cached current user.
     * Returns the first match, or null.
     */
    public static QliqUser getUserWithContactId(final long contactId) {
        QliqUser user = null; Cursor cursor = null;
        try {
            long before = System.currentTimeMillis();
            String query = "select *, " + Integer.toString(Contact.QliqContactType.QliqContactTypeQliqUser.toValue()) +
                    " " + FIELD_TYPE_QLIQ_USER + " from " + DB_VIEW_QLIQ_USER + " WHERE " +
                    "qu_contact_id = ?";
                    cursor = DbUtil.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(contactId)});
                    if (cursor.moveToFirst()) {
                        user = cursorToFullQliqUser(cursor, "qu_");
                    }
                Log.d(TAG, "getUserWithContactId query time: " + (System.currentTimeMillis() - before));
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
        }finally {
            if( cursor!=null )
                cursor.close();
        }
        return user;
    }
    /**
     * Matches qu_email and, unlike the other lookups, appends no type column. Returns the first
     * match, or null when none matches or the query fails.
     */
    public static QliqUser getUserWithEmail(final String email) {
        QliqUser user = null; Cursor cursor = null;
        try {
            String query = "select * from " + DB_VIEW_QLIQ_USER + " WHERE " +
                    "qu_email = ?";
                    cursor = DbUtil.getReadableDatabase().rawQuery(query, new String[]{email});
                    if (cursor.moveToFirst()) {
                        user = cursorToFullQliqUser(cursor, "qu_");
                    }
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
        }finally {
            if( cursor!=null )
                cursor.close();
        }
        return user;
    }
    /**
     * Marks as deleted every row whose sync_status is 1, then broadcasts without an id. saveUserEx
     * writes sync_status 0, so a caller can run setSyncStatus(1), save the users it still has, and
     * then call this to mark only the rows not saved in between. Exceptions are not caught here.
     */
    public static void setAllOtherUserStatusAsDeleted(){
        IDbAdapter db = DbUtil.getWritableDatabase();
        String sql = "UPDATE " + DB_TABLE_QLIQ_USER +
                " SET status = 'deleted'" +
                " WHERE sync_status = " + 1;
        db.execSQL(sql);
        Intent intent = new Intent(USER_MODIFIED_BROADCAST);
        QliqApplication.sendLocalBroadcast(intent);
    }
    /**
     * Sets sync_status on every row at once; only a value of 0 triggers the broadcast.
     */
    public static void setSyncStatus(int syncStatus){
        IDbAdapter db = DbUtil.getWritableDatabase();
        String sql = "UPDATE " + DB_TABLE_QLIQ_USER +
                " SET sync_status = ?";
        db.execSQL(sql, new String[]{String.valueOf(syncStatus)});
        if( syncStatus == 0 ) {
            Intent intent = new Intent(USER_MODIFIED_BROADCAST);
            QliqApplication.sendLocalBroadcast(intent);
        }
    }
    /**
     * Removes the row outright, unlike the status updates, and broadcasts only when a row was
     * removed. Returns false when nothing matches or on error.
     */
    public static boolean deleteUser(String userId) {
        boolean result = false;
        try {
            long before = System.currentTimeMillis();
            result = DbUtil.getWritableDatabase().delete(DB_TABLE_QLIQ_USER,
                    "qliq_id = ?", new String[] {userId}) > 0;
            if (result) {
                Intent intent = new Intent(USER_MODIFIED_BROADCAST);
                QliqApplication.sendLocalBroadcast(intent);
            }
            Log.d(TAG, "deleteUser query time: " + (System.currentTimeMillis() - before));
        } catch (RuntimeException e) {
            Log.e(TAG, "deleteUser failed:", e);
        }
        return result;
    }

    //Mark users belonging only to this group as deleted
    static void setUsersBelongingToThisGroupOnlyStatusAsDeleted(String groupId){
        try {
            long startTime = System.currentTimeMillis();
            // Marks as deleted each user who is in groupId and in no other group, skipping
            // qliqstor and already-deleted users. Example: when G is passed, a user in G and H
            // keeps their status and a user only in G is marked. Users with no user_group rows are
            // not touched.
            String query = "UPDATE " + DB_TABLE_QLIQ_USER + " SET status = 'deleted' WHERE " +
                    "(status != 'deleted' AND status != 'qliqstor') AND " +

                    " qliq_id     IN (SELECT DISTINCT user_qliq_id" +
                    " FROM user_group" +
                    " WHERE group_qliq_id = ?) AND " +

                    " qliq_id NOT IN (SELECT DISTINCT user_qliq_id" +
                    " FROM user_group" +
                    " WHERE group_qliq_id != ?)";

            // rawQuery only prepares the statement, and the UPDATE runs when the cursor is first
            // stepped, so moveToFirst is needed before close.
            Cursor c = DbUtil.getWritableDatabase().rawQuery(query, new String[]{groupId, groupId});
            if (c != null) {
                c.moveToFirst();
                c.close();
            }

            Log.d(TAG, "setUsersBelongingToThisGroupOnlyStatusAsDeleted query time: " +
                    (System.currentTimeMillis() - startTime));
        } catch (RuntimeException e) {
            Log.e(TAG, "setUsersBelongingToThisGroupOnlyStatusAsDeleted failed:", e);
        }
    }

    public static void updateStatusAsDeletedForUsersWithoutSharedGroups( String myQliqId ){
        try {
            long startTime = System.currentTimeMillis();
            String query =
                    "UPDATE " + DB_TABLE_QLIQ_USER + " SET status = 'deleted' " +
                            " WHERE (status != 'deleted' AND status != 'qliqstor') AND " +
                            "qliq_id IN (" +
                                "SELECT DISTINCT user_qliq_id" +
                                " FROM user_group" +
                                " WHERE group_qliq_id NOT IN (" +
                                    "SELECT group_qliq_id FROM user_group" +
                                " WHERE user_qliq_id = ?" +
                                ") AND user_qliq_id NOT IN (" +
                                    "SELECT DISTINCT user_qliq_id" +
                                " FROM user_group" +
                                " WHERE group_qliq_id     IN (" +
                                    "SELECT group_qliq_id FROM user_group" +
                                " WHERE user_qliq_id = ?" +
                                ")" +
                            "))";

            Cursor c = DbUtil.getWritableDatabase().rawQuery(query, new String[]{myQliqId, myQliqId});
            if (c != null) {
                c.moveToFirst();
                c.close();
            }

            Log.d(TAG, "updateStatusAsDeletedForUsersWithoutSharedGroups query time: " +
                    (System.currentTimeMillis() - startTime));
        } catch (RuntimeException e) {
            Log.e(TAG, "updateStatusAsDeletedForUsersWithoutSharedGroups failed:", e);
        }
    }

    /**
     * String form of the group flags in the matrix cursor; cursorToMatrixGroup reads them back
     * with == 1.
     */
    public static String getValue(boolean value){
        return value ? "1" : "0";
    }
}
