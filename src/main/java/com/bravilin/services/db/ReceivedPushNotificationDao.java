/*
 * Records incoming push notifications by call id in received_push_notification, with the arrival
 * time in Unix seconds and a flag showing whether the server has been told. insert skips call ids
 * already stored, saveAsSentToServer sets the flag, and rows are dropped by call id or by age. All
 * reads go through one select helper that maps each row and returns an empty list when the query
 * fails.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravilin.models.common.ReceivedPushNotification;
import com.bravilin.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ReceivedPushNotificationDao {
    private static final String TAG = ReceivedPushNotificationDao.class.getSimpleName();
    private static final String DB_TABLE = "received_push_notification";

    /**
     * Checks before inserting: a call id already present is left untouched and keeps its first
     * received_at and flag. New rows start as not sent.
     */
    public static void insert(String callId) {
        if (selectWithCallId(callId) == null) {
            ContentValues args = new ContentValues();

            args.put(Column.CALL_ID, callId);
            // Stored in seconds, not milliseconds, so deleteOlderThen needs its cutoff in seconds
            // as well.
            args.put(Column.RECEIVED_AT, System.currentTimeMillis()/1000);
            args.put(Column.SENT_TO_SERVER, 0);

            DbUtil.getWritableDatabase().insert(DB_TABLE, null, args);
        }
    }

    public static void saveAsSentToServer(String callId) {
        DbUtil.update(
                "UPDATE " + DB_TABLE + " SET " + Column.SENT_TO_SERVER + " = 1 WHERE " + Column.CALL_ID + " = ?",
                callId);
    }

    /**
     * The test is strictly less-than, so a row received exactly at the cutoff is kept.
     */
    public static void deleteOlderThen(long timestamp) {
        DbUtil.update("DELETE FROM " + DB_TABLE + " WHERE " + Column.RECEIVED_AT + " < ?", String.valueOf(timestamp));
    }

    public static void delete(String callId) {
        DbUtil.getWritableDatabase().delete(DB_TABLE, Column.CALL_ID + " = ?", new String[]{callId});
    }

    public static List<ReceivedPushNotification> selectAll() {
        return select("SELECT * FROM " + DB_TABLE);
    }

    public static List<ReceivedPushNotification> selectNotSentToServer() {
        return select("SELECT * FROM " + DB_TABLE + " WHERE " + Column.SENT_TO_SERVER + " = 0");
    }

    /**
     * Returns null when no row has that call id or when the query failed.
     */
    public static ReceivedPushNotification selectWithCallId(String callId) {
        List<ReceivedPushNotification> notifications = select("SELECT * FROM " + DB_TABLE + " WHERE " + Column.CALL_ID + " = ? LIMIT 1", callId);
        return !notifications.isEmpty()? notifications.get(0) : null;
    }

    /**
     * A failure is logged and ends the loop, and rows mapped before it are still returned. The
     * cursor is closed in finally on every path.
     */
    private static List<ReceivedPushNotification> select(String sql, String... selectionArgs) {
        List<ReceivedPushNotification> result = new ArrayList<>();
        Cursor c = null;
        try {
            c = DbUtil.getReadableDatabase().rawQuery(sql, selectionArgs);
            if (c.moveToFirst()) {
                do {
                    result.add(cursorToObject(c));
                } while (c.moveToNext());
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "SQL select '" + sql + "' failed", e);
        } finally {
            if (c!= null) {
                c.close();
            }
        }
        return result;
    }

    private static ReceivedPushNotification cursorToObject(Cursor cursor) {
        ReceivedPushNotification result = new ReceivedPushNotification();
        result.callId = cursor.getString(cursor.getColumnIndexOrThrow(Column.CALL_ID));
        result.receivedAt = cursor.getLong(cursor.getColumnIndexOrThrow(Column.RECEIVED_AT));
        // Any positive stored value counts as sent; saveAsSentToServer writes 1.
        result.isSentToServer = cursor.getInt(cursor.getColumnIndexOrThrow(Column.SENT_TO_SERVER)) > 0;
        return result;
    }

    private class Column {
        public static final String CALL_ID        = "call_id";
        public static final String RECEIVED_AT    = "received_at";
        public static final String SENT_TO_SERVER = "sent_to_server";
    }
}
