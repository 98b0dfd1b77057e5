/*
 * Callback for a sent message's status; MyAccount passes null text and zero counts.
 */
package com.bravilin.pjsip;

public interface SipMessageStatusListener {
    void onSipMessageStatusChanged(SipMessage message, String callId, int status, String statusText, int estimatedDeliveryDuration, int totalRecipientCount, int deliveredToCount);
}
