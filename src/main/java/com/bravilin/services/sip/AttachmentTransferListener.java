/*
 * Declares callbacks that report an attachment transfer's progress and its final success or
 * failure.
 */
package com.bravilin.services.sip;

import com.bravilin.models.qliqconnect.ChatMessageAttachment;

public interface AttachmentTransferListener {
    void onAttachmentTransferProgress(ChatMessageAttachment attachment, int progress);

    void onAttachmentTransferFinished(ChatMessageAttachment attachment, boolean success);
}
