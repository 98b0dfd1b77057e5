package com.bravilin.json.schema;

/**
 * This JSON schema holds data for chat acknowledgement
 * message.
 */
public class ExtendedChatAcknowledgementSchema {
	
	/**
	 * Message header 
	 */
	public static final String MESSAGE = "Message";

	/**
	 * Header keys are capitalised and case-sensitive. "Type" here differs from the data key "type"
	 * in ExtendedChatMessageSchema.
	 */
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
	public static final String MESSAGE_COMMAND_PATTERN = "im-acknowledgement";

	/**
	 * Message subject pattern.
	 */
	public static final String MESSAGE_SUBJECT_PATTERN = "text";  
	
	/**
	 * This field holds data for chat acknowledgement
	 * message.
	 */
	public static final String DATA_MESSAGE_ID = "messageId";

}
