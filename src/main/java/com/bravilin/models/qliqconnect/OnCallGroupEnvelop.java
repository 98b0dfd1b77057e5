/*
 * Gson model of a server reply. Its "Message" holds a command, a subject, a single OnCallGroup
 * under "Data", and an "Error" object giving a numeric code and a message text.
 */
package com.bravilin.models.qliqconnect;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnCallGroupEnvelop implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("Message")
    public Message message;

    public static class Message implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName("Command")
        public String command;
        @SerializedName("Subject")
        public String subject;
        @SerializedName("Data")
        public OnCallGroup group;
        @SerializedName("Error")
        public Error error;
    }

    public static class Error implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("error_code")
        public int code;
        @SerializedName("error_msg")
        public String message;
    }
}
