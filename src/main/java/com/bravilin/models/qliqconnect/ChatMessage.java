/*
 * Holds one chat message's state (sender, recipient, timestamps, delivery status, recipient
 * counters, recall and delete flags, attachments) and converts it to and from the "extended-im"
 * JSON envelope. toJson wraps the fields in Message and then Data, taking the recipient type from
 * a contact lookup, while parseJsonData reads an inner Data object back, including attachments and
 * structured attachments. Attachments are loaded lazily from the database by message uuid when
 * hasAttachment is set but the in-memory set is empty. Status helpers turn the numeric
 * deliveryStatus, which holds HTTP-like codes plus the extra codes declared here, into booleans
 * and user-facing text.
 */
package com.bravilin.models.qliqconnect;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.bravilin.models.sip.SipContact;
import com.bravilin.services.db.ChatMessageAttachmentDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.db.SipContactDAO;
import com.bravilin.utils.ISO8601DateParser;
import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.UnixTimestamp;
import com.bravilin.utils.UserNotifications;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat message, serialized to and from the extended-im JSON payload.
 */
public class ChatMessage {

    /**
     * Extra delivery codes kept in deliveryStatus beside HTTP codes; statusString(int) gives each
     * of them its own text instead of the generic error text.
     */
    public static final int EXTRA_STATUS_CANNOT_GET_PUBLIC_KEY = 1000;
    public static final int EXTRA_STATUS_PUBLIC_KEY_MISMATCH = 1001;
    public static final int EXTRA_STATUS_TOO_MANY_RETRIES = 1002; // too many retries
    public static final int EXTRA_STATUS_ATTACHMENT_UPLOAD_FAILED = 1006;
    public static final int EXTRA_STATUS_NOT_CONTACT = 1104;
    public static final int EXTRA_STATUS_NOT_MEMBER_OF_GROUP = 1105;
    public static final int EXTRA_STATUS_PUBLIC_KEY_NOT_SET = 1106;

    /**
     * Codes just below 300: statusString(int) shows "Read" and "Synced" for them, and
     * recentEventTimestamp returns readAt for EXTRA_STATUS_READ.
     */
    public static final int EXTRA_STATUS_READ = 298;
    public static final int EXTRA_STATUS_SYNCED = 299;

    /**
     * Key names for conversation and message updates; the JSON built and read in this class uses
     * its own literal keys.
     */
    public static final String FIELD_TO_USER_ID = "toUserId";
    public static final String FIELD_CONVERSATION_ID = "id";
    public static final String FIELD_CONVERSATION_UUID = "conversationuuid";
    public static final String FIELD_CONVERSATION_ARCHIVE = "archive";
    public static final String FIELD_CONVERSATION_DELETE = "delete";
    // message delete
    public static final String FIELD_UUID = "uuid";
    public static final String FIELD_DELETED_STATUS = "deletedStatus";
    public static final String FIELD_RECALLED_STATUS = "recalledStatus";

    public static final String FIELD_STATUS = "status";


    private static final String TAG = "ChatMessage";

    // public members
    public long conversationId;
    public String message;
    public String fromUserId;
    public String fromUserDisplayName;
    public long messageId;
    /**
     * Creation time; toJson writes it as ISO 8601 "createdAt", while parseJsonData stores a parsed
     * createdAt in lastSentAt and leaves this field unset.
     */
    public UnixTimestamp timestamp;
    /**
     * isAcked counts either this field or ackReceivedAt as acknowledgement when it is non-null
     * with a non-zero value.
     */
    public UnixTimestamp ackSentAt;
    public UnixTimestamp ackReceivedAt;
    public int failedAttempts;
    public String toUserSipUri;
    public String toUserId;
    public String toUserDisplayName;
    public boolean ackRequired;
    public boolean isOpenedSent;
    public String callId;
    public String subject;
    public String serverContext;
    /**
     * isRead is true only when this is set and positive.
     */
    public UnixTimestamp readAt;
    /**
     * Set by addAttachment, cleared by clearAttachments; when true while the set is empty,
     * getAttachments loads from the database.
     */
    public boolean hasAttachment;
    public UnixTimestamp receivedAt;
    public String recipientType; // group, mp or user

    public Priority priority = Priority.NORMAL;
    public Type type = Type.NORMAL;
    public DeletedStatus deletedStatus = DeletedStatus.NOT_DELETED; // message has been removed
    public RecalledStatus recalledStatus = RecalledStatus.NOT_RECALLED; // message has been recalled
    public List<StructuredAttachment> structuredAttachments;

