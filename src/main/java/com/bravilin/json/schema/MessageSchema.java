package com.bravilin.json.schema;

/**
 * Base message schema.
 * 
 */
public class MessageSchema {
	/**
	 * Used within message text for message text scheme
	 */
	public static final String MESSAGE = "Message";

	/**
	 * JsonUtil.formatMessage uses these four keys for every header it builds. They are
	 * case-sensitive.
	 */
	public static final String MESSAGE_COMMAND = "Command";
	public static final String MESSAGE_SUBJECT = "Subject";
	public static final String MESSAGE_TYPE = "Type";
	public static final String MESSAGE_DATA = "Data";
}
