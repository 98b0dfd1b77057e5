package com.bravilin.json.schema;

/**
 * This JSON schema holds data for get file request schema.
 */
public class GetFileRequestSchema {
	/**
	 * Used within message text for message text scheme
	 */
	public static final String MESSAGE = "Message";

	/**
	 * Same header keys as MessageSchema. Type "client2web" with "get" and "file" marks this
	 * request.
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
	public static final String MESSAGE_COMMAND_PATTERN = "get";

	/**
	 * Message subject pattern.
	 */
	public static final String MESSAGE_SUBJECT_PATTERN = "file";
	
	/**
	 * File name field
	 */
	public static final String DATA_FILE_NAME = "file_name";
	
	/**
	 * Credentials go in Data next to "file_name". They are the same strings as in
	 * PutFileRequestSchema.
	 */
	public static final String DATA_USERNAME = "username";
	public static final String DATA_PASSWORD = "password";
}