    /**
     * Carries the message uuid. toJson always dereferences it, and getAttachments does when
     * loading, so it must be set before those calls.
     */
    public MetaData metadata;

    public UnixTimestamp ackSentToServerAt;

    /**
     * For messages not sent by the current user, recentEventTimestamp returns this.
     */
    public UnixTimestamp lastSentAt;

    public String conversationUuid;
    /**
     * The recipient counters feed statusString(), which builds texts such as "Delivered to 2 of 5"
     * and "Read by 3 of 5".
     */
    public int openedRecipientCount;
    public int deliveredRecipientCount;
    public int ackedRecipientCount;
    public int totalRecipientCount;
    /**
     * Cleared by setDeliveryStatus, and shown by statusString() only when no recall or
     * recipient-count text applies.
     */
    public String statusTextFromServer;
    public int selfDeliveryStatus;
    /**
     * 0 means still sending; otherwise it holds an HTTP code or one of the EXTRA_STATUS values.
     */
    public int deliveryStatus = 0;

    /**
     * A HashSet, so duplicates collapse according to ChatMessageAttachment's equals, and iteration
     * order is not insertion order.
     */
    private HashSet<ChatMessageAttachment> attachments = new HashSet<>();

    // getters

    public UnixTimestamp recentEventTimestamp(){
        // Received messages use lastSentAt. Own messages start from timestamp and switch to
        // receivedAt for 200 or 202 and to readAt for EXTRA_STATUS_READ; the chosen field is
        // returned even if it is null.
        if (!isSentByUser()){
            return lastSentAt;
        } else {
            UnixTimestamp ts = timestamp;
            switch (deliveryStatus){
                case 200: // sent/delivered
                case 202: // waiting
                    ts = receivedAt;
                    break;

                case EXTRA_STATUS_READ: // Read at
                    ts = readAt;
                    break;
            }
            return ts;
        }
    }

    public boolean isAcked(){
        // A zero timestamp counts as not acknowledged, the same as a null one.
        return (null != ackReceivedAt && ackReceivedAt.getUnixTimestamp() != 0L)
                || (null != ackSentAt && ackSentAt.getUnixTimestamp() != 0L);
    }

    public int getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(int deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
        // Dropping the old server text keeps statusString() from showing it over the text that
        // belongs to the new code.
        statusTextFromServer = null;
    }

    public boolean isDelivered(){
        // 202 ("Waiting for Recipient") counts as delivered, just like 200.
        return deliveryStatus == HttpURLConnection.HTTP_OK ||
                deliveryStatus == 202;
    }

    public boolean isSent() {
        // Also true once the message is read, even if deliveryStatus still holds 0 or an error
        // code.
        return isRead() ||
                deliveryStatus == HttpURLConnection.HTTP_OK ||
                deliveryStatus == 202;
    }

    public boolean isRead() {
        // Null or a zero timestamp both mean unread.
        return null != readAt ? readAt.getUnixTimestamp() > 0l : false;
    }

    public String getUuid() {
        // Returns null when no metadata is attached.
        return null != metadata ? metadata.uuid : null;

    }

    public void addAttachment(ChatMessageAttachment att) {
        // Sets the flag so that toJson emits the attachments array and getAttachments stops
        // querying the database while the set is non-empty.
        attachments.add(att);
        hasAttachment = true;
    }

    /**
     * Gets the ChatMessageAttachment s set for this message.
     * Extracts them from DB if needed.
     */
    public final HashSet<ChatMessageAttachment> getAttachments() {
        // Queries only when the message is flagged as having attachments and none are held in
        // memory; the query uses metadata.uuid.
        if (hasAttachment && attachments.size() == 0) {
            // load DB object
            List<ChatMessageAttachment> attachmentList = ChatMessageAttachmentDAO.getAttachmentsWithUuid(metadata.uuid);
            for (ChatMessageAttachment attachment : attachmentList) {
                attachments.add(attachment);
            }
        }
        return attachments;
    }

    public ChatMessageAttachment getFirstAttachment() {
        // "First" is whichever element the HashSet iterator yields; returns null when there are no
        // attachments.
        if (hasAttachment) {
            Set<ChatMessageAttachment> as = getAttachments();
            Iterator<ChatMessageAttachment> it = as.iterator();
            if (it.hasNext()) {
                return it.next();
            }
        }
        return null;
    }

