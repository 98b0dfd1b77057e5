/*
 * Keeps a log of status changes for messages in message_status_log, one row per message id and
 * timestamp, holding the status code, a qliq id and the server's status text. saveMessageStatusLog
 * treats the pair (message_id, timestamp) as the key: it inserts when no row has that pair and
 * otherwise overwrites the row. messageStatusLogToArgs and cursorToMessageStatusLog map the object
 * to and from the columns, and reads return every log of one message.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravilin.models.qliqconnect.MessageStatusLog;
import com.bravilin.utils.Log;
import com.bravilin.utils.UnixTimestamp;

import java.util.ArrayList;
import java.util.List;

public class MessageStatusLogDAO {
	private static final String TAG = ChatMessageDAO.class.getSimpleName();
	private static final String DB_TABLE_MESSAGE_STATUS_LOG = "message_status_log";
	
	/**
	 * Two saves for the same message with the same timestamp value update one row instead of
	 * adding two.
	 */
	public static boolean saveMessageStatusLog(MessageStatusLog messageStatusLog) {
		boolean success;
		long newMessageStatusLogId = 0;
		if (!isMessageStatusLog(messageStatusLog)) {
			newMessageStatusLogId = createMessageStatusLog(messageStatusLog);			
		} else {
			updateMessageStatusLog(messageStatusLog);
		}

		success = newMessageStatusLogId > 0;
		return success;
	}
	
	/**
	 * msgTimestamp must be set, since its value is read here without a null check.
	 */
	public static boolean isMessageStatusLog(MessageStatusLog messageStatusLog) {
		final String statement = "SELECT * FROM " + DB_TABLE_MESSAGE_STATUS_LOG + " WHERE message_id = ?" +
							"AND timestamp = ?";
		return DbUtil.exists(statement, String.valueOf(messageStatusLog.messageId), String.valueOf(messageStatusLog.msgTimestamp.getUnixTimestamp())); 
	}	
	
	/**
	 * Returns the new row id, or -1 on failure, as SQLiteDatabase.insert does.
	 */
	public static long createMessageStatusLog(MessageStatusLog item) {
		final ContentValues args = messageStatusLogToArgs(item);
		return DbUtil.getWritableDatabase().insert(DB_TABLE_MESSAGE_STATUS_LOG, null, args);	
	}
	
	public static boolean updateMessageStatusLog(MessageStatusLog item) {
		final ContentValues args = messageStatusLogToArgs(item);
		// Matches on both message id and timestamp, the same key that isMessageStatusLog tests,
		// and overwrites all five columns. Returns true when a row was changed.
		return DbUtil.getWritableDatabase().update(DB_TABLE_MESSAGE_STATUS_LOG, args, "message_id = ? AND timestamp = ? ", 
				new String[] { 
					String.valueOf(item.messageId), 
					String.valueOf(item.msgTimestamp.getUnixTimestamp())}
		) > 0;
	}
	
	/**
	 * The query has no ORDER BY, so rows come back in whatever order SQLite returns them. The list
	 * is filled row by row, so after a runtime error the logs read so far are still returned.
	 */
	public static List<MessageStatusLog> getMessageStatusLogs(long messageId) {
		List<MessageStatusLog> messageStatusLogs = new ArrayList<MessageStatusLog>();
		
		Cursor cursor = null;
		
		try {
			cursor = DbUtil.getWritableDatabase().rawQuery(
					"SELECT" +
					"  message_id, " +
					"  timestamp, " +
					"  status, " +
					"  qliq_id, " +
					"  status_text " +
					" FROM message_status_log " +
					" WHERE message_id = ? " ,
					new String[]{
						   String.valueOf(messageId)
					});
		
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					MessageStatusLog messageStatusLog;
					do {
						messageStatusLog = cursorToMessageStatusLog(cursor);
						messageStatusLogs.add(messageStatusLog);
					} while (cursor.moveToNext());
				}
			}
		} catch (RuntimeException runtimeException) {
			Log.e(TAG, runtimeException.getMessage());			
		} finally {
			// This runs on both the normal and the error path, so the cursor is always released.
			if (cursor != null) {
				cursor.close();
			}
		}		
		
		return messageStatusLogs;		
	}		
	
	private static ContentValues messageStatusLogToArgs(MessageStatusLog messageStatusLog) {
		ContentValues args = new ContentValues();
		args.put("message_id", messageStatusLog.messageId);
		args.put("timestamp", messageStatusLog.msgTimestamp.getUnixTimestamp());
		args.put("status", messageStatusLog.status);
		args.put("qliq_id",  messageStatusLog.qliqId);
		args.put("status_text", messageStatusLog.statusTextFromServer);
		
		return args;
	}	
	
	private static MessageStatusLog cursorToMessageStatusLog(Cursor cursor) {
		MessageStatusLog messageStatusLog = new MessageStatusLog();
		messageStatusLog.messageId = cursor.getLong(cursor.getColumnIndexOrThrow("message_id"));
		messageStatusLog.msgTimestamp = new UnixTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
		messageStatusLog.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		messageStatusLog.qliqId = cursor.getString(cursor.getColumnIndexOrThrow("qliq_id"));
		messageStatusLog.statusTextFromServer = cursor.getString(cursor.getColumnIndexOrThrow("status_text"));
		
		return messageStatusLog;		
	}	
	
	public static void deleteAll() {
		DbUtil.deleteAll(DB_TABLE_MESSAGE_STATUS_LOG);
	}
	
	/**
	 * Removes every log of the message and returns true if at least one row was deleted.
	 */
	public static boolean delete(Long messageId) {
		return DbUtil.getWritableDatabase().delete(DB_TABLE_MESSAGE_STATUS_LOG, "message_id = ?", 
				new String[] {String.valueOf(messageId)}) > 0;
	}
}
