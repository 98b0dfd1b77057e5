/*
 * Stores canned quick messages in the quick_message table, each row holding an id, message text,
 * display order, an optional uuid and a category. addQuickMessage inserts or updates by id, and
 * lookups go by id or by exact text. There are two read paths: a list of model objects, and a raw
 * cursor sorted by display order with an _id alias, optionally filtered by a substring match on
 * the text. Rows are deleted by a list of ids, or in bulk for every row that carries a uuid.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravilin.models.qliqconnect.QuickMessage;
import com.bravilin.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class QuickMessageDAO {
    private static final String DB_TABLE_QUICK_MESSAGE   = "quick_message";

    /**
     * Returns true only when a new row was inserted. The update branch leaves rowId at 0, so
     * updating an existing message returns false whatever the update did.
     */
    public static boolean addQuickMessage(QuickMessage quickMessage) {
        long rowId = 0;
        if (!isQuickMessage(quickMessage)) {
             rowId = createQuickMessage(quickMessage);
        }  else {
            updateQuickMessage(quickMessage);
        }

        return rowId > 0 ? true: false;
    }


    /**
     * Probes for any row with an id above 1, so a table holding only the row with id 1 counts as
     * empty.
     */
    public static boolean isTableEmpty() {
        return !DbUtil.exists("SELECT id FROM quick_message WHERE id > ? LIMIT 1",
                "1");
    }

    /**
     * Checks existence by quickMessageId. The id is not among the values quickMessageToArgs
     * writes.
     */
    public static boolean isQuickMessage(QuickMessage quickMessage) {
        return DbUtil.exists(
                "SELECT " + " * " + " FROM " + DB_TABLE_QUICK_MESSAGE
                        + " WHERE " + Column.id + " = ?",
                String.valueOf(quickMessage.quickMessageId));
    }

    /**
     * Exact text match done in SQL, unlike isQuickMessageExistWithMessage, which loads every row
     * and compares in Java.
     */
    public static   boolean exists(String quickMessageText) {
        return DbUtil.exists("SELECT id FROM quick_message WHERE message = ?", quickMessageText );
    }


    /**
     * Removes every row with a non-null uuid; rows whose uuid is null are kept.
     */
    public static void deletePriorQuickMessages() {
        DbUtil.getWritableDatabase().execSQL("DELETE FROM " + DB_TABLE_QUICK_MESSAGE + " WHERE " + Column.uuid + " IS NOT NULL");
    }

    private static long createQuickMessage(QuickMessage quickMessage) {
        ContentValues args = quickMessageToArgs(quickMessage);
        return DbUtil.getWritableDatabase().insert(DB_TABLE_QUICK_MESSAGE, null, args);
    }

    /**
     * Matches by quickMessageId and rewrites order, text, uuid and category. Returns false when no
     * row has that id.
     */
    public static boolean updateQuickMessage(QuickMessage quickMessage) {
        ContentValues args = quickMessageToArgs(quickMessage);
        final int rowsUpdated = DbUtil.getWritableDatabase().update(DB_TABLE_QUICK_MESSAGE, args, Column.id + "=?",
                new String[]{ String.valueOf(quickMessage.quickMessageId) });
        return rowsUpdated > 0;
    }

    /**
     * Writes every field, not just display_order, because it delegates to updateQuickMessage.
     */
    public static boolean updateQuickMessageOrder(QuickMessage quickMessage) {
        return updateQuickMessage(quickMessage);
    }

    /**
     * Runs one delete statement per id. An empty list returns at once, and ids with no matching
     * row are passed over without error.
     */
    public static void deleteQuickMessages(List<Integer> quickMessagesIds) {
        if (quickMessagesIds.isEmpty())
            return;

        for (Integer quickMessagesId: quickMessagesIds) {
            DbUtil.getWritableDatabase().delete(DB_TABLE_QUICK_MESSAGE, Column.id + "=?", new String[]{String.valueOf(quickMessagesId)});
        }
    }

    /**
     * The query has no ORDER BY, so rows are not sorted by display order. Any runtime error yields
     * null instead of a list.
     */
    public static List<QuickMessage>  getQuickMessages() {
        try {
             List<QuickMessage> result = new ArrayList<>();

            Cursor c = DbUtil.getWritableDatabase().query(
                    DB_TABLE_QUICK_MESSAGE, allColumns,
                    null, null, null, null,  null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                    QuickMessage quickMessage = cursorToQuickMessage(c);
                    result.add(quickMessage);
                    c.moveToNext();
                }
                c.close();
            return  result;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Builds the cursor for list display. _id duplicates id, and display_order is cast to integer
     * as display_order_id so the sort is numeric, for example 9 before 10 even for values held as
     * text. A non-empty filter is wrapped in % and bound to LIKE, so it matches anywhere in the
     * message.
     */
    public static Cursor getCursorQuickMessages(CharSequence filter ) {
        String sqlQuickMessages ;
        Cursor c;
        try {
            if (filter == null || filter.length() == 0) {
                sqlQuickMessages = "SELECT " + Column.id + ", " +
                        Column.id + " as _id" + ", " +
                        Column.message + ", " +
                        Column.displayOrder + ", " +
                        Column.uuid + ", " +
                        Column.category + ", " +
                        "cast(" + Column.displayOrder + " as integer) as " + Column.displayOrder +"_id " +
                        "FROM " + DB_TABLE_QUICK_MESSAGE +
                        " ORDER BY " + Column.displayOrder +"_id " + "asc";
                c = DbUtil.getWritableDatabase().rawQuery(sqlQuickMessages, null);
            } else {
                filter = "%" + filter.toString() + "%";
                sqlQuickMessages = "SELECT " + Column.id + ", " +
                        Column.id + " as _id" + ", " +
                        Column.message + ", " +
                        Column.displayOrder + ", " +
                        Column.uuid + ", " +
                        Column.category + ", " +
                        "cast(" + Column.displayOrder + " as integer) as " + Column.displayOrder +"_id " +
                        "FROM " + DB_TABLE_QUICK_MESSAGE +
                        " where (" + Column.message + " like ?)" +
                        " ORDER BY " + Column.displayOrder +"_id " + "asc";
                c = DbUtil.getWritableDatabase().rawQuery(sqlQuickMessages, new String[]{filter.toString()});
            }
        } catch (RuntimeException e) {
            return null;
        }
        // The cursor is returned open and moved to its first row; closing it is left to the
        // caller.
        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }


    /**
     * The SQL is built by appending an int, so only digits reach the string. When no row matches,
     * reading the empty cursor throws a runtime exception, which the catch turns into null.
     */
    public static QuickMessage getQuickMessageById(int id) {
        QuickMessage quickMessage = new QuickMessage();
        try {
            String sqlQuickMessage = "SELECT * FROM "
                    + DB_TABLE_QUICK_MESSAGE+" where id = "+Integer.toString(id);
            Cursor c = DbUtil.getWritableDatabase().rawQuery(sqlQuickMessage, null);
            if (c != null) {
                try {
                    c.moveToFirst();
                    quickMessage = cursorToQuickMessage(c);
                } finally {
                    c.close();
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return quickMessage;
    }

    /**
     * Reads columns by name, so it works with the allColumns projection and with SELECT * as long
     * as all five names are present.
     */
    public static QuickMessage cursorToQuickMessage(final Cursor cursor) {
        QuickMessage result = new QuickMessage();
        result.quickMessageId = cursor.getInt(cursor.getColumnIndexOrThrow(Column.id));
        result.displayOrder    = cursor.getInt(cursor.getColumnIndexOrThrow(Column.displayOrder));
        result.message         = cursor.getString(cursor.getColumnIndexOrThrow(Column.message));
        result.uuid= cursor.getString(cursor.getColumnIndexOrThrow(Column.uuid));
        result.category         = cursor.getString(cursor.getColumnIndexOrThrow(Column.category));
        return result;
    }

    private static ContentValues quickMessageToArgs(QuickMessage quickMessage) {
        ContentValues result = new ContentValues();
        result.put(Column.displayOrder, quickMessage.displayOrder);
        result.put(Column.message, quickMessage.message);
        result.put(Column.uuid, quickMessage.uuid);
        result.put(Column.category, quickMessage.category);
        return result;
    }

    /**
     * Projection used by getQuickMessages.
     */
    private static final String[] allColumns = {
            Column.id,
            Column.message,
            Column.displayOrder,
            Column.uuid,
            Column.category,
    };

    private static final String[] allColumnsForCursor = {
            Column.id,
            Column.id + " as _id",
            Column.message,
            Column.displayOrder,
            Column.uuid,
            Column.category,
    };

    private class Column {
        public static final String id           = "id";
        public static final String displayOrder = "display_order";
        public static final String message      = "message";
        public static final String uuid         = "uuid";
        public static final String category         = "category";
    }

     /**
      * Loads every message through getQuickMessages and compares the text with equals. A null list
      * counts as not found. A row whose message is null throws inside the loop, and the catch logs
      * it and returns false unless a match was already found.
      */
     public static boolean isQuickMessageExistWithMessage(String message) {
         boolean isExist = false;
        try {
            List<QuickMessage> lstQuickMsg = getQuickMessages();
            if (lstQuickMsg != null) {
                for (QuickMessage addedMsg : lstQuickMsg) {
                    if (addedMsg.message.equals(message)) {
                        isExist = true;
                        break;
                    }
                }
            }
        }catch (Throwable t) {
            Log.e(QuickMessageDAO.class.getSimpleName(), t.toString());
        }
         return isExist;
    }
}
