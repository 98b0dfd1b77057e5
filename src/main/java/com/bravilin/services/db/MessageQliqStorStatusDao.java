/*
 * Tracks, for each message, which qliqStor users it must be pushed to and whether that push has
 * happened. Each message and qliqStor id pair is one row in message_qliqstor_status, with a status
 * of 0 (not pushed), 1 (pushed) or -1 (error). Rows are created in a batch with
 * insertRowsForMessageId or insertOrUpdateRowsForMessageId, changed one at a time with setStatus,
 * and read back as lists of qliqStor ids filtered by status. Each batch runs in one transaction,
 * so either all of its rows are written or none are.
 */
package com.bravilin.services.db;

import android.database.Cursor;

import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.utils.Log;

import java.util.ArrayList;
import java.util.Set;

public class MessageQliqStorStatusDao {
    private static final String TAG = ChatMessageDAO.class.getSimpleName();
    private static final String DB_TABLE = "message_qliqstor_status";

    /**
     * Values stored in the status column; insertRowsForMessageId always writes STATUS_NOT_PUSHED,
     * as the literal 0 in its SQL.
     */
    public static final int STATUS_NOT_PUSHED = 0;
    public static final int STATUS_PUSHED = 1;
    public static final int STATUS_ERROR = -1;

    public static boolean hasRowsForMessageId(long messageId) {
        // LIMIT 1 lets the query stop at the first matching row, since only existence matters.
        final String statement = "SELECT message_id FROM " + DB_TABLE + " WHERE message_id = ? LIMIT 1";
        return DbUtil.exists(statement, String.valueOf(messageId));
    }

    public static boolean insertRowsForMessageId(long messageId, Set<QliqUser> qliqStorIds) {
        // an empty set counts as success
        boolean result = true;
        // The loop stops at the first failed insert, and then setTransactionSuccessful is skipped,
        // so endTransaction rolls back the rows already inserted for this message. A runtime
        // exception is not caught here: the transaction is still ended and rolled back in finally,
        // and the exception reaches the caller.
        DbUtil.getReadableDatabase().beginTransaction();
        try {
            for (final QliqUser user : qliqStorIds) {
                final String statement = "INSERT INTO " + DB_TABLE + "(message_id, qliqstor_qliq_id, status) VALUES(?, ?, 0)";
                result = DbUtil.update(statement, String.valueOf(messageId), user.qliqId);
                if (!result) {
                    break;
                }
            }
            if (result) {
                DbUtil.getWritableDatabase().setTransactionSuccessful();
            }
        } finally {
            DbUtil.getWritableDatabase().endTransaction();
        }
        return result;
    }

    public static boolean insertOrUpdateRowsForMessageId(long messageId, Set<QliqUser> qliqStorIds, int status) {
        DbUtil.getReadableDatabase().beginTransaction();
        boolean result = false;
        try {
            // an empty set counts as success
            result = true;
            for (final QliqUser user : qliqStorIds) {
                // INSERT OR REPLACE makes SQLite replace an existing row that conflicts on a
                // unique or primary key constraint. Where the table has such a key, a repeat call
                // with a new status overwrites the row instead of failing.
                final String statement = "INSERT OR REPLACE INTO " + DB_TABLE + "(message_id, qliqstor_qliq_id, status) VALUES(?, ?, ?)";
                result = DbUtil.update(statement, String.valueOf(messageId), user.qliqId, String.valueOf(status));
                if (!result) {
                    break;
                }
            }
            if (result) {
                DbUtil.getWritableDatabase().setTransactionSuccessful();
            }
        } catch (RuntimeException ex) {
            Log.e("insertOrUpdateRowsForMessageId", ex.getMessage());
            result = false;
        } finally {
            DbUtil.getWritableDatabase().endTransaction();
        }
        return result;
    }

    /**
     * Changes the status of one message and qliqStor pair and returns DbUtil.update's result. It
     * creates no row when the pair was never inserted.
     */
    public static boolean setStatus(long messageId, String qliqStorQliqId, int status) {
        final String statement = "UPDATE " + DB_TABLE + " SET status = ? WHERE message_id = ? AND qliqstor_qliq_id = ?";
        return DbUtil.update(statement, String.valueOf(status), String.valueOf(messageId), qliqStorQliqId);
    }


    public static boolean deleteRowsForMessageId(long messageId) {
        final String statement = "DELETE FROM " + DB_TABLE + " WHERE message_id = ?";
        return DbUtil.update(statement, String.valueOf(messageId));
    }

    /**
     * Returns the qliqStor ids of a message in the given status; for example, STATUS_ERROR gives
     * those whose push failed. The list is empty when nothing matches or when a runtime error
     * occurs, which is only logged.
     */
    public static ArrayList<String> getQliqStorIdsForMessageAndStatus(long messageId, int status) {
        final ArrayList<String> ids = new ArrayList<>();

        try {
            final String query = "SELECT qliqstor_qliq_id FROM " + DB_TABLE + " WHERE message_id = ? AND status = ?";
            final Cursor cursor = DbUtil.getWritableDatabase().rawQuery(query, new String[]{String.valueOf(messageId), String.valueOf(status)});
            // A new cursor starts before the first row, so moveToNext alone visits every row.
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
            cursor.close();
        } catch (RuntimeException e) {
            Log.e(TAG, "Getting qliqStor ids for a message failed:", e);
        }

        return ids;
    }

    /**
     * The inverse filter; with STATUS_PUSHED it returns the ids still at STATUS_NOT_PUSHED or
     * STATUS_ERROR, which are the ones still to be pushed.
     */
    public static ArrayList<String> getQliqStorIdsForMessageAndStatusNotEqual(long messageId, int status) {
        final ArrayList<String> ids = new ArrayList<>();

        try {
            final String query = "SELECT qliqstor_qliq_id FROM " + DB_TABLE + " WHERE message_id = ? AND status != ?";
            final Cursor cursor = DbUtil.getWritableDatabase().rawQuery(query, new String[]{String.valueOf(messageId), String.valueOf(status)});
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
            cursor.close();
        } catch (RuntimeException e) {
            Log.e(TAG, "Getting qliqStor ids for a message failed:", e);
        }

        return ids;
    }
}
