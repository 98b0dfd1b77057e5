/*
 * Gson model of a server reply carrying a list of OnCallGroup objects under "Data". Its error
 * field is typed as OnCallGroupEnvelop.Error, which reads the same "error_code" and "error_msg"
 * keys as the nested Error class here.
 */
package com.bravilin.models.qliqconnect;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class OnCallGroupUpdatesEnvelop implements Serializable {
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
        public OnCallGroupEnvelop.Error error;
    }

    public static class Error implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("error_code")
        public int code;
        @SerializedName("error_msg")
        public String message;
    }
}
