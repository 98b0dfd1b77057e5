package com.bravilin.json.schema;

/**
 * This JSON schema holds data for dump public keys response.
 */
public interface DumpPublickeysResponseSchema {
	

	/**
	 * Message header 
	 */
	public static final String DUMP_PUBLICKEYS_RESPONSE_MESSAGE = "Message";

	/**
	 * Type, command and subject match DumpPublickeysRequestSchema exactly, so a response cannot be
	 * told from a request by those alone.
	 */
	public static final String DUMP_PUBLICKEYS_RESPONSE_MESSAGE_COMMAND = "Command";
	public static final String DUMP_PUBLICKEYS_RESPONSE_MESSAGE_SUBJECT = "Subject";
	public static final String DUMP_PUBLICKEYS_RESPONSE_MESSAGE_TYPE = "Type";
	public static final String DUMP_PUBLICKEYS_RESPONSE_MESSAGE_DATA = "Data";

	/**
	 * Keys in the response data. "public_key" is the same string as
	 * QliqJsonSchemaHeader.PUBLIC_KEY.
	 */
	public static final String DUMP_PUBLICKEYS_RESPONSE_DATA_USER_ID = "user_id";
	public static final String DUMP_PUBLICKEYS_RESPONSE_DATA_PUBLIC_KEY = "public_key";
	
	/**
	 * Message type pattern.
	 */
	public static final String DUMP_PUBLICKEYS_RESPONSE_MESSAGE_TYPE_PATTERN = "a2a";

	/**
	 * Message command pattern.
	 */
	public static final String DUMP_PUBLICKEYS_RESPONSE_MESSAGE_COMMAND_PATTERN = "get";

	/**
	 * Message subject pattern.
	 */
	public static final String DUMP_PUBLICKEYS_RESPONSE_MESSAGE_SUBJECT_PATTERN = "public_keys_dump";
}
