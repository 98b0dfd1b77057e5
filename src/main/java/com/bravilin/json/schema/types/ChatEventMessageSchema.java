/*
 * Defines JSON key names and literal values for chat event messages, including added and removed
 * markers and recipient ids before and after a change.
 */
package com.bravilin.json.schema.types;

public class ChatEventMessageSchema {
    public static final String EVENT_TYPE = "eventType";
    public static final String ORIGINATOR_QLIQ_ID = "originatorQliqId";

    public static final String ADDED = "added";
    public static final String REMOVED = "removed";
    public static final String RECIPIENT_QLIQ_ID_BEFORE = "recipient_qliq_id_before";
    public static final String RECIPIENT_QLIQ_ID_AFTER = "recipient_qliq_id_after";
}