    public void clearAttachments() {
        // Clearing the flag as well keeps getAttachments from reloading the rows it just dropped.
        attachments.clear();
        hasAttachment = false;
    }

    public boolean hasStructuredAttachments() {
        // Null and an empty list both mean there are none.
        return structuredAttachments != null && !structuredAttachments.isEmpty();
    }

    /**
     * Message type. Only EVENT has a wire string ("event"); NORMAL renders as "", which is why
     * toJson omits type for NORMAL messages.
     */
    public enum Type {
        UNKNOWN(-1),
        NORMAL(0),
        EVENT(1);


        private static String TYPE_EVENT = "event";

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            String typeStr = "";

            switch (value) {
                case 1:
                    typeStr = TYPE_EVENT;
                    break;
            }

            return typeStr;
        }

        public static Type parseString(String str) {
            // "event" gives EVENT; an empty or null string (optString yields "" for a missing key)
            // gives NORMAL; any other text, such as "alert", gives UNKNOWN.
            if (TYPE_EVENT.equals(str)) {
                return EVENT;
            }

            return (TextUtils.isEmpty(str) ? NORMAL : UNKNOWN);
        }

        public static Type fromValue(int value) {
            // Codes other than -1, 0 and 1 fall back to NORMAL.
            switch (value) {
                case 0:
                    return NORMAL;
                case 1:
                    return EVENT;
                case -1:
                    return UNKNOWN;
                default:
                    return NORMAL;
            }
        }

    }

    /**
     * Urgency levels with wire strings "fyi", "asap" and "urgent"; NORMAL renders as "normal" and
     * UNKNOWN as "".
     */
    public enum Priority {
        UNKNOWN(-1),
        NORMAL(0),
        FOR_YOUR_INFORMATION(1),
        AS_SOON_AS_POSSIBLE(2),
        URGENT(3);

        private final int value;

        Priority(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            String priorityStr = "normal";

            switch (value) {
                case 1:
                    priorityStr = PRIORITY_FYI;
                    break;
                case 2:
                    priorityStr = PRIORITY_ASAP;
                    break;
                case 3:
                    priorityStr = PRIORITY_URGENT;
                    break;
                case -1:
                    priorityStr = "";
                    break;
            }

            return priorityStr;
        }

        public static Priority parseString(String str) {
            // Also accepts the spelling "fiy" as FYI; anything else, including "normal" and "",
            // becomes NORMAL.
            if (PRIORITY_FYI.equals(str) || "fiy".equals(str)) {
                return FOR_YOUR_INFORMATION;
            } else if (PRIORITY_ASAP.equals(str)) {
                return AS_SOON_AS_POSSIBLE;
            } else if (PRIORITY_URGENT.equals(str)) {
                return URGENT;
            } else {
                return NORMAL;
            }
        }

        public static Priority fromValue(int value) {
            // Unlike Type.fromValue, -1 is not mapped back to UNKNOWN; it becomes NORMAL like any
            // other unlisted code.
            switch (value) {
                case 0:
                    return NORMAL;
                case 1:
                    return FOR_YOUR_INFORMATION;
                case 2:
                    return AS_SOON_AS_POSSIBLE;
                case 3:
                    return URGENT;
                default:
                    return NORMAL;
            }
        }

        public UserNotifications.EventPriority toEventPriority(){
            UserNotifications.EventPriority eventPriority = UserNotifications.EventPriority.UNDEFINED;
            // UNKNOWN (-1) keeps the UNDEFINED default.
            switch (value){
                case 0:
                    eventPriority = UserNotifications.EventPriority.NORMAL;
                    break;
                case 1:
                    eventPriority = UserNotifications.EventPriority.FYI;
                    break;
                case 2:
                    eventPriority = UserNotifications.EventPriority.ASAP;
                    break;
                case 3:
                    eventPriority = UserNotifications.EventPriority.URGENT;
                    break;
            }
            return eventPriority;
        }

        /**
         * Declared after the constants, but the enum constructor never reads them, so they are set
         * before any method uses them.
         */
        private static String PRIORITY_FYI = "fyi";
        private static String PRIORITY_ASAP = "asap";
        private static String PRIORITY_URGENT = "urgent";
    }

    /**
     * Deletion state as stored codes 0 to 2; fromValue maps any other code to NOT_DELETED.
     */
    public enum DeletedStatus {
        NOT_DELETED(0),
        DELETED_AND_NOT_SENT(1),
        DELETED_AND_SENT(2);

        private final int value;

        DeletedStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static DeletedStatus fromValue(int value) {
            switch (value) {
                case 1:
                    return DELETED_AND_NOT_SENT;
                case 2:
                    return DELETED_AND_SENT;
                case 0:
                default:
                    return NOT_DELETED;
            }
        }
    }

    /**
     * Recall state as stored codes 0 to 2; any status other than NOT_RECALLED makes statusString()
     * return "Recalled".
     */
    public enum RecalledStatus {
        NOT_RECALLED(0),
        RECALLED_AND_NOT_SENT(1),
        RECALLED_AND_SENT(2);

        private final int value;

        RecalledStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static RecalledStatus fromValue(int value) {
            switch (value) {
                case 1:
                    return RECALLED_AND_NOT_SENT;
                case 2:
                    return RECALLED_AND_SENT;
                case 0:
                default:
                    return NOT_RECALLED;
            }
        }
    }

    public JSONObject toJson() throws JSONException
    {
        // Produces
        // {"Message":{"Data":{...},"Type":"u2u","Command":"extended-im","Subject":"text"}}, the
        // same Data shape that parseJsonData reads back.
        Log.v(TAG, "toJson() timestamp: " + timestamp + ", " + ISO8601DateParser.toString(timestamp));

        JSONObject json = new JSONObject();

        JSONObject data = new JSONObject();
        JSONObject jsonBody = new JSONObject();
        data.put("text", this.message);

        data.put("createdAt", ISO8601DateParser.toString(this.timestamp));
        // Needs metadata to be set; a null metadata fails here before anything is returned.
        data.put("messageId", this.metadata.uuid);

        data.put("requiresAcknowledgement", this.ackRequired);

        if (!TextUtils.isEmpty(subject)) {
            data.put("conversationSubject", subject);
        }

        if (!TextUtils.isEmpty(conversationUuid)) {
            data.put("conversationUuid", conversationUuid);
        }

        data.put("toUserId", toUserId);

        String recipientTypeStr = null;
        // recipientType comes from a database lookup of toUserId, not from the recipientType
        // field; a contact type that matches none of the three leaves the key out.
        SipContact.SipContactType contactType = SipContactDAO.getTypeForQliqId(toUserId);
        if (contactType == SipContact.SipContactType.Group) {
            recipientTypeStr = "group";
        } else if (contactType == SipContact.SipContactType.MultiPartyChat) {
            recipientTypeStr = "mp";
        } else if (contactType == SipContact.SipContactType.User) {
            recipientTypeStr = "user";
        }
        if (!TextUtils.isEmpty(recipientTypeStr)) {
            data.put("recipientType", recipientTypeStr);
        }

        // Default priority and type are left out; on parse, the missing keys become "" and map
        // back to NORMAL through parseString.
        if (priority != Priority.NORMAL) {
            data.put("priority", priority.toString());
        }

        if (type != Type.NORMAL) {
            String typeStr = type.toString();
            data.put("type", typeStr);
        }

        if (hasAttachment) {
            JSONArray attArray = new JSONArray();
            // Reads the in-memory set directly, not getAttachments, so attachments must already be
            // added or loaded before serialization.
            for (ChatMessageAttachment att : attachments) {
                JSONObject obj = new JSONObject();

                obj.put("mime", att.mime);
                obj.put("url", att.url);
                obj.put("key", att.key);
                // Always writes encryption method 1, whatever att.encryptionMethod holds.
                obj.put("encryptionMethod", 1);
                obj.put("fileName", att.fileName);
                if (!TextUtils.isEmpty(att.thumbnail)) {
                    obj.put("thumbnail", att.thumbnail);
                }

                // A size of 0 or less is left out, as are an empty thumbnail and an empty
                // checksum.
                if (att.size > 0) {
                    obj.put("size", att.size);
                }

                if (!TextUtils.isEmpty(att.checksum)) {
                    obj.put("checksum", att.checksum);
                }

                attArray.put(obj);
            }
            data.put("attachments", attArray);
        }

        jsonBody.put("Data", data);
        jsonBody.put("Type", "u2u");
        jsonBody.put("Command", "extended-im");
        jsonBody.put("Subject", "text");

        json.put("Message", jsonBody);

        return json;
    }

    /**
     * Creates and populates a message object from the JSON data object
     * (messageId, toUserId, recipientType, text, conversationSubject, conversationUuid,
     * requiresAcknowledgement, priority, type, createdAt, attachments, structuredAttachments).
     */
    public static ChatMessage parseJsonData(JSONObject jsonBody) throws JSONException, ParseException
    {
        // Only messageId, and url and key within each attachment, are required; a missing one
        // throws JSONException, while the other keys use opt* and default to "", false or 0.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.metadata = new MetaData();
        chatMessage.metadata.uuid = jsonBody.getString("messageId");

        chatMessage.metadata.isRevisionDirty = false;

        chatMessage.toUserId = jsonBody.optString("toUserId");
        chatMessage.recipientType = jsonBody.optString("recipientType");

        chatMessage.message = jsonBody.optString("text");
        chatMessage.subject = jsonBody.optString("conversationSubject");
        chatMessage.conversationUuid = jsonBody.optString("conversationUuid");
        chatMessage.ackRequired = jsonBody.optBoolean("requiresAcknowledgement");

        chatMessage.priority = Priority.parseString(jsonBody.optString("priority"));
        chatMessage.type = Type.parseString(jsonBody.optString("type"));

        // createdAt goes into lastSentAt, the time recentEventTimestamp shows for received
        // messages. If createdAt is missing or unparseable, lastSentAt stays a default
        // UnixTimestamp and the error is logged instead of thrown.
        chatMessage.lastSentAt = new UnixTimestamp();
        String dateStr = jsonBody.optString("createdAt");
        if (!TextUtils.isEmpty(dateStr)) {
            try {
                if (null != chatMessage.lastSentAt) {
                    Date ts = ISO8601DateParser.parse(dateStr);
                    chatMessage.lastSentAt.setTime(ts);
                }
            } catch (ParseException e) {
                Log.e(TAG, "Cannot parse 'createdAt' value: " + dateStr + ", error: " + e.getMessage());
            }
        }

        // Reset here because addAttachment sets it again for each entry, so it ends true only when
        // the array has at least one entry.
        chatMessage.hasAttachment = false;
        JSONArray jsonArray = jsonBody.optJSONArray("attachments");
        if (null != jsonArray) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                ChatMessageAttachment attachment = new ChatMessageAttachment();

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                attachment.url = jsonObject.getString("url");
                attachment.key = jsonObject.getString("key");
                attachment.fileName = jsonObject.optString("fileName");
                attachment.thumbnail = jsonObject.optString("thumbnail");
                attachment.encryptionMethod = jsonObject.optInt("encryptionMethod");
                attachment.size = jsonObject.optLong("size");
                attachment.checksum = jsonObject.optString("checksum");
                attachment.mime = jsonObject.optString("mime");
                // With no mime, the extension MediaUtils returns for fileName is looked up in
                // Android's MimeTypeMap, which returns null for unknown extensions; without an
                // extension, mime stays "".
                if (TextUtils.isEmpty(attachment.mime)) {
                    // get from extension
                    String extension = MediaUtils.getExtenstion(attachment.fileName);
                    if (!TextUtils.isEmpty(extension)) {
                        attachment.mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                }

                chatMessage.addAttachment(attachment);
            }
        }

        // Stays null when the key is absent.
        chatMessage.structuredAttachments = parseOptionalStructuredAttachments(jsonBody);

        return chatMessage;
    }

    /**
     * Parses the optional structured attachments; returns null when there are none.
     */
    public static ArrayList<StructuredAttachment> parseOptionalStructuredAttachments(JSONObject jsonBody) throws JSONException {
        JSONArray jsonArray;
        jsonArray = jsonBody.optJSONArray("structuredAttachments");
        ArrayList<StructuredAttachment> structuredAttachments = null;

        // A missing array yields null, while a present but empty array yields an empty list; each
        // entry needs a "type" string and a "data" object, or JSONException is thrown.
        if (null != jsonArray) {
            structuredAttachments = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                StructuredAttachment structuredAttachment = new StructuredAttachment();

                structuredAttachment.type = jsonObject.getString("type");
                structuredAttachment.data = jsonObject.getJSONObject("data");

                structuredAttachments.add(structuredAttachment);
            }
        }

        return structuredAttachments;
    }

    public boolean isSentByUser(){

        // False when either the sender id or the current user is unknown; otherwise it compares
        // the sender id with the current user's qliqId.
        if (fromUserId != null && QliqUserDAO.getMyUser() != null){
            return fromUserId.equals(QliqUserDAO.getMyUser().qliqId);
        }

        return false;
    }

    public static String statusString(int statusCode){
        String statusStr = "Sending...";
        switch (statusCode) {
            case 0:
                statusStr = "Sending...";
                break;
            case HttpURLConnection.HTTP_OK:
                statusStr = "Delivered";
                break;
            case 202:
                statusStr = "Waiting for Recipient";
                break;
            case ChatMessage.EXTRA_STATUS_READ:
                statusStr = "Read";
                break;
            case ChatMessage.EXTRA_STATUS_SYNCED:
                statusStr = "Synced";
                break;
            case 404:
                statusStr = "Error. Recipient not found.";
                break;
            case 408: // Request timed out
            case 503:
            // 408, 503 and 70018 share "No Connection (code). Pending"; listing 503 here keeps it
            // out of the generic server-error text.
            case 70018:
                statusStr = "No Connection (" + String.valueOf(statusCode) + "). Pending";
                break;
            case 491: // Request pending
                statusStr = "Network error. Pending";
                break;
            case 493:
                statusStr = "Encryption error. Pending";
                break;
            case ChatMessage.EXTRA_STATUS_CANNOT_GET_PUBLIC_KEY:
                statusStr = "Network error. Pending";
                break;
            case ChatMessage.EXTRA_STATUS_PUBLIC_KEY_MISMATCH:
                statusStr = "Encryption Key mismatch. Pending";
                break;
            case ChatMessage.EXTRA_STATUS_TOO_MANY_RETRIES:
                statusStr = "Error. Too many retries";
                break;
            case ChatMessage.EXTRA_STATUS_ATTACHMENT_UPLOAD_FAILED:
                statusStr = "Attachment sending error. Pending";
                break;
            case ChatMessage.EXTRA_STATUS_NOT_CONTACT:
                statusStr = "Error. Recipient not a contact";
                break;
            case ChatMessage.EXTRA_STATUS_NOT_MEMBER_OF_GROUP:
                statusStr = "Error. Not a member of group";
                break;
            case ChatMessage.EXTRA_STATUS_PUBLIC_KEY_NOT_SET:
                statusStr = "Error. PK not set for contact";
                break;

            default:
                // Integer division takes the hundreds digit: 502 / 100 = 5 gives "Server error
                // (502). Pending", while 409 gives "Error (409). Pending".
                if (statusCode / 100 == 5) {
                    statusStr = "Server error (" + String.valueOf(statusCode) + "). Pending";
                } else {
                    statusStr = "Error (" + String.valueOf(statusCode) + "). Pending";
                }

                break;
        }
        return statusStr;
    }

    /**
     * Gets the message status text, taking the recall state, the recipient counts
     * and the status text from the server into account.
     */
    public String statusString(){
        // Starts from the code's text. A recall overrides everything, then partial-delivery and
        // read counts apply, and the server text is used last. For example, 202 with 2 of 5
        // delivered and 1 opened gives "Delivered to 2 of 5 (read by 1)".
        String statusStr = statusString(deliveryStatus);

        if (recalledStatus != RecalledStatus.NOT_RECALLED) {
            statusStr = "Recalled";
        } else {
            if ((deliveryStatus == 202) && (deliveredRecipientCount > 0) && (deliveredRecipientCount < totalRecipientCount)) {
                // also test for deliveryStatus == HttpURLConnection.HTTP_OK ?
                statusStr = "Delivered to " + Integer.toString(deliveredRecipientCount) + " of " + Integer.toString(totalRecipientCount);
                if (openedRecipientCount > 0) {
                    statusStr += " (read by " + Integer.toString(openedRecipientCount) + ")";
                }
            } else if (((deliveryStatus == HttpURLConnection.HTTP_OK) || (deliveryStatus == EXTRA_STATUS_READ)) && (openedRecipientCount > 0)) {
                statusStr = "Read";
                if ((openedRecipientCount > 0) && (openedRecipientCount < totalRecipientCount)) {
                    statusStr = "Read by " + Integer.toString(openedRecipientCount) + " of " + Integer.toString(totalRecipientCount);
                }
            } else if (!TextUtils.isEmpty(statusTextFromServer)) {
                statusStr = statusTextFromServer;
            }
        }


        return statusStr;
    }

    public boolean isGroupConversation(){
        // Both group ("group") and multiparty ("mp") recipients count; "user" and null do not.
        return TextUtils.equals(recipientType, "group") ||
                TextUtils.equals(recipientType, "mp");
    }
}
