/*
 * Converts between a JSON envelope with a top-level Message object and this flat holder. Data is
 * read as an array for two commands and as an object otherwise, and written back from whichever
 * field is set. Sender, recipient and extra headers are not touched here.
 */
package com.bravilin.models.common;

import android.text.TextUtils;

import com.bravilin.utils.Log;

import java.text.ParseException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMessage {

    public String fromQliqId;
    public String toQliqId;
    public String type;
    public String command;
    public String subject;
    public JSONObject data;

    public JSONArray dataArray;
    public Map extraHeaders;

    public static JsonMessage parseJson(String json) throws JSONException, ParseException {
       return parseJson(new JSONObject(json));
    }

    public static JsonMessage parseJson(JSONObject json) throws JSONException, ParseException {
        JsonMessage message = new JsonMessage();

        JSONObject msg = json.getJSONObject("Message");

        // Type is optional and becomes an empty string when absent; Command, Subject and Data are
        // required and throw JSONException if missing.
        message.type = msg.optString("Type");
        message.command = msg.getString("Command");
        message.subject = msg.getString("Subject");

        // For bulk-cn and hl7message the type is forced to a2a whatever the message carried, and
        // data stays null.
        if( TextUtils.equals(message.command, "bulk-cn") || TextUtils.equals(message.command, "hl7message")) {
            message.type = "a2a";
            message.dataArray = msg.getJSONArray("Data");
        }
        else
            message.data = msg.getJSONObject("Data");

        return message;
    }

    public String toJsonString(){
        JSONObject json = new JSONObject();
        try {
            JSONObject msg = new JSONObject();
            msg.put("Type", type);
            msg.put("Command", command);
            msg.put("Subject", subject);
            // data wins when both are set; with neither, the Message object gets no Data key.
            if(data != null)
                msg.put("Data", data);
            else if(dataArray != null)
                msg.put("Data", dataArray);
            json.put("Message", msg);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "Error while serializing message to JSON", e);
        }
        return json.toString();
    }

}
