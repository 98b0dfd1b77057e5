/*
 * Maps message attachments to and from rows of the message_attachment table through static methods
 * working on the database from DbUtil. Writes build their values in chatMessageAttachmentToArgs
 * and reads rebuild objects in cursorToChatMessageAttachment, so a column added to one has to be
 * added to the other. The query methods either collect every matching row into a new list or take
 * the first row, and they catch RuntimeException by printing it and returning what they have, so a
 * failed query looks like an empty list or null. insertAttachment and delete have no catch of
 * their own.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.models.qliqconnect.MediaFile;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageAttachmentDAO {

    private static final String TAG = ChatMessageAttachmentDAO.class.getSimpleName();
    private static final String DB_TABLE_MESSAGE_ATTACHMENTS = "message_attachment";

    /**
     * SQLiteDatabase.insert returns the new row id or -1 on failure; the id is copied back only
     * when positive, so a failed insert leaves attachment.id unchanged.
     */
    public static long insertAttachment(ChatMessageAttachment attachment) {
        ContentValues args = chatMessageAttachmentToArgs(attachment);
        long id = DbUtil.getWritableDatabase().insert(DB_TABLE_MESSAGE_ATTACHMENTS, null, args);
        if (id > 0) {
            attachment.id = id;
        }
        return id;
    }

    /**
     * Matches the row by attachment.id and rewrites every mapped column; it returns false when no
     * row has that id, such as an attachment never inserted, or when the update throws.
     */
    public static boolean updateAttachment(ChatMessageAttachment attachment) {

        try {
            ContentValues args = chatMessageAttachmentToArgs(attachment);
            return DbUtil.getWritableDatabase().update(DB_TABLE_MESSAGE_ATTACHMENTS, args, "id = ?", new String[]{String.valueOf(attachment.id)}) > 0;

        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The uuid column holds the owning message's uuid, so this returns every attachment of one
     * message.
     */
    public static List<ChatMessageAttachment> getAttachmentsWithUuid(String uuid) {
        ArrayList<ChatMessageAttachment> attachments = new ArrayList<>();

        try {
            Cursor cursor = DbUtil.getWritableDatabase().rawQuery("SELECT * FROM "
                    + DB_TABLE_MESSAGE_ATTACHMENTS + " WHERE uuid = ?", new String[]{uuid});

            // moveToFirst is false for an empty result, which leaves the list empty.
            if (cursor.moveToFirst()) {
                do {
                    attachments.add(cursorToChatMessageAttachment(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return attachments;
    }

    public static List<ChatMessageAttachment> getAttachmentsForMessageId(Long messageId) {
        ArrayList<ChatMessageAttachment> attachments = new ArrayList<>();
        try {
            // The subquery turns the message id into that message's uuid; if no message has the id
            // it yields NULL, and uuid = NULL matches no row, giving an empty list.
            Cursor cursor = DbUtil.getWritableDatabase().rawQuery("SELECT * FROM "
                    + DB_TABLE_MESSAGE_ATTACHMENTS + " WHERE uuid = (SELECT uuid FROM message WHERE id = ?)", new String[]{String.valueOf(messageId)});
            if (cursor.moveToFirst()) {
                do {
                    attachments.add(cursorToChatMessageAttachment(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return attachments;
    }

    /**
     * Loads the whole table with no filter, one object per row.
     */
    public static List<ChatMessageAttachment> getAttachments() {
        ArrayList<ChatMessageAttachment> attachments = new ArrayList<>();

        try {
            final Cursor cursor = DbUtil.getWritableDatabase().rawQuery("SELECT * FROM " + DB_TABLE_MESSAGE_ATTACHMENTS, new String[]{});
            if (cursor.moveToFirst()) {
                do {
                    attachments.add(cursorToChatMessageAttachment(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return attachments;
    }

    /**
     * Returns all attachments pointing at one media file, which may belong to several messages.
     */
    public static List<ChatMessageAttachment> getAttachmentsForMediaFileId(Long mediaFileId) {
        ArrayList<ChatMessageAttachment> attachments = new ArrayList<>();

        try {
            final Cursor cursor = DbUtil.getWritableDatabase().rawQuery("SELECT * FROM " + DB_TABLE_MESSAGE_ATTACHMENTS + " WHERE mediafile_id = ?", new String[]{String.valueOf(mediaFileId)});
            if (cursor.moveToFirst()) {
                do {
                    attachments.add(cursorToChatMessageAttachment(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return attachments;
    }
    
    /**
     * Selects only rows that have a decrypted_path set.
     */
    public static List<ChatMessageAttachment> getAttachmentsWithDecryptedPath() {
        ArrayList<ChatMessageAttachment> attachments = new ArrayList<>();

        try {
            Cursor cursor = DbUtil.getWritableDatabase().rawQuery("SELECT * FROM "
                    + DB_TABLE_MESSAGE_ATTACHMENTS + " WHERE decrypted_path IS NOT NULL ", null);

            if (cursor.moveToFirst()) {
                do {
                    attachments.add(cursorToChatMessageAttachment(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return attachments;
    }

    /**
     * local_path stores encryptedPath; if several rows share the path only the first returned row
     * is mapped, and null means no match or a failed query.
     */
    public static ChatMessageAttachment getAttachmentsByPath(String localPath) {

        ChatMessageAttachment cma = null;
        try {
                Cursor cursor = DbUtil.getWritableDatabase().rawQuery("SELECT * FROM "
                        + DB_TABLE_MESSAGE_ATTACHMENTS + " WHERE local_path = ? ", new String[]{localPath});

            if (cursor != null && cursor.moveToFirst()) {
                cma = cursorToChatMessageAttachment(cursor);
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return cma;
    }

    /**
     * Field names differ from columns (encryptedPath goes to local_path, key to enc_key,
     * messageUuid to uuid); id is left out, so inserts let the database assign it and updates
     * never change it.
     */
    private static ContentValues chatMessageAttachmentToArgs(ChatMessageAttachment attachment) {
        ContentValues cv = new ContentValues();
        cv.put("uuid", attachment.messageUuid);
        cv.put("url", attachment.url);
        cv.put("local_path", attachment.encryptedPath);
        cv.put("original_path", attachment.originalPath);
        cv.put("status", attachment.status);
        cv.put("thumbnail", attachment.thumbnail);
        cv.put("enc_key", attachment.key);
        cv.put("enc_method ", attachment.encryptionMethod);
        cv.put("file_size", attachment.size);
        cv.put("checksum", attachment.checksum);
        cv.put("mime", attachment.mime);
        cv.put("file_name", attachment.fileName);
        cv.put("decrypted_path", attachment.decryptedPath);
        
        // mediafile_id is written only when a media file is attached, so updating an attachment
        // whose mediaFile is null leaves the stored value as it was.
        if (attachment.mediaFile != null) {
            cv.put("mediafile_id", attachment.mediaFile.mediafileId);
        }
        return cv;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing column, which the
     * calling query methods catch as a RuntimeException.
     */
    private static ChatMessageAttachment cursorToChatMessageAttachment(Cursor cursor) {
        ChatMessageAttachment attachment = new ChatMessageAttachment();
        attachment.id = cursor.getLong( cursor.getColumnIndexOrThrow("id"));
        attachment.messageUuid = cursor.getString( cursor.getColumnIndexOrThrow("uuid"));
        attachment.url = cursor.getString( cursor.getColumnIndexOrThrow("url"));
        attachment.encryptedPath = cursor.getString( cursor.getColumnIndexOrThrow("local_path"));
        attachment.originalPath = cursor.getString( cursor.getColumnIndexOrThrow("original_path"));
        attachment.status = cursor.getInt( cursor.getColumnIndexOrThrow("status"));
        attachment.thumbnail = cursor.getString( cursor.getColumnIndexOrThrow("thumbnail"));
        attachment.key = cursor.getString( cursor.getColumnIndexOrThrow("enc_key"));
        attachment.encryptionMethod = cursor.getInt( cursor.getColumnIndexOrThrow("enc_method"));
        attachment.size = cursor.getLong( cursor.getColumnIndexOrThrow("file_size"));
        attachment.checksum = cursor.getString( cursor.getColumnIndexOrThrow("checksum"));
        attachment.mime = cursor.getString( cursor.getColumnIndexOrThrow("mime"));
        attachment.fileName = cursor.getString( cursor.getColumnIndexOrThrow("file_name"));
        attachment.decryptedPath = cursor.getString( cursor.getColumnIndexOrThrow("decrypted_path"));

        // A NULL column reads back as 0, so a MediaFile holding only its id is created just for
        // stored positive ids.
        long mediafileId = cursor.getLong(cursor.getColumnIndexOrThrow("mediafile_id"));
        if (mediafileId > 0) {
            attachment.mediaFile = new MediaFile();
            attachment.mediaFile.mediafileId = mediafileId;
        }
        return attachment;
    }

    /**
     * Returns the single row with this id, or null when none exists or the query fails.
     */
    public static ChatMessageAttachment getAttachmentsWithId(long id) {
        ChatMessageAttachment attachment = null;

        try {
            final Cursor cursor = DbUtil.getWritableDatabase().rawQuery("SELECT * FROM " + DB_TABLE_MESSAGE_ATTACHMENTS + " WHERE id = ? LIMIT 1", new String[]{String.valueOf(id)});

            if (cursor.moveToFirst()) {
                attachment = cursorToChatMessageAttachment(cursor);
            }
            cursor.close();

        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return attachment;
    }

    /**
     * Empties the table through DbUtil.
     */
    public static void deleteAll() {
        DbUtil.deleteAll(DB_TABLE_MESSAGE_ATTACHMENTS);
    }

    /**
     * Deletes by attachment.id and returns true when a row was removed.
     */
    public static boolean delete(ChatMessageAttachment attachment) {
        return DbUtil.getWritableDatabase().delete(DB_TABLE_MESSAGE_ATTACHMENTS, "id = ?", new String[]{String.valueOf(attachment.id)}) > 0;
    }
}
