package com.bravilin.models.sip;

/**
 * Simple representation of SIP user.
 */
public interface SipContact {

    String getQliqId();

    SipContactType getSipContactType();

    String getSipUri();

    /**
     * Returns X509 encoded public key from the contact certificate.
     */
    String getPublicKey();

    /**
     * Returns X509 encoded private key from the user certificate.
     */
    String getPrivateKey();

    enum SipContactType {
        Unknown(0), User(1), Group(2), MultiPartyChat(3);

        private final Integer value;

        SipContactType(int value) {
            this.value = value;
        }

        public static SipContactType fromValue(Integer value) {
            if (value != null) {
                for (SipContactType type : SipContactType.values()) {
                    if (type.value.equals(value)) {
                        return type;
                    }
                }
            }
            return getDefault();
        }

        public int toValue() {
            return value;
        }

        public static SipContactType getDefault() {
            return Unknown;
        }
    }
}
