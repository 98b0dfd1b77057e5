/*
 * Holds one contact invitation as a serializable record: who was invited (by id, name, email,
 * mobile, or a resolved contact), its status and direction, when it was sent, and a link. Two
 * enums map their constants to lowercase wire strings and back. If the text is null or
 * unrecognised, they fall back to a default. getDisplayName picks the best available label, and
 * toString returns the same label, so anything that prints the object shows that name.
 */
package com.bravilin.models.qliqconnect;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;

public class Invitation  implements Serializable {
    private static final long serialVersionUID = -4946447090434088053L;

    public String qliqId;

    public String name;

    public String email;

    public String mobile;

    public String uuid;

    public InvitationStatus status;

    public InvitationOperation operation;

    public Calendar invitedAt;

    public String url;

    public QliqUser contact;

    public enum Action{
        ACCEPT,
        DENY,
        CANCEL
    }

    public enum InvitationStatus {
        InvitationStatusNew ("new"),
        InvitationStatusRead ("read"),
        InvitationStatusSent ("sent"),
        InvitationStatusCanceled ("canceled"),
        InvitationStatusAccepted ("accepted"),
        InvitationStatusDeclined ("declined"),
        InvitationStatusPending ("pending");

        private final String value;

        InvitationStatus(String value) {
            this.value = value;
        }

        /**
         * Scans the constants, comparing the exact, case-sensitive string. Null or unknown text
         * such as "Sent" yields InvitationStatusNew rather than an exception.
         */
        public static InvitationStatus fromValue(String in) {
            if (null != in) {
                for (InvitationStatus val : InvitationStatus.values()) {
                    if (val.value.equals(in)) {
                        return val;
                    }
                }
            }
            return getDefault();
        }

        public String toValue() {
            return value;
        }

        public static InvitationStatus getDefault() {
            return InvitationStatusNew;
        }
    };

    public enum InvitationOperation {
        sent ("sent"),
        received ("received");

        private final String value;

        InvitationOperation(String value) {
            this.value = value;
        }

        /**
         * Same lookup as InvitationStatus; null or unmatched input returns sent.
         */
        public static InvitationOperation fromValue(String in) {
            if (null != in) {
                for (InvitationOperation val : InvitationOperation.values()) {
                    if (val.value.equals(in)) {
                        return val;
                    }
                }
            }
            return getDefault();
        }

        public String toValue() {
            return value;
        }

        public static InvitationOperation getDefault() {
            return sent;
        }
    };

    /**
     * A linked contact wins outright. Otherwise the trimmed name is used; if it is null or blank,
     * email is tried, then mobile, which may itself be null. Example: name "  ", email empty and
     * mobile "555" gives "555".
     */
    public String getDisplayName() {
        if (contact != null) {
            return contact.getDisplayName();
        }

        String result = name;
        if (result != null) {
            result = result.trim();
        }

        if (TextUtils.isEmpty(result)) {
            if (!TextUtils.isEmpty(email)) {
                result = email;
            } else {
                result = mobile;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
