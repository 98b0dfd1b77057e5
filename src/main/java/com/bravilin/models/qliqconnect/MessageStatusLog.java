/*
 * Records one status change for a message, optionally tied to one recipient, and turns it into a
 * line of text for a delivery log. Numeric codes are kept as int constants. statusToText maps each
 * code to a label and hands unknown codes to ChatMessage.statusString. statusText then adds the
 * recipient's display name, looked up through the user DAO, or uses all-recipient wording when no
 * recipient is set.
 */
package com.bravilin.models.qliqconnect;

import android.text.TextUtils;

import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.utils.UnixTimestamp;

public class MessageStatusLog {
    public static final int CREATED_STATUS = 1;
    public static final int SENDING_STATUS = 2;
    public static final int RECEIVED_STATUS = 3;
    public static final int RECEIVED_BY_ANOTHER_DEVICE_STATUS = 11;
    public static final int SENT_STATUS = 10;
    public static final int ACK_SENDING_STATUS = 4;
    public static final int ACK_RECEIVED_STATUS = 5;
    public static final int READ_STATUS = 6;
    public static final int ACK_DELIVERED_STATUS = 7;
    public static final int ACK_PENDING_STATUS = 8;
    public static final int ACK_SYNCED_STATUS = 9;
    public static final int RECALLED_STATUS = 12;

    public static final int TEXT_FROM_SERVER_STATUS = -1;

    public static final int DELIVERED_STATUS = 200;
    public static final int SYNCED_STATUS = 299;
    public static final int PENDING_STATUS = 202;

    public static final int PUSH_NOTIFICATION_RECEIVED_STATUS = 13;
    public static final int PUSH_NOTIFICATION_SENT_BY_SERVER_STATUS = 14;
    public static final int SENT_TO_QLIQSTOR_STATUS = 15;
    public static final int PENDING_FOR_QLIQSTOR_STATUS = 16;

    public long messageId;

    /**
     * Null or empty means the entry covers all recipients, which switches statusText to its
     * all-recipient wording.
     */
    public String qliqId;

    /**
     * Holds one of the constants above; codes not listed fall through to ChatMessage's formatting.
     */
    public int status;

    public UnixTimestamp msgTimestamp;

    /**
     * Human readable status text sent by the server.
     */
    public String statusTextFromServer;

    /**
     * With a recipient id, server text takes precedence and is shown as "Name: text (code)".
     * Otherwise the label is joined to the name with a preposition chosen by the code. A user
     * missing from the DAO is shown as "user " followed by the id.
     */
    public String statusText() {
        String result = statusToText(status);
        if (!TextUtils.isEmpty(qliqId)) {
            QliqUser user = QliqUserDAO.getUserWithId(qliqId);
            String userDisplayName = user == null ? "user " + qliqId : user.getDisplayName();
            if (!TextUtils.isEmpty(statusTextFromServer)) {
                result = userDisplayName + ": " + statusTextFromServer + " (" + status + ")";
            } else {
                String delimiter = " to ";
                // Example for a user shown as N: READ_STATUS gives "Read by N",
                // ACK_RECEIVED_STATUS gives "Ack Received from N", and the default case, e.g.
                // SENT_STATUS, gives "Sent to N".
                if (status == RECALLED_STATUS || status == READ_STATUS) {
                    delimiter = " by ";
                } else if (status == ACK_RECEIVED_STATUS) {
                    delimiter = " from ";
                } else if (status == PENDING_FOR_QLIQSTOR_STATUS || status == SENT_TO_QLIQSTOR_STATUS) {
                    delimiter = " ";
                    userDisplayName = qliqId;
                }
                result = result + delimiter + userDisplayName;
            }
        } else {
            if (status == MessageStatusLog.DELIVERED_STATUS) {
                result = result + " to all";
            } else if (status == MessageStatusLog.ACK_RECEIVED_STATUS) {
                result = "Acknowledged by all";
            } else if (!TextUtils.isEmpty(statusTextFromServer)) {
                result = statusTextFromServer + " (" + status + ")";
            }
        }
        return result;
    }

    /**
     * Switch over the known codes. The labels returned here are the base text that statusText
     * decorates.
     */
    private static String statusToText(int status) {
        switch (status) {
            case TEXT_FROM_SERVER_STATUS:
                return "Text From Server";
            case CREATED_STATUS:
                return "Created";
            case SENDING_STATUS:
                return "Sending...";
            case SENT_STATUS:
                return "Sent";
            case RECEIVED_STATUS:
                return "Received (by this device)";
            case RECEIVED_BY_ANOTHER_DEVICE_STATUS:
                return "Received (by another device)";
            case READ_STATUS:
                return "Read";
            case ACK_SENDING_STATUS:
                return "Sending Ack...";
            case ACK_RECEIVED_STATUS:
                return "Ack Received";
            case ACK_DELIVERED_STATUS:
                return "Ack Delivered";
            case ACK_PENDING_STATUS:
                return "Ack Sent";
            case ACK_SYNCED_STATUS:
                return "Ack Synced";
            case PENDING_STATUS:
                return "Waiting for Recipient";
            case DELIVERED_STATUS:
                return "Delivered";
            case SYNCED_STATUS:
                return "Synced";
            case RECALLED_STATUS:
                return "Recalled";
            case PUSH_NOTIFICATION_RECEIVED_STATUS:
                return "Push Notification Received";
            case PUSH_NOTIFICATION_SENT_BY_SERVER_STATUS:
                return "Push Notification Sent";
            case PENDING_FOR_QLIQSTOR_STATUS:
                return "Pending for QliqSTOR";
            case SENT_TO_QLIQSTOR_STATUS:
                return "Sent to QliqSTOR";
            default:
                return ChatMessage.statusString(status);
        }
    }
}
