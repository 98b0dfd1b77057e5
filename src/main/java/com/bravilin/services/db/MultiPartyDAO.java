/*
 * Stores multiparty groups in the multiparty table and their members in multiparty_participants,
 * keyed by the group's qliq id. saveMultiParty chooses insert or update by probing for an existing
 * row. Both paths write the group row, pass the group to SipContactDAO.save, then replace the
 * member rows: they delete every row for that group id and insert one row per participant. Reads
 * join multiparty with sip_contact on contact_qliq_id to fill the SIP and key fields, then load
 * participants with a second query. Deletes act on one table at a time, so group rows and member
 * rows are removed by separate calls.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravilin.models.qliqconnect.MultiParty;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.utils.Log;

import java.util.ArrayList;

public class MultiPartyDAO {
    private static final String TAG = MultiPartyDAO.class.getSimpleName();

    private static final String DB_TABLE_MULTIPARTY = "multiparty";
    private static final String DB_TABLE_MULTIPARTY_PARTICIPANTS = "multiparty_participants";

    /**
     * Upsert by qliq id: the existence probe alone decides the path, so a stored id always goes
     * through the update path. The returned flag comes from whichever path runs.
     */
    public static boolean saveMultiParty(MultiParty multiParty) {
        return isMultiParty(multiParty) ? updateMultiParty(multiParty): createMultiParty(multiParty);
    }

    private static boolean isMultiParty(MultiParty multiParty) {
        return DbUtil.exists("SELECT " + Column.QLIQ_ID + " FROM " + DB_TABLE_MULTIPARTY + " WHERE " + Column.QLIQ_ID + " = ? LIMIT 1", multiParty.qliqId);
    }

    /**
     * The flag is overwritten at each step, so the value returned is the outcome of the last
     * participant insert, or of the member delete when the participant list is empty.
     */
    private static boolean createMultiParty(MultiParty multiParty) {
        boolean result;
        ContentValues args = multiPartyToArgs(multiParty);
        long rowId = DbUtil.getWritableDatabase().insert(DB_TABLE_MULTIPARTY, null, args);
        result = rowId > -1;

        if (result) {
            // Clears member rows left under this id before re-inserting, so repeated saves do not
            // pile up duplicate participants.
            result = DbUtil.getWritableDatabase().delete(DB_TABLE_MULTIPARTY_PARTICIPANTS, MultiPartyParticipantColumn.MULTIPARTY_QLIQ_ID + " = ?", new String[]{multiParty.qliqId}) > 0;
            // Written before the member rows. getMultiParty inner-joins sip_contact, so a group
            // with no sip_contact row sharing its qliq id is not returned by it.
            SipContactDAO.save(multiParty);
            for (MultiParty.Participant participant : multiParty.participants) {
                ContentValues values = new ContentValues();
                values.put(MultiPartyParticipantColumn.MULTIPARTY_QLIQ_ID, multiParty.qliqId);
                values.put(MultiPartyParticipantColumn.PARTICIPANT_QLIQ_ID, participant.qliqId);
                values.put(MultiPartyParticipantColumn.PARTICIPANT_ROLE, participant.role);
                rowId = DbUtil.getWritableDatabase().insert(DB_TABLE_MULTIPARTY_PARTICIPANTS, null, values);
                result = rowId > -1;
            }
        }

        return result;
    }

    /**
     * The update's row count is not checked, so the sip contact and member rows are written even
     * when no group row matched. The returned flag follows the same last-step rule as
     * createMultiParty.
     */
    public static boolean updateMultiParty(MultiParty multiParty) {
        boolean result = false;
        ContentValues args = multiPartyToArgs(multiParty);
        DbUtil.getWritableDatabase().update(DB_TABLE_MULTIPARTY, args, Column.QLIQ_ID + " = ?", new String[]{multiParty.qliqId});
        SipContactDAO.save(multiParty);
        result = DbUtil.getWritableDatabase().delete(DB_TABLE_MULTIPARTY_PARTICIPANTS, MultiPartyParticipantColumn.MULTIPARTY_QLIQ_ID + " = ?", new String[]{multiParty.qliqId}) > 0;
        for (MultiParty.Participant participant : multiParty.participants) {
            ContentValues values = new ContentValues();
            values.put(MultiPartyParticipantColumn.MULTIPARTY_QLIQ_ID, multiParty.qliqId);
            values.put(MultiPartyParticipantColumn.PARTICIPANT_QLIQ_ID, participant.qliqId);
            values.put(MultiPartyParticipantColumn.PARTICIPANT_ROLE, participant.role);
            long rowId = DbUtil.getWritableDatabase().insert(DB_TABLE_MULTIPARTY_PARTICIPANTS, null, values);
            result = rowId > -1;
        }
        return result;
    }

    /**
     * Returns true as soon as one member resolves to a stored user whose status is not the literal
     * "deleted". Members with no user row are skipped, so an empty member list, or one whose
     * members are all unknown, gives false.
     */
    public static boolean hasNonDeletedParticipants(String multiPartyQliqId) {
        for (MultiParty.Participant participant: getParticipanstOfMultiParty(multiPartyQliqId)) {
            QliqUser user = QliqUserDAO.getUserWithId(participant.qliqId);
            if (user != null && !TextUtils.equals("deleted", user.status))
                return true;
        }

        return false;
    }

    /**
     * Reads the member rows of one group in query order. On a query or column error it logs and
     * returns the rows collected so far, possibly an empty list, never null.
     */
    public static ArrayList<MultiParty.Participant> getParticipanstOfMultiParty(String multiPartyQliqId) {
        ArrayList<MultiParty.Participant>  result = new ArrayList<MultiParty.Participant>();
        try {
            Cursor c = DbUtil.getWritableDatabase().query(DB_TABLE_MULTIPARTY_PARTICIPANTS,
                    allParticipantColumns, MultiPartyParticipantColumn.MULTIPARTY_QLIQ_ID + "=?",
                    new String[]{ multiPartyQliqId }, null, null, null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    MultiParty.Participant participant = new MultiParty.Participant();
                    participant.qliqId = c.getString(c.getColumnIndexOrThrow(MultiPartyParticipantColumn.PARTICIPANT_QLIQ_ID));
                    participant.role = c.getString(c.getColumnIndexOrThrow(MultiPartyParticipantColumn.PARTICIPANT_ROLE));
                    result.add(participant);
                    c.moveToNext();
                }
            }
            c.close();
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot get participants for multiparty qliq_id: " + multiPartyQliqId +
                    ": " + e.getMessage());
        }
        return result;
    }



    /**
     * Returns null when no row matches or the query fails. Because of the inner join, a group is
     * found only when a sip_contact row has the same qliq id. Participants are loaded by a
     * separate query once the first row is read.
     */
    public static MultiParty getMultiParty(String multiPartyQliqId) {
        MultiParty result = null;
        try {
            Cursor c = DbUtil.getReadableDatabase().rawQuery(
                    "SELECT " + Column.QLIQ_ID + ", name, " +
                    MultiPartyColumn.IS_OWNER + ", " +
                    "sip_uri, " +
                    "private_key, " +
                    "public_key, " +
                    "can_message " +
                    "FROM " + DB_TABLE_MULTIPARTY + " INNER JOIN sip_contact" +
                    " ON sip_contact.contact_qliq_id = " +
                    DB_TABLE_MULTIPARTY + "." + MultiPartyColumn.QLIQ_ID +
                    " WHERE " + Column.QLIQ_ID + " = ?",
                    new String[]{multiPartyQliqId});
            if (c.moveToFirst()) {
                result = cursorToMutliParty(c);
                result.participants = getParticipanstOfMultiParty(multiPartyQliqId);
            }
            c.close();
        } catch (RuntimeException e) {
            Log.e(TAG, "MULTIPARTY SELECT FAILED "+e.getMessage());
        }
        return result;
    }

    /**
     * Maps only the columns of the multiparty table; sip_uri and the keys reach storage through
     * SipContactDAO.save instead. can_message is written as 1 or 0, which matches the == 1 test on
     * read.
     */
    public static ContentValues multiPartyToArgs(MultiParty multiParty) {
        ContentValues result = new ContentValues();
        result.put(Column.QLIQ_ID, multiParty.qliqId);
        result.put("name", multiParty.name);
        result.put(MultiPartyColumn.IS_OWNER, multiParty.isOwner);
        result.put("can_message", multiParty.canMessage ? 1 : 0);
        return result;
    }

    /**
     * Expects a cursor positioned on a row that carries all seven selected columns.
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing one, which the caller
     * catches as a RuntimeException. is_owner treats any positive value as true, while can_message
     * is true only for exactly 1.
     */
    private static MultiParty cursorToMutliParty(final Cursor cursor) {
        MultiParty result = new MultiParty();
        result.qliqId     = cursor.getString(cursor.getColumnIndexOrThrow(Column.QLIQ_ID));
        result.name       = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        result.isOwner    = cursor.getInt  (cursor.getColumnIndexOrThrow(MultiPartyColumn.IS_OWNER))>0;
        result.sipUri     = cursor.getString(cursor.getColumnIndexOrThrow("sip_uri"));
        result.privateKey = cursor.getString(cursor.getColumnIndexOrThrow("private_key"));
        result.publicKey  = cursor.getString(cursor.getColumnIndexOrThrow("public_key"));
        result.canMessage = cursor.getInt(cursor.getColumnIndexOrThrow("can_message")) == 1;
        return result;
    }

    /**
     * Removes a user from every group in one statement and returns true when at least one
     * membership row went. Group rows stay, even if this leaves them with no members.
     */
    public static boolean deleteFromMultiPartyByUserId(String deletedUserId) {
        return DbUtil.getWritableDatabase().delete(
                DB_TABLE_MULTIPARTY_PARTICIPANTS,
                MultiPartyParticipantColumn.PARTICIPANT_QLIQ_ID + " = ?",
                new String[]{ deletedUserId}) > 0;
    }

    public static boolean delete(String qliqId) {
        int rows = DbUtil.getWritableDatabase().delete(
                DB_TABLE_MULTIPARTY,
                Column.QLIQ_ID + " = ?",
                new String[]{qliqId});
        // The result is true when the party row was removed. Member rows of the party are not
        // touched.
        return rows > 0;
    }

    public static boolean deleteAll() {
        // Passing "1" as the where clause makes delete return the number of removed rows.
        // multiparty_participants is left as it is.
        return DbUtil.getWritableDatabase().delete(DB_TABLE_MULTIPARTY, "1", null) > 0;
    }

    /**
     * Returns up to four display names, in query order, for members that have a v_qliq_user row;
     * unused slots stay null. The array is allocated after the query runs: a null cursor gives
     * four nulls, while a query failure, which the catch logs, returns null.
     */
    public static String[] getParticipantsNames(String multiPartyQliqId) {
        String[] result = null;
        try {
            long startTs = System.currentTimeMillis();
            Cursor c = DbUtil.getReadableDatabase().rawQuery("select * from "+MultiPartyParticipantColumn.TABLE_NAME + " a "+
                            " join v_qliq_user b" +
                            " on (a."+MultiPartyParticipantColumn.PARTICIPANT_QLIQ_ID+" = b.qu_qliq_id)" +
                            " where " + MultiPartyParticipantColumn.MULTIPARTY_QLIQ_ID + " = ?" +
                            " limit 4",new String[]{multiPartyQliqId});

            result = new String[4];
            if (c != null) {
                if (c.moveToFirst()) {
                    int i = 0;
                    do {
                        // Matches the SQL limit of 4 and keeps the index inside the four-slot
                        // array.
                        if (i > 3) break;
                            // Builds the user from the joined columns that carry the qu_ prefix.
                            QliqUser user = QliqUserDAO.cursorToFullQliqUser(c,"qu_");
                            result[i] = user.getDisplayName();
                            i++;
                    } while (c.moveToNext());
                }
                c.close();
            }
            Log.d(TAG, "getArrayParticipantsNames query time: " + (System.currentTimeMillis() - startTs));
        } catch (RuntimeException e) {
            Log.e(TAG, "getArrayParticipantsNames FAILED "+e.getMessage());
        }
        return result;
    }


    /**
     * Projection for getParticipanstOfMultiParty; the names resolve through Column, which inherits
     * the participant column constants.
     */
    private static final String[] allParticipantColumns = {
            Column.MULTIPARTY_QLIQ_ID,
            Column.PARTICIPANT_QLIQ_ID,
            Column.PARTICIPANT_ROLE
    };

    /**
     * Joins the participant column names and the multiparty qliq id name in one type, so queries
     * can write Column.X for either table.
     */
    private class Column implements MultiPartyParticipantColumn {
        public static final String QLIQ_ID = MultiPartyColumn.QLIQ_ID;
    }

    private interface MultiPartyColumn {
        String QLIQ_ID    = "qliq_id";
        String IS_OWNER   = "is_owner";
    }

    /**
     * Column names of multiparty_participants; TABLE_NAME feeds the raw join in
     * getParticipantsNames.
     */
    private interface MultiPartyParticipantColumn {
        String TABLE_NAME        = DB_TABLE_MULTIPARTY_PARTICIPANTS;
        String MULTIPARTY_QLIQ_ID  = "multiparty_qliq_id";
        String PARTICIPANT_QLIQ_ID = "participant_qliq_id";
        String PARTICIPANT_ROLE    = "participant_role";
    }
}
