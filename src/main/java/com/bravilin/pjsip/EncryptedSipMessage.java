/*
 * Holds one SIP message as a plain public-field record: sender and recipient ids, body, extra
 * headers, timestamp and MIME type.
 */
package com.bravilin.pjsip;

import com.bravilin.utils.UnixTimestamp;

import java.util.HashMap;

public class EncryptedSipMessage {
    public int             id;
    public String          fromQliqId;
    public String          toQliqId;
    public String          body;
    public HashMap<String, String> extraHeaders;
    public UnixTimestamp   timestamp;
    public String          mime;
}
