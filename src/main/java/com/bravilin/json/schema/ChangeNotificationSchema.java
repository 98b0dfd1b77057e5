package com.bravilin.json.schema;

/**
 * This JSON schema holds data for change notification
 * message.
 */
public class ChangeNotificationSchema {
	
	/**
	 * Message header 
	 */
	public static final String MESSAGE = "Message";

	/**
	 * Header keys inside the "Message" object. They are the same strings as MessageSchema, so
	 * JsonUtil.formatMessage can build this header.
	 */
	public static final String MESSAGE_COMMAND = "Command";
	public static final String MESSAGE_SUBJECT = "Subject";
	public static final String MESSAGE_TYPE = "Type";
	public static final String MESSAGE_DATA = "Data";
	
	/**
	 * Message type pattern.
	 */
	public static final String MESSAGE_TYPE_PATTERN = "a2a";

	/**
	 * Message command pattern.
	 */
	public static final String MESSAGE_COMMAND_PATTERN = "change-notification";

	/**
	 * Message subject pattern.
	 */
	public static final String MESSAGE_SUBJECT_PATTERN = "text";  
	
	/**
	 * This field holds data for change notification sync type.
	 */
	public static final String DATA_OPERATION = "operation";
	/**
	 * Keys inside the "Data" object. They are snake_case, unlike the camelCase keys of the u2u
	 * chat schemas.
	 */
	public static final String DATA_QLIQ_ID = "qliq_id";
	public static final String DATA_VERSION = "version";
	public static final String DATA_VERSION_NUMBER = "version_number";
	public static final String DATA_DEVICE_UUID = "device_uuid";
}
