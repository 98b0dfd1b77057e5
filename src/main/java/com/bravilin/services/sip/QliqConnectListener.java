/*
 * Callbacks reporting chat messages that arrive, change status or are acknowledged, and attachment
 * transfers as progress or status changes, each passing the affected message or attachment.
 */
package com.bravilin.services.sip;

import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;

public interface QliqConnectListener {
    void onAttachmentProgressChanged(ChatMessageAttachment attachment);

    void onAttachmentStatusChanged(ChatMessageAttachment attachment);

    void onChatMessageReceived(ChatMessage message);

    void onChatMessageStatusChanged(ChatMessage message);

    void onChatAckReceived(ChatMessage message);
}
