package com.bravilin.json.schema;

/**
 * This JSON schema holds data for put file request schema.
 */
public class PutFileRequestSchema {
	/**
	 * Used within message text for message text scheme
	 */
	public static final String MESSAGE = "Message";

	/**
	 * Differs from GetFileRequestSchema only by command "put" and the recipient field.
	 */
	public static final String MESSAGE_COMMAND = "Command";
	public static final String MESSAGE_SUBJECT = "Subject";
	public static final String MESSAGE_TYPE = "Type";
	public static final String MESSAGE_DATA = "Data";

	/**
	 * Message type pattern.
	 */
	public static final String MESSAGE_TYPE_PATTERN = "client2web";

	/**
	 * Message command pattern.
	 */
	public static final String MESSAGE_COMMAND_PATTERN = "put";

	/**
	 * Message subject pattern.
	 */
	public static final String MESSAGE_SUBJECT_PATTERN = "file";
	
	/**
	 * Recipient qliq id field
	 */
	public static final String DATA_RECIPIENT_QLIQ_ID = "recipient_qliq_id";
	
	/**
	 * Credentials travel in Data with "recipient_qliq_id", matching
	 * QliqJsonSchemaHeader.RECIPIENT_QLIQ_ID.
	 */
	public static final String DATA_USERNAME = "username";
	public static final String DATA_PASSWORD = "password";
}
