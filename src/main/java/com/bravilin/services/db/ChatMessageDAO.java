/*
 * Persists chat messages in the SQLite message table and reads them back for sending, retrying,
 * acknowledging, syncing and display. Every ChatMessage read is built by cursorToChatMessage,
 * which maps the columns and then fills in the subject, display names, SIP URI and recipient type
 * through ConversationDAO, QliqUserDAO and SipContactDAO; full writes go through
 * chatMessageToArgs. Progress lives in columns: a delivery_status from 200 to 299 counts as
 * delivered, the ack and opened columns track receipts, is_rev_dirty marks rows still to push, and
 * deleted and recall_status track removal. Only constants are shared, and most queries return an
 * empty list, null or 0 on failure.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.models.qliqconnect.Conversation;
import com.bravilin.models.qliqconnect.MetaData;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.sip.SipContact;
import com.bravilin.utils.Log;
import com.bravilin.utils.UnixTimestamp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ChatMessageDAO
{
	private final static String DB_TABLE_MESSAGE = "message";

	/**
	 * Unread means read_at is 0 or NULL, and deleted rows are excluded. getUnreadMessagesCount
	 * appends more AND clauses to this string, so it must end inside its WHERE clause.
	 */
	private static final String SELECT_UNREAD_MESSAGE_COUNT_SQL = 
			"SELECT COUNT(id) AS count FROM " + DB_TABLE_MESSAGE + " WHERE deleted = 0 AND (read_at = 0 OR read_at IS NULL)";
	
	/**
	 * Selects which conversations an unread count or priority query covers; a care channel is a
	 * conversation whose conversation_uuid matches a fhir_encounter uuid.
	 */
	public enum ConversationType
	{
		/**
		 * Adds no conversation filter in getUnreadMessagesCount.
		 */
		ANY_CONVERSATION_TYPE,
		/**
		 * Conversations with no matching fhir_encounter row.
		 */
		REGULAR_CONVERSATION_TYPE,
		CARE_CHANNEL_TYPE
	}

	private static final String TAG = ChatMessageDAO.class.getSimpleName();

  private static final String[] ALL_MESSAGE_COLUMNS =
      {"id", "conversation_id", "from_qliq_id", "to_qliq_id", "message", "uuid",
          "ack_required", "priority", "timestamp", "self_delivery_status",
          "delivery_status", "failed_attempts", "last_sent_at", "ack_received_at",
          "received_at", "read_at", "ack_sent_at", "ack_sent_to_server_at", "call_id",
          "server_context", "has_attachment", "deleted", "type",
          "total_recipient_count", "delivered_recipient_count", "opened_recipient_count", "acked_recipient_count",
          "opened_sent", "status_text", "rev", "author", "seq", "is_rev_dirty", "version"};

  /**
   * get a range of the conversation's messages, newest first
   * 
   */
  public static List<ChatMessage> getMessages(Conversation conversation, int page, int pageSize)
  {

    List<ChatMessage> messages = new ArrayList<ChatMessage>();

    try
    {
      // SQLite reads "LIMIT a,b" as offset a and count b, so page is a row offset, not a page
      // number: page 20 with pageSize 20 returns the 21st to 40th rows, highest id first.
      final String sql =
          String.format("SELECT * " + "FROM %s " + "WHERE %s =? AND deleted = 0 " + "ORDER BY %s DESC "
              + "LIMIT %d,%d", DB_TABLE_MESSAGE, "conversation_id", "id", page, pageSize);

      // Only the conversation id is bound; the table, column names and the two numbers are
      // formatted into the SQL.
      final Cursor cursor = DbUtil.getWritableDatabase().rawQuery(sql, new String[] {String.valueOf(conversation.conversationId)});
      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          do
          {
            // Passing the conversation lets the mapper take the subject from it instead of looking
            // the conversation up for every row.
            final ChatMessage message = cursorToChatMessage(cursor, conversation);
            messages.add(message);
          }
          while (cursor.moveToNext());
        }
        cursor.close();
      }
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
    }
    return messages;
  }

  public static ArrayList<ChatMessage> getUndeliveredMessagesWithStatusNotIn(Set<Integer> statuses, String toQliqId,
      int limit, int offset)
  {
    ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
    try
    {
      final String myQliqId = QliqUserDAO.getMyUser().qliqId;

      final StringBuilder sb = new StringBuilder();
      final List<String> args = new ArrayList<>();
      // undelivered messages sent by me
      sb.append("SELECT * FROM message");
      // SQLite divides integers without a remainder, so this keeps every status outside 200 to
      // 299: 408 / 100 is 4 and stays, 202 / 100 is 2 and is dropped, and 0 also stays.
      sb.append(" WHERE ((delivery_status / 100) != 2)");
      sb.append(" AND from_qliq_id = ?");
      args.add(String.valueOf(myQliqId));
      sb.append(" AND message.deleted = 0");

      // An empty or null recipient means messages to any recipient.
      if(!TextUtils.isEmpty(toQliqId))
      {
        sb.append(" AND to_qliq_id = ?");
        args.add(toQliqId);
      }

      // Codes are written into the SQL as integer literals rather than bound; an empty set adds no
      // clause, and {408, 480} becomes " AND delivery_status NOT IN (408,480)".
      if (statuses.size() > 0)
      {
        int index = 0;

        sb.append(" AND delivery_status NOT IN (");

        for (Integer status : statuses)
        {
          if (index > 0)
            sb.append(",");

          sb.append(status.toString());

          index++;
        }

        sb.append(")");
      }

      // A limit of 0 or less returns every row, and the offset is applied only when a limit is
      // given.
      if (limit > 0)
      {
        sb.append(" LIMIT ");
        sb.append(String.valueOf(limit));

        if (offset > 0)
        {
          sb.append(" OFFSET ");
          sb.append(String.valueOf(offset));
        }
      }

      String query = sb.toString();

      // The sender and optional recipient are bound in the order they were added to args, matching
      // the order of the placeholders.
      final Cursor cursor = DbUtil.getReadableDatabase().rawQuery(query, args.toArray(new String[0]));

      if (cursor.moveToFirst())
      {
        do
        {
          final ChatMessage message = cursorToChatMessage(cursor);
          messages.add(message);
        }
        while (cursor.moveToNext());
      }

      cursor.close();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
    }
    
    return messages;
  }

  /**
   * get ids of messages to deliver
   * 
   * @return - list of message ids
   */
  public static ArrayList<Long> getUndeliveredMessageIdsForUserId(String toQliqId, int limit)
  {
    ArrayList<Long> ids = new ArrayList<>();

    try
    {
      final String query;

      // Matches by recipient rather than sender, so this covers undelivered rows sent to that id
      // by anyone; IS compares like = for non-null values. A limit of 0 or less means no limit.
      if (limit > 0)
      {
        query = "SELECT id "
                + "FROM message "
                + "WHERE (delivery_status / 100) != 2 AND deleted = 0 AND to_qliq_id IS ?  LIMIT "
                + String.valueOf(limit);
      }
      else
      {
        query = "SELECT id "
                + "FROM message "
                + "WHERE (delivery_status / 100) != 2 AND deleted = 0 AND to_qliq_id IS ? ";
      }

      // On failure the stack trace is printed and whatever ids were already collected are
      // returned.
      final Cursor cursor = DbUtil.getWritableDatabase().rawQuery(query, new String[] { toQliqId });

      if (cursor.moveToFirst())
      {
        do
        {
          long msgId = cursor.getLong(0);
          ids.add(msgId);
        }
        while (cursor.moveToNext());
      }

      cursor.close();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
    }

    return ids;
  }

  /**
   * delete the undelivered messages sent to the given user
   */
  public static void deleteUndeliveredMessagesForUser(String toQliqId)
  {
    // Removes the rows outright rather than setting deleted, and only rows that fail the 2xx rule
    // and are not soft-deleted; attachments and other tables are not touched, and errors reach the
    // caller.
    DbUtil.getWritableDatabase().delete(
            DB_TABLE_MESSAGE,
            "(delivery_status / 100) != 2 AND deleted = 0 AND to_qliq_id = ?",
            new String[]{toQliqId});
  }

  /**
   * get the undelivered messages
   * 
   * @return - array of messages
   */
  public static ArrayList<ChatMessage> getUndeliveredMessages(int limit)
  {
    ArrayList<ChatMessage> returnValues = new ArrayList<ChatMessage>();

    try
    {
      final String query;
      // The bound value is my own qliq id as sender, so these are my outgoing messages not yet
      // answered with a 2xx status.
      if (limit > 0)
      {
        query = "SELECT * "
                + "FROM message "
                + "WHERE (delivery_status / 100) != 2 AND deleted = 0 AND from_qliq_id = ?  LIMIT "
                + String.valueOf(limit);
      }
      else
      {
        query = "SELECT * "
                + "FROM message "
                + "WHERE (delivery_status / 100) != 2 AND deleted = 0 AND from_qliq_id = ? ";
      }

      // Without a database or a current user the query is skipped and an empty list is returned.
      if (DbUtil.getWritableDatabase() != null && QliqUserDAO.getMyUser() != null)
      {
        final Cursor cursor = DbUtil.getWritableDatabase()
                .rawQuery(query, new String[]{QliqUserDAO.getMyUser().qliqId});

        if (cursor.moveToFirst())
        {
          do
          {
            final ChatMessage message = cursorToChatMessage(cursor);
            returnValues.add(message);
          }
          while (cursor.moveToNext());
        }

        cursor.close();
      }
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
    }

    return returnValues;
  }

  /**
   * get undelivered ack messages, ie: where ack_required = 1 AND ack_sent_at != 0
   * AND ack_received_at = 0 AND ack_sent_to_server_at = 0
   * Only to yourself...
   * 
   * @return - array of messages
   */
  public static ArrayList<ChatMessage> getUndeliveredAckMessages(int limit)
  {
    ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
    try
    {
      final String query;
      // Rows addressed to me where an ack was sent but neither receipt by the peer nor a push to
      // the server has been recorded.
      if (limit > 0)
      {
        query = "SELECT * "
            + "FROM message "
            + "WHERE ack_required = 1 AND deleted = 0 AND "
            + "ack_sent_at != 0 AND ack_received_at = 0 AND ack_sent_to_server_at = 0 AND to_qliq_id = ?  LIMIT "
            + String.valueOf(limit);
      }
      else
      {
        query = "SELECT * "
            + "FROM message "
            + "WHERE ack_required = 1 AND deleted = 0 AND "
            + "ack_sent_at != 0 AND ack_received_at = 0 AND ack_sent_to_server_at = 0 AND to_qliq_id = ? ";
      }

      // No current user means nothing is queried and an empty list comes back.
      if (QliqUserDAO.getMyUser() != null) {
        final Cursor cursor = DbUtil.getWritableDatabase().rawQuery(query,
            new String[] { QliqUserDAO.getMyUser().qliqId });

        if (cursor.moveToFirst())
        {
          do
          {
            final ChatMessage message = cursorToChatMessage(cursor);
            messages.add(message);
          }
          while (cursor.moveToNext());
        }

        cursor.close();
      }
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
    }

    return messages;
  }

  /**
   * get the ids of messages from the given user whose acks were not delivered
   * 
   * @return - list of message ids
   */
  public static ArrayList<Long> getUndeliveredAckMessageIdsForUserId(String fromQliqId, int limit)
  {
    ArrayList<Long> ids = new ArrayList<>();

    try
    {
      final String query;
      if (limit > 0)
      {
        // Same ack conditions as getUndeliveredAckMessages, but matched by sender instead of by me
        // as recipient, and only ids are read.
        query = "SELECT id "
                + "FROM message "
                + "WHERE ack_required = 1 "
                + "AND deleted = 0 "
                + "AND ack_sent_at != 0 "
                + "AND ack_received_at = 0 "
                + "AND ack_sent_to_server_at = 0 "
                + "AND from_qliq_id IS ?  LIMIT "
                + String.valueOf(limit);
      }
      else
      {
        query = "SELECT id "
                + "FROM message "
                + "WHERE ack_required = 1 "
                + "AND deleted = 0 "
                + "AND ack_sent_at != 0 "
                + "AND ack_received_at = 0 "
                + "AND ack_sent_to_server_at = 0 "
                + "AND from_qliq_id IS ? ";
      }

      final Cursor cursor = DbUtil.getWritableDatabase().rawQuery(query, new String[]{fromQliqId});

      if (cursor.moveToFirst())
      {
        do
        {
          long msgId = cursor.getLong(0);
          ids.add(msgId);
        }
        while (cursor.moveToNext());
      }

      cursor.close();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
    }

    return ids;
  }

  /**
   * Ids of rows already pushed (is_rev_dirty = 0) whose last_sent_at is strictly before the given
   * time; soft-deleted rows are not excluded. Returns an empty or partial list on failure.
   */
  public static ArrayList<Long> getMessageIdsOlderThenAndNotDirty(UnixTimestamp timestamp)
  {
    ArrayList<Long> ids = new ArrayList<>();

    try
    {
      final String query = "SELECT id FROM message WHERE is_rev_dirty = 0 AND last_sent_at < ?";
      final Cursor cursor = DbUtil.getWritableDatabase().rawQuery(query, new String[]{String.valueOf(timestamp.getUnixTimestamp())});

      if (cursor.moveToFirst())
      {
        do
        {
          long msgId = cursor.getLong(0);
          ids.add(msgId);
        }
        while (cursor.moveToNext());
      }

      cursor.close();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
    }

    return ids;
  }

  /**
   * get the message with the given uuid.
   * 
   * @param uuid
   *            - The uuid
   * @return - The matching message, or null.
   */
  public static ChatMessage getMessageWithUuid(String uuid)
  {
    ChatMessage message = null;

    try
    {
      // No deleted filter, so a soft-deleted row with this uuid is still returned; errors are
      // logged and give null.
      final Cursor cursor = DbUtil.getReadableDatabase().rawQuery(
          "SELECT * " + "FROM " + DB_TABLE_MESSAGE + " " + "WHERE uuid =? LIMIT 1 ",
          new String[] { uuid });

      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          message = cursorToChatMessage(cursor);
        }
        cursor.close();
      }
    }
    catch (RuntimeException e)
    {
      Log.e("MESSAGE SELECT FAILED", e.getMessage());
    }

    return message;
  }

  /**
   * get the message with the given id
   * 
   * @param messageId
   *            - The messageId
   * @return - The matching message or null
   */
  public static ChatMessage getMessage(long messageId)
  {
    ChatMessage message = null;

    try
    {
      // Looks up by primary key regardless of deleted or recall status.
      final Cursor cursor = DbUtil.getWritableDatabase().rawQuery(
          "SELECT * " + "FROM " + DB_TABLE_MESSAGE + " " + "WHERE id =? LIMIT 1 ",
          new String[] { String.valueOf(messageId) });

      if (cursor.moveToFirst())
      {
        message = cursorToChatMessage(cursor);
      }

      cursor.close();
    }
    catch (RuntimeException e)
    {
      Log.e("MESSAGE SELECT FAILED", e.getMessage());
    }

    return message;
  }
  
  /**
   * get the message with the given call id
   * 
   * @param callId
   *            - The callId
   * @return - The matching message or null
   */
  public static ChatMessage getMessageWithCallId(String callId)
  {
    ChatMessage message = null;

    try
    {
      // Only the first matching row is read; if several rows share a call id, which one comes back
      // is up to SQLite.
      final Cursor cursor = DbUtil.getWritableDatabase().rawQuery(
          "SELECT * " + "FROM " + DB_TABLE_MESSAGE + " " + "WHERE call_id =? LIMIT 1 ",
          new String[] { callId });

      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          message = cursorToChatMessage(cursor);
        }
        cursor.close();
      }
    }
    catch (RuntimeException e)
    {
      Log.e("MESSAGE SELECT FAILED", e.getMessage());
    }

    return message;
  }

  /**
   * save the chat message, either update or create, dont notify!
   * 
   * @param message
   *            - The message to save.
   * @return - true if a new message was created.
   */
  public static synchronized boolean saveMessage(ChatMessage message)
  {
    boolean result = false;

    // The method is synchronized on the class, so among callers of saveMessage two threads saving
    // the same new message cannot both pass the existence check and insert it twice.
    try
    {
      long messageId = 0;

      // Existence is decided by row id, not uuid, so a message whose messageId is not in the table
      // is inserted as a new row even if its uuid is already stored.
      if (!isChatMessage(message))
      {
        Log.i(TAG, "create message uuid = \"" + message.metadata.uuid + "\"");
        messageId = createChatMessage(message);
        // The insert's id is written back into the message whatever it is, so a later save of the
        // same object updates that row.
        message.messageId = messageId;
      }
      else
      {
        Log.i(TAG, "update message uuid = \"" + message.metadata.uuid + "\"");
        updateChatMessage(message);
      }

      // Only a positive insert id gives true; an update, even a successful one, returns false.
      result = (messageId > 0);
    }
    catch (RuntimeException e)
    {
      Log.e("MESSAGE SAVE FAILED", e.getMessage());
    }

    return result;
  }

  /**
   * True when a row with message.messageId exists; a null message throws.
   */
  public static boolean isChatMessage(ChatMessage message)
  {
    final String query = "SELECT id FROM message WHERE id = ?";
    return DbUtil.exists(query, String.valueOf(message.messageId));
  }

  /**
   * Columns whose timestamp fields are null are left out, so table defaults apply to them; returns
   * the id the database gives the new row.
   */
  public static long createChatMessage(ChatMessage message)
  {
    final ContentValues args = chatMessageToArgs(message);
    return DbUtil.getWritableDatabase().insert(DB_TABLE_MESSAGE, null, args);
  }

  /**
   * Overwrites every column chatMessageToArgs sets but leaves a timestamp column unchanged when
   * that field is null; true when at least one row matched the id.
   */
  public static boolean updateChatMessage(ChatMessage message)
  {
    final ContentValues args = chatMessageToArgs(message);
    final int rc = DbUtil.getWritableDatabase().update(DB_TABLE_MESSAGE, args, "id = ?",
        new String[] { String.valueOf(message.messageId) });
    return (rc > 0);
  }

  /**
   * mark the message as read locally
   * 
   * @param messageId
   *            - chatMessage to mark as read
   * @return - boolean indicating it worked.
   */
  public static boolean saveMessageAsRead(long messageId, long conversationId, UnixTimestamp readAt) {
    // Defaults to flagging the row dirty so the read state is pushed later.
    return saveMessageAsRead(messageId, conversationId, readAt, true);
  }

    /**
     * Sets read_at and the dirty flag on one row and, only if the update reports success, sends a
     * local broadcast whose "id" extra is the conversation id as a string, not the message id.
     */
    public static boolean saveMessageAsRead(long messageId, long conversationId, UnixTimestamp readAt, boolean isRevisionDirty)
    {
      Log.i(TAG, "saveMessageAsRead id=" + messageId);
        if(DbUtil.update("UPDATE message SET read_at=?, is_rev_dirty=? WHERE id = ? ",
                String.valueOf(readAt.getUnixTimestamp()),
                String.valueOf(isRevisionDirty ? 1 : 0),
                String.valueOf(messageId))) {
            Intent intent = new Intent(
                    "com.bravilin.qliqconnect.CHAT_MESSAGE_READ");
            intent.putExtra("id", Long.toString(conversationId));
            QliqApplication.sendLocalBroadcast(intent);
            return true;
        }
        return false;
    }

  public static boolean saveMessageAsDelivered(long messageId)
  {
    // Uses the current time in seconds and status 200, which falls in the 2xx range, so the row
    // drops out of every undelivered-message query.
    return DbUtil.update("UPDATE message SET received_at =? , delivery_status = 200 WHERE id = ? ",
                String.valueOf(System.currentTimeMillis() / 1000),
                String.valueOf(messageId));
  }

  /**
   * mark the ack as saved
   * 
   * @param messageId
   *            - chatMessage ack to mark as read
   * @return - boolean indicating it worked.
   */
  public static boolean saveMessageAsAckDelivered(long messageId)
  {
    // Stamps the current time in seconds; once non-zero, the row no longer matches the
    // undelivered-ack queries, which need ack_received_at = 0.
    return DbUtil.update("UPDATE message SET ack_received_at =? WHERE id = ? ",
        String.valueOf(System.currentTimeMillis() / 1000), String.valueOf(messageId));
  }

  /**
   * mark the message with the received timestamp, implies that the ACK was
   * received
   * 
   * @param messageId
   *            - messageId to change
   * @param timestamp
   *            - the new value
   * @return - boolean indicating it worked.
   */
  public static boolean saveMessageAckReceivedAt(long messageId, long timestamp)
  {
    // Stores the given value as is, with no unit conversion.
    return DbUtil.update("UPDATE message SET ack_received_at =? WHERE id = ? ",
        String.valueOf(timestamp), String.valueOf(messageId));
  }

  /**
   * save the SIP return code
   * 
   * @param messageId
   *            - messageId that was delivered
   * @return - boolean indicating it worked.
   */
  public static boolean saveSipReturnCode(long messageId, int returnCode)
  {
    // The code becomes the delivery status: a 2xx code marks the message delivered, any other code
    // keeps it in the undelivered queries.
    return DbUtil.update("UPDATE message SET delivery_status =? WHERE id = ? ",
        String.valueOf(returnCode), String.valueOf(messageId));
  }

  /**
   * Counts unread, non-deleted messages, optionally only in archived conversations and only of one
   * ConversationType. Example: REGULAR_CONVERSATION_TYPE with isArchive true appends both the
   * archived IN clause and the NOT IN clause, so it counts unread rows in archived conversations
   * that have no fhir_encounter link. Failures are logged and give 0.
   */
  private static int getUnreadMessagesCount(ConversationType conversationtype, boolean isArchive)
	{
		int unreadMessagesCount = 0;
		
		String selectQuery = SELECT_UNREAD_MESSAGE_COUNT_SQL;
		if (isArchive)
		{
			// Archived conversations that are themselves marked deleted are not counted.
			selectQuery += " AND conversation_id IN (SELECT conversation.id FROM conversation WHERE deleted = 0 AND archived = 1)";
		}
		
		if (conversationtype != ConversationType.ANY_CONVERSATION_TYPE)
		{
			// CARE_CHANNEL_TYPE yields "conversation_id  IN (...)" and REGULAR_CONVERSATION_TYPE
			// yields "conversation_id NOT IN (...)"; the extra space is harmless to SQL.
			selectQuery += " AND conversation_id " + (conversationtype == ConversationType.CARE_CHANNEL_TYPE ? "" : "NOT")
					+ " IN (SELECT conversation.id FROM conversation JOIN fhir_encounter ON conversation.conversation_uuid = fhir_encounter.uuid)";
		}

    try
    {
      final Cursor cursor = DbUtil.getReadableDatabase().rawQuery(selectQuery, null);
      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
        	unreadMessagesCount = cursor.getInt(0);
        }
        cursor.close();
      }
    }
    catch (RuntimeException e)
    {
      Log.w(TAG, "MESSAGE COUNT SELECT FAILED", e);
    }

    return unreadMessagesCount;
  }

	public static int getUnreadCareChannelMessagesCount()
	{
		return getUnreadMessagesCount(ConversationType.CARE_CHANNEL_TYPE, false);
	}

	public static int getUnreadCareChannelArchivedMessagesCount()
	{
		return getUnreadMessagesCount(ConversationType.CARE_CHANNEL_TYPE, true);
	}

	public static int getUnreadConversationMessagesCount()
	{
		return getUnreadMessagesCount(ConversationType.REGULAR_CONVERSATION_TYPE, false);
	}

	public static int getUnreadAllMessagesCount()
	{
		return getUnreadMessagesCount(ConversationType.ANY_CONVERSATION_TYPE, false);
	}

	public static int getRegularUnreadArchivedMessagesCount() {
		return getUnreadMessagesCount(ConversationType.REGULAR_CONVERSATION_TYPE, true);
	}

   /**
   * get the latest chat message of the conversation
   * 
   * @return - the latest message, or null if there is none
   */
  public static ChatMessage getLatestMsg(long conversationId)
  {
    // This blank message is what comes back when the query throws or the cursor is null; an empty
    // result returns null instead.
    ChatMessage message = new ChatMessage();

    try
    {
      // Only type 0 rows are considered; id breaks ties between rows with the same last_sent_at.
      final Cursor cursor = DbUtil.getWritableDatabase().rawQuery("SELECT * " + "FROM " + DB_TABLE_MESSAGE + " "
          + "WHERE conversation_id =? AND deleted = 0 AND type = 0 " + "ORDER BY last_sent_at DESC, id DESC LIMIT 1 ",
          new String[] { String.valueOf(conversationId) });

      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          message = cursorToChatMessage(cursor);
          cursor.close();
        }
        else
        {
          cursor.close();
          return null;
        }
      }
    }
    catch (RuntimeException e)
    {
      Log.e("MESSAGE SELECT FAILED", e.getMessage());
    }
    return message;
  }

  /**
   * get latest unread msg from all conversations
   * 
   * @return - latest unread msg
   */
  public static ChatMessage getLatestUnreadMsg()
  {
    ChatMessage message = new ChatMessage();

    try
    {
      // Same ordering as getLatestMsg, but over every conversation and only unread rows.
      final Cursor cursor = DbUtil.getReadableDatabase().rawQuery(
              "SELECT * " + "FROM " + DB_TABLE_MESSAGE + " "
                      + "WHERE deleted = 0 AND type = 0 AND (read_at = 0 OR read_at IS NULL) "
                      + "ORDER BY last_sent_at DESC, id DESC LIMIT 1 ", null);

      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          message = cursorToChatMessage(cursor);
          cursor.close();
        }
        else
        {
          cursor.close();
          return null;
        }
      }
    }
    catch (RuntimeException e)
    {
      Log.e("MESSAGE SELECT FAILED", e.toString());
    }
    return message;
  }

	/**
	 * Returns the distinct priorities of unread, non-deleted messages, highest value first. Any
	 * type other than CARE_CHANNEL_TYPE, ANY_CONVERSATION_TYPE included, selects conversations
	 * with no fhir_encounter link.
	 */
	public static Set<ChatMessage.Priority> getUnreadMessagesPrioritiesDesc(ConversationType type)
	{
		// The comparator puts larger values first and reports equal values as equal, so the
		// TreeSet keeps each priority once: rows with values 1, 3, 1 give a set iterating 3 then
		// 1.
		Set<ChatMessage.Priority> priorities = new TreeSet<>(new Comparator<ChatMessage.Priority>()
		{
			@Override
			public int compare(ChatMessage.Priority p1, ChatMessage.Priority p2)
			{
				return p1.getValue() == p2.getValue() ? 0 : (p1.getValue() < p2.getValue() ? 1 : -1);
			}
		});

		String selectQuery = "SELECT priority FROM " + DB_TABLE_MESSAGE + " WHERE deleted = 0 AND (read_at = 0 OR read_at IS NULL)" + " AND conversation_id "
				+ (type == ConversationType.CARE_CHANNEL_TYPE ? "" : "NOT") + " IN (SELECT conversation.id FROM conversation JOIN fhir_encounter ON "
				+ "conversation.conversation_uuid = fhir_encounter.uuid)";

		Cursor cursor = null;

		try
		{
			cursor = DbUtil.getWritableDatabase().rawQuery(selectQuery, null);
			if (cursor != null)
			{
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
				{
					priorities.add(ChatMessage.Priority
							.fromValue(cursor.getInt(cursor.getColumnIndex("priority"))));
				}
			}
		}
		catch (Throwable tr)
		{
			// Throwable is caught, so even errors end in a log entry and the priorities collected
			// so far.
			Log.e(TAG, "UNREAD MESSAGES PRIORITIES SELECT FAILED", tr);
		}
		finally
		{
			// Closing here covers both the normal and the failed path.
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return priorities;
	}

  /**
   * Passes no conversation, so the subject is looked up for each row.
   */
  private static ChatMessage cursorToChatMessage(Cursor cursor) {
     return cursorToChatMessage(cursor, null);
  }

  /**
   * Maps the current cursor row to a ChatMessage. Required columns use getColumnIndexOrThrow, so a
   * query lacking any of them, recall_status included, throws IllegalArgumentException; optional
   * joined columns are checked with getColumnIndex first. Each row may cost lookups of the
   * conversation, both users and the recipient's SIP contact type.
   */
  private static ChatMessage cursorToChatMessage(Cursor cursor, Conversation conversation)
  {
    final ChatMessage message = new ChatMessage();

    // joined rows carry the message id in the message_id column
    if(cursor.getColumnIndex("message_id")!=-1) {
        // A null message_id, as an outer join gives when there is no message, yields a blank
        // ChatMessage with only its default fields.
        if (cursor.isNull(cursor.getColumnIndex("message_id"))) {
            return message;
        }
        message.messageId = cursor.getInt(cursor.getColumnIndexOrThrow("message_id"));
    } else {
        message.messageId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
    }

    message.conversationId = cursor.getInt(cursor.getColumnIndexOrThrow("conversation_id"));
    // A conversation that cannot be found gives an empty subject rather than null.
    if (conversation == null)
    {
      final Conversation c = ConversationDAO.getConversationWithId(message.conversationId);
      message.subject = (c != null) ? c.subject : "";
    }
    else
    {
      message.subject = conversation.subject;
    }

    message.fromUserId = cursor.getString(cursor.getColumnIndexOrThrow("from_qliq_id"));
    message.toUserId = cursor.getString(cursor.getColumnIndexOrThrow("to_qliq_id"));
    message.message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
    // Flag columns count as true for any value above 0.
    message.ackRequired = (cursor.getInt(cursor.getColumnIndexOrThrow("ack_required")) > 0) ? true : false;
    message.priority = ChatMessage.Priority.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("priority")));
    message.type = ChatMessage.Type.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
    message.totalRecipientCount = cursor.getInt(cursor.getColumnIndexOrThrow("total_recipient_count"));
    message.deliveredRecipientCount = cursor.getInt(cursor.getColumnIndexOrThrow("delivered_recipient_count"));
    message.openedRecipientCount = cursor.getInt(cursor.getColumnIndexOrThrow("opened_recipient_count"));
    message.ackedRecipientCount = cursor.getInt(cursor.getColumnIndexOrThrow("acked_recipient_count"));

    message.timestamp = new UnixTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
    message.selfDeliveryStatus = cursor.getInt(cursor.getColumnIndexOrThrow("self_delivery_status"));
    message.setDeliveryStatus(cursor.getInt(cursor.getColumnIndexOrThrow("delivery_status")));
    message.statusTextFromServer = cursor.getString(cursor.getColumnIndexOrThrow("status_text"));
    message.failedAttempts = cursor.getInt(cursor.getColumnIndexOrThrow("failed_attempts"));
    message.lastSentAt = new UnixTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("last_sent_at")));
    message.ackReceivedAt = new UnixTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("ack_received_at")));
    message.receivedAt = new UnixTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("received_at")));
    message.readAt = new UnixTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("read_at")));
    message.ackSentAt = new UnixTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("ack_sent_at")));
    message.ackSentToServerAt = new UnixTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("ack_sent_to_server_at")));
    message.isOpenedSent = (cursor.getInt(cursor.getColumnIndexOrThrow("opened_sent")) > 0) ? true : false;

    // When to_user_display_name is present, to_user_sip_uri must be present too, since its index
    // is not checked before reading.
    if (cursor.getColumnIndex("to_user_display_name") != -1)
    {
      message.toUserDisplayName = cursor.getString(cursor.getColumnIndex("to_user_display_name"));
      message.toUserSipUri = cursor.getString(cursor.getColumnIndex("to_user_sip_uri"));
    }
    else
    {
      final QliqUser user = QliqUserDAO.getUserWithId(message.toUserId);
      if(user != null) {
        message.toUserDisplayName = user.nameDescription;
        message.toUserSipUri = user.sipUri;
      }
    }

    // look up the sender only when the query did not provide from_user_display_name
    if (message.fromUserId!=null) {
        // The current user must exist here or this throws; a row from me always takes my own
        // display name, ahead of any from_user_display_name column.
        if (message.fromUserId.equals(QliqUserDAO.getMyUser().qliqId))
        {
            message.fromUserDisplayName = QliqUserDAO.getMyUser().getDisplayName();
        }
        else
        {
            if (cursor.getColumnIndex("from_user_display_name") != -1)
            {
                message.fromUserDisplayName = cursor.getString(cursor.getColumnIndex("from_user_display_name"));
            }
            else
            {
                final QliqUser user = QliqUserDAO.getUserWithId(message.fromUserId);
                if (user != null)
                {
                    message.fromUserDisplayName = user.getDisplayName();
                }
            }
        }
    }

    message.callId = cursor.getString(cursor.getColumnIndexOrThrow("call_id"));
    message.serverContext = cursor.getString(cursor.getColumnIndexOrThrow("server_context"));
    message.hasAttachment = cursor.getInt(cursor.getColumnIndexOrThrow("has_attachment")) > 0;
    // deleted holds a status code mapped through DeletedStatus, not just 0 or 1.
    message.deletedStatus = ChatMessage.DeletedStatus.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("deleted")));
    message.recalledStatus = ChatMessage.RecalledStatus.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("recall_status")));

    message.metadata = new MetaData();
    message.metadata.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
    message.metadata.rev = cursor.getString(cursor.getColumnIndexOrThrow("rev"));
    message.metadata.author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
    message.metadata.seq = cursor.getInt(cursor.getColumnIndexOrThrow("seq"));
    message.metadata.isRevisionDirty = (cursor.getInt(cursor.getColumnIndexOrThrow("is_rev_dirty")) > 0) ? true : false;

    // Group, MultiPartyChat and User map to "group", "mp" and "user"; any other type, or none,
    // leaves recipientType null.
    SipContact.SipContactType type = SipContactDAO.getTypeForQliqId(message.toUserId);
    message.recipientType = null;
    if (type == SipContact.SipContactType.Group)
    {
      message.recipientType = "group";
    }
    else if (type == SipContact.SipContactType.MultiPartyChat)
    {
      message.recipientType = "mp";
    }
    else if (type == SipContact.SipContactType.User)
    {
      message.recipientType = "user";
    }

    return message;
  }

  /**
   * Builds the column values for insert and update. priority, type, deletedStatus, recalledStatus
   * and metadata must be non-null or this throws, while null timestamps are simply left out.
   */
  private static ContentValues chatMessageToArgs(ChatMessage message)
  {

    final ContentValues args = new ContentValues();
    args.put("conversation_id", message.conversationId);
    args.put("from_qliq_id", message.fromUserId);
    args.put("to_qliq_id", message.toUserId);
    args.put("message", message.message);
    
    // Boolean values are bound as 1 or 0, matching the "> 0" reads in cursorToChatMessage.
    args.put("ack_required", message.ackRequired);
    args.put("priority", message.priority.getValue());
    
    if(message.timestamp != null) {
      args.put("timestamp", message.timestamp.getUnixTimestamp());
    }
    
    args.put("self_delivery_status", message.selfDeliveryStatus);
    args.put("delivery_status", message.getDeliveryStatus());
    args.put("status_text", message.statusTextFromServer);
    
    args.put("failed_attempts", message.failedAttempts);
    
    if(message.lastSentAt != null) {
      args.put("last_sent_at", message.lastSentAt.getUnixTimestamp());
    }
    
    if(message.ackReceivedAt != null) {
      args.put("ack_received_at", message.ackReceivedAt.getUnixTimestamp());
    }
    
    if(message.receivedAt != null) {
      args.put("received_at", message.receivedAt.getUnixTimestamp());
    }

    if(message.readAt != null) {
      args.put("read_at", message.readAt.getUnixTimestamp());
    }
    if(message.ackSentAt != null) {
      args.put("ack_sent_at", message.ackSentAt.getUnixTimestamp());
    }
    
    if(message.ackSentToServerAt != null) {
      args.put("ack_sent_to_server_at", message.ackSentToServerAt.getUnixTimestamp());
    }
    
    args.put("opened_sent", message.isOpenedSent);
    args.put("call_id", message.callId);
    args.put("server_context", message.serverContext);
    args.put("has_attachment", message.hasAttachment);
    args.put("deleted", message.deletedStatus.getValue());
    args.put("recall_status", message.recalledStatus.getValue());

    args.put("type", message.type.getValue());
    args.put("total_recipient_count", message.totalRecipientCount);
    args.put("delivered_recipient_count", message.deliveredRecipientCount);
    args.put("opened_recipient_count", message.openedRecipientCount);
    args.put("acked_recipient_count", message.ackedRecipientCount);

    args.put("uuid", message.metadata.uuid);
    args.put("rev", message.metadata.rev);
    args.put("author", message.metadata.author);
    args.put("seq", message.metadata.seq);
    // Written as an explicit 1 or 0 because the dirty-row queries compare the column with 1 and 0.
    args.put("is_rev_dirty", (message.metadata.isRevisionDirty ? 1 : 0));

    return args;
  }

  /**
   * Rewrites the sync metadata of one row without touching its other columns; seq and the dirty
   * flag are bound as strings.
   */
  public static boolean updateMetadata(long messageId, MetaData metaData)
  {
    int isRevisionDirty = (metaData.isRevisionDirty ? 1 : 0);

    return DbUtil.update("UPDATE message SET uuid=?, rev=?, author=?,"
        + "seq=?, is_rev_dirty=?  WHERE id = ? ", metaData.uuid, metaData.rev,
        metaData.author, String.valueOf(metaData.seq), String.valueOf(isRevisionDirty),
        String.valueOf(messageId));
  }
  
  /**
   * Returns any one dirty row id, or 0 when there is none or the query fails, so callers must
   * treat 0 as nothing to push; deleted rows are included.
   */
  public static long getJustOneUnpushedMessageId()
  {
    long id = 0;

    try
    {
      final Cursor cursor = DbUtil.getWritableDatabase().rawQuery(
          "SELECT id FROM message WHERE is_rev_dirty = 1 LIMIT 1", null);

      if (cursor.moveToFirst())
      {
        id = cursor.getLong(0);
      }

      cursor.close();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
    }

    return id;
  }

  /**
   * Same as getJustOneUnpushedMessageId, limited to one sender.
   */
  public static long getJustOneUnpushedMessageIdFromUser(String qliqId)
  {
    long id = 0;

    try
    {
      final Cursor cursor = DbUtil.getWritableDatabase().rawQuery(
          "SELECT id FROM message WHERE is_rev_dirty = 1 AND from_qliq_id = ? LIMIT 1", new String[] { qliqId });

      if (cursor.moveToFirst())
      {
        id = cursor.getLong(0);
      }

      cursor.close();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
    }

    return id;
  }

  /**
   * Finds one dirty message from the sender that either has no qliqstor status row at all, or has
   * a status row other than 1 for a store outside the given set; 0 means none or failure.
   */
  public static long getJustOneUnpushedMessageIdFromUserWhereQliqStorNotIn(String qliqId, Set<String> statuses)
  {
    long id = 0;

    try
    {
      final List<String> args = new ArrayList<>();
      args.add(qliqId);

      // The outer join gives one row per status row, so DISTINCT together with LIMIT 1 keeps a
      // single id.
      String queryString = "SELECT DISTINCT m.id" +
              " FROM message m" +
              " LEFT OUTER JOIN message_qliqstor_status s ON (s.message_id = id)" +
              " WHERE is_rev_dirty = 1 AND from_qliq_id = ? " +
              " AND (s.qliqstor_qliq_id IS NULL OR (s.status != 1 ";

      // Each store id becomes a bound "?" placeholder. With statuses {A, B} the tail reads
      // "(s.status != 1  AND s.qliqstor_qliq_id NOT IN (?,?))) LIMIT 1" with args [qliqId, A, B];
      // an empty set leaves "(s.status != 1 )) LIMIT 1".
      if (!statuses.isEmpty()) {
        queryString += " AND s.qliqstor_qliq_id NOT IN (";

        for (String str : statuses) {
          queryString += "?" + ",";
          args.add(String.valueOf(str));
        }

        // Drops the comma after the last placeholder.
        queryString = queryString.substring(0, queryString.length() - 1);

        queryString += ")";
      }

      queryString += ")) LIMIT 1";

      final Cursor cursor = DbUtil.getReadableDatabase().rawQuery(queryString, args.toArray(new String[0]));

      if (cursor.moveToFirst())
      {
        id = cursor.getLong(0);
      }

      cursor.close();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
    }

    return id;
  }
  
  /**
   * Flags every row, deleted ones included, so all messages are pushed again.
   */
  public static boolean markAllChatMessagesDirty()
  {
    return DbUtil.update("UPDATE message SET is_rev_dirty = 1");
  }

  /**
   * Delete all records in the table
   */
  public static void deleteAll()
  {
    // Clears only the message table; attachment and status tables are left as they are.
    DbUtil.deleteAll(DB_TABLE_MESSAGE);
  }

  /**
   * mark the chat message 'dirty' state
   * 
   * @param uuid
   *            - message uuid
   * @param isDirty
   *            - true, false
   * @return - bool for success
   */
  public static boolean setRevisionDirty(String uuid, boolean isDirty)
  {
    // Returns what DbUtil.update reports, or false if it throws; rows are matched by uuid, so
    // every row with that uuid changes.
    boolean result = true;

    try
    {
      result = DbUtil.update("UPDATE message SET is_rev_dirty = ? WHERE uuid = ? ",
          String.valueOf(isDirty ? 1 : 0), uuid);
    }
    catch (RuntimeException e)
    {
      Log.e(TAG, "setRevisionDirty failed:", e);
      result = false;
    }

    return result;
  }

  public static boolean delete(Long messageId)
  {
    // Hard delete of one row; a null id becomes the string "null" through String.valueOf(Object)
    // and matches nothing.
    return DbUtil.getWritableDatabase().delete(DB_TABLE_MESSAGE, "id = ?",
        new String[] { String.valueOf(messageId) }) > 0;
  }

  /**
   * Removes every message the user sent or received, with its attachments, status log entries and
   * qliqstor status rows, inside one transaction.
   */
  public static void deleteMessagesAndAttachmentsForUser(String qliqId)
  {
    IDbAdapter db = null;
    Cursor cursor = null;
    try
    {
      db = DbUtil.getWritableDatabase();
      db.beginTransaction();

      cursor = db.query(
          DB_TABLE_MESSAGE,
          new String[] { "id" },
          "from_qliq_id = ? OR to_qliq_id = ?",
          new String[] {qliqId, qliqId},
          null, null, null);

      if (cursor.moveToFirst())
      {
        while (!cursor.isAfterLast())
        {
          long messageId = cursor.getLong(cursor.getColumnIndex("id"));

          // Child rows of each message are removed before the message row itself.
          List<ChatMessageAttachment> messageAttachments =
              ChatMessageAttachmentDAO.getAttachmentsForMessageId(messageId);

          for (ChatMessageAttachment ma : messageAttachments)
          {
            ChatMessageAttachmentDAO.delete(ma);
          }

          MessageStatusLogDAO.delete(messageId);

          MessageQliqStorStatusDao.deleteRowsForMessageId(messageId);

          ChatMessageDAO.delete(messageId);

          cursor.moveToNext();
        }
      }

      // Reached only if every delete finished, so any exception leaves the transaction unmarked
      // when endTransaction runs in finally, and the exception is only printed.
      db.setTransactionSuccessful();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
      if (db != null)
      {
        db.endTransaction();
      }
    }
  }

  /**
   * Soft-deletes dirty rows whose last_sent_at is before the given time, logs how many rows
   * changed and returns what moveToFirst reported on the update's cursor.
   */
  public static boolean markAsDeletedMessagesOlderThenAndDirty(UnixTimestamp timestamp)
  {
    boolean result = false;

    long value = 0;

    final Cursor cursor = DbUtil.getWritableDatabase().rawQuery("UPDATE message SET deleted = 1 WHERE deleted = 0 AND is_rev_dirty = 1 AND last_sent_at < ?",
            new String[] { String.valueOf(timestamp.getUnixTimestamp()) });
    result = cursor.moveToFirst();
    cursor.close();

    Cursor affectedRowCountCursor = null;
    try {
      // changes() gives the number of rows changed by the latest statement on its connection; the
      // value is only logged.
      affectedRowCountCursor = DbUtil.getReadableDatabase()
              .rawQuery("SELECT changes() as affected_row_count", null);

      if (affectedRowCountCursor != null) {
        if (affectedRowCountCursor.moveToFirst()) {
          value = affectedRowCountCursor.getLong(0);
        }
      }
    } catch (RuntimeException e) {
      Log.e("SELECT FAILED", e.getMessage());
    } finally {
      if (affectedRowCountCursor != null) {
        affectedRowCountCursor.close();
      }
    }

    Log.i(TAG, "Marked as deleted old and dirty messages, affected count: " + value);

    return result;
  }

  public static void markAllSendingMessagesAsTimedOutForUser(final String qliqId)
  {
    // Rows still at status 0 from the user move to 408, which is outside 2xx, so they stay in the
    // undelivered queries, and failed_attempts goes up by one, from 2 to 3 for example.
    final String query = "UPDATE message SET delivery_status = 408" +
            ", failed_attempts = (failed_attempts + 1) WHERE " +
            "delivery_status = 0 AND from_qliq_id = ?";
    
    DbUtil.update(query, qliqId);
  }

  /**
   * get the message acks that should be sent to the particular qliqId
   * 
   * @return - the list of messages
   */
  public static List<ChatMessage> getUndeliveredAcksToQliqId(String toQliqId, int limit, int offset)
  {
    List<ChatMessage> messages = new ArrayList<ChatMessage>();

    try
    {
      // A missing current user throws inside the try and yields an empty list.
      final String myQliqId = QliqUserDAO.getMyUser().qliqId;

      final StringBuilder sb = new StringBuilder();
      final List<String> args = new ArrayList<>();
      sb.append("SELECT * FROM message");
      // Acks sent locally but not yet reported to the server; unlike getUndeliveredAckMessages,
      // ack_received_at is not checked.
      sb.append(" WHERE ack_required = 1 AND ack_sent_at != 0 AND ack_sent_to_server_at = 0");
      sb.append(" AND message.deleted = 0");
      sb.append(" AND from_qliq_id != ?");
      args.add(String.valueOf(myQliqId));

      if(!TextUtils.isEmpty(toQliqId))
      {
          sb.append(" AND to_qliq_id = ?");
          args.add(toQliqId);
      }

      // Same paging rule as the other list queries: no limit means all rows, and the offset needs
      // a limit.
      if (limit > 0)
      {
        sb.append(" LIMIT ");
        sb.append(String.valueOf(limit));

        if (offset > 0)
        {
          sb.append(" OFFSET ");
          sb.append(String.valueOf(offset));
        }
      }

      String query = sb.toString();

      final Cursor cursor = DbUtil.getReadableDatabase().rawQuery(query, args.toArray(new String[0]));

      if (cursor.moveToFirst())
      {
        do
        {

          final ChatMessage message = cursorToChatMessage(cursor);
          messages.add(message);
        }
        while (cursor.moveToNext());
      }

      cursor.close();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
    }

    return messages;
  }
  
  /**
   * get the opened status messages that should be sent to the server
   * 
   * @return - the messages that still need notifications of their opened status
   */
  public static List<ChatMessage> getUndeliveredOpenedStatus(int limit, int offset)
  {
    List<ChatMessage> messages = new ArrayList<ChatMessage>();

    try
    {
      final String myQliqId = QliqUserDAO.getMyUser().qliqId;

      final StringBuilder sb = new StringBuilder();
      sb.append("SELECT * FROM message");
      // read_at != 0 is not true for NULL, so only rows with a real read time qualify; opened_sent
      // = 0 means the opened notice has not gone out yet.
      sb.append(" WHERE from_qliq_id != ? AND read_at != 0 AND opened_sent = 0");
      sb.append(" AND message.deleted = 0");

      if (limit > 0)
      {
        sb.append(" LIMIT ");
        sb.append(String.valueOf(limit));

        if (offset > 0)
        {
          sb.append(" OFFSET ");
          sb.append(String.valueOf(offset));
        }
      }

      String query = sb.toString();

      final Cursor cursor = DbUtil.getReadableDatabase().rawQuery(query, new String[] { String.valueOf(myQliqId) });

      if (cursor.moveToFirst())
      {
        do
        {

          final ChatMessage message = cursorToChatMessage(cursor);
          messages.add(message);
        }
        while (cursor.moveToNext());
      }

      cursor.close();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
    }

    return messages;
  }

  public static List<ChatMessage> getUndeliveredDeletedStatus(int limit, int offset)
  {
    List<ChatMessage> messages = new ArrayList<ChatMessage>();

    try
    {
      final StringBuilder sb = new StringBuilder();
      sb.append("SELECT * FROM message");
      // The status value from the enum is written in as a literal, and rows are picked regardless
      // of sender.
      sb.append(" WHERE message.deleted = " + ChatMessage.DeletedStatus.DELETED_AND_NOT_SENT.getValue());

      if (limit > 0)
      {
        sb.append(" LIMIT ");
        sb.append(String.valueOf(limit));

        if (offset > 0)
        {
          sb.append(" OFFSET ");
          sb.append(String.valueOf(offset));
        }
      }

      String query = sb.toString();

      final Cursor cursor = DbUtil.getReadableDatabase().rawQuery(query, null);

      if (cursor.moveToFirst())
      {
        do
        {

          final ChatMessage message = cursorToChatMessage(cursor);
          messages.add(message);
        }
        while (cursor.moveToNext());
      }

      cursor.close();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
    }

    return messages;
  }

  public static List<ChatMessage> getUndeliveredRecalledStatus(int limit, int offset)
  {
    List<ChatMessage> messages = new ArrayList<ChatMessage>();

    try
    {
      final StringBuilder sb = new StringBuilder();
      sb.append("SELECT * FROM message");
      // Picks rows by recall status the same way, regardless of sender or deleted state.
      sb.append(" WHERE message.recall_status = " + ChatMessage.RecalledStatus.RECALLED_AND_NOT_SENT.getValue());

      if (limit > 0)
      {
        sb.append(" LIMIT ");
        sb.append(String.valueOf(limit));

        if (offset > 0)
        {
          sb.append(" OFFSET ");
          sb.append(String.valueOf(offset));
        }
      }

      String query = sb.toString();

      final Cursor cursor = DbUtil.getReadableDatabase().rawQuery(query, null);

      if (cursor.moveToFirst())
      {
        do
        {

          final ChatMessage message = cursorToChatMessage(cursor);
          messages.add(message);
        }
        while (cursor.moveToNext());
      }

      cursor.close();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
    }

    return messages;
  }

  /**
   * get count the chat message
   * 
   * @return - the count of the messages
   */
  public static long count()
  {
    long value = 0;
    Cursor cursor = null;
    try
    {
      // Counts every row, deleted ones included.
      cursor = DbUtil.getReadableDatabase().rawQuery(
          "SELECT COUNT(id) FROM " + DB_TABLE_MESSAGE, null);

      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          value = cursor.getLong(0);
        }
      }
    }
    catch (RuntimeException e)
    {
      Log.e("SELECT FAILED", e.getMessage());
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }

    return value;
  }

  /**
   * Get count of unread chat messages
   * 
   * @return - the count of the messages
   */
  public static long unreadCount()
  {
    long value = 0;
    Cursor cursor = null;

    try
    {
      // Only read_at = 0 counts here: rows with NULL read_at are left out and deleted rows are
      // counted, unlike SELECT_UNREAD_MESSAGE_COUNT_SQL.
      cursor = DbUtil.getReadableDatabase().rawQuery(
          "SELECT COUNT(id) FROM " + DB_TABLE_MESSAGE + " WHERE read_at = 0", null);

      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          value = cursor.getLong(0);
        }
      }
    }
    catch (RuntimeException e)
    {
      Log.e("SELECT FAILED", e.getMessage());
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }

    return value;
  }

  /**
   * Get count of deleted chat msgs
   * 
   * @return - the count of the messages
   */
  public static long deletedCount()
  {
    long value = 0;
    Cursor cursor = null;

    try
    {
      // Any non-zero deleted code counts, so every deleted status is included.
      cursor = DbUtil.getReadableDatabase().rawQuery(
          "SELECT COUNT(id) FROM " + DB_TABLE_MESSAGE + " WHERE deleted != 0", null);

      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          value = cursor.getLong(0);
        }
      }
    }
    catch (RuntimeException e)
    {
      Log.e("SELECT FAILED", e.getMessage());
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }

    return value;
  }

  /**
   * Get count of unpushed chat messages
   * 
   * @return - the count of the messages
   */
  public static long unpushedCount()
  {
    long value = 0;
    Cursor cursor = null;

    try
    {
      // Rows still flagged for push, deleted ones included.
      String selectQuery = "SELECT COUNT(id) FROM " + DB_TABLE_MESSAGE + " WHERE is_rev_dirty != 0";

      cursor = DbUtil.getReadableDatabase().rawQuery(selectQuery, null);

      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          value = cursor.getLong(0);
        }
      }
    }
    catch (RuntimeException e)
    {
      Log.e("SELECT FAILED", e.getMessage());
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }

    return value;
  }
}
