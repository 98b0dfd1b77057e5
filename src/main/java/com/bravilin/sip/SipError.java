/*
 * Lists SIP result codes: one success and four kinds of failure.
 */
package com.bravilin.sip;

public enum SipError {
    SuccessSipError,
    OfflineSipError,
    EncryptionSipError,
    DecryptionSipError,
    UnknownSipError
    
}
