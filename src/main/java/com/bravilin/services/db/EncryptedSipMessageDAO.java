/*
 * Stores encrypted SIP messages in the encrypted_sip_message table and reads them back. Messages
 * become ContentValues with the extra headers serialized as a JSON object string, and cursor rows
 * are rebuilt by column name. Lookups by to_uri or from_uri return lists in cursor order. Deletion
 * works by id, by age, or for the whole table. Every call goes through DbUtil and throws if the
 * database is not initialized.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravilin.pjsip.EncryptedSipMessage;
import com.bravilin.utils.UnixTimestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedSipMessageDAO {
    private static final String TAG = "EncryptedSipMessageDAO";

    private static final String DB_TABLE = "encrypted_sip_message";

    private static final String[] allColumns = {
            "id",
            "from_uri",
            "to_uri",
            "body",
            "timestamp",
            "extra_headers",
            "mime"
    };

    /**
     * The id is not written, so the database assigns it. Returns the adapter's insert result.
     */
    public static long insert(EncryptedSipMessage message) {
        ContentValues args = messageToArgs(message);
        return DbUtil.getWritableDatabase().insert(DB_TABLE, null, args);
    }

    /**
     * True if a row with that id was removed.
     */
    public static boolean delete(int messageId) {
        return DbUtil.getWritableDatabase().delete(DB_TABLE, "id = ?", new String[]{String.valueOf(messageId)}) > 0;
    }

    public static void deleteAll() {
        DbUtil.deleteAll(DB_TABLE);
    }

    /**
     * Returns an empty list when nothing matches. The do/while loop runs only after moveToFirst
     * has found a first row.
     */
    public static List<EncryptedSipMessage> messagesWithToQliqId(String to) {
        List<EncryptedSipMessage> messages = new ArrayList<>();

        IDbAdapter db = DbUtil.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + DB_TABLE + " WHERE to_uri = ?", new String[]{to});
        if (cursor.moveToFirst()) {
            do {
                final EncryptedSipMessage message = cursorToMessage(cursor);
                messages.add(message);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return messages;
    }

    public static List<EncryptedSipMessage> messagesWithFromQliqId(String from) {
        List<EncryptedSipMessage> messages = new ArrayList<>();

        IDbAdapter db = DbUtil.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + DB_TABLE + " WHERE from_uri = ?", new String[]{from});
        if (cursor.moveToFirst()) {
            do {
                final EncryptedSipMessage message = cursorToMessage(cursor);
                messages.add(message);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return messages;
    }

    /**
     * With a timestamp of 1000, a row stamped 999 is deleted and a row stamped 1000 is kept.
     */
    public static boolean deleteOlderThen(UnixTimestamp timestamp) {
        IDbAdapter db = DbUtil.getWritableDatabase();
        // Removes rows whose timestamp is strictly earlier. Returns true if any row was
        // removed.
        return db.delete(DB_TABLE, "timestamp < ?", new String[]{String.valueOf(timestamp.getUnixTimestamp())}) > 0;
    }

    private static EncryptedSipMessage cursorToMessage(Cursor cursor) {
        EncryptedSipMessage message = new EncryptedSipMessage();
        message.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        message.fromQliqId = cursor.getString(cursor.getColumnIndexOrThrow("from_uri"));
        message.toQliqId = cursor.getString(cursor.getColumnIndexOrThrow("to_uri"));
        message.body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
        message.timestamp = new UnixTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
        message.mime = cursor.getString(cursor.getColumnIndexOrThrow("mime"));

        // Each JSON value is read back as a string, so {"X-A":"1"} gives a map with X-A set to
        // "1". Malformed JSON is printed, and extraHeaders is not assigned because the map is
        // created only after parsing succeeds.
        String extraHeadersText = cursor.getString(cursor.getColumnIndexOrThrow("extra_headers"));
        try {
            JSONObject extraHeaders = new JSONObject(extraHeadersText);
            Iterator<String> keys = extraHeaders.keys();
            message.extraHeaders = new HashMap<>();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = extraHeaders.getString(key);
                message.extraHeaders.put(key, value);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }

    private static ContentValues messageToArgs(EncryptedSipMessage message) {
        ContentValues args = new ContentValues();
        args.put("from_uri", message.fromQliqId);
        args.put("to_uri", message.toQliqId);
        args.put("body", message.body);
        args.put("timestamp", message.timestamp.getUnixTimestamp());
        args.put("mime", message.mime);

        // When the map is null, extra_headers is left out of the values. A header that JSONObject
        // rejects is printed and skipped, and the rest are still stored.
        if (message.extraHeaders != null) {
            JSONObject extraHeaders = new JSONObject();
            Set<Map.Entry<String,String>> entries = message.extraHeaders.entrySet();
            for (Map.Entry<String,String> entry : entries) {
                try {
                    extraHeaders.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            args.put("extra_headers", extraHeaders.toString());
        }

        return args;
    }
}
