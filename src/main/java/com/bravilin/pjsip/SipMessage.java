/*
 * Describes one SIP page message with routing flags, status listener and content, and defines the
 * extra keys MyAccount puts into its status broadcasts.
 */
package com.bravilin.pjsip;

import com.bravilin.models.qliqconnect.ChatMessage;

public class SipMessage {
    public static final String FIELD_OPENED_RECIPIENT_COUNT = "openedRecipientCount";
    public static final String FIELD_OPENED_AT = "openedAt";
    public static final String FIELD_OPENED_BY_QLIQ_ID = "openedByQliqId";
    public static final String FIELD_TOTAL_RECIPIENT_COUNT = "totalRecipientCount";
    public static final String FIELD_DELIVERED_AT = "deliveredAt";
    public static final String FIELD_SERVER_SENT_AT = "serverSentAt";
    public static final String FIELD_RECIPIENT_QLIQ_ID = "recipientQliqId";
    public static final String FIELD_DELIVERED_TO_COUNT = "deliveredToCount";
    public static final String FIELD_DELIVERED_TO_QLIQ_ID = "deliveredToQliqId";
    public static final String FIELD_STATUS_TEXT = "statusText";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_CALL_ID = "callId";

    /**
     * Shared counter behind nextSeq, starting at 0 in each process.
     */
    private static long seqNumber = 0;

    public String toQliqId;
    public String fromQliqId;
    public String pagerInfo;
    public String serverContext;
    public boolean offline;
    public boolean pushNotify;
    public String alsoNotify;
    public String callId;
    public String conversationUuid;
    public boolean isOurMessage;
    public ChatMessage.Priority priority;
    public boolean isBroadcast;

    SipMessageStatusListener listener;

    public String status;

    public long createdAt;

    public Object userData;
    /**
     * Set once by the constructor; MyAccount removes the message from mSentMessagesBySeq by this
     * value when its status arrives.
     */
    public long seq;
    String usedPublicKey;
    String content;
    String plainContentCopy;

    public SipMessage() {
        seq = nextSeq();
        priority = ChatMessage.Priority.UNKNOWN;
    }

    /**
     * Returns the kept plain copy when one exists, otherwise content itself.
     */
    public String getPlainContent() {
        return plainContentCopy == null ? content : plainContentCopy;
    }

    /**
     * A message counts as encrypted exactly when a plain copy was kept.
     */
    public boolean isEncrypted() {
        return plainContentCopy != null;
    }

    /**
     * Synchronized on the class so messages built on different threads never share a seq; values
     * grow by 1 from 0.
     */
    public static synchronized long nextSeq() {
        return seqNumber++;
    }
}
