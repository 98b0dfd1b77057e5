/*
 * Reads and writes conversation rows through DbUtil's readable and writable databases.
 * cursorToConversation turns result rows into Conversation objects, and conversationToArgs turns a
 * Conversation back into column values. Archive, delete and restore first mark every message of
 * the given conversations as read, then change the flags; archive and delete also send one local
 * broadcast per conversation so listeners can refresh. Deletion through deleteConversations is
 * soft: messages and conversation rows are only flagged, and only deleteFromDb and deleteAll
 * remove rows. getAdaptableConversationsCommon builds a single SQL statement, shared by the list,
 * search, care-channel and single-conversation lookups, that pairs each conversation with its
 * newest message, its unread count and the sender and recipient names.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.models.qliqconnect.AdaptableConversation;
import com.bravilin.models.qliqconnect.BroadcastType;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.Conversation;
import com.bravilin.models.qliqconnect.MetaData;
import com.bravilin.models.qliqconnect.MultiParty;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.sip.SipContact;
import com.bravilin.sip.service.QliqService;
import com.bravilin.utils.Log;
import com.bravilin.utils.UnixTimestamp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConversationDAO {

	/**
	 * Log tag for most errors here; several methods log under the fixed tag "SELECT FAILED" or
	 * "UPDATE FAILED" instead.
	 */
	private final static String TAG = ConversationDAO.class.getSimpleName();

	private static final String DB_TABLE_CONVERSATION = "conversation";
	private static final String DB_TABLE_CONVERSATION_LEG = "conversation_leg";

	
	/**
	 * Unread messages are cleared first, so archived conversations no longer add to unread totals.
	 * Each row then gets archived = 1, and a broadcast carries its id as a string, its in-memory
	 * deleted flag as 1 or 0, and archive = 1. An empty list returns before any database work.
	 */
	public static void archiveConversations(List<Conversation> conversations) {
		if (conversations.isEmpty())
			return;
		
		clearUndreadMessagesFromConversations(conversations);
		
		// The statement text is built once, and each conversation's id is bound to its single
		// placeholder inside the loop.
		String sql =  "UPDATE " + DB_TABLE_CONVERSATION + " SET archived = 1 WHERE id =? ";
		for (Conversation conversation : conversations) {
			DbUtil.update(sql, String.valueOf(conversation.conversationId));

			Intent intent = new Intent("com.bravilin.ACTION_CONVERSATION_ARCHIVED");
			intent.putExtra("id",
					Long.toString(conversation.conversationId));
			intent.putExtra("delete",
					conversation.deleted ? 1 : 0);
			intent.putExtra("archive",
					1);             
	        QliqApplication.sendLocalBroadcast(intent);
		}
	}


	/**
	 * Soft-deletes each conversation and its undeleted messages and broadcasts one removal per
	 * conversation. Afterwards it asks the connection to start sending if a message seen before
	 * deletion can still be looked up by uuid.
	 */
	public static void deleteConversations(List<Conversation> conversations) {
		if (conversations.isEmpty()){
			return;
		}
		clearUndreadMessagesFromConversations(conversations);

		// Holds the uuid of the first undeleted message found across the whole list; once it is
		// set, later conversations skip the lookup.
		String messageUuid = null;
		
		for (Conversation conversation : conversations) {
			
			// remembers one not yet deleted message to trigger sending afterwards
			if (messageUuid == null) {
				// conversationId is a number turned into text by String.valueOf, so the
				// concatenated query only ever receives digits.
				String sql = "SELECT uuid FROM message WHERE deleted = 0 AND conversation_id = " + String.valueOf(conversation.conversationId) + " LIMIT 1"; 
				Cursor cursor = null;
				try {
					cursor = DbUtil.getReadableDatabase().rawQuery(sql, null);
					if (cursor != null) {	
						if (cursor.moveToFirst()) {
							messageUuid = cursor.getString(0);
						} 
						cursor.close();
					}
				} catch (RuntimeException e) {
					// A failed lookup is logged, and this conversation is still deleted below.
					Log.e("SELECT FAILED", e.getMessage());
				}				
			}
			//mark all messages as deleted and not sent
			String sqlUpdate = "UPDATE message" 
					+ " SET deleted = ? WHERE conversation_id = ? and deleted = 0"; 
			// Only messages with deleted = 0 change, so a message already in another deleted state
			// keeps that state; the new value comes from DeletedStatus.DELETED_AND_NOT_SENT.
			DbUtil.update(sqlUpdate, String.valueOf(ChatMessage.DeletedStatus.DELETED_AND_NOT_SENT.getValue()), String.valueOf(conversation.conversationId));
		
			//mark conversation as deleted
			String sql =  "UPDATE " + DB_TABLE_CONVERSATION + " SET deleted = 1 WHERE id =? ";
			DbUtil.update(sql, String.valueOf(conversation.conversationId));
			Intent intent = new Intent("com.bravilin.ACTION_CONVERSATION_REMOVED");
			intent.putExtra("id", Long.toString(conversation.conversationId));
			intent.putExtra("delete", 1);
			// The archive extra reflects the flag on the passed object, not a fresh read of the
			// database.
			intent.putExtra("archive", 
					conversation.archived ? 1 : 0);             
	        QliqApplication.sendLocalBroadcast(intent);
		}
		//start sending if the remembered message still exists
		if (messageUuid != null) {
			// startSending runs only when this lookup returns a message and the service is running
			// with a non-null connection.
			ChatMessage chatMessage = ChatMessageDAO.getMessageWithUuid(messageUuid);
			if (chatMessage != null) {
				if (QliqService.isRunning() && QliqService.getInstance().getConnect() != null)
				QliqService.getInstance().getConnect().startSending();
			}
		}
	}
	/**
	 * Marks all conversations with a QliqID(contact) as deleted.
	 */
	public static void deleteConversationByContactQliqId(String contactQliqId) {
		// Message rows are not touched, unread messages are not cleared and no broadcast is sent,
		// unlike deleteConversations.
		String sql =  "UPDATE " + DB_TABLE_CONVERSATION + " SET deleted = 1 WHERE contact_qliq_id = ? ";
		DbUtil.update(sql, contactQliqId);
	}

	/**
	 * Clears unread messages, then resets both archived and deleted to 0 for each conversation. No
	 * broadcast is sent, and message rows keep their deleted state. An empty list does nothing.
	 */
	public static void restoreConversations(List<Conversation> conversations) {
		if (conversations.isEmpty())
			return;
		
		clearUndreadMessagesFromConversations(conversations);
		
		String sql =  "UPDATE " + DB_TABLE_CONVERSATION + " SET archived = 0, deleted = 0 WHERE id =? ";
		for (Conversation conversation : conversations) {
			DbUtil.update(sql, String.valueOf(conversation.conversationId));			
		}
					
	}

	/**
	 * Returns null when no row matches or the query throws. The ORDER BY only decides the result
	 * if several rows share the id; the most recently updated one then wins.
	 */
	public static Conversation getConversationWithId(long conversationId) {
		Conversation conversation = null;

		Cursor cursor = null;
		try {
			cursor = DbUtil.getReadableDatabase()
					.rawQuery("SELECT * " +
							" FROM conversation " +
							" WHERE conversation.id = ? " +
							" ORDER BY conversation.last_updated DESC",
							new String[] { String.valueOf(conversationId) });
			if (cursor != null && cursor.moveToFirst()) {
				conversation = cursorToConversation(cursor);
			}
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return conversation;
	}
	
	/**
	 * Same lookup as getConversationWithId but keyed on conversation_uuid; if several rows share a
	 * uuid, the one with the newest last_updated is returned.
	 */
	public static Conversation getConversationWithUuid(String uuid) {
		Conversation conversation = null;

		Cursor cursor = null;
		try {
			cursor = DbUtil.getReadableDatabase()
					.rawQuery("SELECT * " +
							" FROM conversation " +
							" WHERE conversation.conversation_uuid = ? " +
							" ORDER BY conversation.last_updated DESC",
							new String[] { String.valueOf(uuid) });
			if (cursor != null && cursor.moveToFirst()) {
				conversation = cursorToConversation(cursor);
			}
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return conversation;
	}

	/**
	 * Builds an IN list from the ids. For example, ids 4 and 9 give "conversation_id in ( 4,9 )"
	 * once the trailing comma is cut. A message counts as unread when read_at is 0 or NULL,
	 * whatever its deleted flag. An empty list or a failed query gives 0.
	 */
	public static int getUnreadMessagesCountForConversations(List<Conversation> conversations) {
		int count = 0;
		if (conversations.isEmpty())
			return count;
		
		String sql =  "SELECT count(id) AS count FROM message ";
		sql += "WHERE  (read_at = 0 OR read_at IS NULL) AND conversation_id in ( ";
		for (Conversation conversation : conversations) {
			sql +=  String.valueOf(conversation.conversationId);
			sql += ",";
		}

		// Drops the comma after the last id; the early return for an empty list guarantees that
		// there is one.
		sql = sql.substring(0, sql.length()-1) + " )";
		Cursor cursor = null;
		try {
			cursor = DbUtil.getReadableDatabase().rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
				}
			}
		} catch (RuntimeException e) {
			Log.e("SELECT FAILED", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Returns every conversation for the contact, whatever its archived or deleted flags. A null
	 * id gives an empty list without querying, and query exceptions are not caught here.
	 */
	public static List<Conversation> getConversationsWithQliqId(String contactQliqId) {
		List<Conversation> conversations = new ArrayList<Conversation>();
		if (contactQliqId != null) {
			Cursor cursor = DbUtil.getReadableDatabase()
					.rawQuery("SELECT * FROM " + DB_TABLE_CONVERSATION + " WHERE contact_qliq_id = ?", 
							new String[] { contactQliqId });
	
			if (cursor != null && cursor.moveToFirst()) {
				do {
					conversations.add(cursorToConversation(cursor));
				} while (cursor.moveToNext());
			}
	
			if (cursor != null) {
				cursor.close();
			}
		}
		return conversations;
	}

	/**
	 * True only when a matching row exists and its id is greater than 0. The method is
	 * package-private, so only classes in this package can call it.
	 */
	static boolean hasConversationsWithQliqId(String contactQliqId) {
		boolean result = false;
		
	    Cursor cursor = DbUtil.getReadableDatabase().rawQuery( 
	    		  "SELECT id FROM " + DB_TABLE_CONVERSATION + " WHERE contact_qliq_id = ? LIMIT 1", new String[] {
	    		    contactQliqId
	    		  }
	    		);
	    
	    if (cursor != null && cursor.moveToFirst()) {
	        if (cursor.getInt(0) > 0) {
	            result = true;
	        }
	    }
	    if (cursor != null) {
	        cursor.close();
	    }
	    return result;
	}
	
	/**
	 * Finds conversations whose contact is a sip_contact of type MultiPartyChat that has no row in
	 * the multiparty table. The join adds sip_contact columns to each row and yields one result
	 * per matching sip_contact row.
	 */
	public static List<Conversation> getConversationsWithMissingContacts() {
		String sql = "SELECT * FROM " + DB_TABLE_CONVERSATION + " JOIN sip_contact ON (" + DB_TABLE_CONVERSATION + ".contact_qliq_id = sip_contact.contact_qliq_id)"
				+ " WHERE " + DB_TABLE_CONVERSATION + ".contact_qliq_id IN (SELECT contact_qliq_id FROM sip_contact WHERE type = " + String.valueOf(SipContact.SipContactType.MultiPartyChat.toValue()) + ")"
				+ " AND " + DB_TABLE_CONVERSATION + ".contact_qliq_id NOT IN (SELECT qliq_id FROM multiparty)"; 
		Cursor cursor = DbUtil.getReadableDatabase().rawQuery(sql, null );
    	
    	List<Conversation> list = new ArrayList<Conversation>();
        if (cursor != null && cursor.moveToFirst()) {
    		do {
    			list.add(cursorToConversation(cursor));
    		} while (cursor.moveToNext());
    	}
        if (cursor != null) {
    		cursor.close();
    	}    	
    	return list;
    }
	
	/**
	 * Conversations with no message rows at all, whatever the flags on the conversation itself.
	 */
	public static List<Conversation> getConversationsWithoutMessages() {
		Cursor cursor = DbUtil.getReadableDatabase().rawQuery( 
	    		  "SELECT * FROM " + DB_TABLE_CONVERSATION + " WHERE " + "id NOT IN (SELECT DISTINCT conversation_id FROM message)",
	    		  null
	    		);
    	
    	List<Conversation> list = new ArrayList<Conversation>();
        if (cursor != null && cursor.moveToFirst()) {
    		do {
    			list.add(cursorToConversation(cursor));
    		} while (cursor.moveToNext());
    	}
        if (cursor != null) {
    		cursor.close();
    	}    	
    	return list;
	}
	
	/**
	 * Non-deleted conversations with no message that has deleted = 0; a conversation with no
	 * messages at all is included too.
	 */
	public static List<Conversation> getConversationsWithOnlyDeletedMessages() {
		Cursor cursor = DbUtil.getReadableDatabase().rawQuery( 
	    		  "SELECT * FROM " + DB_TABLE_CONVERSATION + " WHERE deleted = 0 AND " + "id NOT IN (SELECT DISTINCT conversation_id FROM message WHERE deleted = 0)",
	    		  null
	    		);
    	
    	List<Conversation> list = new ArrayList<Conversation>();
        if (cursor != null && cursor.moveToFirst()) {
    		do {
    			list.add(cursorToConversation(cursor));
    		} while (cursor.moveToNext());
    	}
        if (cursor != null) {
    		cursor.close();
    	}    	
    	return list;
	}
	
	/**
	 * Filters by contact and by exact archived and deleted flags, newest last_updated first, with
	 * the booleans bound as "1" or "0". A null contact gives an empty list. A failed query is
	 * logged, and the rows collected before the failure are returned.
	 */
	public static List<Conversation> getConversationsWithQliqId(String contactQliqId, boolean archive, boolean isDelete) {
		ArrayList<Conversation> conversations = new ArrayList<Conversation>();
		if (contactQliqId == null) return conversations;
		Cursor cursor = null;
		
		String sql = "SELECT * " +
			    " FROM conversation " +
				" WHERE conversation.contact_qliq_id = ? " +
				" AND conversation.archived = ? " +
				" AND conversation.deleted = ? " + 
				" ORDER BY conversation.last_updated DESC ";
		
		try {
			cursor = DbUtil.getReadableDatabase()
					.rawQuery(sql,
							new String[] { contactQliqId, String.valueOf(archive ? 1 : 0), String.valueOf(isDelete ? 1 : 0) });
			if (cursor != null && cursor.moveToFirst()) { 
				do {
					conversations.add(cursorToConversation(cursor));
				} while (cursor.moveToNext());
			}
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return conversations;
	}
			
	/**
	 * Archived, non-deleted conversations in list form, paged by limit and offset and filtered by
	 * the search text.
	 */
	public static List<AdaptableConversation> getArchivedAdaptableConversations(
			int limit, int offset, CharSequence query) {
		return ConversationDAO.getAdaptableConversations(true, false, limit, offset, query);
	}
	
	/**
	 * Conversations that are neither archived nor deleted, paged and filtered in the same way.
	 */
	public static List<AdaptableConversation> getAdaptableConversations(
			int limit, int offset, CharSequence query) {
		return ConversationDAO.getAdaptableConversations(false, false, limit, offset, query);
	}
	
	/**
	 * Fetches one conversation by uuid through the shared list query. With a uuid set, the
	 * archived, deleted, limit and offset values play no part, so the result may be archived or
	 * deleted. Care-channel conversations are filtered out, so they give null, as does no match.
	 */
	public static AdaptableConversation getAdaptableConversationByUuid(String conversationUUID) {
		List<AdaptableConversation> conversations = getAdaptableConversationsCommon(
				false, false, null,
				conversationUUID, null,
				200, 0,
				null, false, null);
		if (conversations.size() > 0) {
			return conversations.get(0);
		} else {
			return null;
		}
	} 

	/**
	 * Same as getAdaptableConversationByUuid, but matched on the numeric id passed as text.
	 */
	public static AdaptableConversation getAdaptableConversationById(String conversationId) {
		List<AdaptableConversation> conversations = getAdaptableConversationsCommon(
				false, false, null,
				null, conversationId,
				200, 0,
				null, false, null);
		if (conversations.size() > 0) {
			return conversations.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Care-channel conversations, meaning those whose uuid appears in fhir_encounter, with the
	 * given archived flag and deleted = 0. A limit of 0 turns off paging, so every match is
	 * returned.
	 */
	public static List<AdaptableConversation> getCareChannelConversationsArchived(boolean archive) {
		return getAdaptableConversationsCommon(archive, false, null,
				null, null,
				0, 0,
				null, true, null);
	}

	/**
	 * Care channels whose encounter belongs to the fhir_patient with this uuid. An empty patientId
	 * falls back to all non-archived care channels.
	 */
	public static List<AdaptableConversation> getCareChannelsForPatient(String patientId) {
		return getAdaptableConversationsCommon(false, false, null,
				null, null,
				0, 0,
				null, true, patientId);
	}

	/**
	 * An inner select over conversation adds, for each row, the id of its newest undeleted type 0
	 * message and its count of unread undeleted messages. Left joins then pull in that message and
	 * its sender's and recipient's display names, and an optional where clause applies the search.
	 * The ? marks must be bound from selectionArgs in the order they appear. A RuntimeException is
	 * logged, and the objects built so far are returned.
	 */
	private static List<AdaptableConversation> getAdaptableConversationsCommon(
			boolean archive, boolean isDelete, String contactQliqId, String conversationUuid, String conversationId,
			int limit, int offset,
			CharSequence query, boolean isCareChannel, String patient) {
		Cursor cursor = null;
		List<AdaptableConversation> conversations = new ArrayList<AdaptableConversation>();
		String searchFilterText = "";
		
		// The search matches the subject, the latest message text, or the contact's name. For a
		// user that name is "last, first" plus credentials; for a group it is the group's or its
		// parent group's name; for a multiparty chat it is any participant's name. The text is
		// placed inline rather than bound, so it adds nothing to selectionArgs.
		if (query != null && query.length() != 0) {
			// quotes are doubled so the text stays inside the SQL string literals
			String searchText = query.toString().replace("'", "''");
			searchFilterText += "where "
					+ "(c.subject like '%" + searchText + "%')    "
					+ "or (ifnull(a.message, '') like '%" + searchText + "%') "
					+ " or exists (        "
					+ "select t0.contact_qliq_id        " 
					+ " from sip_contact t0 " 
					+ "join qliq_user t1 on (t0.contact_qliq_id = t1.qliq_id)"
					+ "         where (t0.contact_qliq_id = c.contact_qliq_id)" 
					+ " and (t0.type = " + Integer.toString(SipContact.SipContactType.User.toValue()) + ")          "
					+ "and ((case when t1.last_name is null then ''"
					+ "                     else t1.last_name || ', ' end ||"
					+ "                ifnull(t1.first_name, ifnull(t1.email, ifnull(t1.mobile, ''))) ||"
					+ "                ifnull(t1.credentials, '')) like '%" + searchText + "%')"
					+ "         union "
					+ "        select t0.contact_qliq_id"
					+ "         from sip_contact t0"
					+ " join qliq_group t1 on (t0.contact_qliq_id = t1.qliq_id)                       "
					+ " left join qliq_group t2 on (t1.parent_qliq_id = t2.qliq_id) "
					+ "        where " + "(t0.contact_qliq_id = c.contact_qliq_id) and (t0.type = " + Integer.toString(SipContact.SipContactType.Group.toValue())+ ")          "
					+ "and ((t1.name like '%" + searchText + "%') or (t2.name like '%"+searchText+"%'))         union         "
					+ "select distinct t0.contact_qliq_id         from sip_contact t0                       join multiparty t1 on (t0.contact_qliq_id = t1.qliq_id)"
					+ "                             join multiparty_participants t2 on (t1.qliq_id = t2.multiparty_qliq_id)                             "
					+ "join qliq_user t3 on (t2.participant_qliq_id = t3.qliq_id)         where (t0.contact_qliq_id = c.contact_qliq_id) and (t0.type = "
					+ Integer.toString(SipContact.SipContactType.MultiPartyChat.toValue())+ ")          and ((case when t3.last_name is null then '' "
					+ "                else t3.last_name || ', ' end ||"
					+ "                ifnull(t3.first_name, ifnull(t3.email, ifnull(t3.mobile, ''))) ||"
					+ "                ifnull(t3.credentials, '')) like '%" + searchText+ "%')       )";
		}	
				
				String selection;
		
		// c.id is also exposed as id_conversation and c.deleted as deleted_conversation, and
		// cursorToConversation prefers these aliases when they are present. In SQLite, || with a
		// NULL operand yields NULL, so a missing last or first name makes the whole display name
		// NULL, while missing credentials are covered by ifnull.
		String joinSubquery = " " +
				" select " +
				"     c.id id_conversation, c.*" +
				"     , a.message message, a.from_qliq_id from_qliq_id, a.last_sent_at last_sent_at" +
				"     , c.deleted deleted_conversation, a.deleted message_deleted" +
				"     , b.type recipient_type" +
				"     , to_qliq_user.last_Name || ', ' || to_qliq_user.first_Name ||" +
				"      ifnull(' ' || to_qliq_user.credentials, '') to_user_display_name" +
				"     , to_user_sip_contact.sip_uri to_user_sip_uri" +
				"     , from_qliq_user.last_Name || ', ' || from_qliq_user.first_Name ||" +
				"      ifnull(' ' || from_qliq_user.credentials, '') from_user_display_name" +
				" " +
				" from" +
				"  ( select" + 
				"      conversation.*" +
				"     , (SELECT a.id FROM message a" +
				"        WHERE a.conversation_id = conversation.id and a.deleted = 0 AND a.type = 0" + 
				"        ORDER BY a.last_sent_at DESC, a.id DESC LIMIT 1)" +
				" 		as message_id " +
				"     , (SELECT count(id) AS count FROM message " +
				"         WHERE deleted = 0 AND (read_at = 0 OR read_at IS NULL) " +
				"         AND conversation_id = conversation.id) unreadMessageCount" +
				"    from conversation " +
				"    where ";
		// Each branch appends a condition ending in AND, so the conditions appended below can
		// follow it directly.
		if (isCareChannel) {
			if (TextUtils.isEmpty(patient)) {
				joinSubquery += " conversation_uuid IN (SELECT uuid FROM fhir_encounter) AND ";
			} else {
				// Filter care-channels by patient
				joinSubquery += " conversation_uuid IN (SELECT uuid FROM fhir_encounter WHERE " +
						"fhir_encounter.patient = (SELECT id FROM fhir_patient WHERE uuid = '" +
						patient.replace("'", "''") + "') ) AND ";
			}
		} else {
			// Filter out care-channel conversations
			joinSubquery += " conversation_uuid NOT IN (SELECT uuid FROM fhir_encounter) AND ";
		}

		// The contact filter applies only to list queries. It keeps conversations addressed to the
		// user directly, to a group the user belongs to, or to a multiparty the user takes part
		// in, and all three of its ? marks take contactQliqId.
		if (!TextUtils.isEmpty(contactQliqId)
				&& TextUtils.isEmpty(conversationUuid)
				&& TextUtils.isEmpty(conversationId)) {
			joinSubquery += "" +
					"  contact_qliq_id in (select ?" +
					"         union all " +
					"         select group_qliq_id from user_group where user_qliq_id = ?" +
					"         union all " +
					"         select multiparty_qliq_id from multiparty_participants where participant_qliq_id = ?" +
					"        ) and ";
		}
		// A uuid takes precedence over an id. Only the list branch checks archived and deleted,
		// requires at least one undeleted type 0 message, and orders by last_updated.
		if (!TextUtils.isEmpty(conversationUuid)) {
			joinSubquery += " conversation_uuid = ?";
		} else if (!TextUtils.isEmpty(conversationId)) {
			joinSubquery += " id = ?";
		} else {
			joinSubquery += "  " +
					" archived = ? AND deleted = ?" +
					"   AND ((SELECT id FROM message " +
					"         WHERE type = 0 AND deleted = 0 AND conversation_id = conversation.id LIMIT 1) > 0)" +
					"    ORDER BY conversation.last_updated desc ";
		}

		// Left joins keep every conversation selected above; when no newest message is found, the
		// message and name columns are NULL.
		joinSubquery += " ) c left join message a on (c.message_id = a.id)" +
				"      left join sip_contact b on (a.to_qliq_id = b.contact_qliq_id)" +
				"     left join qliq_user to_qliq_user on (a.to_qliq_id = to_qliq_user.qliq_id)" +
				"      left join sip_contact to_user_sip_contact on (to_qliq_user.qliq_id = to_user_sip_contact.contact_qliq_id)" +
				"     left join qliq_user from_qliq_user on (a.from_qliq_id = from_qliq_user.qliq_id)" +
				"" + searchFilterText;

		selection = joinSubquery;
		// Add limit and offset when alternate search options are not selected
		if (limit > 0 && TextUtils.isEmpty(conversationUuid)
				&& TextUtils.isEmpty(conversationId)) {
			// For example, limit 20 and offset 40 append " limit 20 offset 40", which is the third
			// page of 20. A limit of 0 or less returns every row.
			selection += " limit " + Integer.toString(limit) + " offset " + Integer.toString(offset);
		}
		// Values go in the order of the ? marks: for a contact, the id three times and then
		// archived and deleted; for a single lookup, the uuid or the id alone; otherwise archived
		// and deleted. The contact branch comes first, and in this class only
		// getAdaptableConversationsByUser passes a contact, always without a uuid or id.
		ArrayList<String> selectionArgs = new ArrayList<String>();
		if (!TextUtils.isEmpty(contactQliqId)) {
			selectionArgs.add(contactQliqId);
			selectionArgs.add(contactQliqId);
			selectionArgs.add(contactQliqId);
			selectionArgs.add(String.valueOf(archive ? 1 : 0));
			selectionArgs.add(String.valueOf(isDelete ? 1 : 0));
		} else if (!TextUtils.isEmpty(conversationUuid)) {
			selectionArgs.add(conversationUuid);
		} else if (!TextUtils.isEmpty(conversationId)) {
			selectionArgs.add(conversationId);
		} else {
			selectionArgs.add(String.valueOf(archive ? 1 : 0));
			selectionArgs.add(String.valueOf(isDelete ? 1 : 0));
		}
		try {
			System.currentTimeMillis();

			cursor = DbUtil.getReadableDatabase().rawQuery(
					selection,
					selectionArgs.toArray(new String[selectionArgs.size()]));

			if (cursor != null && cursor.moveToFirst()) {
				do {
					Conversation conversation = cursorToConversation(cursor);

					int unreadMessageCount = cursor.getInt(cursor
							.getColumnIndexOrThrow("unreadMessageCount"));

					String latestMessageContent = cursor.getString(cursor
							.getColumnIndexOrThrow("message"));
					
					// The sender of the latest message; it stays null when the left join found no
					// message.
					conversation.fromQliqId = cursor.getString(cursor.getColumnIndexOrThrow("from_qliq_id"));
					
					// last_sent_at is read as Unix seconds for UnixTimestamp.
					long latestMessageSeconds = cursor.getLong(cursor
							.getColumnIndexOrThrow("last_sent_at"));
					UnixTimestamp latestMessageTimestamp = new UnixTimestamp(
							latestMessageSeconds);
					
					AdaptableConversation adaptableConversation = 
							new AdaptableConversation(
									conversation, latestMessageContent,
									unreadMessageCount);
					
					if (latestMessageTimestamp.getTime() == UnixTimestamp.now()
							.getTime()) {
						adaptableConversation.latestTimestampText = latestMessageTimestamp.toFormattedDate();
					} else {
						adaptableConversation.latestTimestampText= latestMessageTimestamp.toFormattedDate(true);
					}
					adaptableConversation.recipientData = adaptableConversation
							.conversation.getContactNameEx();
					// Any "; " separator in the recipient name is shown as ", ".
					adaptableConversation.recipientNameText = adaptableConversation.recipientData.recipientName
							.replace("; ", ", ");

					conversations.add(adaptableConversation);
				} while (cursor.moveToNext());
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			Log.e(TAG, "getAdaptableConversationsCommon error: " +  e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return conversations;
	}
	
	/**
	 * A userId limits the list to that user's direct, group and multiparty conversations, and null
	 * keeps all of them. Care-channel conversations are always excluded.
	 */
	public static List<AdaptableConversation> getAdaptableConversationsByUser(boolean archive, boolean deleted, String userId,
			int limit, int offset, CharSequence query) {		
		return getAdaptableConversationsCommon(archive, deleted, userId,
				null, null,
				limit, offset,
				query, false, null);
	}	
	
	public static List<AdaptableConversation> getAdaptableConversations(boolean archive, boolean isDelete,
			int limit, int offset, CharSequence query) {
		return getAdaptableConversationsByUser(archive, isDelete, null, limit, offset, query);	
	}
	
	/**
	 * Counts conversations with exactly these archived and deleted flags that have at least one
	 * undeleted type 0 message. A failed query gives 0.
	 */
	public static int getCountConversations(boolean archive, boolean isDelete) {
		String selection = "SELECT count(id) countrec" +
			    " FROM conversation " +
				" WHERE conversation.archived = ? " +
				" AND conversation.deleted = ? " +
						" AND (SELECT id FROM message WHERE type = 0 AND deleted = 0 AND conversation_id = conversation.id LIMIT 1) > 0 " +
						" ORDER BY conversation.last_updated DESC ";
		
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = DbUtil.getReadableDatabase()
					.rawQuery(selection,
							new String[] { String.valueOf(archive ? 1 : 0), String.valueOf(isDelete ? 1 : 0) });
			if (cursor != null && cursor.moveToFirst()) { 
				count += cursor.getInt(cursor.getColumnIndexOrThrow("countrec"));
			}
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}
	
/**
 * Counts every row, deleted and archived ones included; a failed query gives 0.
 */
public static long count() {
		
		Cursor cursor = null;
		long count = 0;
		try {
			cursor = DbUtil.getReadableDatabase()
			.rawQuery("SELECT COUNT(id) FROM " + DB_TABLE_CONVERSATION, null);

			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getLong(0);
			}
		} catch (RuntimeException e) {
			Log.e("SELECT FAILED", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}
	
	/**
	 * Finds a non-deleted conversation with exactly this subject and contact and returns the id of
	 * the first match. It returns 0 when userId is null, nothing matches or the query fails.
	 */
	public static long getConversationId(String userId,String subject) {		
		long id =0;
		if (userId != null) {
			Cursor cursor = null;
			try {
				cursor = DbUtil
						.getReadableDatabase()
						.rawQuery(
								"SELECT conversation.id FROM conversation WHERE conversation.subject = ? AND conversation.contact_qliq_id = ? AND conversation.deleted = 0",
								new String[] {subject, userId });

				if (cursor != null && cursor.moveToFirst()) {
					id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
				}
			} catch (RuntimeException e) {
				Log.e("SELECT FAILED", e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return id;
	} 
			
	/**
	 * Returns 0 when nothing is found, as getConversationId does; deleted and archived rows still
	 * match.
	 */
	public static long getConversationIdWithUuid(String uuid) {
        long id = 0;
        if (uuid != null) {
            Cursor cursor = null;
            try {
                cursor = DbUtil.getReadableDatabase().rawQuery(
                        "SELECT conversation.id FROM conversation WHERE conversation_uuid = ? ",
                        new String[] { uuid });
                if (cursor != null && cursor.moveToFirst()) {
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                }
            } catch (RuntimeException e) {
                Log.e("SELECT FAILED", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return id;
    }
	
	/**
	 * Generates a fresh uuid, creates the conversation with no redirect or group id, and returns
	 * the new row id.
	 */
	public static long addConversation(String contactQliqId, String subject, BroadcastType broadcastType) {
		String conversationUuid = MetaData.generateUuid();

		return addConversation(contactQliqId, subject, broadcastType,
				conversationUuid, null,
				null);
	}

	/**
	 * A null contact is stored as "-1", an empty uuid is replaced by a generated one, and archived
	 * and deleted start out false. broadcastType must be non-null because conversationToArgs calls
	 * toValue on it. SQLiteDatabase.insert returns the new row id, or -1 on failure.
	 */
	public static long addConversation(
			String contactQliqId, String subject, BroadcastType broadcastType, 
			String conversationUuid, String redirectQliqId,
			String groupQliqId) {
		Conversation conversation = new Conversation();
		conversation.contactQliqId = contactQliqId == null ? "-1" : contactQliqId;
		conversation.subject = subject;
		conversation.archived = false;
		conversation.deleted = false;
		if (TextUtils.isEmpty(conversationUuid)) {
			conversationUuid = MetaData.generateUuid();
		}
		conversation.uuid = conversationUuid;
		conversation.broadcastType = broadcastType;     
		conversation.redirectQliqId = redirectQliqId;
		conversation.groupQliqId = groupQliqId;

		ContentValues args = conversationToArgs(conversation);
		long result = DbUtil.getWritableDatabase().insert(DB_TABLE_CONVERSATION, null, args);
		Log.i(TAG, String.format("addConversation with ID=%d for user %s", result, contactQliqId));
		return result;
	}
	
	
	/**
	 * Writes every mapped field back to the row with this id; because conversationToArgs is used,
	 * created_at and last_updated are also set to the current time. Returns false when no row
	 * matched or the update threw.
	 */
	public static boolean updateConversation(Conversation conversation) {
		try {
			ContentValues args = conversationToArgs(conversation);			
			
			int rowsAffected = DbUtil.getWritableDatabase().update(
					DB_TABLE_CONVERSATION, args, "id = ?",
					new String[] { String.valueOf(conversation.conversationId) });
			if (rowsAffected > 0) {
				return true;
			}
			return false;
		} catch (RuntimeException e) {
			Log.e("UPDATE FAILED", e.getMessage());
			return false;
		}
	}
	
	/**
	 * Only unread messages (read_at 0 or NULL) change. They get read_at set to the current Unix
	 * seconds and is_rev_dirty set to 1. A null conversation is ignored.
	 */
	public static void markAllMessagesAsRead(Conversation conversation) {
		if (conversation != null) {
			String sql = "UPDATE message" + 
					" SET read_at=?, is_rev_dirty=1" +
					" WHERE conversation_id = ? AND (read_at=0 OR read_at IS NULL) ";
	
			DbUtil.update(sql, (Long.valueOf(System.currentTimeMillis()/1000)).toString(),
					String.valueOf(conversation.conversationId));
		}
	}
		
	/**
	 * Stores lastUpdateTime as given; callers should pass seconds to match the values the other
	 * methods here write.
	 */
	public static void updateConversationLastUpdated(long conversationId, long lastUpdateTime) {
		DbUtil.update("UPDATE conversation SET last_updated = ? WHERE id = ?", 
				String.valueOf(lastUpdateTime), String.valueOf(conversationId));
	}
		
	/**
	 * Uses the current time in whole seconds, the same unit conversationToArgs writes.
	 */
	public static void updateConversationLastUpdated(long id) {
		DbUtil.update("UPDATE conversation SET last_updated = ? WHERE id = ?",
				String.valueOf(System.currentTimeMillis()/1000), String.valueOf(id));
	}
	
	/**
	 * Clears only the archived flag; a deleted flag stays as it is, and no broadcast is sent.
	 */
	public static void setConversationActive(long id) {
		DbUtil.update("UPDATE conversation SET archived = 0 WHERE id = ?", String.valueOf(id));
	}
	
	/**
	 * Runs one UPDATE per conversation; archive, delete and restore call it before changing any
	 * flags.
	 */
	public static void clearUndreadMessagesFromConversations(List<Conversation> conversations) {
		for (Conversation conversation : conversations) {
			markAllMessagesAsRead(conversation);
		}
	}
		
	/**
	 * Both timestamps get the current time in whole seconds; for example, a clock of 12,345,678 ms
	 * stores 12345. Boolean fields are put as booleans, and cursorToConversation reads them back
	 * as true when the column is greater than 0.
	 */
	public static ContentValues conversationToArgs(Conversation conversation) {
		Long now = System.currentTimeMillis()/1000;
		ContentValues args = new ContentValues();
		args.put("subject", conversation.subject);
		args.put("contact_qliq_id", conversation.contactQliqId);
		args.put("created_at", String.valueOf(now));
		args.put("last_updated", String.valueOf(now));
		args.put("archived", conversation.archived);
		args.put("deleted", conversation.deleted);
		args.put("conversation_uuid", conversation.uuid);
		args.put("is_broadcast", conversation.broadcastType.toValue());
		args.put("redirect_qliq_id", conversation.redirectQliqId);
		args.put("group_qliq_id", conversation.groupQliqId);
		args.put("is_muted", conversation.isMuted);
		return args;
	}

	/**
	 * The id_conversation and deleted_conversation aliases take precedence over id and deleted
	 * when present, so rows from the list query give the conversation's own values. group_qliq_id
	 * is optional; every other column must exist, or getColumnIndexOrThrow throws.
	 */
	private static Conversation cursorToConversation(Cursor cursor) {
		Conversation conversation = new Conversation();
		if (cursor.getColumnIndex("id_conversation") != -1) {
			conversation.conversationId = cursor
					.getInt(cursor.getColumnIndexOrThrow("id_conversation"));
		} else {
			conversation.conversationId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
		}
		conversation.subject = cursor.getString(cursor.getColumnIndexOrThrow("subject"));
		conversation.contactQliqId = cursor.getString(cursor.getColumnIndexOrThrow("contact_qliq_id"));
		conversation.archived = cursor.getInt(cursor.getColumnIndexOrThrow("archived")) > 0 ? true : false;

		conversation.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) > 0 ? true : false;
		if (cursor.getColumnIndex("deleted_conversation") != -1){
			conversation.deleted = cursor.getInt(cursor
					.getColumnIndexOrThrow("deleted_conversation")) > 0 ? true
					: false;
		}
		conversation.uuid = cursor.getString(cursor
				.getColumnIndexOrThrow("conversation_uuid"));
		conversation.broadcastType = BroadcastType.fromValue(cursor
				.getInt(cursor.getColumnIndexOrThrow("is_broadcast")));
		
		conversation.redirectQliqId = cursor.getString(cursor
				.getColumnIndexOrThrow("redirect_qliq_id"));
		
		if (cursor.getColumnIndex("group_qliq_id") != -1) {
			conversation.groupQliqId = cursor.getString(cursor
					.getColumnIndexOrThrow("group_qliq_id"));
		}
		
		conversation.isMuted = cursor
				.getInt(cursor.getColumnIndexOrThrow("is_muted")) > 0 ? true : false;
		
		return conversation;
	}

	/**
	 * Returns the subjects of all conversations.
	 */
	public static Set<String> getConversationSubjects() {
		// The set collapses duplicate subjects into one entry; subjects of deleted and archived
		// conversations are included.
		Set<String> subjects = new HashSet<String>();
		Cursor cursor = null;
		try {
			cursor = DbUtil.getReadableDatabase().query(
					DB_TABLE_CONVERSATION, 
					new String[] { "subject" }, null,
					null, null, null, null);
			if (cursor != null) {
				// For an empty result, isAfterLast is true right away, so the loop body never
				// runs.
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					subjects.add(cursor.getString(cursor
							.getColumnIndex("subject")));
					cursor.moveToNext();
				}
			}
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return subjects;
	}
	
	public static void deleteAll(){
		DbUtil.deleteAll(DB_TABLE_CONVERSATION);
	}
	
	/**
	 * Looks up the conversation first; an id with no row gives an empty list.
	 */
	public static List<QliqUser> getUsers(int conversationId) {
		Conversation conversation = getConversationWithId(conversationId);
		return getUsers(conversation);
	}
	
	/**
	 * For a User contact the list holds just that user. For a MultiPartyChat it holds each
	 * participant found in the user table, with participantRole copied from the participant entry.
	 * Any other contact type, such as a group, gives an empty list.
	 */
	public static List<QliqUser> getUsers(Conversation conversation) {
		List<QliqUser> users = new ArrayList<QliqUser>();
 
		if (conversation == null) {
			return users;
		}
		
		SipContact.SipContactType contactType = SipContactDAO.getTypeForQliqId(conversation.contactQliqId);
    	if (contactType == SipContact.SipContactType.User) {
    		QliqUser user = QliqUserDAO.getUserWithId(conversation.contactQliqId);
        	if (user != null) {
        		users.add(user);
        	}
    	} else if (contactType == SipContact.SipContactType.MultiPartyChat){
    		List<MultiParty.Participant> participants = 
    				MultiPartyDAO.getParticipanstOfMultiParty(conversation.contactQliqId);
        	for (MultiParty.Participant participant : participants) {
        		QliqUser user = QliqUserDAO.getUserWithId(participant.qliqId);
        		if (user != null) {
        			user.participantRole = participant.role;
        			users.add(user);
        		}
        	}
    	}
    	return users;
	}
	
	/**
	 * Removes the conversation row itself, unlike deleteConversations, which only flags it;
	 * message rows are not touched.
	 */
	public static boolean deleteFromDb(Conversation conversation){
		Log.i(TAG, String.format("deleteFromDb Conversation with id=%d", conversation.conversationId));
		// The returned row count tells whether the row was removed.
		int rowsAffected = DbUtil.getWritableDatabase().delete(DB_TABLE_CONVERSATION, "id = ?",
				new String[] { String.valueOf(conversation.conversationId) });
		return rowsAffected > 0;
	}
	
	/**
	 * Updates the broadcast type and the group id together in one statement.
	 */
	public static void updateConversationBroadcast(long conversationId, BroadcastType broadcastType, String groupQliqId) {
		DbUtil.update("UPDATE " + DB_TABLE_CONVERSATION + " SET is_broadcast = ?, group_qliq_id = ? WHERE id = ?",
				String.valueOf(broadcastType.toValue()), groupQliqId, 
				String.valueOf(conversationId));
	}
		
	/**
	 * Stores the flag as "1" or "0". The broadcast carries only the conversation id, so listeners
	 * must reload to see the new value.
	 */
	public static void updateMuted(long conversationId, boolean isMuted) {
		DbUtil.update("UPDATE " + DB_TABLE_CONVERSATION + " SET is_muted = ? WHERE id = ?",
				isMuted ? "1" : "0",
				String.valueOf(conversationId));
		Intent intent = new Intent("com.bravilin.ACTION_CONVERSATION_MUTED");
		intent.putExtra("id", Long.toString(conversationId));
        QliqApplication.sendLocalBroadcast(intent);
	}
}
