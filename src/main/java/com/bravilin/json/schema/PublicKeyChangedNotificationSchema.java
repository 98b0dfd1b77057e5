/*
 * Holds the key names and header values for the public key changed notification as interface
 * fields, which Java makes implicitly public, static and final. Passing the three pattern values
 * to JsonUtil.formatMessage yields a matching header, because the header key values here equal
 * those in MessageSchema.
 */
package com.bravilin.json.schema;

/**
 * This JSON schema holds data for public key changed notification
 */
public interface PublicKeyChangedNotificationSchema {

    /**
     * Message header
     */
    public static final String PUBLICKEY_CHANGED_NOTIFICATION_MESSAGE = "Message";

    public static final String PUBLICKEY_CHANGED_NOTIFICATION_MESSAGE_COMMAND = "Command";
    public static final String PUBLICKEY_CHANGED_NOTIFICATION_MESSAGE_SUBJECT = "Subject";
    public static final String PUBLICKEY_CHANGED_NOTIFICATION_MESSAGE_TYPE = "Type";
    public static final String PUBLICKEY_CHANGED_NOTIFICATION_MESSAGE_DATA = "Data";

    /**
     * This is the only payload key, and its value, user_id, also appears in
     * DumpPublickeysResponseSchema.
     */
    public static final String PUBLICKEY_CHANGED_NOTIFICATION_DATA_USER_ID = "user_id";

    /**
     * Message type pattern.
     */
    public static final String PUBLICKEY_CHANGED_NOTIFICATION_MESSAGE_TYPE_PATTERN = "a2a";

    /**
     * Message command pattern.
     */
    public static final String PUBLICKEY_CHANGED_NOTIFICATION_MESSAGE_COMMAND_PATTERN = "notification";

    /**
     * Message subject pattern.
     */
    public static final String PUBLICKEY_CHANGED_NOTIFICATION_MESSAGE_SUBJECT_PATTERN = "public_key";
}
