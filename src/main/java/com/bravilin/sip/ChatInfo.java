/*
 * Holds one chat message as plain data: the constructor fills sender, receiver, contact, body,
 * date, type and full sender, and three getters return the sender, the body and the full sender.
 */
package com.bravilin.sip;

import java.util.Calendar;

public class ChatInfo {

    /**
     * Column-name keys for message fields; nothing in this class reads them, and they are not
     * final.
     */
    public static String FIELD_ID = "id";
    public static String FIELD_TYPE = "type";
    public static String FIELD_FROM = "sender";
    public static String FIELD_TO = "receiver";
    public static String FIELD_BODY = "body";
    public static String FIELD_FROM_FULL = "full_sender";
    public static String FIELD_MIME_TYPE = "mime_type";
    public static String FIELD_DATE = "date";
    public static String FIELD_READ = "read";
    public static String FIELD_CONTACT = "contact";
    public static String FIELD_STATUS = "status";

    public boolean unread = true;
    public boolean inbound;
    private long date;
    public String message;
    private String from;
    private String to;
	private int type;
	private String full_from;
	private String contact;
    public Calendar timestamp;

	public static final int MESSAGE_TYPE_INBOX = 1;
	public static final int MESSAGE_TYPE_SENT = 2;

	/**
	 * Stores every argument as given, with no null or range checks; unread starts true, and
	 * timestamp stays null until a caller assigns it.
	 */
	public ChatInfo(String from, String to, String contact, String body, long date, int type, String fromFull) {
		this.from = from;
		this.to = to;
        this.contact = contact;
		this.message = body;
		this.date = date;
		this.type = type;
		this.full_from = fromFull;
	}

    public String getFrom() {
		return from;
	}

    public String getBody() {
		return message;
	}

	/**
	 * Returns the fromFull constructor argument, not the short sender that getFrom returns.
	 */
	public String getDisplayName() {
		return full_from;
    }

}
