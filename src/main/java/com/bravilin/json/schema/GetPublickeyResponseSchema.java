package com.bravilin.json.schema;

/**
 * Schema for getting public key of another user
 * 
 */
public class GetPublickeyResponseSchema {
	/**
	 * Used within message text for message text schema
	 */
	public static final String MESSAGE = "Message";

	/**
	 * Subject "public_key" is shared with PublicKeyChangedNotificationSchema. Only type
	 * "web2client" and command "get" tell them apart.
	 */
	public static final String MESSAGE_COMMAND = "Command";
	public static final String MESSAGE_SUBJECT = "Subject";
	public static final String MESSAGE_TYPE = "Type";
	public static final String MESSAGE_DATA = "Data";

	/**
	 * Message type pattern.
	 */
	public static final String MESSAGE_TYPE_PATTERN = "web2client";

	/**
	 * Message command pattern.
	 */
	public static final String MESSAGE_COMMAND_PATTERN = "get";

	/**
	 * Message subject pattern.
	 */
	public static final String MESSAGE_SUBJECT_PATTERN = "public_key";

	/**
	 * Requested user id
	 */
	public static final String DATA_REQUESTED_USER_ID = "requested_user_id";

	/**
	 * Requested public key
	 */
	public static final String DATA_REQUESTED_PUBLIC_KEY = "requested_public_key";

}
