package com.bravilin.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Creates the notification channels (Android 8 and later; a no-op before). Creating a channel
 * that exists again changes nothing.
 */
public class ChannelBuilder {
    static final String QLIQ_SERVICE_CHANNEL_ID = "com.bravilin.sip";
    static final String DOWNLOAD_CHANNEL_ID = "com.bravilin.download";
    static final String MESSAGES_CHANNEL_ID = "com.bravilin.messages";

    private final Context mContext;

    public ChannelBuilder(Context context) {
        mContext = context;
    }

    /** The ongoing notification of the service in non-GCM mode. */
    public void createQliqServiceChannel() {
        createChannel(QLIQ_SERVICE_CHANNEL_ID, "Connection", NotificationManager.IMPORTANCE_LOW);
    }

    /** The progress of an app update download. */
    public void createDownloadChannel() {
        createChannel(DOWNLOAD_CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW);
    }

    /** New messages, failed messages and pushes. The app plays its own sounds (UserNotifications). */
    void createMessagesChannel() {
        createChannel(MESSAGES_CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH);
    }

    private void createChannel(String id, String name, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setSound(null, null);
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);
    }
}
