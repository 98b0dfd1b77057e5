/*
 * Holds a received push notification's arrival time, call id and sent-to-server flag.
 */
package com.bravilin.models.common;

public class ReceivedPushNotification {
    public long receivedAt;
    public String callId;
    public boolean isSentToServer;
}
