/*
 * Holds the key names and expected header values for the extended chat message as string constants
 * with no behavior. Header keys are capitalized, while payload and attachment keys are camelCase
 * or lowercase. JSON keys are case-sensitive, so Type and type are different keys.
 */
package com.bravilin.json.schema;

/**
 * This JSON schema holds data for chat message
 * message.
 */
public class ExtendedChatMessageSchema {
	
	/**
	 * Message header 
	 */
	public static final String MESSAGE = "Message";

	public static final String MESSAGE_COMMAND = "Command";
	public static final String MESSAGE_SUBJECT = "Subject";
	public static final String MESSAGE_TYPE = "Type";
	public static final String MESSAGE_DATA = "Data";
	
	/**
	 * Message type pattern.
	 */
	public static final String MESSAGE_TYPE_PATTERN = "u2u";

	/**
	 * Message command pattern.
	 */
	public static final String MESSAGE_COMMAND_PATTERN = "extended-im";

	/**
	 * Message subject pattern.
	 */
	public static final String MESSAGE_SUBJECT_PATTERN = "text";
	
	/**
	 * This field holds data for chat message
	 * message.
	 */
	public static final String DATA_TYPE = "type";
	/**
	 * DATA_TYPE and STRUCTURED_ATTACHMENTS_TYPE share the value type, so which one applies depends
	 * only on the object being read.
	 */
	public static final String DATA_MESSAGE_ID = "messageId";
	public static final String DATA_CONVERSATION_UUID = "conversationUuid";
	public static final String DATA_CONVERSATION_SUBJECT = "conversationSubject";
	public static final String DATA_TO_USER_ID = "toUserId";
	public static final String DATA_PRIORITY = "priority";
	public static final String DATA_REQUIRES_ACKNOWLEDGEMENT = "requiresAcknowledgement";
	public static final String DATA_TEXT = "text";
	public static final String DATA_CREATED_AT = "createdAt";
	public static final String DATA_RECIPIENT_TYPE = "recipientType";
	public static final String DATA_ATTACHMENTS = "attachments";
	public static final String DATA_STRUCTURED_ATTACHMENTS = "structuredAttachments";
	
	/**
	 * These are the keys for each structured attachment entry, kept apart from the plain
	 * attachment keys below.
	 */
	public static final String STRUCTURED_ATTACHMENTS_DATA = "data";
	public static final String STRUCTURED_ATTACHMENTS_TYPE = "type";
	
	/**
	 * These are the keys for each plain attachment entry. ATTACHMENTS_URL has the same value, url,
	 * as QliqJsonSchemaHeader.URL.
	 */
	public static final String ATTACHMENTS_KEY = "key";
	public static final String ATTACHMENTS_URL = "url";
	public static final String ATTACHMENTS_MIME = "mime";
	public static final String ATTACHMENTS_SIZE = "size";
	public static final String ATTACHMENTS_CHECKSUM = "checksum";
	public static final String ATTACHMENTS_THUMBNAIL = "thumbnail";
	public static final String ATTACHMENTS_ENCRYPTION_METHOD = "encryptionMethod";
	public static final String ATTACHMENTS_FILE_NAME = "fileName";
}
