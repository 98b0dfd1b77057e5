/*
 * Keeps sync bookkeeping in last_subject_seq, one row for each combination of subject, user id and
 * sync direction, holding the last sequence number and a database uuid. Each setter looks up the
 * row for that triple, updates it by its id if found, or inserts a new one, and stamps last_update
 * with the current Unix time. The getters read one column for the triple and fall back to 0 or
 * null when no row exists. Every method catches runtime errors and prints the stack trace instead
 * of throwing.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravilin.utils.UnixTimestamp;

public class QliqStorDAO {
    private static final String DB_TABLE_LAST_SUBJECT_SEQ = "last_subject_seq";

    /**
     * With updateOnlyIfGreater true, the stored seq only moves forward: stored 10 with seq 7
     * leaves the row as it is, while seq 12 replaces it. With false, any seq, smaller ones
     * included, overwrites the stored value. A triple with no row gets a new row whatever the
     * flag.
     */
    public static void setLastSubjectSeq(long seq, String subject, String userId, SyncOperation operation, boolean updateOnlyIfGreater) {
        try {
            Cursor c = DbUtil.getWritableDatabase().query(
                    DB_TABLE_LAST_SUBJECT_SEQ,
                    new String[]{SubjectColumn.ID, SubjectColumn.SEQ},
                    SubjectColumn.SUBJECT + " = ? AND " + SubjectColumn.USER_ID + " = ? AND " + SubjectColumn.OPERATION + " = ?",
                    new String[]{subject, userId, String.valueOf(operation.getValue())}, null, null, null);

            if (c.moveToFirst()) {
                // Indexes follow the projection order: 0 is id and 1 is seq.
                long id = c.getLong(0);
                long currentSeq = c.getLong(1);
                // Closed before the write, so the cursor is released before the update runs.
                c.close();

                if (currentSeq < seq || !updateOnlyIfGreater) {
                    ContentValues args = new ContentValues();
                    args.put(SubjectColumn.USER_ID, userId);
                    args.put(SubjectColumn.SUBJECT, subject);
                    args.put(SubjectColumn.LAST_UPDATE, UnixTimestamp.now().getUnixTimestamp());
                    args.put(SubjectColumn.SEQ, seq);
                    args.put(SubjectColumn.OPERATION, operation.getValue());
                    DbUtil.getWritableDatabase().update(DB_TABLE_LAST_SUBJECT_SEQ, args, SubjectColumn.ID + " = ?", new String[]{String.valueOf(id)});
                }
            } else {
                c.close();
                ContentValues args = new ContentValues();
                args.put(SubjectColumn.USER_ID, userId);
                args.put(SubjectColumn.SUBJECT, subject);
                args.put(SubjectColumn.LAST_UPDATE, UnixTimestamp.now().getUnixTimestamp());
                args.put(SubjectColumn.SEQ, seq);
                args.put(SubjectColumn.OPERATION, operation.getValue());

                // The inserted row gets no db_uuid here; setLastSubjectDatabaseUuid fills it later
                // for the same triple.
                DbUtil.getWritableDatabase().insert(DB_TABLE_LAST_SUBJECT_SEQ, null, args);
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the triple has no row or the query fails, so callers cannot tell a stored 0
     * from an absent row.
     */
    public static long lastSubjectSeq(String subject, String userId, SyncOperation operation) {
        long result = 0;
        try {
            Cursor c = DbUtil.getWritableDatabase().query(
                    DB_TABLE_LAST_SUBJECT_SEQ,
                    new String[]{SubjectColumn.SEQ},
                    SubjectColumn.SUBJECT + " = ? AND " + SubjectColumn.USER_ID + " = ? AND " + SubjectColumn.OPERATION + " = ?",
                    new String[]{subject, userId, String.valueOf(operation.getValue())}, null, null, null);

            if (c.moveToFirst()) {
                result = c.getLong(0);
            }
            c.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when no row matches, when the stored uuid is null, or when the query fails.
     */
    public static String lastSubjectDatabaseUuid(String subject, String userId, SyncOperation operation) {
        String result = null;
        try {
            Cursor c = DbUtil.getWritableDatabase().query(
                    DB_TABLE_LAST_SUBJECT_SEQ,
                    new String[]{SubjectColumn.DB_UUID},
                    SubjectColumn.SUBJECT + " = ? AND " + SubjectColumn.USER_ID + " = ? AND " + SubjectColumn.OPERATION + " = ?",
                    new String[]{subject, userId, String.valueOf(operation.getValue())}, null, null, null);

            if (c.moveToFirst()) {
                result = c.getString(0);
            }
            c.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Shares its row with setLastSubjectSeq. An update writes only the uuid and the metadata and
     * leaves seq as it is, while a fresh insert leaves seq unset.
     */
    public static void setLastSubjectDatabaseUuid(String dbUuid, String subject, String userId, SyncOperation operation) {
        try {
            Cursor c = DbUtil.getWritableDatabase().query(
                    DB_TABLE_LAST_SUBJECT_SEQ,
                    new String[]{SubjectColumn.ID, SubjectColumn.DB_UUID},
                    SubjectColumn.SUBJECT + " = ? AND " + SubjectColumn.USER_ID + " = ? AND " + SubjectColumn.OPERATION + " = ?",
                    new String[]{subject, userId, String.valueOf(operation.getValue())}, null, null, null);

            if (c.moveToFirst()) {
                long id = c.getLong(0);
                c.close();

                ContentValues args = new ContentValues();
                args.put(SubjectColumn.USER_ID, userId);
                args.put(SubjectColumn.SUBJECT, subject);
                args.put(SubjectColumn.LAST_UPDATE, UnixTimestamp.now().getUnixTimestamp());
                args.put(SubjectColumn.DB_UUID, dbUuid);
                args.put(SubjectColumn.OPERATION, operation.getValue());

                DbUtil.getWritableDatabase().update(
                        DB_TABLE_LAST_SUBJECT_SEQ, args, SubjectColumn.ID + " = ?",
                        new String[]{String.valueOf(id)});
            } else {
                c.close();
                ContentValues args = new ContentValues();
                args.put(SubjectColumn.USER_ID, userId);
                args.put(SubjectColumn.SUBJECT, subject);
                args.put(SubjectColumn.LAST_UPDATE, UnixTimestamp.now().getUnixTimestamp());
                args.put(SubjectColumn.DB_UUID, dbUuid);
                args.put(SubjectColumn.OPERATION, operation.getValue());

                DbUtil.getWritableDatabase().insert(DB_TABLE_LAST_SUBJECT_SEQ, null, args);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Column names of last_subject_seq. Every method in the class looks rows up by subject,
     * user_id and operation together.
     */
    private class SubjectColumn {
        public static final String ID = "id";
        public static final String USER_ID = "user_id";
        public static final String SUBJECT = "subject";
        public static final String DB_UUID = "db_uuid";
        public static final String SEQ = "seq";
        public static final String LAST_UPDATE = "last_update";
        public static final String OPERATION = "operation";
    }

    /**
     * Direction of a sync. getValue gives the integer stored in the operation column, 1 for PUSH
     * and 2 for PULL, so these numbers must stay fixed once rows exist.
     */
    public enum SyncOperation {
        PUSH(1), PULL(2);
        private final int id;
        SyncOperation(int id) {
            this.id = id;
        }
        public int getValue() {
            return id;
        }
    }
}
