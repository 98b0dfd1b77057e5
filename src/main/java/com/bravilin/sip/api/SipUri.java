package com.bravilin.sip.api;

public class SipUri {

    /**
     * Strips the "sip:" scheme and angle brackets. For example, "<sip:u1@h>" becomes "u1@h".
     */
    public static String undecorateSipUri(String sipUri) {
        return sipUri.replace("sip:", "").replace("<", "").replace(">", "");
    }
}
