/*
 * Callback for receiving a parsed JSON message together with the headers that came with it.
 */
package com.bravilin.services.sip;

import com.bravilin.models.common.JsonMessage;

import java.util.Map;

public interface JsonMessageListener {
    public void onJsonMessageReceived(JsonMessage jsonMessage, Map headers);
}
