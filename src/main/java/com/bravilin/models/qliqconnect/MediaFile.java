/*
 * Plain serializable record for one stored media attachment: file location, type, sender and
 * recipient of the message that carried it, timestamp and display helpers. The deleted and
 * archived flags are strings that default to "0".
 */
package com.bravilin.models.qliqconnect;

import com.bravilin.utils.UnixTimestamp;

import java.io.Serializable;

public class MediaFile implements Serializable {
    public long mediafileId;
    public String filePath;
    public String name;
    public String mimeType;

    public String fromUserId;
    public String fromUserDisplayName;
    public boolean isReceivedMessage;
    public String toUserId;
    public String toUserDisplayName;
    public UnixTimestamp timestamp;

    public String deleted = "0";
    public String archived = "0";

    public boolean mChecked;
    public String timeLabel;
    public String thumbnail;
    public String encryptionKey;
}
