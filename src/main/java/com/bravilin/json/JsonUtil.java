/*
 * Builds the outer envelope for outgoing messages: an object with the single key Message, whose
 * value holds Type, Command, Subject and Data, serialized with JSONObject.toString. On a
 * JSONException the stack trace is printed and null is returned, so callers must handle null.
 */
package com.bravilin.json;

import org.json.JSONException;
import org.json.JSONObject;

import static com.bravilin.json.schema.MessageSchema.MESSAGE;
import static com.bravilin.json.schema.MessageSchema.MESSAGE_COMMAND;
import static com.bravilin.json.schema.MessageSchema.MESSAGE_DATA;
import static com.bravilin.json.schema.MessageSchema.MESSAGE_SUBJECT;
import static com.bravilin.json.schema.MessageSchema.MESSAGE_TYPE;

public class JsonUtil {

    /**
     * Wrap message and add message -> "Message" header
     */
    public static String formatMessage(String messageType, String messageCommand, String messageSubject, Object messageData) {
        try {
            JSONObject msg = new JSONObject();
            JSONObject header = new JSONObject();
            header.put(MESSAGE_TYPE, messageType);
            header.put(MESSAGE_COMMAND, messageCommand);
            header.put(MESSAGE_SUBJECT, messageSubject);
            // With org.json, put with a null value removes the key, so a null messageData leaves
            // no Data entry.
            header.put(MESSAGE_DATA, messageData);
            msg.put(MESSAGE, header);
            return msg.toString();
        } catch (final JSONException jsonEx) { jsonEx.printStackTrace(); }
        return null;
    }
}
