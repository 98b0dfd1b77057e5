/*
 * Builds every notification through one builder that first asks ChannelBuilder for the messages
 * channel, then posts it through the system NotificationManager. A notification is identified by
 * its tag and id, so posting again under the same pair replaces the earlier one. The chat
 * notification uses a fixed pair, so each new message replaces the last one and
 * removeNotifications can cancel it. Failure notifications use their own tag with ids chosen by
 * the caller, and push notifications are posted without a tag.
 */
package com.bravilin.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.QliqUserDAO;

/**
 * The app's notifications in the status bar. New messages share one notification that names
 * the sender, not the text, and counts the unread messages; each failed message has its own,
 * under its message id.
 */
public class NotificationHelper {
    /**
     * The tags keep ids apart: the chat notification (tag chat_message, id 1) and a failure
     * notification with id 1 are two separate notifications.
     */
    private static final String TAG_CHAT_MESSAGE = "chat_message";
    private static final String TAG_FAIL_MESSAGE = "fail_message";
    private static final int CHAT_MESSAGE_NOTIFICATION_ID = 1;

    public static int getServiceNotificationIcon() {
        return R.drawable.ic_launcher;
    }

    public static void createNotificationForChatMessage(Context context, ChatMessage message, PendingIntent intent) {
        // A sender who is not stored locally falls back to the display name carried in the
        // message.
        QliqUser sender = QliqUserDAO.getUserWithId(message.fromUserId);
        String senderName = sender != null ? sender.getDisplayName() : message.fromUserDisplayName;
        String text = context.getString(R.string.new_message_received_from) + " " + senderName;
        boolean urgent = message.priority == ChatMessage.Priority.URGENT;

        // The badge number counts all unread messages, not just this one, and urgent messages get
        // the highest priority.
        NotificationCompat.Builder builder = newBuilder(context, context.getString(R.string.push_notification_new_msg_ticker), text, intent)
                .setNumber(ChatMessageDAO.getUnreadAllMessagesCount())
                .setPriority(urgent ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH);
        getManager(context).notify(TAG_CHAT_MESSAGE, CHAT_MESSAGE_NOTIFICATION_ID, builder.build());
    }

    public static void createNotificationForFailMessage(Context context, int id, String title, String text, PendingIntent intent) {
        // Posting again with the same id replaces the earlier failure notification for that id.
        getManager(context).notify(TAG_FAIL_MESSAGE, id, newBuilder(context, title, text, intent).build());
    }

    public static void cancelFailMessageNotification(Context context, int id) {
        getManager(context).cancel(TAG_FAIL_MESSAGE, id);
    }

    public static void createPushNotification(Context context, String title, String text, int id, PendingIntent intent) {
        // Untagged, so these ids cannot collide with the tagged chat or failure notifications.
        getManager(context).notify(id, newBuilder(context, title, text, intent).build());
    }

    /**
     * Removes the new-message notification once nothing is unread.
     */
    public static void removeNotifications() {
        // Takes the application context because callers pass none.
        getManager(QliqApplication.getApp()).cancel(TAG_CHAT_MESSAGE, CHAT_MESSAGE_NOTIFICATION_ID);
    }

    private static NotificationCompat.Builder newBuilder(Context context, String title, String text, PendingIntent intent) {
        // Runs before every build, since the builder below is bound to this channel's id.
        new ChannelBuilder(context).createMessagesChannel();
        // Auto-cancel removes the notification when it is tapped, and the defaults request only
        // the lights.
        return new NotificationCompat.Builder(context, ChannelBuilder.MESSAGES_CHANNEL_ID)
                .setSmallIcon(getServiceNotificationIcon())
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentIntent(intent);
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
