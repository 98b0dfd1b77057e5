/*
 * Gson model of a server reply whose "Message" holds a command, a subject and a list of
 * OnCallGroup objects under "Data". Its error field uses this class's own nested Error, which
 * reads "error_code" and "error_msg".
 */
package com.bravilin.models.qliqconnect;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class OnCallGroups implements Serializable {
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
        public ArrayList<OnCallGroup> groups;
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
