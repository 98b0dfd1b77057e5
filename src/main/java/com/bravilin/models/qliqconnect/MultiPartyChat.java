/*
 * Minimal group-chat contact carrying only an id, a name, a SIP address and keys. Like MultiParty,
 * it reports the MultiPartyChat contact type, but it holds no participant list and no display-name
 * logic.
 */
package com.bravilin.models.qliqconnect;

import com.bravilin.models.sip.SipContact;

/**
 * Represents a multi-party chat.
 */
public class MultiPartyChat implements SipContact {
    public String qliqId;
    public String name;
    public String sipUri;
    public String publicKey;
    public String privateKey;

    @Override
    public SipContactType getSipContactType() {
        return SipContactType.MultiPartyChat;
    }

    @Override
    public String getQliqId() {
        return qliqId;
    }

    @Override
    public String getSipUri() {
        return sipUri;
    }

    @Override
    public String getPrivateKey() {
        return privateKey;
    }

    @Override
    public String getPublicKey() {
        return publicKey;
    }
}
