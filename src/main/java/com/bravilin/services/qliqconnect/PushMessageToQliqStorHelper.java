/*
 * Pushes the current user's unpushed chat messages to their qliqStor users through QliqStorClient,
 * one message and one qliqStor request at a time. It also acts as the client's update callback.
 * startPushing selects one message, builds its JSON document once and sends it to each qliqStor
 * whose stored status is not 1. onUpdateFinished moves on to the next qliqStor; when none remain,
 * the message's dirty flag and status rows are cleared and the next message is selected. The
 * instance fields hold the state of that single in-flight push, and a failure-time map keeps
 * failed qliqStors out of message selection for a wait interval.
 */
package com.bravilin.services.qliqconnect;

import android.text.TextUtils;

import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.models.qliqconnect.Conversation;
import com.bravilin.models.qliqconnect.MessageStatusLog;
import com.bravilin.models.qliqconnect.MetaData;
import com.bravilin.models.qliqconnect.MultiParty;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.sip.SipContact;
import com.bravilin.network.qliqstor.QliqStorClient;
import com.bravilin.network.qliqstor.QliqStoreUpdateCallback;
import com.bravilin.qx.web.QliqStorDao;
import com.bravilin.qx.web.StringVector;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.services.db.MessageQliqStorStatusDao;
import com.bravilin.services.db.MessageStatusLogDAO;
import com.bravilin.services.db.MultiPartyDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.db.SipContactDAO;
import com.bravilin.utils.ISO8601DateParser;
import com.bravilin.utils.Log;
import com.bravilin.utils.StringUtils;
import com.bravilin.utils.UnixTimestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageToQliqStorHelper implements QliqStoreUpdateCallback {
    private static final String TAG = PushMessageToQliqStorHelper.class.getSimpleName();
    /**
     * 30 * 60 = 1800 seconds. The comparison in removeFailedQliqStorsThatAreAfterWaitTime uses a
     * strict >, so an entry exactly 1800 seconds old is kept one more round.
     */
    private static final long QLIQSTOR_AFTER_FAILURE_WAIT_INTERVAL_SECS = 30 * 60;   // (30 min) amount seconds to wait before pushing any more chat messages to
                                                                                     // a qliqStor that has failed from last time


    private QliqStorClient mQliqStorClient;
    /**
     * When true, finishing a message does not chain to the next unpushed one. startPushing resets
     * it to false.
     */
    private boolean mIsPushingDisabled;
    /**
     * Non-null while a message push is in progress. pushMessageToQliqStors refuses to start
     * another message until onMessagePushedToAllQliqStors or an abandoned request clears it.
     */
    private ChatMessage mPushedMessage;
    /**
     * The qliqStor targeted by the outstanding request. The success and failure callbacks record
     * status against this id.
     */
    private QliqUser mPushedQliqStor;
    /**
     * Built once per message and reused for every qliqStor it is sent to.
     */
    private JSONObject mPushedMessageDoc;
    private HashMap<String, Date> mFailedQliqStorLastPushTimes;  // qliqIds of failed qliqStors mapped to the time of the failure
    private ArrayList<QliqUser> mUnpushedQliqStors;  // list of qliqStors that remain to push the message to
    /**
     * Non-empty from sendUpdate until the matching onUpdateFinished. isPushInProgress depends only
     * on this field, not on mPushedMessage.
     */
    private String mPushedRequestId;

    /**
     * Construction does not start any push; startPushing must be called. The callback is passed as
     * "this" with each sendUpdate rather than registered here.
     */
    public PushMessageToQliqStorHelper(QliqStorClient qliqStorClient) {
        super();
        mQliqStorClient = qliqStorClient;
        mIsPushingDisabled = false;
        mPushedMessage = null;
        mFailedQliqStorLastPushTimes = new HashMap<String,Date>();
        mUnpushedQliqStors = new ArrayList<QliqUser>();
    }

    /**
     * Re-enables chaining and starts a push only when no request is outstanding. If a message is
     * held but no request id is set, pushMessageToQliqStors logs and skips instead.
     */
    public void startPushing() {
        mIsPushingDisabled = false;
        if (!isPushInProgress()) {
            pushJustOneUnpushedMessage();
        }
    }

    public boolean isPushInProgress() {
        return !TextUtils.isEmpty(mPushedRequestId);
    }

    /**
     * Converts the ids from QliqStorDao into QliqUser objects. Ids with no stored user are
     * dropped, so the set can be smaller than the vector.
     */
    public static Set<QliqUser> qliqStorsForQliqId(String qliqId) {
        HashSet<QliqUser> qliqStors = new HashSet<QliqUser>();
        StringVector vector = QliqStorDao.qliqStorsForQliqId(qliqId);
        for (int i=0;i<vector.size();i++) {
            QliqUser user = QliqUserDAO.getUserWithId(vector.get(i));
            if (user != null) {
                qliqStors.add(user);
            }
        }
        return qliqStors;
    }

    /**
     * The qliqStors depend only on the message's toUserId.
     */
    public Set<QliqUser> qliqStorsForMessage(ChatMessage message) {
        return qliqStorsForQliqId(message.toUserId);
    }

    /**
     * Writes a status-0 row and a pending status-log entry for each qliqStor, then marks the
     * message dirty both in memory and in the database.
     */
    public void setMessageUnpushedToAllQliqStors(ChatMessage message) {
        Log.i(TAG, "Marking message " + message.metadata.uuid + " as unpushed");
        Set<QliqUser> qliqStors = qliqStorsForMessage(message);
        if (!qliqStors.isEmpty()) {
            MessageQliqStorStatusDao.insertOrUpdateRowsForMessageId(message.messageId, qliqStors, 0);
            // Add the status log entries
            MessageStatusLog statusLog = new MessageStatusLog();
            statusLog.messageId = message.messageId;
            statusLog.msgTimestamp = UnixTimestamp.now();
            statusLog.status = MessageStatusLog.PENDING_FOR_QLIQSTOR_STATUS;
            // One MessageStatusLog object is reused for every save; only qliqId changes between
            // saves.
            for (QliqUser qliqUser : qliqStors) {
                statusLog.qliqId = qliqUser.qliqId;      // the receiving qliqStor
                MessageStatusLogDAO.saveMessageStatusLog(statusLog);
            }
            message.metadata.setRevisionDirty(true);
            ChatMessageDAO.setRevisionDirty(message.metadata.uuid, true);
        } else {
            // No qliqStor to push this message to, so clear the dirty flag
            // to avoid retrying this message over and over again.
            message.metadata.setRevisionDirty(false);
            ChatMessageDAO.setRevisionDirty(message.metadata.uuid, false);
        }
    }


    // returns the document to be pushed for the given message, or null on error
    private JSONObject messageToQliqStorDoc(ChatMessage msg) {
        // A fresh metadata object is used that carries only the message uuid and version 1, not
        // the message's own metadata values.
        MetaData qliqStorMetaData = MetaData.createNew();
        qliqStorMetaData.uuid = msg.metadata.uuid;
        qliqStorMetaData.version = 1;
        JSONObject metadata = qliqStorMetaData.toJson();
        metadata.remove("seq");  // QliqConnect metadata contains a "seq" key that we must remove

        try {
            JSONObject doc = new JSONObject();

            doc.put("toUserId", msg.toUserId);
            doc.put("fromUserId", msg.fromUserId);
            doc.put("text", msg.message);
            doc.put("uuid", msg.metadata.uuid);
            doc.put("requiresAck", msg.ackRequired);
            doc.put("subject", msg.subject);

            doc.put("metadata", metadata);
            // Priority is written only when it is not NORMAL, so a missing key means normal
            // priority.
            if (msg.priority != ChatMessage.Priority.NORMAL) {
                doc.put("priority", msg.priority.toString());
            }

            // The recipient name is resolved by contact type (user, group or multi-party). It is
            // omitted when no name can be built.
            String name = getDisplayNameForQliqId(msg.toUserId);
            if (!TextUtils.isEmpty(name)) {
                doc.put("toUserName", name);
            }

            QliqUser user = getUserForQliqId(msg.fromUserId);
            if (user != null) {
                doc.put("fromUserName", user.getDisplayName());
            }

            Conversation conversation = ConversationDAO.getConversationWithId(msg.conversationId);
            if (conversation != null) {
                if (!TextUtils.isEmpty(conversation.uuid)) {
                    doc.put("conversationUuid", conversation.uuid);
                }

                // Contact types other than Group, MultiPartyChat and User leave recipientType
                // null, so the key is not written.
                SipContact.SipContactType contactType = SipContactDAO.getTypeForQliqId(conversation.contactQliqId);
                String recipientType = null;
                if (contactType == SipContact.SipContactType.Group) {
                    recipientType = "group";
                } else if (contactType == SipContact.SipContactType.MultiPartyChat) {
                    recipientType = "mp";
                } else if (contactType == SipContact.SipContactType.User) {
                    recipientType = "user";
                }
                if (!TextUtils.isEmpty(recipientType)) {
                    doc.put("recipientType", recipientType);
                }
            }

            List<MessageStatusLog> mslogs = MessageStatusLogDAO.getMessageStatusLogs(msg.messageId);
            if (!mslogs.isEmpty()) {
                JSONArray statusArray = new JSONArray();
                for (Iterator<MessageStatusLog> iter = mslogs.iterator();iter.hasNext();) {
                    MessageStatusLog mslog = iter.next();
                    JSONObject mslogJSONObj = new JSONObject();
                    // Every timestamp in the document goes through adjustTimeForNetwork on the
                    // client's SIP object before ISO 8601 formatting.
                    mslogJSONObj.put("time", ISO8601DateParser.toString(adjustTimeForNetwork(mslog.msgTimestamp)));
                    mslogJSONObj.put("status", mslog.statusText());
                    statusArray.put(mslogJSONObj);
                }
                doc.put("statusLog", statusArray);
            }

            // The outgoing and incoming branches write different key sets. Outgoing messages carry
            // creation, send, delivery and ack-received data; incoming ones carry receive,
            // ack-sent and read times.
            if (msg.isSentByUser()) {
                // outgoing message
                doc.put("createdAt", ISO8601DateParser.toString(adjustTimeForNetwork(msg.timestamp)));
                doc.put("lastSentAt", ISO8601DateParser.toString(adjustTimeForNetwork(msg.lastSentAt)));
                doc.put("sentFromDevice", "Android");
                doc.put("deliveryStatus", ChatMessage.statusString(msg.getDeliveryStatus()));
                if (msg.failedAttempts > 0) {
                    doc.put("failedAttempts", msg.failedAttempts);
                }
                if (msg.recalledStatus != ChatMessage.RecalledStatus.NOT_RECALLED) {
                    doc.put("recalled", true);
                }
                // ackReceivedAt is written only when an ack was required and its timestamp is
                // above 0. A zero or unset time is left out.
                if (msg.ackRequired && msg.ackReceivedAt != null && msg.ackReceivedAt.getUnixTimestamp() > 0) {
                    doc.put("ackReceivedAt", ISO8601DateParser.toString(adjustTimeForNetwork(msg.ackReceivedAt)));
                }
            } else {
                // incoming message
                doc.put("receivedAt", ISO8601DateParser.toString(adjustTimeForNetwork(msg.receivedAt)));
                doc.put("receivedOnDevice", "Android");
                // The same positivity check as on the outgoing side decides whether ackSentAt is
                // included.
                if (msg.ackRequired && msg.ackSentAt != null && msg.ackSentAt.getUnixTimestamp() > 0) {
                    doc.put("ackSentAt", ISO8601DateParser.toString(adjustTimeForNetwork(msg.ackSentAt)));
                }
                if (msg.isRead()) {
                    doc.put("readAt", ISO8601DateParser.toString(adjustTimeForNetwork(msg.readAt)));
                }
            }

            Set<ChatMessageAttachment> attachments = msg.getAttachments();
            if (!attachments.isEmpty()) {
                JSONArray attArray = new JSONArray();
                for (Iterator<ChatMessageAttachment> iter = attachments.iterator(); iter.hasNext();) {
                    ChatMessageAttachment attachment = iter.next();
                    JSONObject attJSONObj = new JSONObject();
                    attJSONObj.put("mime", attachment.mime);
                    attJSONObj.put("url", attachment.url);
                    attJSONObj.put("key", attachment.key);
                    // encryptionMethod is written as the constant 1 for every attachment. The
                    // thumbnail, size and checksum keys appear only when set or positive.
                    attJSONObj.put("encryptionMethod", 1);
                    attJSONObj.put("fileName", attachment.fileName);
                    if (!TextUtils.isEmpty(attachment.thumbnail)) {
                        attJSONObj.put("thumbnail", attachment.thumbnail);
                    }
                    if (attachment.size > 0) {
                        attJSONObj.put("size", attachment.size);
                    }
                    if (!TextUtils.isEmpty(attachment.checksum)) {
                        attJSONObj.put("checksum", attachment.checksum);
                    }
                    attArray.put(attJSONObj);
                }
                doc.put("attachments", attArray);
            }

            return doc;
        } catch (JSONException e) {
            // Any JSONException while building discards the partial document and returns null.
            e.printStackTrace();
            return null;
        }
    }

    private UnixTimestamp adjustTimeForNetwork(UnixTimestamp timestamp) {
        return mQliqStorClient.getSip().adjustTimeForNetwork(timestamp);
    }

    /**
     * Examples: a Group "Cardiology" whose parent has acronym "GH" gives "Group: GH - Cardiology";
     * with no parent or no acronym it gives "Group: Cardiology". A multi-party chat gives its
     * participants' display names, sorted and joined with ", ", skipping ids with no stored user.
     * Other types or missing records give null.
     */
    private String getDisplayNameForQliqId(String qliqId) {
        String displayName = null;
        SipContact.SipContactType contactType = SipContactDAO.getTypeForQliqId(qliqId);
        if (contactType == SipContact.SipContactType.User) {
            QliqUser user = getUserForQliqId(qliqId);
            if (user != null) {
                displayName = user.getDisplayName();
            }
        } else if (contactType == SipContact.SipContactType.Group) {
            QliqGroup group = QliqGroupDAO.getGroupWithQliqId(qliqId);
            if (group != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("Group: ");
                if (!TextUtils.isEmpty(group.parentQliqId)) {
                    QliqGroup parentGroup = QliqGroupDAO.getGroupWithQliqId(group.parentQliqId);
                    if (parentGroup != null) {
                        if (!TextUtils.isEmpty(parentGroup.acronym)) {
                            sb.append(parentGroup.acronym).append(" - ");
                        }
                    }
                }
                sb.append(group.name);
                displayName = sb.toString();
            }
        } else if (contactType == SipContact.SipContactType.MultiPartyChat) {
            List<String> participantNames = new ArrayList<String>();
            for (MultiParty.Participant participant : MultiPartyDAO.getParticipanstOfMultiParty(qliqId)) {
                QliqUser user = getUserForQliqId(participant.qliqId);
                if (user != null) {
                    participantNames.add(user.getDisplayName());
                }
            }
            Collections.sort(participantNames);
            displayName = StringUtils.join(participantNames, ", ");
        }

        return displayName;
    }

    private void pushJustOneUnpushedMessage() {
        // Expired failures are pruned first so qliqStors past their wait become eligible again
        // before the next message is selected.
        removeFailedQliqStorsThatAreAfterWaitTime();

        // If we have any failed qliqStors, then only load unpushed messages where the qliqStor is not one of the failed qliqStors
        long messageId;
        messageId = ChatMessageDAO.getJustOneUnpushedMessageIdFromUserWhereQliqStorNotIn(
                getMyUser().qliqId, mFailedQliqStorLastPushTimes.keySet());
        // An id of 0 or less means no message matched, and the push chain stops here until
        // startPushing is called again.
        if (messageId > 0) {
            ChatMessage message = ChatMessageDAO.getMessage(messageId);
            if (message != null) {
                pushMessageToQliqStors(message);
            } else {
                Log.e(TAG, "Cannot load message with id: " + messageId);
            }
        } else {
            Log.v(TAG, "No messages to push");
        }
    }

    @Override
    public void onUpdateSuccessful(String messageType, String recipientQliqId,
                                   String requestId, String uuid, MetaData metadata) {
        // A callback is accepted only when both the request id and the uuid match the in-flight
        // push. Status 1 marks this qliqStor done, so
        // getQliqStorIdsForMessageAndStatusNotEqual(..., 1) skips it on later passes. Advancing to
        // the next qliqStor happens in onUpdateFinished, not here.
        if (mPushedMessage != null) {
            if (TextUtils.equals(mPushedRequestId, requestId) && TextUtils.equals(mPushedMessage.metadata.uuid, uuid)) {
                Log.i(TAG, "Update for " + recipientQliqId + " uuid: " + uuid + " sent to " + mPushedQliqStor.qliqId + " was succesfull");

                // Add the message-qliqstor-status entry
                MessageQliqStorStatusDao.setStatus(mPushedMessage.messageId, mPushedQliqStor.qliqId, 1);
                // Add the status log entries
                MessageStatusLog statusLog = new MessageStatusLog();
                statusLog.messageId = mPushedMessage.messageId;
                statusLog.msgTimestamp = UnixTimestamp.now();
                statusLog.status = MessageStatusLog.SENT_TO_QLIQSTOR_STATUS;
                statusLog.qliqId = mPushedQliqStor.qliqId;     // the receiving qliqStor
                MessageStatusLogDAO.saveMessageStatusLog(statusLog);

                // Remove the qliqstor from the failed qliqstor lookup table
                if (mFailedQliqStorLastPushTimes.containsKey(mPushedQliqStor.qliqId)) {
                    mFailedQliqStorLastPushTimes.remove(mPushedQliqStor.qliqId);
                }
            }
        }
    }

    @Override
    public void onUpdateFailed(String messageType, String recipientQliqId,
                               String requestId, String uuid, int errorCode, String errorResponse) {
        // Matches on request id only. Status -1 keeps the qliqStor in the not-equal-1 set, so it
        // is retried on a later pass.
        if (mPushedMessage != null) {
            if (TextUtils.equals(mPushedRequestId, requestId)) {
                Log.e(TAG, "Update for " + recipientQliqId + " uuid: " + uuid + " sent to " + mPushedQliqStor.qliqId +
                        " failed with error: " + errorCode + " (" + errorResponse + ")");

                // Add the message-qliqstor-status entry
                MessageQliqStorStatusDao.setStatus(mPushedMessage.messageId, mPushedQliqStor.qliqId, -1);
                // Add it failed qliqstor to the failed qliqstor lookup table
                if (!mFailedQliqStorLastPushTimes.containsKey(mPushedQliqStor.qliqId)) {
                    mFailedQliqStorLastPushTimes.put(mPushedQliqStor.qliqId, new Date());
                }
            }
        }
    }

    @Override
    public void onUpdateSendingFailed(String messageType,
                                      String recipientQliqId, String requestId, String uuid) {
        // Same handling as onUpdateFailed, for a request that could not be sent at all.
        if (mPushedMessage != null) {
            if (TextUtils.equals(mPushedRequestId, requestId)) {
                Log.e(TAG, "Update for " + recipientQliqId + " uuid: " + uuid +
                        " failed to send to " + mPushedQliqStor.qliqId);

                // Add the message-qliqstor-status entry
                MessageQliqStorStatusDao.setStatus(mPushedMessage.messageId, mPushedQliqStor.qliqId, -1);
                // Add it failed qliqstor to the failed qliqstor lookup table
                if (!mFailedQliqStorLastPushTimes.containsKey(mPushedQliqStor.qliqId)) {
                    mFailedQliqStorLastPushTimes.put(mPushedQliqStor.qliqId, new Date());
                }
            }
        }
    }

    @Override
    public void onUpdateFinished(String messageType, String recipientQliqId,
                                 String requestId, String uuid, QliqStorClient.RequestStatus requestStatus) {
        // The request id is cleared first so isPushInProgress turns false even when the uuid check
        // below does not match.
        if (TextUtils.equals(mPushedRequestId, requestId)) {
            mPushedRequestId = null;
        }

        if (mPushedMessage != null) {
            // The message is matched by uuid. Only a Completed request moves on to the next
            // qliqStor. Any other status abandons the whole message: its state is cleared without
            // resetting the dirty flag or status rows, and no next message is chained, so pushing
            // resumes only on the next startPushing.
            if (TextUtils.equals(mPushedMessage.metadata.uuid, uuid)) {
                // If request failed to execute or there is a network failure, then don't bother
                // pushing to more qliqStors.
                if (requestStatus == QliqStorClient.RequestStatus.Completed) {
                    pushMessageToNextQliqStor();    // update next qliqStor
                } else {
                    mUnpushedQliqStors.clear();
                    mPushedMessageDoc = null;
                    mPushedQliqStor = null;
                    mPushedMessage = null;
                }
            }
        }
    }

    // Remove the any qliqStors in the 'failed qliqStor' lookup table that are over
    // 30 mins old
    private void removeFailedQliqStorsThatAreAfterWaitTime() {
        // Entries are removed through the iterator, which allows deleting from the map while
        // looping over it.
        Date now = new Date();
        for (Iterator<Map.Entry<String, Date>> iter = mFailedQliqStorLastPushTimes.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, Date> entry = iter.next();
            if (secondsTo(entry.getValue(), now) > QLIQSTOR_AFTER_FAILURE_WAIT_INTERVAL_SECS) {
                Log.v(TAG, "Removing " + entry.getKey() + " from the list of offline qliqStors");
                iter.remove();
            }
        }
    }

    /**
     * Integer division truncates, so 1800.9 seconds counts as 1800 and is not yet over the wait
     * interval.
     */
    private long secondsTo(Date fromDate, Date toDate) {
        return (toDate.getTime() - fromDate.getTime()) / 1000;
    }

    // Returns false if another message push is already outstanding.
    private boolean pushMessageToQliqStors(ChatMessage msg) {
        // Queues every qliqStor whose status is not 1, so both pending (0) and failed (-1) rows
        // are sent; ids with no stored user are skipped. The queue is appended to, so it is
        // expected to be empty here. If nothing is queued, the message is finalised at once, which
        // clears its dirty flag and rows and chains to the next message.
        if (mPushedMessage != null) {
            Log.i(TAG, "There is already an outstanding chat-message push to qliqStor, skipping");
            return false;
        }

        mPushedMessage = msg;
        mPushedMessageDoc = null;
        for (String qliqId : MessageQliqStorStatusDao.getQliqStorIdsForMessageAndStatusNotEqual(msg.messageId, 1)) {
            QliqUser qliqUser = QliqUserDAO.getUserWithId(qliqId);
            if (qliqUser != null) {
                mUnpushedQliqStors.add(qliqUser);
            }
        }

        if (mUnpushedQliqStors.isEmpty()) {
            Log.i(TAG, "No (more) qliqStors to push the message to");
            onMessagePushedToAllQliqStors();
            return true;
        }

        Log.i(TAG, "Initiating message push " + msg.metadata.uuid + " to qliqStors");

        mPushedMessageDoc = messageToQliqStorDoc(msg);
        pushMessageToNextQliqStor();
        return true;
    }

    /**
     * Takes the head of the queue. An empty request id from sendUpdate means nothing was sent, so
     * it moves straight on to the next qliqStor with no status written for the skipped one. The
     * recursion depth is at most the queue length.
     */
    private void pushMessageToNextQliqStor() {
        if (mUnpushedQliqStors.isEmpty()) {
            onMessagePushedToAllQliqStors();
        } else {
            mPushedQliqStor = mUnpushedQliqStors.get(0);
            mUnpushedQliqStors.remove(0);
            Log.i(TAG, "Pushing message to next qliqStor: " + mPushedQliqStor.qliqId);
            mPushedRequestId = mQliqStorClient.sendUpdate(mPushedQliqStor, mPushedMessageDoc,
                    mPushedMessage.metadata.uuid, "chat-message", this, false);
            if (TextUtils.isEmpty(mPushedRequestId)) {
                pushMessageToNextQliqStor();
            }
        }
    }

    private void onMessagePushedToAllQliqStors() {
        // If there is an outstanding message push with no qliqStor to push to, it means that
        // we've finished pushing the message to all qliqstors
        mPushedMessageDoc = null;
        mPushedQliqStor = null;

        if (mPushedMessage != null) {
            Log.i(TAG, "Message " + mPushedMessage.metadata.uuid + " has been pushed to all qliqStors");
            ChatMessageDAO.setRevisionDirty(mPushedMessage.metadata.uuid, false);
            // Since the message has been broadcasted to all qliqStors, remove the MessageQliqStorStatus rows for this message
            MessageQliqStorStatusDao.deleteRowsForMessageId(mPushedMessage.messageId);
            mPushedMessage = null;
        }

        // Continue with the next unpushed message unless pushing is disabled
        if (!mIsPushingDisabled) {
            // Chaining here, together with the callbacks, keeps processing one message after
            // another until the query returns none.
            pushJustOneUnpushedMessage();
        }
    }

    private QliqUser getUserForQliqId(String qliqId) {
        // The current user is returned from getMyUser instead of the user lookup, so the user's
        // own name resolves through that record.
        if (TextUtils.equals(getMyUser().qliqId, qliqId)) {
            return getMyUser();
        } else {
            return QliqUserDAO.getUserWithId(qliqId);
        }
    }

    public QliqUser getMyUser() {
        return QliqUserDAO.getMyUser();
    }
}
