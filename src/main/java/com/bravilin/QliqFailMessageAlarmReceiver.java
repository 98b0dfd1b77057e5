/*
 * Posts a notification for a chat message whose delivery failed, when an alarm broadcast fires.
 * The message is reloaded from the database so that the alert only appears if its stored delivery
 * status is still a network error.
 */
package com.bravilin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.pjsip.Sip;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.utils.Log;
import com.bravilin.utils.NotificationHelper;

public class QliqFailMessageAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = QliqFailMessageAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");

        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        // A missing extra gives 0, and the `chatMessageId > 0` test below then stops any
        // notification, even though the lookup still runs with 0.
        int chatMessageId = intent.getIntExtra("notificationId", 0);
        PendingIntent pendingIntent = intent.getParcelableExtra("intent");

        ChatMessage msg = ChatMessageDAO.getMessage(chatMessageId);

        // The status is checked at alarm time, so a message that was delivered or changed status
        // after the alarm was scheduled gets no notification; a null `msg` is also skipped.
        if (chatMessageId > 0 && msg != null && Sip.isNetworkErrorCode(msg.getDeliveryStatus())) {
            NotificationHelper.createNotificationForFailMessage(context, chatMessageId, title, text, pendingIntent);
        }
    }
}
