package com.bravilin.ui.qliqconnect;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravilin.MainActivity;
import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.AdaptableConversation;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.ui.common.main.Session;
import com.bravilin.utils.AvatarLetterUtils;
import com.bravilin.utils.Log;
import com.bravilin.utils.QliqAlertWakeLock;
import com.bravilin.widget.RoundedBackgroundSpan;

public class QliqTranslucentAlert  extends Activity {

    private BroadcastReceiver mMessageListener;
    protected final Handler mHandler = new Handler();
    protected Runnable mAutoHideRunnable = this::finish;

    protected final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateLayout();
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerLocalReceivers();
        Session.getInstance().checkRunningService(this, false);
    }

    protected void updateLayout(){
        setContentView(R.layout.qliq_notification);
        findViewById(R.id.dismiss).setOnClickListener(v -> dismiss());
        findViewById(R.id.open).setOnClickListener(v -> showLoginScreen(QliqTranslucentAlert.this));
        setTitle();
    }

    protected void registerLocalReceivers() {
        IntentFilter filter = new IntentFilter("com.bravilin.qliqconnect.CHAT_MESSAGE_RECEIVED");
        mMessageListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (!isFinishing()) {
                        setTitle();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        QliqApplication.registerLocalReceiver(mMessageListener, filter);
    }

    protected void setTitle() {
        try {
            final TextView name = findViewById(R.id.conversations_list_row_name);
            final TextView info = findViewById(R.id.conversation_list_row_info);
            final TextView time = findViewById(R.id.conversations_list_row_timestamp);
            final TextView subject = findViewById(R.id.conversations_list_row_subject);
            final ImageView avatar = findViewById(R.id.icon_avatar);

            AdaptableConversation latestConversation = null;
            ChatMessage latestMsg = ChatMessageDAO.getLatestUnreadMsg();
            if (latestMsg != null) {
                latestConversation = ConversationDAO.getAdaptableConversationById(String.valueOf(latestMsg.conversationId));
            }
            if (latestConversation != null) {
                name.setText(latestConversation.recipientNameText);
                subject.setText(latestConversation.recipientData.subject);
                info.setText(getString(R.string.new_message_received));
                AvatarLetterUtils.setConversationAvatar(avatar, latestConversation);
                time.setText(latestConversation.latestTimestampText);
            } else {
                info.setText(R.string.new_message_received);
            }
            updateUnreadCounter();
            mHandler.removeCallbacks(mAutoHideRunnable);
            mHandler.postDelayed(mAutoHideRunnable, 60000L);
        } catch (Throwable t) {
            t.printStackTrace();
            finish();
        }
    }

    public void updateUnreadCounter() {
        TextView mUnreadCounter = findViewById(R.id.unread_counter);
        if (mUnreadCounter == null) {
            return;
        }
        String space = " ";
        int unreadAllMessagesCount = ChatMessageDAO.getUnreadAllMessagesCount();
        if (unreadAllMessagesCount > 0) {
            String content = String.valueOf(unreadAllMessagesCount);
            SpannableString spanString = new SpannableString(
                    mUnreadCounter.getResources().getString(R.string.page_title_format,
                    space, content));
            int start = space.length() + 1;
            int end = start + content.length();
            spanString.setSpan(new RoundedBackgroundSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mUnreadCounter.setText(spanString);
        } else {
            mUnreadCounter.setText(null);
        }
        QliqAppWidgetProvider.updateUnreadCount(getApplicationContext(), unreadAllMessagesCount);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUnreadCounter();
        registerLocalReceivers();
    }


    protected void dismiss(){
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setTitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            QliqApplication.unregisterLocalReceiver(mMessageListener);
            unregisterReceiver(mScreenOffReceiver);
            mHandler.removeCallbacks(mAutoHideRunnable);
            QliqAlertWakeLock.releaseCpuLock();
        } catch (Throwable t) {
            Log.e(t);
        }
    }

    @Override
    public void onBackPressed(){
        finish();
    }

    public static void showLoginScreen(Activity activity) {
        try {
            ChatMessage latestMsg = ChatMessageDAO.getLatestUnreadMsg();
            if (latestMsg != null) {
                Intent chatIntent = new Intent(activity, ChatActivity.class);
                chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                chatIntent.putExtra("MESSAGE_RECEIVER_QLIQ_ID", latestMsg.toUserId);
                chatIntent.putExtra("CONVERSATION_ID", latestMsg.conversationId);
                activity.startActivity(chatIntent);
            } else {
                Intent chatIntent = new Intent(activity, MainActivity.class);
                chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(chatIntent);
            }
        } catch (Throwable t) {
            Log.e(t);
        } finally {
            activity.finish();
        }
    }

}
