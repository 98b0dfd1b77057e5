/*
 * Defines the two action-name strings that label chat message events.
 */
package com.bravilin.sip;

public class SipActions {
    public static final String ACTION_SIP_CHAT_MESSAGES = "com.bravilin.sip.action.CHAT_MESSAGES";
    public static final String ACTION_SIP_CHAT_MESSAGE_RECEIVED = "com.bravilin.sip.CHAT_MESSAGE_RECEIVED";
}
