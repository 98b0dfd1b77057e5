package com.bravilin.json.schema;

/**
 * This JSON schema holds data for dump public keys request.
 */
public interface DumpPublickeysRequestSchema {

	/**
	 * Message header 
	 */
	public static final String DUMP_PUBLICKEYS_REQUEST_MESSAGE = "Message";

	/**
	 * Type, command and subject equal those of DumpPublickeysResponseSchema, so these three alone
	 * do not tell a request from a response.
	 */
	public static final String DUMP_PUBLICKEYS_REQUEST_MESSAGE_COMMAND = "Command";
	public static final String DUMP_PUBLICKEYS_REQUEST_MESSAGE_SUBJECT = "Subject";
	public static final String DUMP_PUBLICKEYS_REQUEST_MESSAGE_TYPE = "Type";
	public static final String DUMP_PUBLICKEYS_REQUEST_MESSAGE_DATA = "Data";
	
	/**
	 * Message type pattern.
	 */
	public static final String DUMP_PUBLICKEYS_REQUEST_MESSAGE_TYPE_PATTERN = "a2a";

	/**
	 * Message command pattern.
	 */
	public static final String DUMP_PUBLICKEYS_REQUEST_MESSAGE_COMMAND_PATTERN = "get";

	/**
	 * Message subject pattern.
	 */
	public static final String DUMP_PUBLICKEYS_REQUEST_MESSAGE_SUBJECT_PATTERN = "public_keys_dump";
}
