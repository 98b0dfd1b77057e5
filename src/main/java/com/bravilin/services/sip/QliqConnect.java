/*
 * Runs the chat side of the SIP service. It builds, encrypts, uploads and sends outgoing messages,
 * acks and status notices. It turns incoming chat and invitation JSON into database rows, and it
 * keeps unread chimes, notifications and retention cleanup running. Outgoing work is tracked in
 * two in-memory sets, mSentMessages and mSentAcks, whose entries are matched when the SIP layer
 * reports a status, either through onSipMessageStatusChanged or through a local broadcast caught
 * by SipBroadcastReceiver. Broadcast-driven work is posted to the service handler, and after each
 * success processMessageStatusChanged asks resendOneUndeliveredMessage for the next pending item,
 * which keeps at most one resent item in flight through mResendingMessageId. Incoming messages are
 * stored under lockConversations, the same lock the daily cleanup runnable takes, so the two do
 * not interleave.
 */
package com.bravilin.services.sip;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bravilin.MainActivity;
import com.bravilin.QliqAlarmReceiver;
import com.bravilin.QliqApplication;
import com.bravilin.QliqFailMessageAlarmReceiver;
import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.android.camera.dcim.DCIMHelper;
import com.bravilin.json.JsonUtil;
import com.bravilin.models.common.JsonMessage;
import com.bravilin.models.common.ReceivedPushNotification;
import com.bravilin.models.qliqconnect.BroadcastType;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.Conversation;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.models.qliqconnect.Invitation;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.models.qliqconnect.MessageStatusLog;
import com.bravilin.models.qliqconnect.MetaData;
import com.bravilin.models.qliqconnect.MultiParty;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.qliqconnect.SoundNotificationProfile;
import com.bravilin.models.qliqconnect.SoundSetting;
import com.bravilin.models.qliqconnect.StructuredAttachment;
import com.bravilin.models.sip.SipContact;
import com.bravilin.network.OnProgressListener;
import com.bravilin.network.qliqstor.QliqStorClient;
import com.bravilin.pjsip.Sip;
import com.bravilin.pjsip.SipMessage;
import com.bravilin.pjsip.SipMessageStatusListener;
import com.bravilin.qx.web.CareChannelDao;
import com.bravilin.qx.web.FhirProcessor;
import com.bravilin.services.DownloadContactsService;
import com.bravilin.services.db.ChatMessageAttachmentDAO;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.ContactDAO;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.services.db.DbUtil;
import com.bravilin.services.db.EncryptedSipMessageDAO;
import com.bravilin.services.db.IDbAdapter;
import com.bravilin.services.db.InvitationDAO;
import com.bravilin.services.db.MediaFilesDAO;
import com.bravilin.services.db.MessageQliqStorStatusDao;
import com.bravilin.services.db.MessageStatusLogDAO;
import com.bravilin.services.db.MultiPartyDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.db.ReceivedPushNotificationDao;
import com.bravilin.services.db.SipContactDAO;
import com.bravilin.services.db.SoundSettingsDAO;
import com.bravilin.services.media.AttachmentDownloadTask;
import com.bravilin.services.media.AttachmentDownloadWorker;
import com.bravilin.services.media.AttachmentUpload;
import com.bravilin.services.media.FileProvider;
import com.bravilin.services.qliqconnect.ChatEventHelper;
import com.bravilin.services.qliqconnect.PushMessageToQliqStorHelper;
import com.bravilin.services.web.BaseService;
import com.bravilin.services.web.CreateMultiPartyService;
import com.bravilin.services.web.GetContactInfoService;
import com.bravilin.services.web.LoginService;
import com.bravilin.services.web.ModifyConversationStatusService;
import com.bravilin.services.web.QuickMessagesService;
import com.bravilin.services.web.UserConfigService;
import com.bravilin.sip.SipService;
import com.bravilin.sip.api.SipProfile;
import com.bravilin.sip.service.Credentials;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.qliqconnect.ChatActivity;
import com.bravilin.ui.qliqconnect.QliqAlertFullScreen;
import com.bravilin.ui.qliqconnect.QliqAppWidgetProvider;
import com.bravilin.ui.qliqconnect.QliqTranslucentAlert;
import com.bravilin.utils.Crypto;
import com.bravilin.utils.Helper;
import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.NotificationHelper;
import com.bravilin.utils.QliqAlertWakeLock;
import com.bravilin.utils.UnixTimestamp;
import com.bravilin.utils.UserNotifications;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for three callback kinds: SIP send statuses (onSipMessageStatusChanged),
 * contact lookups (onGetSipContactFinished, which retries a parked incoming message) and incoming
 * JSON (onJsonMessageReceived). Private key results arrive too but are not used.
 */
public class QliqConnect implements SipMessageStatusListener, GetAnySipContactOrPrivateKeyHelper.Listener, JsonMessageListener {
    private static final String TAG = "QliqConnect";

    /**
     * Actions for local broadcasts sent through QliqApplication.sendLocalBroadcast. Receivers read
     * the extras the broadcast helpers below attach, such as uuid, conversationuuid, status or id.
     */
    public static final String ACTION_QLIQ_SERVICE_STARTED = "com.bravilin.ACTION_QLIQ_SERVICE_STARTED";
    public static final String ACTION_CHAT_MESSAGE_SENT = "com.bravilin.qliqconnect.CHAT_MESSAGE_SENT";
    public static final String ACTION_CHAT_MESSAGE_RECEIVED = "com.bravilin.qliqconnect.CHAT_MESSAGE_RECEIVED";
    public static final String ACTION_CHAT_MESSAGE_STATUS_CHANGED = "com.bravilin.qliqconnect.CHAT_MESSAGE_STATUS_CHANGED";
    public static final String ACTION_CHAT_ACK_RECEIVED = "com.bravilin.qliqconnect.CHAT_ACK_RECEIVED";
    public static final String ACTION_CHAT_MESSAGE_RECALLED = "com.bravilin.qliqconnect.CHAT_MESSAGE_RECALLED";
    public static final String ACTION_CHAT_MESSAGE_READ = "com.bravilin.qliqconnect.CHAT_MESSAGE_READ";
    public static final String ACTION_CONVERSATION_ARCHIVED = "com.bravilin.ACTION_CONVERSATION_ARCHIVED";
    public static final String ACTION_CONVERSATION_RESTORED = "com.bravilin.ACTION_CONVERSATION_RESTORED";
    public static final String ACTION_CONVERSATION_MUTED = "com.bravilin.ACTION_CONVERSATION_MUTED";
    public static final String ACTION_MULTIPARTY_CHAT_CHANGED = "com.bravilin.ACTION_MULTIPARTY_CHAT_CHANGED";
    public static final String ACTION_CONVERSATION_REMOVED = "com.bravilin.ACTION_CONVERSATION_REMOVED";
    public static final String ACTION_ATTACH_UPLOAD_PROGRESS_CHANGED = "com.bravilin.ACTION_ATTACH_UPLOAD_PROGRESS_CHANGED";
    public static final String ACTION_PRESENCE_CHANGED = "com.bravilin.ACTION_PRESENCE_CHANGED";
    public static final String ACTION_CONFIG_MODIFIED = "com.bravilin.qliqconnect.ACTION_CONFIG_MODIFIED";
    public static final String ACTION_CONTACT_GROUP_CHANGED = "com.bravilin.ACTION_CONTACT_GROUP_CHANGED";
    public static final String ACTION_LOCAL_CONTACT_GROUP_CHANGED = "com.bravilin.ACTION_LOCAL_CONTACT_GROUP_CHANGED";
    public static final String ACTION_INVITATION_ACCEPTED = "com.bravilin.ACTION_INVITATION_ACCEPTED";
    public static final String ACTION_INVITATION_DECLINED = "com.bravilin.ACTION_INVITATION_DECLINED";
    public static final String ACTION_LOGOUT = "com.bravilin.ACTION_LOGOUT";

    private Context mContext;
    /**
     * SIP transport used for every message, ack and notice sent here; destroy() also destroys it.
     */
    private SipService mSip;
    private Credentials mCredentials;
    /**
     * When the caller passes null, the constructor creates this from mSip, so mQliqStorPusher
     * always wraps a client.
     */
    private QliqStorClient mQliqStorClient;
    private ChangeNotificationProcessor mChangeNotificationProcessor;
    private GetAnySipContactOrPrivateKeyHelper mGetAnySipContactHelper;
    /**
     * All broadcast-driven work, resends, the chime reminder and the daily cleanup are posted to
     * this handler, so they run one after another on its thread.
     */
    private Handler mServiceHandler;
    private PushMessageToQliqStorHelper mQliqStorPusher;

    /**
     * Outgoing chat messages whose SIP send or attachment upload is in progress. createMessage,
     * resendMessage and sipSendMessage add entries. They are removed when a status is processed,
     * on a send exception, after a failed upload or on a permanent failure.
     * resendOneUndeliveredMessage skips any message listed here.
     */
    private HashSet<ChatMessage> mSentMessages = new HashSet<>();
    /**
     * Receipt acks handed to SIP by sendAck that have not been answered yet. The ack branch of
     * processMessageStatusChanged and processPermanentErrorMessageStatus remove them.
     */
    private HashSet<ChatMessage> mSentAcks = new HashSet<>();

    private boolean mIsQliqStorReset = false;
    /**
     * Last registration state reported through SipBroadcastReceiver; mWasRegInfoReceived is
     * cleared whenever registration is lost.
     */
    private boolean mWasRegistered = false;
    private boolean mWasRegInfoReceived = false;
    private SipBroadcastReceiver mSipBroadcastReceiver;
    private Runnable mDeleteOldMessagesRunnable;
    /**
     * Wall-clock millis of the last qliqStor push started by handleMessageDumpFinished. The start
     * value 0 makes the first finished message download push at once.
     */
    private long mLastQliqStorPushTime = 0;
    /**
     * Retention in seconds. A value of zero or less turns off both the drop of expired incoming
     * messages in processChatMessage and the work in deleteOldMessages.
     */
    private int mMessageRetentionPeriod = 0;
    /**
     * One-permit semaphore used as the conversation lock by lockConversations and
     * unlockConversations. It is not reentrant, so code already holding it must not take it again.
     */
    private BoundedSemaphore lockConversation = new BoundedSemaphore(1);
    /**
     * Cleared on every registration change and set by the first message from someone else after
     * that. Until then an X-nosound header is ignored for sound, so the first such message after
     * reconnecting still plays.
     */
    private boolean mDidReceiveMessageAfterRegistration;

    /**
     * A failure becomes permanent (EXTRA_STATUS_TOO_MANY_RETRIES) once failedAttempts exceeds this,
     * which is on the fourth failed attempt.
     */
    private static final int MAXIMUM_SEND_RETRY_COUNT = 3;

    /**
     * When true, startPushing runs after every successful send, and the per-message unpushed
     * marking in the status and opened handlers is skipped.
     */
    private boolean qliqStorNotifyImplementation = true;

    /**
     * Message id of the single item resendOneUndeliveredMessage has in flight, or 0 for none.
     * While it is non-zero no further resend starts, and it is cleared when a status for that item
     * arrives.
     */
    private long mResendingMessageId = 0;
    /**
     * Call id (the message uuid) of an opened, deleted or recalled notice being resent. It is null
     * for message and ack resends, whose status is matched through userData instead.
     * onSipMessageStatusChanged clears both fields when a non-chat status arrives with this call
     * id.
     */
    private String mResendingMessageStatusUuid;

    /**
     * Registers the JSON listeners and the local broadcast receiver, re-arms the chime from the
     * current unread count and starts the change-notification session. The own user must already
     * be stored, because QliqUserDAO.getMyUser().qliqId is read without a null check.
     */
    public QliqConnect(Context context, Handler handler, SipService sip, Credentials cred,
                       QliqStorClient qliqStorSubmitter, GetAnySipContactOrPrivateKeyHelper getAnySipContactHelper) {
        Log.i(TAG, "new QliqConnect");
        mContext = context;
        mSip = sip;
        mCredentials = cred;
        mQliqStorClient = qliqStorSubmitter;
        mGetAnySipContactHelper = getAnySipContactHelper;
        mServiceHandler = handler;

        // A null client is replaced here so the pusher created next always has one.
        if (mQliqStorClient == null)
            mQliqStorClient = new QliqStorClient(mSip);
        mQliqStorPusher = new PushMessageToQliqStorHelper(mQliqStorClient);
        mDeleteOldMessagesRunnable = new DeleteOldMessagesRunnable();

        // Change notifications and bulk change notifications go straight to the processor.
        // pl-request comes to this object, and onJsonMessageReceived forwards it to the same
        // processor.
        mChangeNotificationProcessor = new ChangeNotificationProcessor(context, cred, this);
        sip.addJsonMessageListener("a2a", "change-notification", "*", mChangeNotificationProcessor);
        sip.addJsonMessageListener("a2a", "bulk-cn", "*", mChangeNotificationProcessor);
        sip.addJsonMessageListener("a2a", "pl-request", "*", this);

        // Chat text, acknowledgements and invitation responses are routed to
        // onJsonMessageReceived.
        sip.addJsonMessageListener("u2u", "extended-im", "text", this);
        sip.addJsonMessageListener("u2u", "im-acknowledgement", "text", this);
        sip.addJsonMessageListener("a2a", "change-notification", "invitation-response", this);

        // Status, opened, acked, deleted, recalled, registration, reginfo, message-download and
        // recipient-status events from the SIP service arrive as local broadcasts.
        // SipBroadcastReceiver dispatches them by action, and network connectivity changes are
        // received as well.
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction("com.bravilin.sip.service.PENDING_MESSAGE_STATUS_CHANGED");
        myFilter.addAction("com.bravilin.sip.service.ACTION_SIP_MESSAGE_OPENED");
        myFilter.addAction("com.bravilin.sip.service.ACTION_SIP_MESSAGE_ACKED");
        myFilter.addAction("com.bravilin.sip.service.ACTION_SIP_MESSAGE_DELETED");
        myFilter.addAction("com.bravilin.sip.service.ACTION_SIP_MESSAGE_RECALLED");
        myFilter.addAction("com.bravilin.sip.service.REGISTRATION_CHANGED");
        myFilter.addAction("com.bravilin.sip.service.ACTION_SIP_REGINFO_RECEIVED");
        myFilter.addAction("com.bravilin.sip.service.ACTION_SIP_MESSAGES_DOWNLOADED");
        myFilter.addAction("com.bravilin.sip.service.ACTION_SIP_RECIPIENT_STATUS");
        myFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        mSipBroadcastReceiver = new SipBroadcastReceiver();
        QliqApplication.registerLocalReceiver(mSipBroadcastReceiver, myFilter);

        Log.i(TAG, "reScheduleChime from onCreate");
        // Cancels any pending chime alarm and re-arms it only when something is unread.
        reScheduleChime(ChatMessageDAO.getUnreadAllMessagesCount() > 0);

        // Mark not sent messages as timed out
        ChatMessageDAO.markAllSendingMessagesAsTimedOutForUser(QliqUserDAO.getMyUser().qliqId);
        mChangeNotificationProcessor.onSessionStarted();
    }

    @Override
    public void onGetPrivateKeyFinished(String requestId, int status, Object privateKey, String qliqId) {
        // do nothing
    }

    /**
     * Callback for the contact lookup that processChatMessage starts when the sender or recipient
     * is unknown. On status 0, processChatMessage runs again on the JsonMessage handed back as
     * contact, with the headers saved on it. Any other status drops the message.
     */
    @Override
    public void onGetSipContactFinished(String requestId, int status, Object contact) {
        if (status == 0) {
            JsonMessage msg = (JsonMessage)contact;
            processChatMessage(msg, msg.extraHeaders);
        }
    }

    /**
     * The PendingIntent from getAlarmIntent equals the one scheduleChime armed, so cancel finds
     * it. Without an AlarmManager there is nothing to cancel.
     */
    private void clearChimeSchedule() {
        Context c = mContext;
        AlarmManager am = (AlarmManager) c.getSystemService(android.content.Context.ALARM_SERVICE);
        if (am != null) {
            PendingIntent pi = getAlarmIntent(c);
            am.cancel(pi);
        }
    }

    /**
     * Arms a one-shot wake-up alarm the given number of minutes from now; 5 gives now + 300000 ms.
     * API 23 and later use setExactAndAllowWhileIdle so it fires in idle mode, API 19 to 22 use
     * setExact and older versions use set. Because the PendingIntent never changes, a new schedule
     * replaces the previous one.
     */
    private void scheduleChime(int minutes) {
        Log.i(TAG, "reScheduleChime, Schedule sound reminder in " + minutes + " m");
        Context c = mContext;
        AlarmManager am = (AlarmManager)c.getSystemService(android.content.Context.ALARM_SERVICE);
        PendingIntent pi = getAlarmIntent(c);
        long triggerAtMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes);
        if (am != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
            else
                am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
        }
    }

    /**
     * Plays the unread reminder on the service handler thread by posting mUnreadMsgSoundAlertTask.
     */
    public void triggerChime() {
        mServiceHandler.post(mUnreadMsgSoundAlertTask);
    }

    /**
     * Request code 1 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, which
     * lets clearChimeSchedule cancel what scheduleChime armed.
     */
    private static PendingIntent getAlarmIntent(Context context) {
        int requestCode = 1;
        Intent intent = new Intent(context, QliqAlarmReceiver.class);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Re-arms or clears the chime from the current unread count.
     */
    public void reInit() {
        Log.i(TAG, "reInit");
        reScheduleChime(ChatMessageDAO.getUnreadAllMessagesCount() > 0);
    }

    /**
     * Shuts SIP down first, then cancels the chime, drops a pending mResendOneMessage post and
     * unregisters the receiver. The Throwable catch stops a failing step from escaping destroy. A
     * second call skips unregistering because the receiver field was set to null.
     */
    public void destroy() {
        Log.i(TAG, "Stopping qliqconnect service...");

        if(mSip != null)
            mSip.destroy();

        try {
            clearChimeSchedule();
            // Removing the queued resend stops it from running against a destroyed SIP service.
            mServiceHandler.removeCallbacks(mResendOneMessage);

            if (mSipBroadcastReceiver != null && mContext != null) {
                QliqApplication.unregisterLocalReceiver(mSipBroadcastReceiver);
                mSipBroadcastReceiver = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates and stores an outgoing message without sending it. With conversationId below 1 a new
     * conversation is added for contact, so contact must not be null then. The message starts read
     * with isOpenedSent set, so it never counts as unread and no opened notice is sent for it.
     * Status log CREATED_STATUS records the creation.
     */
    public ChatMessage createMessage(String fromQliqId,
                                     SipContact contact,
                                     String subject, String message,
                                     boolean ackRequired,
                                     ChatMessage.Priority priority,
                                     ChatMessage.Type type,
                                     String attachmentPath,
                                     String mime,
                                     BroadcastType broadcastType,
                                     String uuid,
                                     long conversationId,
                                     Bitmap stickerBitmap) {
        //adding conversation
        if (conversationId < 1) {
            // A new conversation stores an empty subject instead of null.
            if (subject == null)
                subject = "";
            Log.i(TAG, "addConversation");
            // contact must be non-null on this path; the returned row id becomes the message's
            // conversation.
            conversationId = ConversationDAO.addConversation(contact.getQliqId(), subject, broadcastType);
        }

        ChatMessage chatMsg = new ChatMessage();
        chatMsg.messageId = 0;
        chatMsg.conversationId = conversationId;
        chatMsg.fromUserId = fromQliqId;
        // Without a contact the recipient stays empty. For a multiparty conversation, sendMessage
        // fills it in after creating the multiparty id.
        chatMsg.toUserId = contact != null ? contact.getQliqId() : "";
        chatMsg.message = message;
        chatMsg.subject = subject;
        chatMsg.ackRequired = ackRequired;
        chatMsg.priority = priority;
        chatMsg.type= type;
        // timestamp, readAt and lastSentAt share one value, so the message is read from creation
        // and the first SENDING log written by sipSendMessage carries the creation time.
        chatMsg.timestamp = UnixTimestamp.now();
        chatMsg.readAt = chatMsg.timestamp;
        chatMsg.lastSentAt = chatMsg.timestamp;
        chatMsg.isOpenedSent = true;

        // A fresh metadata uuid is used unless the caller supplies one. The attachment row and the
        // later upload lookup in UploadAttachmentTask are keyed by this uuid.
        chatMsg.metadata = MetaData.createNew();
        if(!TextUtils.isEmpty(uuid))
            chatMsg.metadata.uuid = uuid;

        // createAttachment inserts the attachment row at once with status TO_BE_UPLOADED;
        // sendMessage later encrypts and uploads it.
        if (!TextUtils.isEmpty(attachmentPath)) {
            ChatMessageAttachment attachment = createAttachment(attachmentPath, chatMsg.metadata.uuid, mime, stickerBitmap);
            chatMsg.addAttachment(attachment);
        }

        QliqUser my = QliqUserDAO.getMyUser();
        // The own user must exist, because its display name is read without a null check.
        chatMsg.fromUserDisplayName = my.getDisplayName();
        // The message is listed as in flight before it is saved, so resendOneUndeliveredMessage
        // will not pick it up while sendMessage is still preparing it.
        mSentMessages.add(chatMsg);

        // The CREATED log below is built after this save and takes chatMsg.messageId from this
        // point on.
        ChatMessageDAO.saveMessage(chatMsg);
        ConversationDAO.updateConversationLastUpdated(chatMsg.conversationId);

        MessageStatusLog statusLog = new MessageStatusLog();
        statusLog.messageId = chatMsg.messageId;
        statusLog.msgTimestamp = chatMsg.timestamp;
        statusLog.status = MessageStatusLog.CREATED_STATUS;
        MessageStatusLogDAO.saveMessageStatusLog(statusLog);

        return chatMsg;
    }

    /**
     * Sends a message made by createMessage. A conversation without a SIP contact first gets a
     * multiparty id through CreateMultiPartyService, called inline with the recipients' ids, and
     * null is returned if that fails. Messages with an attachment are encrypted and uploaded, and
     * UploadAttachmentTask sends them over SIP afterwards; plain messages go out at once.
     * ACTION_CHAT_MESSAGE_SENT is broadcast whenever the result is non-null.
     */
    public ChatMessage sendMessage(ChatMessage chatMsg,
                                   long conversationId,
                                   String subject,
                                   List<IRecipient> recipients,
                                   boolean isBroadcast,
                                   Uri decryptedUri,
                                   boolean isUsePrimaryKey,
                                   long sendPos) {
        Log.i(TAG, String.format("sendMessage with conversationId ID=%d", conversationId));
        // The conversation must exist. A null SIP contact leads to creating a multiparty chat on
        // the server, and recipients is read only in that case.
        Conversation conversation = ConversationDAO.getConversationWithId(conversationId);
        if (conversation.getSipContact() == null) {
            ArrayList<String> recipientIds = new ArrayList<>();
            for (IRecipient recipient : recipients) {
                recipientIds.add(recipient.getQliqId());
            }

            // Credentials here come from the Session singleton, not from mCredentials.
            final Credentials cred = Session.getInstance().getCredentials();
            final CreateMultiPartyService task = new CreateMultiPartyService(mContext);
            try {
                String qliqId = task.createMultiParty(cred.getEmail(), cred.getPasswordBase64(),
                        subject, recipientIds, isBroadcast);
                // set multicast id to conversation
                conversation.contactQliqId = qliqId;
                // After contactQliqId is saved, the message is re-addressed to the id of the SIP
                // contact the conversation now returns, and that row is updated too.
                ConversationDAO.updateConversation(conversation);
                // set multicast id for chat message
                SipContact sipContact = conversation.getSipContact();
                chatMsg.toUserId = sipContact.getQliqId();
                ChatMessageDAO.updateChatMessage(chatMsg);
            } catch (Exception e) {
                Log.e(TAG, "Cannot create multiparty chat: " + e.getClass().getName() + ": " + e.getMessage());
                return null;
            }
        }

        // An attachment still TO_BE_UPLOADED is created but not yet encrypted. A message with an
        // attachment is not sent over SIP here, because UploadAttachmentTask sends it after a
        // successful upload.
        if (chatMsg.hasAttachment) {
            // Only the first attachment is encrypted here.
            ChatMessageAttachment attachment = chatMsg.getFirstAttachment();
            if (attachment.status == ChatMessageAttachment.TO_BE_UPLOADED) {
                attachment = encryptAttachment(chatMsg, attachment, decryptedUri, isUsePrimaryKey, sendPos);
            }

            if (attachment != null) {
                // Sources outside the decrypted-file area, whose URI lacks the DECRYPTED marker,
                // are also recorded as media files.
                if(decryptedUri != null && !decryptedUri.toString().contains(MediaUtils.DECRYPTED)) {
                    saveMessageAttachmentsToMediaLibrary(chatMsg);
                }

                // Upload starts for TO_BE_UPLOADED or UPLOAD_FAILED. sendAttachment logs and skips
                // other statuses that are not UPLOADED.
                if (attachment.status != ChatMessageAttachment.UPLOADED) {
                    sendAttachment(attachment, chatMsg.toUserId);
                }
            }
        }
        // if no attachment, send message over sip
        if (!chatMsg.hasAttachment) {
            sipSendMessage(chatMsg);
        }

        // This goes out right after the send or upload was started, before any status. Status
        // changes come later through ACTION_CHAT_MESSAGE_STATUS_CHANGED.
        Intent intent = new Intent(ACTION_CHAT_MESSAGE_SENT);
        intent.putExtra("conversationuuid", conversation.uuid);
        QliqApplication.sendLocalBroadcast(intent);

        return chatMsg;
    }

    /**
     * A single recipient becomes the conversation's contact. With several, contactQliqId stays
     * null until sendMessage creates the multiparty chat. conversationUuid is stored as given.
     */
    public Conversation createConversation(String subject, List<IRecipient> recipients, BroadcastType broadcastType, boolean isBroadcast, String conversationUuid) {
        String contactQliqId = recipients.size() == 1 ? recipients.get(0).getQliqId() : null;
        long conversationId = ConversationDAO.addConversation(contactQliqId, subject, broadcastType, conversationUuid, null, null);
        return ConversationDAO.getConversationWithId(conversationId);
    }

    /**
     * Adds one MediaFile row per attachment, pointing at the encrypted file with its key, and
     * links it from the attachment row. A null message is ignored.
     */
    private void saveMessageAttachmentsToMediaLibrary(ChatMessage chatMsg) {
        if(chatMsg != null) {
            Set<ChatMessageAttachment> attachments = chatMsg.getAttachments();
            for(ChatMessageAttachment attachment : attachments) {
                MediaFile mediaFile = new MediaFile();
                mediaFile.filePath = attachment.encryptedPath;
                mediaFile.mimeType = attachment.mime;
                mediaFile.encryptionKey = attachment.key;
                MediaFilesDAO.saveMediaFile(mediaFile);
                attachment.mediaFile = mediaFile;
                ChatMessageAttachmentDAO.updateAttachment(attachment);
            }
        }
    }

    /**
     * Static so it can be called without an instance. Writes status log READ_STATUS with the read
     * time. When the service's QliqConnect exists it also clears notifications at zero unread,
     * re-arms or cancels the chime and updates the widget. Otherwise only the database changes.
     */
    public static boolean saveMessageAsRead(ChatMessage chatMessage) {
        boolean changed = false;
        // A message that is already read changes nothing, and false is returned.
        if (!chatMessage.isRead()) {
            Log.i(TAG, "saveMessageAsRead uuid=" + chatMessage.getUuid());

            chatMessage.readAt = UnixTimestamp.now();
            changed = ChatMessageDAO.saveMessageAsRead(chatMessage.messageId, chatMessage.conversationId, chatMessage.readAt);

            MessageStatusLog statusLog = new MessageStatusLog();
            statusLog.messageId = chatMessage.messageId;
            statusLog.msgTimestamp = chatMessage.readAt;
            statusLog.status = MessageStatusLog.READ_STATUS;
            MessageStatusLogDAO.saveMessageStatusLog(statusLog);

            // QliqService.getInstance() must exist; only its getConnect() result may be null.
            QliqConnect connect = QliqService.getInstance().getConnect();
            if (connect != null) {
                // At zero unread all chat notifications are removed. The chime and the widget use
                // the same count.
                int count = ChatMessageDAO.getUnreadAllMessagesCount();
                if (count == 0) {
                    NotificationHelper.removeNotifications();
                }
                Log.i(TAG, "reScheduleChime from saveMessageAsRead");
                connect.reScheduleChime(count > 0);
                QliqAppWidgetProvider.updateUnreadCount(QliqApplication.getApp(), count);
            }
        }
        return changed;
    }


    /**
     * Attachments not yet UPLOADED are uploaded again, and the SIP send waits for
     * UploadAttachmentTask. The message goes over SIP right away only when every attachment is
     * uploaded or there are none.
     */
    public void resendMessage(ChatMessage chatMessage) {
        boolean needsResend = true;
        if (chatMessage.hasAttachment) {
            // Each attachment that is not UPLOADED is re-uploaded, and the message is listed as in
            // flight again so UploadAttachmentTask can find it by uuid once the upload ends.
            for (ChatMessageAttachment attachment : chatMessage.getAttachments()) {
                if (attachment.status != ChatMessageAttachment.UPLOADED) {
                    needsResend = false;
                    mSentMessages.add(chatMessage);
                    sendAttachment(attachment, chatMessage.toUserId);
                }
            }
        }

        if (needsResend) {
            sipSendMessage(chatMessage);
        } else {
            // Status 0 is shown while the upload runs. The broadcast goes out only when the value
            // actually changes.
            if(chatMessage.getDeliveryStatus() != 0) {
                chatMessage.setDeliveryStatus(0);
                broadcastChatMessageStatusChanged(chatMessage);
            }
        }
    }

    /*
    * @return true if the ack was handed over for sending
    */
    public boolean sendAck(ChatMessage chatMessage) {
        Conversation conversation = ConversationDAO.getConversationWithId(chatMessage.conversationId);
        String toQliqId = null;
        boolean shouldSimulate = false;
        boolean shouldNotSend = false;
        if(conversation == null) {
            Log.e(TAG, "Cannot send ack for message: " + chatMessage.metadata.uuid + ": cannot get conversation with id: " + chatMessage.conversationId);
            shouldNotSend = true;
        } else {
            // The ack goes back to the message's sender, not to the conversation contact.
            toQliqId = chatMessage.fromUserId;
            if (TextUtils.isEmpty(toQliqId)) {
                Log.e(TAG, "BUG: conversation has empty qliq id: " + conversation.contactQliqId);
                shouldNotSend = true;
            }
            // Until self delivery succeeded, the ack goes to the own qliq id
            shouldSimulate = chatMessage.selfDeliveryStatus / 100 != 2;
            if (shouldSimulate) {
                toQliqId = QliqUserDAO.getMyUser().qliqId;
            }
        }

        if (shouldNotSend) {
            // Never try to send ack, mark it as failed
            chatMessage.ackSentAt = UnixTimestamp.now();
            // A value of -1 in ackSentToServerAt marks the ack as permanently failed, as
            // processPermanentErrorMessageStatus and the retry limit also do. Logs
            // ACK_SENDING_STATUS and then EXTRA_STATUS_TOO_MANY_RETRIES record it as sent and then
            // failed.
            chatMessage.ackSentToServerAt = new UnixTimestamp(-1L);
            ChatMessageDAO.saveMessage(chatMessage);

            MessageStatusLog statusLog = new MessageStatusLog();
            statusLog.messageId = chatMessage.messageId;
            statusLog.msgTimestamp = chatMessage.ackSentAt;
            statusLog.status = MessageStatusLog.ACK_SENDING_STATUS;
            MessageStatusLogDAO.saveMessageStatusLog(statusLog);

            statusLog.status = ChatMessage.EXTRA_STATUS_TOO_MANY_RETRIES;
            MessageStatusLogDAO.saveMessageStatusLog(statusLog);
            return false;
        }

        try {
            // Payload is {"messageId": uuid}, wrapped as u2u, im-acknowledgement, text.
            JSONObject object = new JSONObject();
            object.put("messageId", chatMessage.metadata.uuid);
            String msg = JsonUtil.formatMessage("u2u", "im-acknowledgement", "text", object);

            // ackSentAt is stamped and saved before the send, so the attempt is recorded whatever
            // status follows.
            chatMessage.ackSentAt = UnixTimestamp.now();

            ChatMessageDAO.saveMessage(chatMessage);

            // In the self phase log ACK_SENDING_STATUS is written now. The ack branch of
            // processMessageStatusChanged later finds it and treats the next status as the self
            // copy's result.
            if (shouldSimulate) {
                MessageStatusLog statusLog = new MessageStatusLog();
                statusLog.messageId = chatMessage.messageId;
                statusLog.msgTimestamp = chatMessage.ackSentAt;
                statusLog.status = MessageStatusLog.ACK_SENDING_STATUS;
                MessageStatusLogDAO.saveMessageStatusLog(statusLog);
            }
            // qliqStor ids, the server context and the "acked" deliver-to-server status are passed
            // only for the real ack; the self copy gets an empty id list and nulls. Ids are joined
            // with a trailing semicolon, e.g. ids a and b give "a;b;".
            String qliqStorQliqId = "";
            String serverContext = null;
            String deliverToServerStatus = null;
            if (!shouldSimulate) {
                // For the real ack the qliqStor ids belong to the original sender.
                Set<QliqUser> qliqStors = PushMessageToQliqStorHelper.qliqStorsForQliqId(chatMessage.fromUserId);
                for (QliqUser qliqStor : qliqStors) {
                    qliqStorQliqId += qliqStor.qliqId + ";";
                }

                serverContext = chatMessage.serverContext;
                deliverToServerStatus ="acked";
            }

            // The ack is listed before sending so that its status, reported for call id ac-<uuid>,
            // is matched by the ack branch of processMessageStatusChanged.
            mSentAcks.add(chatMessage);
            String callId = "ac-" + chatMessage.metadata.uuid;
            // The ac- prefix lets onPendingMessageStatusChanged and onMessageAcked tell ack
            // statuses from message statuses. This class is the status listener and the chat
            // message is the user data.
            mSip.sendMessage(toQliqId, msg, true, false, callId,
                    ChatMessage.Priority.UNKNOWN, qliqStorQliqId, serverContext, deliverToServerStatus, 0, null, this, chatMessage);

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends an invitation-response change notification with the invitation guid and this user's
     * JSON to qliqId. The user data is the invitation id string, so a status for it is not handled
     * as a chat message.
     */
    public void sendInvitation(String invitationId, String qliqId){
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("invitation_guid", invitationId);

            QliqUser me = QliqUserDAO.getMyUser();
            jObj.put("sender_info", me.toJson());

            String msg = JsonUtil.formatMessage("a2a", "change-notification", "invitation-response", jObj);
            mSip.sendMessage(qliqId, msg, true, false, null,
                    ChatMessage.Priority.UNKNOWN, null, null, null, 0, null, this, invitationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only new (TO_BE_UPLOADED) and previously failed (UPLOAD_FAILED) attachments are uploaded.
     * Any other status is logged and skipped.
     */
    private void sendAttachment(ChatMessageAttachment attachment, String toUserId) {
        if(attachment.status != ChatMessageAttachment.TO_BE_UPLOADED &&
                attachment.status != ChatMessageAttachment.UPLOAD_FAILED) {
            Log.e(TAG, "Not sending attachment, it has wrong status: "+attachment.status);
            return;
        }

        // The task carries the recipient id for the upload; the SIP send happens in its
        // onPostExecute.
        new UploadAttachmentTask(toUserId).execute(attachment);
    }

    /**
     * Retention in seconds, as used by processChatMessage and deleteOldMessages.
     */
    public int getMessageRetentionPeriod() {
        return mMessageRetentionPeriod;
    }

    public void setMessageRetentionPeriod(int messageRetentionPeriod) {
        mMessageRetentionPeriod = messageRetentionPeriod;
    }

    /**
     * Tells listeners that a message with this uuid was stored in the given conversation.
     */
    private void broadcastChatMessageReceived(String uuid, String broadcastConversationUuid) {
        Intent intent = new Intent(ACTION_CHAT_MESSAGE_RECEIVED);
        intent.putExtra("uuid", uuid);
        intent.putExtra("conversationuuid", broadcastConversationUuid);
        QliqApplication.sendLocalBroadcast(intent);
    }

    /**
     * Announces that conversationId now points at the multiparty id multipartyId.
     */
    public static void broadcastMultipartyChange(Context context, String multipartyId, int conversationId) {
        Intent intent = new Intent(ACTION_MULTIPARTY_CHAT_CHANGED);
        intent.putExtra("qliqId", multipartyId);
        intent.putExtra("conversationId", conversationId);
        QliqApplication.sendLocalBroadcast(intent);
    }

    /**
     * Entry point for pushing out pending work. It resends at most one item, and each success
     * posts mResendOneMessage to continue with the next.
     */
    public void startSending() {
        resendOneUndeliveredMessage();
    }

    /**
     * Picks the next pending item in a fixed order and sends only that one: undelivered messages,
     * then undelivered acks, then opened, deleted and recalled notices. mResendingMessageId holds
     * the item until its status arrives. While it is non-zero the method returns at once, and each
     * stage returns as soon as one item is in flight. Rows are read one at a time with limit 1 and
     * a growing offset, so items already in flight or impossible to send are stepped over.
     */
    private void resendOneUndeliveredMessage() {
        if(mResendingMessageId != 0) {
            Log.i(TAG, "Skipping resendOneUndeliveredMessage, Already waiting for status change for a previous resent message");
            return;
        }

        int offset = 0;
        while(true) {
            // Statuses in mPermanentFailureStatusSet are excluded, so permanently failed messages
            // are never retried from here.
            List<ChatMessage> chatMessages = ChatMessageDAO.getUndeliveredMessagesWithStatusNotIn(mPermanentFailureStatusSet, null, 1, offset);
            if(chatMessages.isEmpty())
                break;
            ChatMessage chatMessage = chatMessages.get(0);

            // Matching is by messageId, because the DAO returns a new object for a row that may
            // already be listed.
            for(ChatMessage m: mSentMessages) {
                if(chatMessage != null && m.messageId == chatMessage.messageId) {
                    Log.v(TAG, "Skipping undelivered message because it is already being sent ("+chatMessage.messageId+", "+chatMessage.metadata.uuid+")");
                    offset++;
                    chatMessage = null;
                    break;
                }
            }

            if(chatMessage != null) {
                Log.v(TAG, "Resending message to: "+chatMessage.toUserId+", id: "+chatMessage.messageId+", call-id: "+chatMessage.metadata.uuid);
                mResendingMessageId = chatMessage.messageId;
                mResendingMessageStatusUuid = null;
                resendMessage(chatMessage);
                // The send counts as started when the message is now listed as in flight, or when
                // a status has already changed the marker. Example: for an attachment message
                // whose upload started, resendMessage lists it, so the loop stops.
                if(mSentMessages.contains(chatMessage) || mResendingMessageId != chatMessage.messageId)
                    break;
                // Nothing was sent, so no status will clear the marker: drop it and try the next one.
                mResendingMessageId = 0;
                offset++;
            }
        }

        if(mResendingMessageId != 0)
            return;

        offset = 0;
        while(true) {
            // Same pattern for acks. A true return from sendAck means an ack left and the loop
            // stops. False means sendAck could not send it and already marked it failed, so the
            // next row is tried.
            List<ChatMessage> acks = ChatMessageDAO.getUndeliveredAcksToQliqId(null, 1, offset);
            if(acks.isEmpty())
                break;
            ChatMessage chatMessage = acks.get(0);

            for(ChatMessage m: mSentAcks) {
                if(chatMessage != null && m.messageId == chatMessage.messageId) {
                    Log.v(TAG, "Skipping undelivered ack because it is already being sent ("+chatMessage.messageId+", ac-"+chatMessage.metadata.uuid+")");
                    offset++;
                    chatMessage = null;
                    break;
                }
            }

            if(chatMessage != null) {
                Log.v(TAG, "Resending ack to: "+chatMessage.fromUserId+", id: "+chatMessage.messageId+", call-id: ac-"+chatMessage.metadata.uuid);
                mResendingMessageId = chatMessage.messageId;
                mResendingMessageStatusUuid = null;
                boolean sent = sendAck(chatMessage);
                if(sent)
                    break;
                else
                    mResendingMessageId = 0;
                offset++;
            }
        }

        if(mResendingMessageId != 0)
            return;

        offset = 0;
        while(true) {
            // Only the first row is used in this stage. The marker is tied to the notice's uuid so
            // a returning status for that call id can clear it.
            List<ChatMessage> chatMessages = ChatMessageDAO.getUndeliveredOpenedStatus(1, offset);
            if(chatMessages.isEmpty())
                break;
            ChatMessage chatMessage = chatMessages.get(0);
            if(chatMessage != null) {
                Log.v(TAG, "Resending opened status call-id: "+chatMessage.metadata.uuid);
                mResendingMessageId = chatMessage.messageId;
                mResendingMessageStatusUuid = chatMessage.metadata.uuid;
                sendOpenedStatus(chatMessage);
                break;
            }
        }

        if(mResendingMessageId != 0)
            return;

        offset = 0;
        while(true) {
            // Deleted notices follow the same single-item rule, with the message uuid as call id.
            List<ChatMessage> chatMessages = ChatMessageDAO.getUndeliveredDeletedStatus(1, offset);
            if(chatMessages.isEmpty())
                break;
            ChatMessage chatMessage = chatMessages.get(0);
            if(chatMessage != null) {
                Log.v(TAG, "Resending deleted status call-id: "+chatMessage.metadata.uuid);
                mResendingMessageId = chatMessage.messageId;
                mResendingMessageStatusUuid = chatMessage.metadata.uuid;
                sendDeletedStatus(chatMessage);
                break;
            }
        }

        if(mResendingMessageId != 0)
            return;

        offset = 0;
        while(true) {
            // Recall notices come last, and no check follows this stage.
            List<ChatMessage> chatMessages = ChatMessageDAO.getUndeliveredRecalledStatus(1, offset);
            if(chatMessages.isEmpty())
                break;
            ChatMessage chatMessage = chatMessages.get(0);
            if(chatMessage != null) {
                Log.v(TAG, "Resending recall status call-id: "+chatMessage.metadata.uuid);
                mResendingMessageId = chatMessage.messageId;
                mResendingMessageStatusUuid = chatMessage.metadata.uuid;
                sendRecalledStatus(chatMessage);
                break;
            }
        }
    }

    /**
     * Applies a permanent failure to everything still pending for one recipient. Every undelivered
     * message to toQliqId gets the status, a log and a broadcast. Every undelivered ack to that id
     * gets ackSentToServerAt -1. Both kinds leave the in-flight sets. One log object is reused, so
     * every row gets the same timestamp and status.
     */
    private void processPermanentErrorMessageStatus(int permanentErrorStatus, String toQliqId) {
        MessageStatusLog statusLog = new MessageStatusLog();
        statusLog.msgTimestamp = UnixTimestamp.now();
        statusLog.status = permanentErrorStatus;

        // Each of the two queries is capped at 10000 rows.
        final int LIMIT_10000 = 10000;// mark all messages as failed

        for (ChatMessage chatMessage : ChatMessageDAO.getUndeliveredMessagesWithStatusNotIn(mPermanentFailureStatusSet, toQliqId, LIMIT_10000, 0)) {
            statusLog.messageId = chatMessage.messageId;
            MessageStatusLogDAO.saveMessageStatusLog(statusLog);

            chatMessage.setDeliveryStatus(permanentErrorStatus);
            chatMessage.metadata.setRevisionDirty(true);
            ChatMessageDAO.saveMessage(chatMessage);

            if (!qliqStorNotifyImplementation) {
                mQliqStorPusher.setMessageUnpushedToAllQliqStors(chatMessage);
            }

            // Removal is by messageId, and the loop breaks right after removing so the set is
            // never iterated again after the change.
            for (ChatMessage m : mSentMessages) {
                if (m.messageId == chatMessage.messageId) {
                    mSentMessages.remove(m);
                    break;
                }
            }

            broadcastChatMessageStatusChanged(chatMessage);
        }

        for (ChatMessage chatMessage : ChatMessageDAO.getUndeliveredAcksToQliqId(toQliqId, LIMIT_10000, 0)) {
            statusLog.messageId = chatMessage.messageId;
            MessageStatusLogDAO.saveMessageStatusLog(statusLog);

            // -1 marks the ack as permanently failed, the same value sendAck and the retry limit
            // use.
            chatMessage.ackSentToServerAt = new UnixTimestamp(-1L);
            ChatMessageDAO.saveMessage(chatMessage);

            for (ChatMessage m : mSentAcks) {
                if (m.messageId == chatMessage.messageId) {
                    mSentAcks.remove(m);
                    break;
                }
            }

            broadcastChatMessageStatusChanged(chatMessage);
        }
    }

    /**
     * DOWNLOADED means nothing is left to download: the listener is told success at once and null
     * is returned, so callers must accept a null task. Otherwise status becomes TO_BE_DOWNLOADED
     * so actuallyDownloadAttachment accepts it.
     */
    public AsyncTask<?,?,?> downloadAttachment(ChatMessageAttachment attachment, AttachmentTransferListener listener) {
        if(attachment.status == ChatMessageAttachment.DOWNLOADED) {
            if(listener != null)
                listener.onAttachmentTransferFinished(attachment, true);
            return null;
        }

        // Any status other than DOWNLOADED, including DOWNLOADING or DOWNLOAD_FAILED, is reset
        // here so actuallyDownloadAttachment accepts it.
        attachment.status = ChatMessageAttachment.TO_BE_DOWNLOADED;
        return actuallyDownloadAttachment(attachment, listener);
    }

    /**
     * Skipped for DOWNLOADED and DOWNLOAD_FAILED.
     */
    private void downloadAttachmentAsync(ChatMessageAttachment attachment) {
        if (attachment.status != ChatMessageAttachment.DOWNLOADED
                && attachment.status != ChatMessageAttachment.DOWNLOAD_FAILED) {

            // Queues an AttachmentDownloadWorker that runs only with a connected network;
            // WorkManager keeps the request until its constraints are met.
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

            // The input data carries only the attachment id and the account email.
            Data data = new Data.Builder()
                    .putLong("attachmentId", attachment.id)
                    .putString("username", mCredentials.getEmail())
                    .build();

            // The tag allows the queued downloads to be found or cancelled as a group.
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AttachmentDownloadWorker.class)
                    .setConstraints(constraints)
                    .setInputData(data)
                    .addTag("AttachmentDownloadWorker")
                    .build();

            WorkManager.getInstance().enqueue(workRequest);
        }
    }

    /**
     * Accepts only TO_BE_DOWNLOADED or DOWNLOAD_FAILED, and sets DOWNLOADING before the task
     * starts. A missing target path becomes <attachments dir>/<random UUID>_<base name>, so two
     * attachments with the same name never share a file. Without an attachments directory the
     * path stays empty.
     */
    private AttachmentDownloadTask actuallyDownloadAttachment(ChatMessageAttachment attachment, AttachmentTransferListener listener) {
        if(attachment.status != ChatMessageAttachment.TO_BE_DOWNLOADED &&
                attachment.status != ChatMessageAttachment.DOWNLOAD_FAILED) {
            Log.e(TAG, "Not downloading attachment, it has wrong status: "+attachment.status);
            return null;
        }

        // DOWNLOADING is set before the task starts, so a second call for the same object is
        // refused while it runs.
        attachment.status = ChatMessageAttachment.DOWNLOADING;
        String dir = getAttachmentsDirectory(mContext);
        // Example: fileName "C:\docs\scan.pdf" gives <dir>/<random uuid>_scan.pdf, because
        // attachmentBaseName strips any path.
        if(TextUtils.isEmpty(attachment.encryptedPath) && dir != null)
            attachment.encryptedPath = dir + File.separator +
                    UUID.randomUUID().toString() + "_" + attachmentBaseName(attachment.fileName);

        AttachmentDownloadTask task = new AttachmentDownloadTask(mContext);
        // The running task is returned so the caller can track or cancel it.
        task.execute(mCredentials.getEmail(), mCredentials.getPasswordBase64(), attachment, listener);
        return task;
    }

    /**
     * Uploads one encrypted attachment off the main thread and reports percent progress through
     * ACTION_ATTACH_UPLOAD_PROGRESS_CHANGED broadcasts. When it finishes, it sets UPLOADED or
     * UPLOAD_FAILED depending on whether a URL came back. It then either sends the in-flight
     * message that owns the attachment over SIP or marks that message failed.
     */
    private class UploadAttachmentTask extends AsyncTask<ChatMessageAttachment, Integer, ChatMessageAttachment>
        implements OnProgressListener {

        private String mToUserId;
        private ChatMessageAttachment attachment;
        Intent progressIntent;
        /**
         * Last percentage broadcast. It starts at -1 so the first callback always broadcasts.
         */
        int progress = -1;

        UploadAttachmentTask(String toUserId) {
            mToUserId = toUserId;
        }

        /**
         * progress is the byte count sent so far; 500 of 2000 bytes gives 25. A broadcast goes out
         * only when the integer percentage changes, so there is at most one per percent step.
         * attachment.size is the encrypted length set by encryptAttachment.
         */
        @Override
        public void transferred(long progress) {
            attachment.progress = (int) ((progress / (float) attachment.size) * 100);
            if (attachment.progress != this.progress) {
                progressIntent.putExtra("progress", attachment.progress);
                QliqApplication.sendLocalBroadcast(progressIntent);
            }
            this.progress = attachment.progress;
        }

        @Override
        protected ChatMessageAttachment doInBackground(ChatMessageAttachment... params) {
            attachment = params[0];
            attachment.status = ChatMessageAttachment.UPLOADING;
            // Cleared first so any failure leaves url empty, which onPostExecute turns into status
            // UPLOAD_FAILED.
            attachment.url = null;

            // for upload progress
            progressIntent = new Intent(ACTION_ATTACH_UPLOAD_PROGRESS_CHANGED);
            // progressIntent must exist before putFile starts, because transferred reuses it for
            // every progress broadcast.
            progressIntent.putExtra("attachmentId",attachment.id);
            progressIntent.putExtra("messageUuid",attachment.messageUuid);

            try {
                AttachmentUpload attachmentUpload = new AttachmentUpload();
                // putFile returns the URL of the stored file. Any Throwable, including errors,
                // leaves url null.
                String url = attachmentUpload.putFile(mContext,
                        mCredentials.getEmail(), mCredentials.getPasswordBase64(), mToUserId, attachment, this);
                attachment.url = url;
            } catch (Throwable e) {
                attachment.url = null;
                Log.e(TAG, e.toString());
            }

            return attachment;
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        @Override
        protected void onPostExecute(ChatMessageAttachment attachment) {
            try {
                if (TextUtils.isEmpty(attachment.url)) {
                    attachment.status = ChatMessageAttachment.UPLOAD_FAILED;
                } else {
                    attachment.status = ChatMessageAttachment.UPLOADED;
                }

                // The outcome is stored before the message lookup, so the row is correct even when
                // no in-flight message owns it.
                ChatMessageAttachmentDAO.updateAttachment(attachment);

                // Progress -1 tells listeners the transfer ended, whatever the result.
                progressIntent.putExtra("progress", -1);
                QliqApplication.sendLocalBroadcast(progressIntent);

                ChatMessage chatMessage = null;
                // The owning message is found among the in-flight messages by uuid. A message not
                // listed there, for example one removed by a permanent failure, is not sent.
                for (ChatMessage m : mSentMessages) {
                    if (m.metadata.uuid.equals(attachment.messageUuid)) {
                        chatMessage = m;
                        break;
                    }
                }
                if (chatMessage == null)
                    return;

                if (attachment.status != ChatMessageAttachment.UPLOADED) {
                    // EXTRA_STATUS_ATTACHMENT_UPLOAD_FAILED marks the message as failed. It leaves
                    // the in-flight set so a later resend can pick it up.
                    chatMessage.setDeliveryStatus(ChatMessage.EXTRA_STATUS_ATTACHMENT_UPLOAD_FAILED);
                    ChatMessageDAO.saveMessage(chatMessage);
                    mSentMessages.remove(chatMessage);
                    broadcastChatMessageStatusChanged(chatMessage);
                } else {
                    // With the attachment now UPLOADED, the message goes out over SIP from this
                    // main-thread callback.
                    sipSendMessage(chatMessage);
                }
            } catch (Throwable e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Attachment folder for the signed-in user, who must exist.
     */
    public static String getAttachmentsDirectory(Context context) {
        QliqUser my = QliqUserDAO.getMyUser();
        return getAttachmentsDirectory(my.qliqId, context);
    }

    /**
     * Layout is <external files dir>/<qliqId>/ and then the folder DCIMHelper.getNonIndexedFolder
     * returns for "attachments" inside it, each made with a single mkdir when missing. Without app
     * external storage it falls back to the public DCIM directory. null is returned only when both
     * are unavailable.
     */
    private static String getAttachmentsDirectory(String qliqId, Context context) {

        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            Log.e(TAG, "getExternalFilesDir returned null");
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }

        if (dir != null) {
            dir = new File(dir.getAbsolutePath() + "/" + qliqId);
            if(!dir.exists()) {
                dir.mkdir();
            }

            dir = DCIMHelper.getNonIndexedFolder(dir, "attachments");
            if(!dir.exists()) {
                dir.mkdir();
            }
        } else {
            Log.e(TAG, "getExternalFilesDir2 returned null");
            return null;
        }

        return dir.getAbsolutePath();
    }

    /**
     * Builds and inserts the attachment row with status TO_BE_UPLOADED and encryptionMethod 1, and
     * encryptAttachment does the encryption later. An empty mime is guessed from the file
     * extension.
     */
    private ChatMessageAttachment createAttachment(String originalPath, String messageUuid, String mime, Bitmap stickerBitmap) {
        if(TextUtils.isEmpty(mime))
            mime = mimeTypeForPath(originalPath);

        File f = new File(originalPath);
        ChatMessageAttachment result = new ChatMessageAttachment();
        result.messageUuid = messageUuid;
        result.status = ChatMessageAttachment.TO_BE_UPLOADED;
        result.mime = mime;
        String fileName = f.getName();

        // A name containing MediaUtils.DECRYPTED keeps only the part after its first underscore,
        // or just loses the marker when there is no underscore; e.g. a name ending in
        // "_report.pdf" with no earlier underscore keeps "report.pdf". encryptAttachment applies
        // the same rule.
        if (fileName.contains(MediaUtils.DECRYPTED)) {
            int indexOf = -1;
            if ((indexOf = fileName.indexOf("_")) != -1) {
                fileName = fileName.substring(indexOf + 1);
            } else {
                fileName = fileName.replace(MediaUtils.DECRYPTED, "");
            }
        }

        result.fileName = fileName;
        result.originalPath = originalPath;
        result.encryptionMethod = 1;

        // A sticker bitmap, when given, supplies the thumbnail instead of reading the file.
        if (MediaUtils.shouldSendThumbnailForFileName(fileName)) {
            if (stickerBitmap != null) {
                result.thumbnail = MediaUtils.getStringThumbnail(stickerBitmap);
            } else {
                result.thumbnail = MediaUtils.getStringThumbnail(mContext, f, result.mime);
            }
        }

        ChatMessageAttachmentDAO.insertAttachment(result);

        return result;
    }

    /**
     * Encrypts to a temp file in the cache dir, then moves it into the attachments directory under
     * checksum + original name. Returns the same attachment object, updated in place on success.
     * Any exception marks the message EXTRA_STATUS_ATTACHMENT_UPLOAD_FAILED and broadcasts it, and
     * the attachment keeps status TO_BE_UPLOADED.
     */
    private ChatMessageAttachment encryptAttachment(ChatMessage message,
                                                    ChatMessageAttachment attachment,
                                                    Uri decryptedUri,
                                                    boolean isUsePrimaryKey,
                                                    long sendPos) {
        File cacheDir = mContext.getCacheDir();
        File tempFile = null;

        try {
            // Encryption writes to a temp file in the cache dir first, so a partial result never
            // lands in the attachments folder.
            tempFile = File.createTempFile("attachment", ".tmp", cacheDir);

            File sourceFile = new File(attachment.originalPath);
            if (!sourceFile.exists())
                throw new IOException("Input file not found");

            FileInputStream fis = new FileInputStream(sourceFile);
            FileOutputStream fos = null;

            Pair<String, String> pair;
            // The nested finally blocks close fos even when fis.close() throws.
            try {
                fos = new FileOutputStream(tempFile);
                // aesEncrypt yields the key in first and the checksum in second, as stored below.
                // A null result leaves the attachment unchanged.
                pair = Crypto.getInstance().aesEncrypt(fis, fos);
                fos.flush();
            } finally {
                try {
                    fis.close();
                } finally {
                    if (fos != null)
                        fos.close();
                }
            }

            if (pair != null) {
                // The encrypted file is named checksum + source name; e.g. checksum "ab12" and
                // "photo.jpg" give "ab12photo.jpg". A failed rename, as across file systems, falls
                // back to a copy.
                File encryptedFile = new File(getAttachmentsDirectory(mContext), pair.second + sourceFile.getName());
                if (tempFile.exists() && !tempFile.renameTo(encryptedFile)) {
                    FileProvider.copyFile(tempFile, encryptedFile);
                }

                // The temp file is deleted in both cases; after a successful rename it no longer
                // exists.
                tempFile.delete();

                String fileName = sourceFile.getName();
                if (fileName.contains(MediaUtils.DECRYPTED)) {
                    int indexOf = -1;
                    if ((indexOf = fileName.indexOf("_")) != -1) {
                        fileName = fileName.substring(indexOf + 1);
                    } else {
                        fileName = fileName.replace(MediaUtils.DECRYPTED, "");
                    }
                }

                attachment.fileName = fileName;
                // size is the encrypted length, which UploadAttachmentTask divides by for its
                // percentages.
                attachment.size = encryptedFile.length();
                attachment.encryptedPath = encryptedFile.getPath();
                // originalPath is cleared because the plaintext source may be deleted below,
                // leaving encryptedPath as the file reference.
                attachment.originalPath = null;
                attachment.key = pair.first;
                attachment.encryptionMethod = 1;
                attachment.checksum = pair.second;

                // A thumbnail is made from the source now only if createAttachment did not make
                // one.
                if (attachment.thumbnail == null && MediaUtils.shouldSendThumbnailForFileName(fileName)) {
                    attachment.thumbnail = MediaUtils.getStringThumbnail(mContext, sourceFile, attachment.mime);
                }

                ChatMessageAttachmentDAO.updateAttachment(attachment);

                // With isUsePrimaryKey the decrypted source is removed through Helper.deleteUri
                // with sendPos. Otherwise only a URI containing the DECRYPTED marker is deleted,
                // using its string as a file path.
                if(isUsePrimaryKey && decryptedUri != null) {
                    Helper.deleteUri(mContext, decryptedUri, sendPos);
                } else if(decryptedUri != null && decryptedUri.toString().contains(MediaUtils.DECRYPTED)) {
                    boolean success = new File(decryptedUri.toString()).delete();
                    if(!success) {
                        Log.v(TAG, mContext.getString(R.string.can_not_delete_file));
                    }
                }
            } else {
                // A null result keeps every attachment field as it was and only logs.
                Log.w(TAG, "Attachment file was removed");
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to encrypt attachment", e);
            message.setDeliveryStatus(ChatMessage.EXTRA_STATUS_ATTACHMENT_UPLOAD_FAILED);
            ChatMessageDAO.saveMessage(message);

            broadcastChatMessageStatusChanged(message);
        }

        return attachment;
    }

    /**
     * Guesses the MIME type from the text after the last dot, e.g. "a/b/photo.jpg" gives "jpg" and
     * so a JPEG type. An extension MimeTypeMap does not know yields application/octet-stream.
     */
    private static String mimeTypeForPath(String path) {
        final String DEFAULT_MIME_TYPE = "application/octet-stream";

        String extension = getFileExtension(path);
        String mime = null;

        if(extension != null)
            mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension);

        return mime != null ? mime : DEFAULT_MIME_TYPE;
    }

    /**
     * Returns everything after the last dot. With no dot, lastIndexOf gives -1, so the whole name
     * comes back ("README" gives "README"). A null name throws inside the try and yields null.
     */
    private static String getFileExtension(String fileName)
    {
        String extension = null;
        try {
            extension = fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extension;
    }

    /**
     * Sends one message over SIP in two phases. Until selfDeliveryStatus is 2xx the message goes
     * to the user's own id, which a receiving processChatMessage treats as a sender-sync copy.
     * processMessageStatusChanged then calls this again for the real recipient, or for the
     * conversation's redirect id. The JSON carries a network-adjusted timestamp and is escaped to
     * ASCII. Any Throwable drops the message from the in-flight set so a later resend can pick it
     * up.
     */
    private void sipSendMessage(ChatMessage chatMsg) {
        Log.i(TAG, "Sending message using sip: "+chatMsg.metadata.uuid);
        try {
            String toUserId = chatMsg.toUserId;
            // An empty recipient stops the send before anything changes, and the message stays out
            // of the in-flight set.
            if(TextUtils.isEmpty(toUserId)) {
                Log.e(TAG, "Trying to send message to null qliq id: "+chatMsg.toUserId);
                return;
            }

            boolean sendToSelf = false;
            if (chatMsg.selfDeliveryStatus / 100 != 2) {
                toUserId = QliqUserDAO.getMyUser().qliqId;
                sendToSelf = true;
            }

            // Status 0 marks the message as sending again, and the broadcast lets the UI clear an
            // earlier failure.
            if(chatMsg.getDeliveryStatus() != 0) {
                chatMsg.setDeliveryStatus(0);
                broadcastChatMessageStatusChanged(chatMsg);
            }

            // A missing conversation stops the send after the status was already reset to 0.
            Conversation conversation = ConversationDAO.getConversationWithId(chatMsg.conversationId);
            if (conversation == null) {
                Log.e(TAG, "BUG: Cannot get conversation with id: " + chatMsg.conversationId);
                return;
            }

            // A conversation without uuid gets one now, because the message JSON carries
            // conversationUuid.
            if (TextUtils.isEmpty(conversation.uuid)) {
                conversation.uuid = MetaData.generateUuid();
                ConversationDAO.updateConversation(conversation);
            }

            chatMsg.conversationUuid = conversation.uuid;

            // The redirect applies only to the real send; the self copy always goes to the own id.
            if(!sendToSelf && !TextUtils.isEmpty(conversation.redirectQliqId)) {
                toUserId = conversation.redirectQliqId;

                if(TextUtils.isEmpty(toUserId)) {
                    Log.e(TAG, "Error conversation has empty qliq id: " + conversation.redirectQliqId);
                    return;
                }
            }
            // Only the sent JSON uses the network-adjusted time, and the stored timestamp is
            // restored right after.
            UnixTimestamp originalTimestamp = chatMsg.timestamp;
            chatMsg.timestamp = mSip.adjustTimeForNetwork(chatMsg.timestamp);
            String message = escapeUnicode(chatMsg.toJson().toString());
            chatMsg.timestamp = originalTimestamp;

            Log.i(TAG, "Trying to send a message, size: "+message.length()+", json: "+message);

            String qliqStorQliqId = "";
            // Status log SENDING_STATUS and the qliqStor list are recorded only for the real send.
            if(!sendToSelf) {
                // The SENDING log carries the previous lastSentAt; lastSentAt moves to now only
                // below.
                MessageStatusLog statusLog = new MessageStatusLog();
                statusLog.messageId = chatMsg.messageId;
                statusLog.msgTimestamp = chatMsg.lastSentAt;
                statusLog.status = MessageStatusLog.SENDING_STATUS;
                MessageStatusLogDAO.saveMessageStatusLog(statusLog);

                Set<QliqUser> qliqStors = mQliqStorPusher.qliqStorsForMessage(chatMsg);
                if(qliqStors != null) {
                    for (QliqUser qliqStor : qliqStors) {
                        qliqStorQliqId += qliqStor.qliqId + ";";
                    }
                }
                // The message is marked unpushed to every qliqStor before it is sent.
                mQliqStorPusher.setMessageUnpushedToAllQliqStors(chatMsg);
            }
            chatMsg.lastSentAt = UnixTimestamp.now();
            // The message is listed as in flight before the SIP call, so a fast status callback
            // finds it in mSentMessages.
            mSentMessages.add(chatMsg);
            // The message uuid is the call id, which lets onPendingMessageStatusChanged and the
            // DAO find the message by uuid later.
            SipMessage m = mSip.toSipMessage(toUserId, message, true, !sendToSelf, chatMsg.metadata.uuid,
                    chatMsg.priority, qliqStorQliqId,
                    null, null, chatMsg.timestamp.getUnixTimestamp(), chatMsg.conversationUuid, this, chatMsg);

            // set broadcast header if is broadcast conversation
            if(conversation.isSentBroadcast()) {
                m.isBroadcast = true;
            }

            // Pager info is attached only for a real send to a User contact flagged isPagerUser;
            // that user must exist locally.
            SipContact.SipContactType fromType = SipContactDAO.getTypeForQliqId(toUserId);
            if(!sendToSelf && fromType == SipContact.SipContactType.User) {
                QliqUser user = QliqUserDAO.getUserWithId(toUserId);
                if(user.isPagerUser)
                    m.pagerInfo = user.pagerInfo;
            }

            BroadcastType broadcastType = conversation.broadcastType;
            // PlainTextBroadcastType conversations use the plain text send, and every other type
            // uses the normal one.
            if(broadcastType == BroadcastType.PlainTextBroadcastType) {
                mSip.sendPlainTextMessage(m);
            } else {
                mSip.sendMessage(m);
            }
        } catch (Throwable e) {
            Log.e(TAG, "sipSendMessage error: "+e.toString());
            mSentMessages.remove(chatMsg);
        }
    }

    /**
     * Dispatches incoming JSON by type, command and subject: chat text goes to processChatMessage,
     * invitation responses to processInvitation and pl-request to the change-notification
     * processor. Anything else is not handled here. A call on the UI thread is only logged, not
     * rejected.
     */
    @Override
    public void onJsonMessageReceived(final JsonMessage jsonMessage, Map extraHeaders) {
        Log.i(TAG, "onJsonMessageReceived: " + jsonMessage.command + " subject: " + jsonMessage.subject);

        if(Looper.getMainLooper().getThread() == Thread.currentThread()){
            Log.e(TAG, "onJsonMessageReceived on UI thread!!!");
        }

        if (jsonMessage.type.equals("u2u") && jsonMessage.command.equals("extended-im") && jsonMessage.subject.equals("text")){
            processChatMessage(jsonMessage, extraHeaders);
        } else if (jsonMessage.type.equals("a2a") && jsonMessage.command.equals("change-notification") && jsonMessage.subject.equals("invitation-response")){
            processInvitation(jsonMessage.data);
        } else if (jsonMessage.type.equals("a2a") && jsonMessage.command.equals("pl-request")){
            mChangeNotificationProcessor.processPlRequest(jsonMessage.data);
        }
    }

    /**
     * Blocking sequence on the current thread: log in, fetch the user config and switch the SIP
     * account when the server config changed, start the contact download, fetch quick messages,
     * then fix conversations with missing contacts. Any failure is logged and skips the remaining
     * steps.
     */
    protected void syncContactsOnCurrentThread(){
        try {
            String userName = mCredentials.getEmail();
            String pass = mCredentials.getPasswordBase64();
            new LoginService(mContext).login(userName, pass);
            if (new UserConfigService(mContext).getUserConfig(userName, pass, false, false).sipServerConfigChanged) {
                // update sip account
                SipProfile sipProfile = new SipProfile(mContext, QliqUserDAO.getMyUser());
                QliqService.getInstance().getSip().changeAccount(sipProfile);
            }
            DownloadContactsService.startDownLoad(userName, pass, true, QliqUserDAO.getMyUser().qliqId);
            new QuickMessagesService(mContext).getQuickMessages(userName, pass);

            // Fix conversation names
            fixConversationsWithMissingContacts();
        } catch (Throwable e){
            Log.w(TAG, "Unable to sync contacts", e);
        }
    }

    /**
     * Checks if the conversation with given ID is a care channel
     *
     * @param conversationId conversation ID
     * @return is conversation a care channel
     */
    private boolean isCareChannel(long conversationId) {
        Conversation conversation = ConversationDAO.getConversationWithId(conversationId);
        return isCareChannel(conversation);
    }

    /**
     * Checks if the given conversation is a care channel
     *
     * @param conversation conversation to check
     * @return is conversation a care channel
     */
    private static boolean isCareChannel(Conversation conversation) {
        // A null conversation or a negative id is never a care channel; otherwise the uuid
        // decides.
        if (conversation != null && conversation.conversationId >= 0) {
            return CareChannelDao.existsWithUuid(conversation.uuid);
        }
        return false;
    }

    /**
     * Looks the conversation up by id when the id is above 0, then by uuid, and writes only a
     * change of the muted flag. The server is told only when a callback is passed.
     * processChatMessage passes null, so a mute state taken from a message header stays local.
     */
    public static void setConversationMuted(long conversationId, String conversationUuid, boolean isMuted, Credentials credentials, BaseService.ResultCallback callback) {
        Conversation conversation = null;
        if (conversationId > 0) {
            conversation = ConversationDAO.getConversationWithId(conversationId);
        }
        if (conversation == null && !TextUtils.isEmpty(conversationUuid)) {
            conversation = ConversationDAO.getConversationWithUuid(conversationUuid);
        }
        if (conversation != null) {
            if (conversation.isMuted != isMuted) {
                ConversationDAO.updateMuted(conversation.conversationId, isMuted);
                if (callback != null) {
                    String email = credentials.getEmail();
                    String password = credentials.getPasswordBase64();
                    new ModifyConversationStatusService(QliqApplication.getApp()).enqueue(email, password, conversation.uuid, isMuted, callback);
                }
            }
        } else {
            Log.e(TAG, "Cannot get conversation to mute with either id: " + conversationId + " or uuid: " + conversationUuid);
        }
    }

    /**
     * Deletes the user's keys and saved password and PIN, turns off PIN login and first login for
     * the stored qliqId, resets the last network login time, stores msgAfterLogout for display and
     * then logs out.
     */
    public static void logoutAndEraseSavedCredentials(Context context, String msgAfterLogout, String log) {
        Log.i(TAG, log);
        String name = QliqPreferences.getUserName();
        Crypto.getInstance().deleteKeysForUser(name);
        QliqPreferences.removePasswordAndPin(name);

        String qliqId = QliqPreferences.getQliqId();
        QliqPreferences.setPinLogin(qliqId, false);
        QliqPreferences.setFirstLogin(qliqId, false);
        QliqPreferences.setLastLoginNetworkTime(0);
        Log.i(TAG, "[logOut] logoutAndEraseSavedCredentials");
        QliqApplication.getApp().mAfterLogoutShowMessage = msgAfterLogout;
        QliqApplication.getApp().doLogout(true, null);
    }

    /**
     * Handles an invitation response with the fields invitation_guid, connection_state and
     * qliq_id; a missing field throws JSONException and the response is dropped. "accepted"
     * fetches the contact from the server on a new thread, then marks the invitation accepted and
     * the user active. "declined" deletes the user with their contact, favorite, SIP contact,
     * group memberships and messages, then marks the invitation declined. Both bump
     * new_invite_count and broadcast; any other state does nothing.
     */
    private void processInvitation(JSONObject data){
        try {
            final String invitationId = data.getString("invitation_guid");
            String connectionState = data.getString("connection_state");
            final String qliqId = data.getString("qliq_id");

            if ("accepted".equals(connectionState)){
                // A separate thread keeps the contact fetch off the thread that delivered the
                // JSON.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            try {
                                //retrieve qliquser
                                GetContactInfoService getContactInfoService = new GetContactInfoService(mContext);
                                // A failed fetch is only printed, and the local user row, if any,
                                // is still updated below.
                                getContactInfoService.getContactById(qliqId);
                            } catch (Throwable e){
                                e.printStackTrace();
                            }

                            // invitation was accepted, update the invitation and the user
                            QliqUser user = QliqUserDAO.getUserWithId(qliqId);
                            Invitation invitation = InvitationDAO.getInvitationById(invitationId);
                            if (invitation != null) {
                                invitation.status = Invitation.InvitationStatus.InvitationStatusAccepted;
                                InvitationDAO.updateInvitation(invitation);
                            }
                            if (user != null){
                                user.status = "active";
                                user.contactStatus = Contact.QliqContactStatus.QliqContactStatusNew;
                                user.contactType = Contact.QliqContactType.QliqContactTypeQliqUser;
                                QliqUserDAO.saveUser(user, false);
                                user.getDisplayName();

                                // new_invite_count is read, incremented and written back; commit
                                // writes it synchronously.
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                                int newInviteCount = pref.getInt("new_invite_count", 0);
                                newInviteCount++;
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putInt("new_invite_count", newInviteCount);
                                editor.commit();

                                Intent intent = new Intent(ACTION_INVITATION_ACCEPTED);
                                intent.putExtra("invitation_guid", invitationId);
                                QliqApplication.sendLocalBroadcast(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else if ("declined".equals(connectionState)){
                // A decline is handled on the calling thread, and only when the user is known
                // locally; otherwise the invitation keeps its status.
                QliqUser user = QliqUserDAO.getUserWithId(qliqId);
                if (user != null){
                    ContactDAO.deleteContact(user.contactId);
                    QliqUserDAO.deleteUser(user.qliqId);//remove from QliqUser table
                    ContactDAO.removeFavoriteContactById(user.contactId);
                    SipContactDAO.deleteSipContactByUserId(qliqId);
                    QliqGroupDAO.deleteUserFromAllGroups(qliqId);

                    ChatMessageDAO.deleteMessagesAndAttachmentsForUser(qliqId);

                    Invitation invitation = InvitationDAO.getInvitationById(invitationId);
                    if (invitation != null) {
                        invitation.status = Invitation.InvitationStatus.InvitationStatusDeclined;
                        InvitationDAO.updateInvitation(invitation);
                    }
                    user.getDisplayName();

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    int newInviteCount = pref.getInt("new_invite_count", 0);
                    newInviteCount++;
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("new_invite_count", newInviteCount);
                    editor.commit();

                    Intent intent = new Intent(ACTION_INVITATION_DECLINED);
                    intent.putExtra("invitation_guid", invitationId);
                    QliqApplication.sendLocalBroadcast(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the number after "at=" up to the next semicolon in a header and passes it through
     * mSip.adjustedTimeFromNetwork. Example: "at=12345;" yields (true, adjusted 12345), while a
     * missing header, or one without the closing semicolon such as "at=12345", yields (false,
     * null). A non-numeric value makes Integer.parseInt throw to the caller.
     */
    private Pair<Boolean, UnixTimestamp> parseAtTimeFromExtraHeader(Map extraHeaders, String headerName) {
        Pair<Boolean, UnixTimestamp> result = new Pair<>(false, (UnixTimestamp)null);
        String sentHeaderValue = (String) extraHeaders.get(headerName);
        if (!TextUtils.isEmpty(sentHeaderValue)) {
            Pattern pattern = Pattern.compile("at=(.+?);");
            Matcher matcher = pattern.matcher(sentHeaderValue);
            if (matcher.find()) {
                UnixTimestamp timestamp = new UnixTimestamp(Integer.parseInt(matcher.group(1)));
                timestamp = mSip.adjustedTimeFromNetwork(timestamp);
                result = new Pair<>(true, timestamp);
            }
        }
        return result;
    }

    /**
     * Stores one incoming chat message under the conversation lock. It works out which side is the
     * contact, drops messages past retention, parks the message while an unknown sender or
     * recipient is fetched and ignores duplicate uuids. It then finds or creates the conversation,
     * saves the message with attachments and status logs, and decides on sound, chime,
     * notification and full-screen alert. Any exception is logged, and the lock is released in
     * finally.
     */
    private void processChatMessage(JsonMessage jsonMessage, Map extraHeaders){
        String qliqUserFrom = jsonMessage.fromQliqId;
        String qliqUserTo = jsonMessage.toQliqId;
        JSONObject data = jsonMessage.data;
        jsonMessage.extraHeaders = extraHeaders;

        try {
            lockConversations();
            try {
                // An unknown type is dropped after logging. data.getString("type") may throw, and
                // the outer catch logs that.
                ChatMessage receivedMessage = ChatMessage.parseJsonData(data);
                if (receivedMessage.type == ChatMessage.Type.UNKNOWN) {
                    Log.e(TAG, "Unsupported chat message type: " + data.getString("type") + " from: " + qliqUserFrom);
                    return;
                }

                // true when the message was sent by this user
                boolean fromPC = false;
                // X-group-broadcast: yes re-addresses the message to this user, so it is handled
                // as a direct message to me.
                String groupBroadcast = (String) extraHeaders.get("X-group-broadcast");
                if (TextUtils.equals(groupBroadcast, "yes")) {
                    // set many to one
                    qliqUserTo = QliqUserDAO.getMyUser().qliqId;
                }

                //verify "to_user_qliq_id" is as a logged in user
                QliqUser my = QliqUserDAO.getMyUser();
                // qliq id of the other side of the conversation
                String contactQliqId;
                // If message TO me, adjust fields accoding.  Otherwise leave them
                if(my != null && my.qliqId.equals(qliqUserTo)) {
                    // From me to me is a sender-sync copy. Its real recipient is toUserId in the
                    // JSON, which becomes the contact, and fromPC is set.
                    if(my.qliqId.equals(qliqUserFrom)) {
                        // This message was sent from me to me, its actually from me to my contact
                        qliqUserTo = receivedMessage.toUserId;

                        extraHeaders.put("X-sender-sync", "yes");

                        if(TextUtils.isEmpty(qliqUserTo)) {
                            Log.e(TAG, "Bug: toUserId is empty, from: "+qliqUserFrom+", to: "+qliqUserTo+", uuid: "+receivedMessage.metadata.uuid);
                            return;
                        }
                        contactQliqId = qliqUserTo;
                        fromPC = true;
                    } else {
                        // This message is sent to me, its from someone else.
                        qliqUserTo = my.qliqId;
                        // From someone else to me: the sender is the contact.
                        contactQliqId = qliqUserFrom;
                    }
                } else {
                    // Addressed to another id, such as a group or multiparty id: that id is the
                    // contact.
                    contactQliqId = qliqUserTo;
                }

                // Drop messages that are already beyond the retention period
                Pair<Boolean, UnixTimestamp> created = parseAtTimeFromExtraHeader(extraHeaders, "X-created");
                // Example: with retention 86400 and an X-created time more than a day before now,
                // the message is dropped. Without X-created, or with retention 0, every message is
                // kept.
                if (created.first && mMessageRetentionPeriod > 0) {
                    long nowTimeInMiliSeconds = System.currentTimeMillis();
                    Timestamp currentTimeStamp = new Timestamp(nowTimeInMiliSeconds);
                    Calendar currentCalendar = Calendar.getInstance();
                    currentCalendar.setTimeInMillis(currentTimeStamp.getTime());
                    currentCalendar.add(Calendar.SECOND, -mMessageRetentionPeriod);

                    Timestamp lastAllowedTimeStamp = new Timestamp(currentCalendar.getTime().getTime());
                    UnixTimestamp lastAllowedUnixTimeStamp = new UnixTimestamp(lastAllowedTimeStamp);
                    if (created.second.before(lastAllowedUnixTimeStamp)) {
                        Log.e(TAG, "Just received message "+receivedMessage.metadata.uuid+"is already beyond retention period. Dropping it");
                        return;
                    }
                }
                SipContact.SipContactType sender = SipContactDAO.getTypeForQliqId(qliqUserFrom);
                // For an unknown sender the helper fetches the contact and hands jsonMessage back
                // to onGetSipContactFinished, which reprocesses it. Nothing is saved now.
                if(sender == SipContact.SipContactType.Unknown) {
                    Log.e(TAG, "Cannot find SIP contact for 'from qliq id': " + qliqUserFrom);
                    mGetAnySipContactHelper.getContact(qliqUserFrom,
                            GetAnySipContactOrPrivateKeyHelper.ProbableContactType.USER,
                            extraHeaders, this, jsonMessage);
                } else {

                    // Reached only when the sender is known.
                    SipContact.SipContactType reciever = SipContactDAO.getTypeForQliqId(qliqUserTo);
                    if (reciever == SipContact.SipContactType.Unknown) {

                        Log.e(TAG, "Cannot find SIP contact for 'to qliq id': " + qliqUserTo);

                        // recipientType "user", "group" or "mp" hints at the kind of contact the
                        // unknown recipient is; anything else stays UNKNOWN.
                        GetAnySipContactOrPrivateKeyHelper.ProbableContactType contactType = GetAnySipContactOrPrivateKeyHelper.ProbableContactType.UNKNOWN;

                        if (TextUtils.equals(receivedMessage.recipientType, "user")) {
                            contactType = GetAnySipContactOrPrivateKeyHelper.ProbableContactType.USER;

                        } else if (TextUtils.equals(receivedMessage.recipientType, "group")) {
                            contactType = GetAnySipContactOrPrivateKeyHelper.ProbableContactType.GROUP;
                        }

                        if (TextUtils.equals(receivedMessage.recipientType, "mp"))
                            contactType = GetAnySipContactOrPrivateKeyHelper.ProbableContactType.MULTIPARTY;

                        // try retrieve info about that contact
                        mGetAnySipContactHelper.getContact(qliqUserTo,
                                contactType,
                                extraHeaders,
                                this, jsonMessage);

                    } else {
                        // message sent by me without sender sync is handled as sent by me
                        if(qliqUserFrom.equals(my.qliqId) && TextUtils.equals((String)extraHeaders.get("X-no-sender-sync"), "yes"))
                            fromPC = true;

                        // A uuid already stored means a redelivery, and the message is dropped. A
                        // different sender, subject or text is only logged.
                        ChatMessage existingMsg = ChatMessageDAO.getMessageWithUuid(receivedMessage.metadata.uuid);
                        if(existingMsg != null) {
                            boolean same = TextUtils.equals(existingMsg.fromUserId, qliqUserFrom) &&
                                    TextUtils.equals(existingMsg.subject, receivedMessage.subject) &&
                                    TextUtils.equals(existingMsg.message, receivedMessage.message);
                            if(!same) {
                                Log.e(TAG, "Received a different message with an existing uuid: "+
                                        receivedMessage.metadata.uuid+", new from: "+
                                        qliqUserFrom+", existing from: "+existingMsg.fromUserId);
                            }
                            return;
                        }

                        // In conversationId, 0 means not looked up yet. -1 means a conversation
                        // uuid was given but is unknown, which forces a new conversation instead
                        // of the contact-and-subject lookup below.
                        long conversationId = 0;
                        if (!TextUtils.isEmpty(receivedMessage.conversationUuid)) {
                            conversationId = ConversationDAO.getConversationIdWithUuid(receivedMessage.conversationUuid);
                            if (conversationId == 0) {
                                conversationId = -1;
                            }
                        }

                        if (conversationId == 0) {
                            conversationId = ConversationDAO.getConversationId(contactQliqId, receivedMessage.subject);
                        }

                        // Own broadcast copies get PlainText or Encrypted type, depending on
                        // whether Content-Type is text/plain. Broadcasts from others become
                        // ReceivedBroadcastType.
                        BroadcastType broadcastType = BroadcastType.NotBroadcastType;
                        if (TextUtils.equals(groupBroadcast, "yes")) {
                            qliqUserTo = QliqUserDAO.getMyUser().qliqId;
                            if (fromPC) {
                                boolean unencrypted = TextUtils.equals((String) extraHeaders.get("Content-Type"), "text/plain");
                                broadcastType = unencrypted ? BroadcastType.PlainTextBroadcastType : BroadcastType.EncryptedBroadcastType;
                            } else {
                                broadcastType = BroadcastType.ReceivedBroadcastType;
                            }
                        }

                        // adding conversation
                        if (conversationId <= 0) {
                            // X-redirect is passed as the new conversation's redirect id.
                            // groupQliqId is set only for group recipients.
                            String contactRedirectId = (String) extraHeaders.get("X-redirect");

                            String groupQliqId = null;
                            if(TextUtils.equals(receivedMessage.recipientType, "group"))
                                groupQliqId = jsonMessage.toQliqId;
                            conversationId = ConversationDAO.addConversation(contactQliqId, receivedMessage.subject, broadcastType, receivedMessage.conversationUuid, contactRedirectId, groupQliqId);

                            // New conversations are announced with ACTION_CONVERSATION_RESTORED.
                            Intent intent = new Intent(ACTION_CONVERSATION_RESTORED);
                            intent.putExtra("id", conversationId);
                            QliqApplication.sendLocalBroadcast(intent);
                        } else {
                            Conversation conversation = ConversationDAO.getConversationWithId(conversationId);
                            // A deleted conversation is restored and un-archived when a new
                            // message arrives in it.
                            if (conversation.deleted) {
                                List<Conversation> conversations = new ArrayList<>();
                                conversations.add(conversation);
                                ConversationDAO.restoreConversations(conversations);
                                conversation.deleted = false;
                                conversation.archived = false;

                                Intent intent = new Intent(ACTION_CONVERSATION_RESTORED);
                                intent.putExtra("id", Long.toString(conversation.conversationId));
                                QliqApplication.sendLocalBroadcast(intent);
                            }

                            // Only group messages change the broadcast settings, and only when the
                            // type or the group id differs. A plain group message does not turn a
                            // broadcast conversation back to NotBroadcastType.
                            if((conversation.broadcastType != broadcastType ||
                                    (jsonMessage.toQliqId != null && !jsonMessage.toQliqId.equals(conversation.groupQliqId))) &&
                                    TextUtils.equals(receivedMessage.recipientType, "group")) {
                                if(!conversation.isBroadcast() || broadcastType != BroadcastType.NotBroadcastType) {
                                    ConversationDAO.updateConversationBroadcast(conversationId, broadcastType, jsonMessage.toQliqId);
                                }
                            }

                            // Only own copies (fromPC) may give a conversation its uuid.
                            if(!TextUtils.isEmpty(receivedMessage.conversationUuid)) {
                                // Set conversation uuid if it has none yet
                                if (fromPC && TextUtils.isEmpty(conversation.uuid)) {
                                    conversation.uuid = receivedMessage.conversationUuid;
                                    ConversationDAO.updateConversation(conversation);
                                }

                                // A message addressed to a multiparty id, in a conversation that
                                // still points at a single user, moves the conversation to that
                                // multiparty id, and listeners are told.
                                if (my != null && !qliqUserTo.equals(my.qliqId) &&
                                        SipContactDAO.getTypeForQliqId(conversation.contactQliqId) == SipContact.SipContactType.User &&
                                        SipContactDAO.getTypeForQliqId(qliqUserTo) == SipContact.SipContactType.MultiPartyChat) {
                                    // sync party change message
                                    conversation.contactQliqId = qliqUserTo;
                                    ConversationDAO.updateConversation(conversation);
                                    broadcastMultipartyChange(mContext, conversation.contactQliqId, conversation.conversationId);
                                }
                            }
                        }

                        // X-nosound and X-conversation-muted are read here, and the muted flag is
                        // written to the conversation locally.
                        boolean nosound = TextUtils.equals((String) extraHeaders.get("X-nosound"), "yes");
                        boolean muted = TextUtils.equals((String) extraHeaders.get("X-conversation-muted"), "yes");

                        // No callback is passed, so the mute state is not sent to the server.
                        setConversationMuted(conversationId, null, muted, mCredentials, null);
                        // Care Channel conversations use their own sound event
                        boolean isCareChannel = isCareChannel(conversationId);
                        receivedMessage.conversationId = conversationId;
                        receivedMessage.fromUserId = qliqUserFrom;
                        receivedMessage.toUserId = qliqUserTo;
                        // timestamp and receivedAt take the local receive time; the sender's times
                        // come from headers in the logs below.
                        receivedMessage.timestamp = UnixTimestamp.now();
                        receivedMessage.receivedAt = receivedMessage.timestamp;
                        boolean deviceSleeping = false;

                        String serverContext = (String) extraHeaders.get("X-server-context");
                        if(!TextUtils.isEmpty(serverContext)) {
                            // X-server-context is kept on the message and sent back with acks and
                            // with opened, deleted and recalled notices.
                            receivedMessage.serverContext = serverContext;
                        }

                        // deviceSleeping is the keyguard lock state on API 16 and later, and false
                        // before; any Throwable leaves it false. isServiceRunningInForeground
                        // below is true when the screen is locked or input is restricted, and it
                        // decides on the CPU wake lock and the full-screen alert.
                        KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                deviceSleeping = km.isKeyguardLocked();
                            }
                        } catch (Throwable ignored) {
                        }

                        boolean isServiceRunningInForeground = km.inKeyguardRestrictedInputMode() || deviceSleeping;
                        // Presence defaults to ONLINE when the own user is missing.
                        QliqUser.EstablishedPresenceStatus status = QliqUser.EstablishedPresenceStatus.ONLINE;
                        if (my != null) {
                            status = my.getPresenceStatus();
                        }

                        // For NORMAL messages a CPU wake lock is acquired when the screen is
                        // locked or the app is not in the foreground.
                        if (receivedMessage.type == ChatMessage.Type.NORMAL) {
                            if(isServiceRunningInForeground || !Session.getInstance().isRunningInForeground()) {
                                QliqAlertWakeLock.acquireCpuWakeLock(mContext);
                            }

                            // Sound rule: start from X-nosound. For messages from others, ignore
                            // it until the first message since registration has arrived. A muted
                            // conversation always mutes. Example: not muted, X-nosound yes, first
                            // message after reconnecting, so the sound plays.
                            boolean mute = nosound;
                            if(!fromPC) {
                                if (!mDidReceiveMessageAfterRegistration && nosound)
                                    mute = false;
                            }
                            if (muted && !mute) {
                                mute = true;
                            }

                            if (!fromPC) {
                                // The widget count is read before this message is saved.
                                int count = ChatMessageDAO.getUnreadAllMessagesCount();
                                updateUnreadWidget(count);
                                if (!mute) {
                                    playSoundNotification(status, receivedMessage, isCareChannel);
                                } else {
                                    Log.e(TAG, "no sound for message: isMuted:" + muted + ", noSound=" + mute + ", X-nosound=" + (String) extraHeaders.get("X-nosound"));
                                }
                            }
                        } else {
                            // Messages other than NORMAL are stored already read.
                            receivedMessage.readAt = receivedMessage.receivedAt;
                        }

                        // Own copies are stored read and delivered. Setting selfDeliveryStatus to
                        // EXTRA_STATUS_SYNCED keeps sipSendMessage and sendAck from routing them to
                        // the self id again.
                        if (fromPC) {
                            receivedMessage.readAt = receivedMessage.timestamp;
                            receivedMessage.selfDeliveryStatus = ChatMessage.EXTRA_STATUS_SYNCED;
                            receivedMessage.setDeliveryStatus(ChatMessage.EXTRA_STATUS_SYNCED);
                        } else {
                            // The first message from someone else since registration sets this,
                            // and from then on X-nosound is honored.
                            mDidReceiveMessageAfterRegistration = true;
                        }

                        // The logs below use the messageId the message has after this save.
                        ChatMessageDAO.saveMessage(receivedMessage);
                        ConversationDAO.updateConversationLastUpdated(receivedMessage.conversationId);

                        // download attachment if any

                        if (receivedMessage.hasAttachment) {

                            // dir is null without any external storage, and encryptedPath then
                            // stays empty.
                            String dir = getAttachmentsDirectory(mContext);

                            Set<ChatMessageAttachment> attachments = receivedMessage.getAttachments();
                            for (ChatMessageAttachment attachment : attachments) {
                                // Each incoming attachment gets a local path <dir>/<random
                                // UUID>_<base name>, a media file row and status TO_BE_DOWNLOADED,
                                // and is queued for background download.
                                if (TextUtils.isEmpty(attachment.encryptedPath) && dir != null) {
                                    attachment.encryptedPath = dir + File.separator +
                                            UUID.randomUUID().toString() + "_" + attachmentBaseName(attachment.fileName);
                                }

                                MediaFile mediaFile = new MediaFile();
                                mediaFile.filePath = attachment.encryptedPath;
                                mediaFile.mimeType = attachment.mime;
                                mediaFile.encryptionKey = attachment.key;
                                MediaFilesDAO.saveMediaFile(mediaFile);

                                attachment.messageUuid = receivedMessage.metadata.uuid;
                                attachment.status = ChatMessageAttachment.TO_BE_DOWNLOADED;
                                attachment.mediaFile = mediaFile;
                                ChatMessageAttachmentDAO.insertAttachment(attachment);
                                // The worker is queued only for statuses other than DOWNLOADED and
                                // DOWNLOAD_FAILED, which TO_BE_DOWNLOADED meets.
                                downloadAttachmentAsync(attachment);
                            }
                        }

                        //the process of saving logs
                        Pair<Boolean, UnixTimestamp> at = parseAtTimeFromExtraHeader(extraHeaders, "X-created");
                        // CREATED is logged at the X-created time when present, else at the parsed
                        // lastSentAt passed through adjustedTimeFromNetwork.
                        if (at.first) {
                            receivedMessage.lastSentAt = at.second;
                        } else {
                            receivedMessage.lastSentAt = mSip.adjustedTimeFromNetwork(receivedMessage.lastSentAt);
                        }

                        // One MessageStatusLog object is reused for every log below. Each save
                        // writes its current fields, so values set earlier, such as messageId and
                        // qliqId, carry over unless changed.
                        MessageStatusLog statusLog = new MessageStatusLog();
                        statusLog.messageId = receivedMessage.messageId;
                        statusLog.msgTimestamp = receivedMessage.lastSentAt;
                        statusLog.status = MessageStatusLog.CREATED_STATUS;
                        MessageStatusLogDAO.saveMessageStatusLog(statusLog);

                        // X-sent adds a SENT log at the server send time.
                        at = parseAtTimeFromExtraHeader(extraHeaders, "X-sent");
                        if (at.first) {
                            statusLog.msgTimestamp = at.second;
                            statusLog.status = MessageStatusLog.SENT_STATUS;
                            MessageStatusLogDAO.saveMessageStatusLog(statusLog);
                        }

                        String pushnotifiesSentAt = (String) extraHeaders.get("X-pushnotifies-sent-at");
                        if (!TextUtils.isEmpty(pushnotifiesSentAt)) {
                            // "123; 456" becomes "123;456" and yields two logs with status
                            // PUSH_NOTIFICATION_SENT_BY_SERVER_STATUS. Zero entries are skipped.
                            pushnotifiesSentAt = pushnotifiesSentAt.replace(" ", "");
                            String[] times = pushnotifiesSentAt.split(";");
                            for (String time : times) {
                                UnixTimestamp unixTimestamp = new UnixTimestamp(Integer.parseInt(time));
                                if (unixTimestamp.getUnixTimestamp() > 0) {
                                    statusLog.msgTimestamp = mSip.adjustedTimeFromNetwork(unixTimestamp);
                                    statusLog.status = MessageStatusLog.PUSH_NOTIFICATION_SENT_BY_SERVER_STATUS;
                                    statusLog.qliqId = null;
                                    MessageStatusLogDAO.saveMessageStatusLog(statusLog);
                                }
                            }
                        }

                        // A push notification recorded earlier for this call id adds a
                        // PUSH_NOTIFICATION_RECEIVED log at its receive time. The record is
                        // deleted only once isSentToServer is set.
                        ReceivedPushNotification rpn =
                                ReceivedPushNotificationDao.selectWithCallId(receivedMessage.metadata.uuid);
                        if (rpn != null) {
                            statusLog.messageId = receivedMessage.messageId;
                            statusLog.msgTimestamp = new UnixTimestamp(rpn.receivedAt);
                            statusLog.status = MessageStatusLog.PUSH_NOTIFICATION_RECEIVED_STATUS;
                            statusLog.qliqId = null;
                            MessageStatusLogDAO.saveMessageStatusLog(statusLog);
                            if (rpn.isSentToServer) {
                                ReceivedPushNotificationDao.delete(rpn.callId);
                            }
                        }

                        // Own copies get a SYNCED log at local receive time; others get the
                        // received and opened logs.
                        if (fromPC) {
                            statusLog.messageId = receivedMessage.messageId;
                            statusLog.msgTimestamp = receivedMessage.receivedAt;
                            statusLog.status = MessageStatusLog.SYNCED_STATUS;
                            MessageStatusLogDAO.saveMessageStatusLog(statusLog);
                        } else {
                            boolean saveDb = false;
                            boolean createSoundNotification = false;

                            // With X-received, log RECEIVED_BY_ANOTHER_DEVICE_STATUS is written at
                            // that earlier time, and receivedAt moves back only when X-opened is also
                            // present. A log RECEIVED_STATUS at the local time follows, so both times
                            // are kept.
                            at = parseAtTimeFromExtraHeader(extraHeaders, "X-received");
                            if (at.first) {
                                Pair<Boolean, UnixTimestamp> openedTimeExist = parseAtTimeFromExtraHeader(extraHeaders, "X-opened");
                                if (openedTimeExist.first) {
                                    receivedMessage.receivedAt = at.second;
                                }
                                statusLog.msgTimestamp = at.second;
                                statusLog.status = MessageStatusLog.RECEIVED_BY_ANOTHER_DEVICE_STATUS;
                                // createSoundNotification adds a second RECEIVED log at local time
                                // below; it plays no sound.
                                createSoundNotification = true;
                                saveDb = true;
                            } else {
                                statusLog.status = MessageStatusLog.RECEIVED_STATUS;
                                statusLog.msgTimestamp = receivedMessage.receivedAt;
                            }
                            statusLog.messageId = receivedMessage.messageId;
                            MessageStatusLogDAO.saveMessageStatusLog(statusLog);

                            // X-opened gives the message a readAt at that time and sets
                            // isOpenedSent, so sendOpenedStatus sends no notice for it.
                            at = parseAtTimeFromExtraHeader(extraHeaders, "X-opened");
                            if (at.first) {
                                receivedMessage.readAt = at.second;
                                receivedMessage.isOpenedSent = true;
                                statusLog.messageId = receivedMessage.messageId;
                                statusLog.msgTimestamp = receivedMessage.readAt;
                                statusLog.status = MessageStatusLog.READ_STATUS;
                                MessageStatusLogDAO.saveMessageStatusLog(statusLog);
                            }

                            if (createSoundNotification) {
                                statusLog.msgTimestamp = receivedMessage.timestamp;
                                statusLog.status = MessageStatusLog.RECEIVED_STATUS;
                                MessageStatusLogDAO.saveMessageStatusLog(statusLog);
                            }

                            // The message is saved a second time only when X-received was present.
                            if (saveDb) {
                                ChatMessageDAO.saveMessage(receivedMessage);
                            }
                        }


                        // Structured attachments are processed after the message is stored, and
                        // their result is not used here.
                        if(receivedMessage.hasStructuredAttachments()) {
                            Log.i(TAG, "Processing structured attachments of message uuid: " + receivedMessage.metadata.uuid +
                                    " in conversation uuid: " + receivedMessage.conversationUuid);
                            processStructuredAttachments(receivedMessage.structuredAttachments);
                        }

                        // nosound is read again, and own copies never sound or chime.
                        nosound = TextUtils.equals((String) extraHeaders.get("X-nosound"), "yes");
                        if (fromPC)
                            nosound = true;

                        // The chime is re-armed only for NORMAL messages that are neither silent
                        // nor muted.
                        if (!nosound && receivedMessage.type == ChatMessage.Type.NORMAL)
                            if (!muted && !nosound) {
                                reScheduleChime(true);
                            }

                        // Listeners are told after every log is written.
                        broadcastChatMessageReceived(receivedMessage.metadata.uuid, receivedMessage.conversationUuid);

                        if (!nosound) {
                            // Notification-only path: the app is in the foreground while the
                            // screen is unlocked, the user is not ONLINE, or full-screen push is
                            // off; the notification is then posted only when the app is not in the
                            // foreground. Otherwise (locked or in background, ONLINE, full screen
                            // allowed) a notification is posted and, for NORMAL messages, an alert
                            // activity naming the sender starts too.
                            boolean allowFullScreen = QliqPreferences.getBooleanValue("USE_FULL_SCREEN_PUSH", true);
                            if (!isServiceRunningInForeground && Session.getInstance().isRunningInForeground() || status != QliqUser.EstablishedPresenceStatus.ONLINE || fromPC || !allowFullScreen) {
                                if (!Session.getInstance().isRunningInForeground()) {
                                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                                            makeMessageIntentStack(receivedMessage),
                                            PendingIntent.FLAG_CANCEL_CURRENT);

                                    NotificationHelper.createNotificationForChatMessage(mContext, receivedMessage, pendingIntent);
                                }
                            } else {
                                Log.i(TAG, "keyguardRestrictedInputMode && QliqUser.EstablishedPresenceStatus.ONLINE");
                                if (receivedMessage.type == ChatMessage.Type.NORMAL) {
                                    // The sender must exist locally, because its display name is
                                    // read without a null check.
                                    QliqUser senderUser = QliqUserDAO.getUserWithId(qliqUserFrom);
                                    String from = mContext.getResources().getString(R.string.new_message_received_from);
                                    String to = senderUser.getDisplayName();

                                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                                            makeMessageIntentStack(receivedMessage),
                                            PendingIntent.FLAG_CANCEL_CURRENT);
                                    NotificationHelper.createNotificationForChatMessage(mContext, receivedMessage, pendingIntent);

                                    Intent alert = getAlertIntent(mContext, from + " " + to);
                                    mContext.startActivity(alert);

                                } else {
                                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                                            makeMessageIntentStack(receivedMessage),
                                            PendingIntent.FLAG_CANCEL_CURRENT);
                                    NotificationHelper.createNotificationForChatMessage(mContext, receivedMessage, pendingIntent);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error while procesing chat message: " + ex.getClass().getCanonicalName() + ": " + ex.getMessage());
                ex.printStackTrace();
            }
            finally {
                unlockConversations();
            }
        } catch (InterruptedException e1) {
            Log.e(TAG, "Couldn't lock conversations", e1);
        }
    }

    /**
     * Returns true when some fhir/json attachment after the last unsupported one was processed
     * successfully. Example: [fhir ok, unsupported] gives false, while [unsupported, fhir ok]
     * gives true. An empty list gives false.
     */
    public static boolean processStructuredAttachments(List<StructuredAttachment> structuredAttachments) {
        boolean success = false;
        for(StructuredAttachment structuredAttachment : structuredAttachments) {
            if(!TextUtils.equals(structuredAttachment.type, "fhir/json")) {
                Log.e(TAG, "Received message with structured attachment of unsupported type: "+structuredAttachment.type);
                // an unsupported attachment discards the result gathered so far
                success = false;
                continue;
            }

            Log.i(TAG, "Received message with structured attachment of type: "+structuredAttachment.type);
            success |= processFhirAttachment(structuredAttachment.data);
        }
        return success;
    }

    /**
     * Hands the JSON to FhirProcessor as a string.
     */
    private static boolean processFhirAttachment(JSONObject fhirJSONObject) {
        return FhirProcessor.processFhirAttachment(fhirJSONObject.toString());
    }

    /**
     * Play push sound
     */
    private void playSoundNotification(QliqUser.EstablishedPresenceStatus status, ChatMessage message, boolean careChannel) {
        // Care channels use the INCOMING_CARE_CHANNEL event and others use INCOMING, each looked
        // up at the message priority.
        SoundSetting setting = SoundSettingsDAO.getSoundSetting(
                careChannel ? UserNotifications.SoundEvent.INCOMING_CARE_CHANNEL : UserNotifications.SoundEvent.INCOMING, message.priority);
        SoundNotificationProfile soundProfile = setting.getProfile();
        Log.i(TAG, "playSoundNotification for message with priority: " + message.priority + "; status=" + status.name());

        // Any presence other than ONLINE plays nothing.
        if (status == QliqUser.EstablishedPresenceStatus.ONLINE) {
            UserNotifications.playSoundNotification(mContext, soundProfile);
        }
    }

    /**
     * Always cancels the current chime alarm first, so false leaves none armed. With unread
     * messages it schedules one after the active profile's reminder interval in minutes. When no
     * profile is active it uses the reminder of the setting for the newest unread message's event
     * and priority. An interval of 0 schedules nothing.
     */
    private void reScheduleChime(boolean unreadMessages) {

        Log.i(TAG, "reScheduleChime, has unread messages: " + unreadMessages);

        clearChimeSchedule();

        if (unreadMessages) {
            SoundNotificationProfile soundProfile = UserNotifications.getActualSoundProfile();
            if (soundProfile != null && soundProfile.getReminderInterval() > 0) {
                scheduleChime(soundProfile.getReminderInterval());
            }
            else {
                Log.i(TAG, "reScheduleChime, soundProfile: " + soundProfile);
                if (soundProfile == null) {
                    ChatMessage chatMsg = ChatMessageDAO.getLatestUnreadMsg();
                    if(chatMsg != null) {
                        SoundSetting setting = SoundSettingsDAO.getSoundSetting(
                                isCareChannel(chatMsg.conversationId) ? UserNotifications.SoundEvent.INCOMING_CARE_CHANNEL : UserNotifications.SoundEvent.INCOMING,
                                chatMsg.priority);
                        if(setting != null) {
                            SoundNotificationProfile profile = setting.getProfile();
                            if(profile != null && profile.getReminderInterval() > 0) {
                                scheduleChime(profile.getReminderInterval());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the message's chat in a fresh task with the receiver id, subject and conversation id,
     * or MainActivity when message is null. Request code 0 with FLAG_CANCEL_CURRENT replaces any
     * earlier PendingIntent of the same shape.
     */
    private PendingIntent getPendingIntent(ChatMessage message) {
        Intent intent;
        if (message != null) {
            intent = new Intent(mContext, ChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("MESSAGE_RECEIVER_QLIQ_ID", message.toUserId);
            intent.putExtra("SUBJECT", message.subject);
            intent.putExtra("CONVERSATION_ID", message.conversationId);
        } else {
            intent = new Intent(mContext, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Reminder run for the chime. With unread messages, an active sound profile and ONLINE
     * presence, it plays the sound. On a locked screen with full-screen push allowed, it also
     * posts a notification for the newest unread message and starts the alert activity. It re-arms
     * through scheduleChime when the profile has a reminder interval, so reminders repeat while
     * something stays unread.
     */
    private Runnable mUnreadMsgSoundAlertTask = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "mUnreadMsgSoundAlertTask [in]");
            try {
                QliqUser my = QliqUserDAO.getMyUser();
                QliqUser.EstablishedPresenceStatus status = QliqUser.EstablishedPresenceStatus.ONLINE;
                if (my != null) {
                    status = my.getPresenceStatus();
                }
                int count = ChatMessageDAO.getUnreadAllMessagesCount();
                if(count > 0) {
                    SoundNotificationProfile soundProfile = UserNotifications.getActualSoundProfile();
                    if (soundProfile != null) {
                        if (status == QliqUser.EstablishedPresenceStatus.ONLINE) {
                            if (Session.getInstance().isServiceRunning()) {
                                UserNotifications.playSoundNotification(mContext, soundProfile);

                                boolean isScreenLocked = ((KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE))
                                        .inKeyguardRestrictedInputMode();

                                boolean allowFullScreen = QliqPreferences.getBooleanValue("USE_FULL_SCREEN_PUSH", true);
                                if(isScreenLocked && allowFullScreen) {
                                    ChatMessage chatMessage = ChatMessageDAO.getLatestUnreadMsg();
                                    if(chatMessage != null) {
                                        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                                                makeMessageIntentStack(chatMessage),
                                                PendingIntent.FLAG_CANCEL_CURRENT);
                                        NotificationHelper.createNotificationForChatMessage(mContext, chatMessage, pendingIntent);
                                    }

                                    Intent alert = getAlertIntent(mContext, null);
                                    mContext.startActivity(alert);
                                }
                            } else {
                                Log.e(TAG, "[sound reminder] isServiceRunning false");
                            }
                            if (soundProfile.getReminderInterval() > 0) {
                                Log.i(TAG, "Schedule sound reminder in " + soundProfile.getReminderInterval() + " s");
                                scheduleChime(soundProfile.getReminderInterval());
                            }
                        } else {
                            Log.e(TAG, "mUnreadMsgSoundAlertTask status!= ONLINE");
                        }
                    } else {
                        Log.e(TAG, "mUnreadMsgSoundAlertTask soundProfile = null");
                    }
                } else {
                    Log.e(TAG, "mUnreadMsgSoundAlertTask getUnreadMessagesCount = 0");
                }
            } catch (Throwable e){
                Log.e(TAG, e.toString());
            }
            Log.i(TAG, "mUnreadMsgSoundAlertTask [out]");
        }
    };

    /**
     * With the screen on, the translucent alert starts as a new task; with the screen off, the
     * full-screen alert starts with NO_USER_ACTION. A non-empty message goes into the alarm extra,
     * and null leaves it out.
     */
    public static Intent getAlertIntent(Context context, String message) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Intent alert = null;
        if (pm.isScreenOn()) {
            alert = new Intent(context, QliqTranslucentAlert.class);
            alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            alert = new Intent(context, QliqAlertFullScreen.class);
            alert.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if(!TextUtils.isEmpty(message))
            alert.putExtra("com.bravilin.ui.qliqconnect.extra.alarm", message);

        return alert;
    }

    /**
     * A widget error is caught and printed, so message handling continues.
     */
    private void updateUnreadWidget(int unreadMessagesCount) {
        try {
            QliqAppWidgetProvider.updateUnreadCount(mContext, unreadMessagesCount);
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Entry point for send statuses, both direct SIP callbacks and replays built by
     * onPendingMessageStatusChanged. Chat messages, acks and any 220 go to
     * processMessageStatusChanged; other notices only clear the resend marker when their call id
     * matches. 401, 407, 408 and 503 also trigger re-registration, and 408 first calls
     * mSip.onConnectivityOnline().
     */
    @Override
    public void onSipMessageStatusChanged(SipMessage message, String callId, int messageStatus, String deliveredToQliqId, int deliveredToCount, int totalRecipientCount, int deliveredAt) {
        Log.i(TAG, "onSipMessageStatusChanged status: " + messageStatus +
                        ", callId: " + callId + " status: " + messageStatus + ", deliveredToQliqId: " + deliveredToQliqId +
                        ", deliveredRecipientCount: " + deliveredToCount + ", totalRecipientCount:" + totalRecipientCount);

        if(messageStatus == 220 ||
                (message.userData instanceof ChatMessage)) {
            processMessageStatusChanged(message, callId, messageStatus, deliveredToQliqId, deliveredToCount, totalRecipientCount, deliveredAt);
        } else {
            if(TextUtils.equals(callId, mResendingMessageStatusUuid)) {
                mResendingMessageId = 0;
                mResendingMessageStatusUuid = null;
            }
        }

        if (messageStatus == 401 ||
                messageStatus == 407 ||
                messageStatus == 408 ||
                messageStatus == 503) {
            if(messageStatus == 408)
                mSip.onConnectivityOnline();

            Log.i(TAG, "Trying to re-register in response to message status: "+messageStatus);
            mSip.setRegistered(true, false);
        }
    }

    /**
     * Applies one send status to an in-flight message or ack, or to an opened, deleted or recalled
     * notice on 220. A 2xx keeps shouldResend true, which at the end posts mResendOneMessage for
     * the next pending item. Any other status counts a failed attempt and may instead mark
     * everything for that recipient as permanently failed.
     */
    public void processMessageStatusChanged(SipMessage message, String callId, int messageStatus, String deliveredToQliqId, int deliveredToCount, int totalRecipientCount, int deliveredAt) {

        UnixTimestamp unixNow = UnixTimestamp.now();
        // A 200 with a server delivery time uses that time, in seconds, for receivedAt and the
        // log; any other case uses now.
        if (messageStatus == 200 && deliveredAt != 0)
            unixNow = new UnixTimestamp(deliveredAt);

        boolean isChatMessage = message.userData instanceof ChatMessage;
        boolean shouldResend = true;
        if (isChatMessage) {
            ChatMessage chatMessage = (ChatMessage)message.userData;
            String failedToQliqId = chatMessage.toUserId;
            // The message branch applies only while the message is listed in mSentMessages.
            if (mSentMessages.contains(chatMessage)) {
                if(mResendingMessageId == chatMessage.messageId) {
                    mResendingMessageId = 0;
                    mResendingMessageStatusUuid = null;
                }

                // Self phase: the status belongs to the copy sent to the own id. A 2xx result
                // starts the real send and returns, and a failure falls through and is handled
                // like any failed send. Example: self status 200 sets selfDeliveryStatus to 200,
                // and sipSendMessage then sends to the recipient.
                if (chatMessage.selfDeliveryStatus / 100 != 2) {
                    chatMessage.selfDeliveryStatus = messageStatus;

                    ChatMessageDAO.saveMessage(chatMessage);
                    mSentMessages.remove(chatMessage);

                    if (chatMessage.selfDeliveryStatus / 100 == 2) {
                        sipSendMessage(chatMessage);
                        return;
                    }
                }

                if (messageStatus / 100 == 2) {
                    chatMessage.receivedAt = unixNow;
                    // A 202 with a call id stores it, so later NOTIFYs can find the message
                    // through getMessageWithCallId.
                    if (messageStatus == 202 &&
                            !TextUtils.isEmpty(callId)) {
                        chatMessage.callId = String.valueOf(callId);
                    }

                    // Recipient counts are updated only when the status carries a total.
                    if(totalRecipientCount > 0) {
                        chatMessage.deliveredRecipientCount = deliveredToCount;
                        chatMessage.totalRecipientCount = totalRecipientCount;
                    }
                } else {
                    // Failed attempts 1 to 3 just record the status.
                    ++chatMessage.failedAttempts;
                    shouldResend = false;
                }

                // The raw status is always logged, with the id of the recipient it concerns.
                MessageStatusLog messageStatusLog = new MessageStatusLog();
                messageStatusLog.messageId = chatMessage.messageId;
                messageStatusLog.msgTimestamp = unixNow;
                messageStatusLog.status = messageStatus;
                messageStatusLog.qliqId = deliveredToQliqId;
                MessageStatusLogDAO.saveMessageStatusLog(messageStatusLog);

                // After more than MAXIMUM_SEND_RETRY_COUNT failures the status becomes
                // EXTRA_STATUS_TOO_MANY_RETRIES. That status is in mPermanentFailureStatusSet, and
                // below it fails every undelivered message to this recipient.
                if (!shouldResend && chatMessage.failedAttempts > MAXIMUM_SEND_RETRY_COUNT) {
                    messageStatus = ChatMessage.EXTRA_STATUS_TOO_MANY_RETRIES;
                    messageStatusLog.status = messageStatus;
                    MessageStatusLogDAO.saveMessageStatusLog(messageStatusLog);
                }

                if(messageStatus == 200) {
                    // For group sends, 200 counts as delivered only when every recipient has it. A
                    // partial delivery turns an EXTRA_STATUS_SYNCED status into 202.
                    if(chatMessage.totalRecipientCount > 1) {
                        if(deliveredToCount == totalRecipientCount) {
                            chatMessage.setDeliveryStatus(messageStatus);
                            // When a recipient id came with the status, a second copy of the log
                            // without qliqId records full delivery.
                            if(!TextUtils.isEmpty(deliveredToQliqId)) {
                                messageStatusLog.qliqId = null;
                                MessageStatusLogDAO.saveMessageStatusLog(messageStatusLog);
                            }
                        } else { // Message still delivered, but to less than full success
                            if(chatMessage.getDeliveryStatus() == ChatMessage.EXTRA_STATUS_SYNCED)
                                chatMessage.setDeliveryStatus(202);
                        }
                    } else {
                        chatMessage.setDeliveryStatus(messageStatus);
                    }
                } else {
                    // Every status other than 200, including 202, is stored as it is.
                    chatMessage.setDeliveryStatus(messageStatus);
                }

                // Skipped for synced copies, and done only while qliqStorNotifyImplementation is
                // false.
                if (chatMessage.selfDeliveryStatus != ChatMessage.EXTRA_STATUS_SYNCED &&
                        !qliqStorNotifyImplementation) {
                    // Mark the message as unpushed to all qliqstors
                    chatMessage.metadata.setRevisionDirty(true);
                    mQliqStorPusher.setMessageUnpushedToAllQliqStors(chatMessage);
                }

                // Saved before the broadcast, so listeners that reload the row see the new status.
                ChatMessageDAO.saveMessage(chatMessage);

                // After a success the fail notification for this message is cancelled and qliqStor
                // pushing starts. With qliqStorNotifyImplementation false, pushing starts only for
                // statuses other than 202 on copies that are not synced.
                if(shouldResend) {
                    if (!qliqStorNotifyImplementation) {
                        if (messageStatus != 202 &&
                                chatMessage.selfDeliveryStatus != ChatMessage.EXTRA_STATUS_SYNCED) {
                            mQliqStorPusher.startPushing();
                        }
                    }
                    else {
                        mQliqStorPusher.startPushing();
                    }
                    NotificationHelper.cancelFailMessageNotification(mContext, (int)chatMessage.messageId);
                }
                // The message leaves the in-flight set whatever the outcome; a resend below adds
                // it again.
                mSentMessages.remove(chatMessage);

                Log.i(TAG, "onSipMessageStatusChanged broadcasting msg change, status: " + messageStatus + ", selfDeliveryStatus: " + chatMessage.selfDeliveryStatus);
                broadcastChatMessageStatusChanged(chatMessage);

                // Codes that Sip.sipStatusCodeRequiresResending picks out trigger an immediate
                // resend of this message.
                if(Sip.sipStatusCodeRequiresResending(messageStatus)) {
                    Log.i(TAG, "sipStatusCodeRequiresResending");
                    resendMessage(chatMessage);
                }

                // The alert shows after the retry limit is exceeded, or for a delivery status
                // Sip.isNetworkErrorCode accepts.
                if((!shouldResend && chatMessage.failedAttempts > MAXIMUM_SEND_RETRY_COUNT) ||
                        Sip.isNetworkErrorCode(chatMessage.getDeliveryStatus())) {
                    showSendingFailureAlert(chatMessage);
                }
            } else if (mSentAcks.contains(chatMessage)) {
                // Ack branch. Failures here are charged to the original sender, which the
                // permanent-failure handling below uses.
                UnixTimestamp timestamp = unixNow;
                failedToQliqId = chatMessage.fromUserId;
                if(mResendingMessageId == chatMessage.messageId) {
                    mResendingMessageId = 0;
                    mResendingMessageStatusUuid = null;
                }

                // An ACK_SENDING_STATUS log means the ack went through the self phase. Until
                // selfDeliveryStatus is 2xx, this status belongs to the self copy. It is stored
                // there, and on 2xx the real ack is sent to the sender.
                boolean isSent = false;
                List<MessageStatusLog> messageStatusLogs = MessageStatusLogDAO.getMessageStatusLogs(chatMessage.messageId);
                for (MessageStatusLog statusLog : messageStatusLogs) {
                    if (statusLog.status == MessageStatusLog.ACK_SENDING_STATUS) {
                        isSent = true;
                        break;
                    }
                }

                // Real ack phase: either no self phase took place or it already succeeded.
                if(!isSent || chatMessage.selfDeliveryStatus / 100 == 2) {
                    int logStatus = messageStatus;
                    // 202 and 220 mean the ack reached the server (log ACK_PENDING_STATUS). 200
                    // means it reached the sender (log ACK_DELIVERED_STATUS), which also fills
                    // ackSentToServerAt when it was unset.
                    if (messageStatus / 100 == 2) {
                        if (messageStatus == 202
                                || messageStatus == 220) {
                            chatMessage.ackSentToServerAt = UnixTimestamp.now();
                            logStatus = MessageStatusLog.ACK_PENDING_STATUS;
                        } else if (messageStatus == 200) {
                            chatMessage.ackReceivedAt = timestamp;
                            // Example: a 200 with no earlier 202 sets both ack times to the same
                            // value.
                            if (chatMessage.ackSentToServerAt == null || chatMessage.ackSentToServerAt.getUnixTimestamp() == 0)
                                chatMessage.ackSentToServerAt = chatMessage.ackReceivedAt;
                            logStatus = MessageStatusLog.ACK_DELIVERED_STATUS;
                        }
                    } else {
                        // Ack failures count toward the same failedAttempts as the message's own
                        // sends.
                        ++chatMessage.failedAttempts;
                        shouldResend = false;
                    }

                    MessageStatusLog messageStatusLog = new MessageStatusLog();
                    messageStatusLog.messageId = chatMessage.messageId;
                    messageStatusLog.msgTimestamp = timestamp;
                    messageStatusLog.status = logStatus;
                    MessageStatusLogDAO.saveMessageStatusLog(messageStatusLog);

                    // Past the retry limit the ack is marked failed with -1 and a TOO_MANY_RETRIES
                    // log.
                    if(!shouldResend && chatMessage.failedAttempts > MAXIMUM_SEND_RETRY_COUNT) {
                        chatMessage.ackSentToServerAt = new UnixTimestamp(-1L);

                        logStatus = ChatMessage.EXTRA_STATUS_TOO_MANY_RETRIES;
                        messageStatusLog.status = logStatus;
                        MessageStatusLogDAO.saveMessageStatusLog(messageStatusLog);
                    }

                    ChatMessageDAO.saveMessage(chatMessage);
                    // Listeners hear about successful ack statuses and final failures, not each
                    // failed attempt.
                    if(shouldResend || logStatus == ChatMessage.EXTRA_STATUS_TOO_MANY_RETRIES)
                        broadcastChatMessageStatusChanged(chatMessage);

                    mSentAcks.remove(chatMessage);

                    // A status equal to Sip.undecipherableMessageStatus() sends the ack again at
                    // once.
                    if(messageStatus == Sip.undecipherableMessageStatus()) {
                        sendAck(chatMessage);
                    }
                } else {
                    // Self phase of the ack: the status is stored as selfDeliveryStatus, and a 2xx
                    // sends the real ack to the sender, whose status then takes the branch above.
                    chatMessage.selfDeliveryStatus = messageStatus;
                    ChatMessageDAO.saveMessage(chatMessage);
                    mSentAcks.remove(chatMessage);

                    if (chatMessage.selfDeliveryStatus / 100 == 2) {
                        sendAck(chatMessage);
                    }
                    return;
                }
            } else {
                // A status for a message that is not in flight is ignored and starts no resend.
                Log.e(TAG, "onSipMessageStatusChanged sent messages set doesn't contain msg");
                shouldResend = false;
            }

            // A permanent status fails everything pending for this recipient. After
            // EXTRA_STATUS_TOO_MANY_RETRIES no further resend starts, while 404,
            // EXTRA_STATUS_NOT_CONTACT, EXTRA_STATUS_NOT_MEMBER_OF_GROUP and
            // EXTRA_STATUS_PUBLIC_KEY_NOT_SET move on to the next pending item.
            if(!shouldResend && mPermanentFailureStatusSet.contains(messageStatus)) {
                processPermanentErrorMessageStatus(messageStatus, failedToQliqId);
                if (messageStatus != ChatMessage.EXTRA_STATUS_TOO_MANY_RETRIES) {
                    resendOneUndeliveredMessage();
                }
            }
        } else if (messageStatus == 220 && message.userData == null) {
            // 220 for a notice sent without user data: the call id is the message uuid. The first
            // pending flag found is settled, checked in the order deleted, recalled, opened.
            ChatMessage cm = ChatMessageDAO.getMessageWithUuid(callId);
            if (null != cm) {
                if(mResendingMessageId == cm.messageId) {
                    mResendingMessageId = 0;
                    mResendingMessageStatusUuid = null;
                }

                if (cm.deletedStatus == ChatMessage.DeletedStatus.DELETED_AND_NOT_SENT) {
                    cm.deletedStatus = ChatMessage.DeletedStatus.DELETED_AND_SENT;
                } else if (cm.recalledStatus == ChatMessage.RecalledStatus.RECALLED_AND_NOT_SENT) {
                    cm.recalledStatus = ChatMessage.RecalledStatus.RECALLED_AND_SENT;
                } else {
                    cm.isOpenedSent = true;
                }
                ChatMessageDAO.saveMessage(cm);
                broadcastChatMessageStatusChanged(cm);
            }
        } else {
            Log.e(TAG, "onSipMessageStatusChanged msg.userData isnt ChatMessage");
            shouldResend = false;
        }

        // After a success the next pending item is resent on the service handler.
        if (shouldResend) {
            Log.v(TAG, "message delivered, callId="+callId+", will resend other");

            mServiceHandler.post(mResendOneMessage);
        }
    }

    /**
     * Posts a failure notification keyed by the message id and schedules
     * QliqFailMessageAlarmReceiver 45 s later (45*1000 = 45000 ms) with the same title, text, id
     * and tap intent. The alarm PendingIntent uses request code 0 and FLAG_UPDATE_CURRENT, so all
     * messages share one alarm, and cancel then set replaces any earlier one.
     */
    private void showSendingFailureAlert(ChatMessage message) {
        int uid = (int)(message.messageId);

        Conversation conversation = ConversationDAO.getConversationWithId(message.conversationId);
        String title = "Sending failed";
        String text;

        // The conversation must exist. The text names the retry limit when failedAttempts exceeds
        // it and otherwise asks the user to check the network.
        if(message.failedAttempts > MAXIMUM_SEND_RETRY_COUNT) {
            text = "Exceeded "+MAXIMUM_SEND_RETRY_COUNT+" attempts to send message to "+
                    conversation.getContactName()+".\nPlease check your network connection and resend the message.";
        } else {
            text = "Failed to send a message to "+
                    conversation.getContactName()+".\nPlease check your network connection.";
        }

        Log.i(TAG, "Sending failed. "+text);

        Intent intent = makeMessageIntentStack(message);
        intent.removeExtra("MESSAGE_RECEIVER_QLIQ_ID"); // in order to not query for a conversation
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationHelper.createNotificationForFailMessage(mContext, uid, title, text, pendingIntent);

        intent = new Intent(mContext, QliqFailMessageAlarmReceiver.class);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("notificationId", uid);
        intent.putExtra("intent", pendingIntent);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmPendingIntent);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (45*1000), alarmPendingIntent);
    }

    /**
     * Replays a status NOTIFY from the SIP service for a message loaded from the database.
     * "ac-<uuid>" resolves to the ack for that message; other ids are looked up by stored call id,
     * then by uuid. The row is added to the matching in-flight set when no entry has its
     * messageId, and a SipMessage carrying it as user data goes through onSipMessageStatusChanged.
     * Updates for messages already at 200 are dropped, except for acks.
     */
    private void onPendingMessageStatusChanged(String callId, int messageStatus, String deliveredToQliqId, int deliveredToCount, int totalRecipientCount, int deliveredAt) {
        ChatMessage chatMessage = null;
        boolean isAckForChatMessage = false;
        if(callId.startsWith("ac-")) {
            chatMessage = ChatMessageDAO.getMessageWithUuid(callId.substring("ac-".length()));
            if(chatMessage != null) {
                isAckForChatMessage = true;
            }
        }

        if(!isAckForChatMessage) {
            chatMessage = ChatMessageDAO.getMessageWithCallId(callId);
            if (chatMessage == null) {
                chatMessage = ChatMessageDAO.getMessageWithUuid(callId);
            }
        }

        if(chatMessage != null) {
            if(isAckForChatMessage || chatMessage.getDeliveryStatus() != 200) { // Discard updates for messages already marked as delivered
                boolean present = false;
                HashSet<ChatMessage> sentMessages = isAckForChatMessage ? mSentAcks : mSentMessages;

                for (ChatMessage m : sentMessages) {
                    if (m.messageId == chatMessage.messageId) {
                        present = true;
                        break;
                    }
                }
                if (!present) {
                    sentMessages.add(chatMessage);
                }

                SipMessage msg = new SipMessage();
                msg.userData = chatMessage;
                onSipMessageStatusChanged(msg, callId, messageStatus, deliveredToQliqId, deliveredToCount, totalRecipientCount, deliveredAt);
            } else {
                Log.w(TAG, "Ignoring NOTIFY with status: "+messageStatus+" for already delivered message uuid: "+chatMessage.metadata.uuid);
            }
        }
    }

    /**
     * The status intent carries the uuid, toUserId, delivery status, and the deleted and recalled
     * status values.
     */
    private void broadcastChatMessageStatusChanged(ChatMessage chatMessage) {
        Log.d(TAG, "Broadcasting status change: " + chatMessage.getDeliveryStatus() + ", uuid=" + chatMessage.metadata.uuid);
        Intent intent = new Intent(ACTION_CHAT_MESSAGE_STATUS_CHANGED);
        intent.putExtra("uuid", chatMessage.metadata.uuid);
        intent.putExtra("toUserId", chatMessage.toUserId);
        intent.putExtra("status", chatMessage.getDeliveryStatus());
        intent.putExtra("deletedStatus", chatMessage.deletedStatus.getValue());
        intent.putExtra("recalledStatus", chatMessage.recalledStatus.getValue());
        QliqApplication.sendLocalBroadcast(intent);
    }

    /**
     * Sent by onMessageAcked after each stored ack change.
     */
    private void broadcastChatAckReceived(ChatMessage chatMessage) {
        Intent intent = new Intent(ACTION_CHAT_ACK_RECEIVED);
        intent.putExtra("uuid", chatMessage.metadata.uuid);
        intent.putExtra("toUserId", chatMessage.toUserId);
        QliqApplication.sendLocalBroadcast(intent);
    }

    /**
     * Resends one undelivered message to qliqId, or one ack when no message was resent. The own id
     * is skipped.
     */
    private void resendUndeliveredMessagesAndAcksForUserId(String qliqId) {
        if(qliqId.equals(QliqUserDAO.getMyUser().qliqId))
            return;

        int count = resendUndeliveredMessagesForUserId(qliqId, 1);
        if(count == 0)
            resendUndeliveredAcksForUserId(qliqId, 1);
    }

    /**
     * Sends up to maxCount pending acks to qliqId by message id; when maxCount is 0 or less, every
     * id returned is sent.
     */
    private void resendUndeliveredAcksForUserId(String qliqId, int maxCount) {
        if (TextUtils.equals(qliqId, QliqUserDAO.getMyUser().qliqId))
            return;

        ArrayList<Long> ackIds = ChatMessageDAO.getUndeliveredAckMessageIdsForUserId(qliqId, maxCount);
        int count = ackIds.size();
        if(maxCount > 0)
            count = Math.min(count, maxCount);
        for(int i = 0; i < count; ++i) {
            ChatMessage chatMessage = ChatMessageDAO.getMessage(ackIds.get(i));
            if(chatMessage != null) {
                sendAck(chatMessage);
            }
        }
    }

    /**
     * Collects the messages for qliqId: in-flight ones with a non-zero delivery status, plus
     * undelivered rows from the database that are not in flight. It sorts them oldest first by
     * timestamp and sends up to maxCount, or all when maxCount is 0 or less. Returns how many were
     * handed to sipSendMessage.
     */
    private int resendUndeliveredMessagesForUserId(String qliqId, int maxCount) {
        if (TextUtils.equals(qliqId, QliqUserDAO.getMyUser().qliqId))
            return 0;

        ArrayList<ChatMessage> messagesToResend = new ArrayList<>();

        HashSet<Long> inProgressIds = new HashSet<>();
        for(ChatMessage chatMessage: mSentMessages) {
            if(TextUtils.equals(chatMessage.toUserId, qliqId)) {
                inProgressIds.add(chatMessage.messageId);
                if((chatMessage.getDeliveryStatus() != 0))
                    messagesToResend.add(chatMessage);
            }
        }

        ArrayList<Long> messageIds = ChatMessageDAO.getUndeliveredMessageIdsForUserId(qliqId, maxCount);
        for(Long messageId: messageIds) {
            if(!inProgressIds.contains(messageId)) {
                ChatMessage chatMessage = ChatMessageDAO.getMessage(messageId);
                if(chatMessage != null)
                    messagesToResend.add(chatMessage);
            }
        }
        inProgressIds.clear();

        // Sorts ascending by timestamp difference: timestamps 100 and 160 give -60, so 100 goes
        // first.
        Collections.sort(messagesToResend, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage lhs, ChatMessage rhs) {
                return (int)(lhs.timestamp.getUnixTimestamp() - rhs.timestamp.getUnixTimestamp());
            }
        });

        int count = messagesToResend.size();
        if(maxCount > 0)
            count = Math.min(count, maxCount);
        int i;
        for(i = 0; i < count; ++i) {
            // Each message goes through sipSendMessage, so one still in its self phase goes to the
            // own id first.
            sipSendMessage(messagesToResend.get(i));
        }

        return i;
    }

    /**
     * Intent for ChatActivity with receiver id, conversation id, subject and message id;
     * SINGLE_TOP reuses a ChatActivity already on top.
     */
    private Intent makeMessageIntentStack(ChatMessage chatMessage) {
        Intent intent = new Intent(mContext, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("MESSAGE_RECEIVER_QLIQ_ID", chatMessage.toUserId);
        intent.putExtra("CONVERSATION_ID", chatMessage.conversationId);
        intent.putExtra("SUBJECT", chatMessage.subject);
        intent.putExtra("MESSAGE_ID", chatMessage.messageId);

        return intent;
    }

    /**
     * The cleanup runs on a new thread so file deletion does not block the caller.
     */
    public void removeDecryptedAttachmentsFromPreviousSessionInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                removeDecryptedAttachmentsFromPreviousSession();
            }
        }).start();
    }

    /**
     * Deletes each decrypted copy still on disk and clears its decryptedPath. A path whose file is
     * already gone is cleared too. One that fails to delete keeps its path for the next run, and
     * an exception skips just that attachment.
     */
    private void removeDecryptedAttachmentsFromPreviousSession() {
        List<ChatMessageAttachment> attachments = ChatMessageAttachmentDAO.getAttachmentsWithDecryptedPath();
        for(ChatMessageAttachment attachment: attachments) {
            try {
                File file = new File(attachment.decryptedPath);
                boolean failed = file.exists();
                if(failed) {
                    Log.e(TAG, "Deleting decrypted attachment: "+attachment.decryptedPath);
                    failed = !file.delete();
                }
                if(!failed) {
                    attachment.decryptedPath = null;
                    ChatMessageAttachmentDAO.updateAttachment(attachment);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Extras are copied here and the work is posted to the service handler, so statuses are
     * processed in order on that thread. An empty callId is ignored.
     */
    private void handleSipStatusChanged(Intent intent) {
        final String callId = intent.getStringExtra("callId");
        if (TextUtils.isEmpty(callId)) return;

        final int status = intent.getIntExtra("status", 0);
        final String deliveredToQliqId = intent.getStringExtra("deliveredToQliqId");
        final int deliveredRecipientCount = intent.getIntExtra("deliveredToCount", 0);
        final int totalRecipientCount = intent.getIntExtra("totalRecipientCount", 0);
        final int deliveredAt = intent.getIntExtra("deliveredAt", 0);

        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    onPendingMessageStatusChanged(callId, status, deliveredToQliqId, deliveredRecipientCount, totalRecipientCount, deliveredAt);
                } catch (Throwable e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    /**
     * Copies the recipient-status extras and posts onMessageRecipientStatusNotify to the service
     * handler.
     */
    private void handleSipRecipientStatus(Intent intent) {
        final String callId = intent.getStringExtra("callId");
        final int status = intent.getIntExtra("status", 0);
        final String statusTextFromServer = intent.getStringExtra("statusText");
        final String recipientQliqId = intent.getStringExtra("recipientQliqId");
        final int serverSentAt = intent.getIntExtra("serverSentAt", 0);
        final int totalRecipientCount = intent.getIntExtra("totalRecipientCount", 0);
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageRecipientStatusNotify(callId, recipientQliqId, status, statusTextFromServer,
                            serverSentAt, totalRecipientCount);
                } catch (Throwable e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    /**
     * One handler for opened, acked, deleted and recalled notices. They share the same extras,
     * openedByQliqId, the counts and openedAt, and the action read at post time selects the
     * method.
     */
    private void handleSipMessageChanged(Intent intent) {
        final String callId = intent.getStringExtra("callId");
        final String openedByQliqId = intent.getStringExtra("openedByQliqId");
        final int openedRecipientCount = intent.getIntExtra("openedRecipientCount", 0);
        final int totalRecipientCount = intent.getIntExtra("totalRecipientCount", 0);
        final int openedAt = intent.getIntExtra("openedAt", 0);

        final String action = intent.getAction();
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                if ("com.bravilin.sip.service.ACTION_SIP_MESSAGE_OPENED".equals(action)) {
                    onMessageOpened(callId, openedByQliqId, openedRecipientCount, totalRecipientCount, openedAt);
                } else if ("com.bravilin.sip.service.ACTION_SIP_MESSAGE_ACKED".equals(action)) {
                    onMessageAcked(callId, openedByQliqId, openedRecipientCount, totalRecipientCount, openedAt);
                } else if ("com.bravilin.sip.service.ACTION_SIP_MESSAGE_DELETED".equals(action)) {
                    onMessageDeleted(callId);
                } else if ("com.bravilin.sip.service.ACTION_SIP_MESSAGE_RECALLED".equals(action)) {
                    onMessageRecalled(callId, openedByQliqId, openedAt);
                }
            }
        });
    }

    /**
     * Logs a per-recipient status with the server's text; statuses about the own id are ignored.
     * serverSentAt 0 becomes now in seconds. With a single recipient the status also becomes the
     * message's delivery status and is broadcast.
     */
    private void onMessageRecipientStatusNotify(String callId, String qliqId, int status, String statusTextFromServer, int serverSentAt, int recipientCount) {
        ChatMessage chatMessage = ChatMessageDAO.getMessageWithUuid(callId);
        if(chatMessage != null && !TextUtils.equals(qliqId, QliqUserDAO.getMyUser().qliqId)) {
            if (serverSentAt == 0) {
                serverSentAt = (int) (System.currentTimeMillis() / 1000);
            }

            MessageStatusLog statusLog = new MessageStatusLog();
            statusLog.messageId = chatMessage.messageId;
            statusLog.msgTimestamp = new UnixTimestamp(serverSentAt);
            statusLog.status = status;
            statusLog.statusTextFromServer = statusTextFromServer;
            statusLog.qliqId = qliqId;
            MessageStatusLogDAO.saveMessageStatusLog(statusLog);
            if(recipientCount == 1) {
                chatMessage.setDeliveryStatus(status);
                chatMessage.statusTextFromServer = statusTextFromServer;
                ChatMessageDAO.saveMessage(chatMessage);
                broadcastChatMessageStatusChanged(chatMessage);
            }
        }
    }

    /**
     * Runs after the SIP service finishes downloading messages. In battery saving mode with the
     * app in the background it unregisters. Otherwise it posts the next resend and starts a
     * qliqStor push when at least one whole day passed since the last one. Example: 36 hours give
     * diffDays 1 and a push, while 23 hours give 0. The first call after start always pushes,
     * since the last time starts at 0.
     */
    private void handleMessageDumpFinished(boolean error) {
        boolean shouldDisconnect =
                UserNotifications.isBatterySavingModeEnabled(mContext) && !Session.getInstance().isRunningInForeground();
        if (shouldDisconnect) {
            mSip.setRegistered(false, false);
        } else {
            mServiceHandler.post(mResendOneMessage);

            long currentTime = System.currentTimeMillis();
            long diffDays = (currentTime - mLastQliqStorPushTime) / 1000 / 3600 / 24;
            if (diffDays > 0) {
                mLastQliqStorPushTime = currentTime;
                mQliqStorPusher.startPushing();
            }
        }
    }

    /**
     * Every registration change resets the first-message flag and cancels a pending no-connection
     * sound. Losing registration in non-GCM mode schedules that sound 2 minutes later (1000*60*2 =
     * 120000 ms), so it plays only if no new registration event cancels it first.
     */
    private void handleSipRegistration(boolean registered) {
        if(!registered) {
            mWasRegInfoReceived = false;
        }
        mWasRegistered = registered;
        mDidReceiveMessageAfterRegistration = false;
        mServiceHandler.removeCallbacks(mNoConnectionRunnable);

        Log.i(TAG, "Registration changed: "+registered);

        if(!registered && UserNotifications.isNonGcmMode(mContext)) {
            // If GCM is not used make a high priority sound at a delay.
            Log.i(TAG, "Scheduled mNoConnectionRunnable");
            mServiceHandler.postDelayed(mNoConnectionRunnable, 1000 * 60 * 2);
        }
    }

    /**
     * Opened by my own qliq id: a message still unread (readAt 0 or 1) is marked read locally
     * without an opened notice. For others, repeated counts are ignored. When all recipients have
     * opened it, the status becomes EXTRA_STATUS_READ with their read time.
     */
    private void onMessageOpened(String callId, String qliqId, int openedRecipientCount, int totalRecipientCount, int openedAt) {
        ChatMessage chatMessage = ChatMessageDAO.getMessageWithUuid(callId);
        if(chatMessage != null) {
            if (TextUtils.equals(qliqId, QliqUserDAO.getMyUser().qliqId)) {

                if (chatMessage.readAt.getUnixTimestamp() == 0 || chatMessage.readAt.getUnixTimestamp() == 1) {
                    chatMessage.isOpenedSent = true;
                    ChatMessageDAO.saveMessage(chatMessage);
                    saveMessageAsRead(chatMessage);
                }
            } else {
                // A repeated notice with the same opened count changes nothing and writes no log.
                if(chatMessage.openedRecipientCount == openedRecipientCount)
                    return;

                chatMessage.openedRecipientCount = openedRecipientCount;
                chatMessage.totalRecipientCount = totalRecipientCount;

                // Example: with 3 of 3 opened, the status becomes EXTRA_STATUS_READ with readAt =
                // openedAt; 2 of 3 only updates the counts.
                if(chatMessage.openedRecipientCount == chatMessage.totalRecipientCount &&
                        chatMessage.totalRecipientCount > 0 && chatMessage.getDeliveryStatus() != ChatMessage.EXTRA_STATUS_READ) {
                    chatMessage.setDeliveryStatus(ChatMessage.EXTRA_STATUS_READ);
                    chatMessage.readAt = new UnixTimestamp(openedAt);
                }

                // The row is saved and logged even before everyone has opened it, so partial
                // progress is kept.
                ChatMessageDAO.saveMessage(chatMessage);

                MessageStatusLog statusLog = new MessageStatusLog();
                statusLog.messageId = chatMessage.messageId;
                statusLog.msgTimestamp = new UnixTimestamp(openedAt);
                statusLog.status = MessageStatusLog.READ_STATUS;
                statusLog.qliqId = qliqId;
                MessageStatusLogDAO.saveMessageStatusLog(statusLog);

                broadcastChatMessageStatusChanged(chatMessage);

                if(!qliqStorNotifyImplementation) {
                    mQliqStorPusher.setMessageUnpushedToAllQliqStors(chatMessage);
                    if(chatMessage.openedRecipientCount == chatMessage.totalRecipientCount &&
                            chatMessage.totalRecipientCount > 0)
                        mQliqStorPusher.startPushing();
                }
            }
        }
    }

    /**
     * Handles an ack notice for a message that required one; an "ac-" prefix is stripped to get
     * the message uuid. For the own id, both ack times take ackedAt and ACK_PENDING is logged. For
     * others, a repeated count is ignored; otherwise the counts and an ACK_RECEIVED log are stored
     * and the ack sound plays. Once all recipients have acked, ackReceivedAt is set, with an extra
     * summary log for groups.
     */
    private void onMessageAcked(String callId, String qliqId, int ackedRecipientCount, int totalRecipientCount, int ackedAt) {
        Log.i(TAG, "onMessageAcked: " + callId +", ackedByQliqId=" + qliqId);

        if (callId.startsWith("ac-")) {
            callId = callId.substring("ac-".length());
        }

        ChatMessage chatMessage = ChatMessageDAO.getMessageWithUuid(callId);

        if (chatMessage != null && chatMessage.ackRequired) {
            if (TextUtils.equals(qliqId, QliqUserDAO.getMyUser().qliqId)) {
                // Both ack times take the notice's time.
                chatMessage.ackSentAt = chatMessage.ackSentToServerAt = new UnixTimestamp(ackedAt);
                MessageStatusLog statusLog = new MessageStatusLog();
                statusLog.messageId = chatMessage.messageId;
                statusLog.msgTimestamp = chatMessage.ackSentAt;
                statusLog.status = MessageStatusLog.ACK_PENDING_STATUS;
                MessageStatusLogDAO.saveMessageStatusLog(statusLog);
            } else {
                if(chatMessage.ackedRecipientCount == ackedRecipientCount)
                    return;

                chatMessage.ackedRecipientCount = ackedRecipientCount;
                chatMessage.totalRecipientCount = totalRecipientCount;

                MessageStatusLog statusLog = new MessageStatusLog();
                statusLog.messageId = chatMessage.messageId;
                statusLog.msgTimestamp = new UnixTimestamp((long) ackedAt);
                statusLog.status = MessageStatusLog.ACK_RECEIVED_STATUS;
                statusLog.qliqId = qliqId;
                MessageStatusLogDAO.saveMessageStatusLog(statusLog);

                if(chatMessage.ackedRecipientCount == chatMessage.totalRecipientCount &&
                        chatMessage.totalRecipientCount > 0) {
                    chatMessage.ackReceivedAt = new UnixTimestamp((long) ackedAt);
                    chatMessage.metadata.setRevisionDirty(true);

                    if(chatMessage.totalRecipientCount > 1) {
                        statusLog.qliqId = null;
                        MessageStatusLogDAO.saveMessageStatusLog(statusLog);
                    }
                }

                // The ack sound plays on every new ack count from others, without a presence
                // check.
                SoundSetting setting = SoundSettingsDAO.getSoundSetting(UserNotifications.SoundEvent.ACK);
                SoundNotificationProfile profile = setting.getProfile();
                UserNotifications.playSoundNotification(mContext, profile);
            }

            ChatMessageDAO.saveMessage(chatMessage);

            broadcastChatAckReceived(chatMessage);
        }
    }

    /**
     * Applies a delete notice once. Attachments and their files are removed and the message
     * becomes DELETED_AND_SENT. A conversation left with no latest message is marked deleted and
     * announced.
     */
    private void onMessageDeleted(String callId) {
        Log.i(TAG, "Deleted status notification for message: " + callId);
        ChatMessage chatMessage = ChatMessageDAO.getMessageWithUuid(callId);
        if (chatMessage != null) {
            if (chatMessage.deletedStatus != ChatMessage.DeletedStatus.DELETED_AND_SENT) {
                chatMessage.deletedStatus = ChatMessage.DeletedStatus.DELETED_AND_SENT;

                deleteAttachmentsOfMessageId(chatMessage.messageId);
                chatMessage.clearAttachments();
                ChatMessageDAO.saveMessage(chatMessage);

                Conversation conversation = ConversationDAO.getConversationWithId(chatMessage.conversationId);
                if (conversation != null && !conversation.deleted) {
                    ChatMessage last = ChatMessageDAO.getLatestMsg(chatMessage.conversationId);
                    if(last == null) {
                        conversation.deleted = true;
                        ConversationDAO.updateConversation(conversation);
                        broadcastConversationRemoved(conversation.conversationId);
                    }
                }
                broadcastChatMessageStatusChanged(chatMessage);
            }
        } else {
            Log.e(TAG, "Cannot find message with uuid: "+callId);
        }
    }

    /**
     * Applied once, with log RECALLED_STATUS. A recall by someone else replaces the text, drops the ack
     * requirement, resets priority and removes attachments. My own recall only updates the flag.
     */
    private void onMessageRecalled(String callId, String qliqId, int recalledAt) {
        Log.i(TAG, "Recalled status notification for message: " + callId);
        ChatMessage chatMessage = ChatMessageDAO.getMessageWithUuid(callId);
        if (chatMessage != null) {
            if (chatMessage.recalledStatus != ChatMessage.RecalledStatus.RECALLED_AND_SENT) {
                chatMessage.recalledStatus = ChatMessage.RecalledStatus.RECALLED_AND_SENT;

                MessageStatusLog statusLog = new MessageStatusLog();
                statusLog.messageId = chatMessage.messageId;
                statusLog.msgTimestamp = new UnixTimestamp(recalledAt);
                statusLog.status = MessageStatusLog.RECALLED_STATUS;
                // Recalls by others replace the content. A recall by the own user keeps text and
                // attachments, and its log has no qliqId.
                if(!TextUtils.equals(QliqUserDAO.getMyUser().qliqId, qliqId)) {
                    statusLog.qliqId = qliqId;
                    chatMessage.message = "Message recalled by Sender";
                    chatMessage.ackRequired = false;
                    chatMessage.priority = ChatMessage.Priority.NORMAL;

                    deleteAttachmentsOfMessageId(chatMessage.messageId);
                    chatMessage.clearAttachments();
                }
                ChatMessageDAO.saveMessage(chatMessage);
                MessageStatusLogDAO.saveMessageStatusLog(statusLog);

                broadcastChatMessageStatusChanged(chatMessage);

                // Broadcast message recalled
                Intent intent = new Intent(ACTION_CHAT_MESSAGE_RECALLED);
                intent.putExtra("uuid", chatMessage.metadata.uuid);
                intent.putExtra("id", Long.toString(chatMessage.conversationId));
                QliqApplication.sendLocalBroadcast(intent);
            }
        } else {
            Log.e(TAG, "Cannot find message with uuid: "+callId);
        }
    }

    /**
     * Erases all local chat data: messages, logs, conversations, attachments, media files and
     * encrypted SIP messages, then the entries directly inside the user's attachments folder. It
     * also resets the last network login time and sets wipe_device_splash_screen.
     */
    public static void wipeData(String userId, Context context) {
        QliqPreferences.setLastLoginNetworkTime(0);
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("wipe_device_splash_screen", true)
                .apply();

        ChatMessageDAO.deleteAll();
        MessageStatusLogDAO.deleteAll();
        ConversationDAO.deleteAll();
        ChatMessageAttachmentDAO.deleteAll();
        MediaFilesDAO.deleteAll();
        EncryptedSipMessageDAO.deleteAll();

        String attachmentsDir = getAttachmentsDirectory(userId, context);
        File file = new File(attachmentsDir);
        for (File f: file.listFiles()) {
            f.delete();
        }
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    public SipService getSipService() {
        return mSip;
    }

    /**
     * Blocks until the lock is free. It is not reentrant, so a thread already holding it that
     * calls this again waits until some other thread releases it.
     */
    public void lockConversations() throws InterruptedException {
        lockConversation.take();
    }

    /**
     * Must pair with an earlier lockConversations; with nothing taken, release waits until a take
     * happens.
     */
    public void unlockConversations() throws InterruptedException  {
        lockConversation.release();
    }

    /**
     * Daily job. Under the conversation lock it refreshes conversations with missing contacts and
     * deletes expired messages, and deleteOldMessages reschedules it.
     */
    private class DeleteOldMessagesRunnable implements Runnable {
        @Override
        public void run() {
            try {
                lockConversations();
                try {
                    fixConversationsWithMissingContacts();
                    deleteOldMessages();
                } finally {
                    unlockConversations();
                }

            } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
            }
        }
    }
    /**
     * 24 * 60 * 60 = 86400 seconds, posted below as 86400000 ms.
     */
    static final private int DELETE_OLD_MESSAGES_INTERVAL_SECONDS = 24 * 60 * 60;
    /**
     * Removes data older than now minus the retention period inside one database transaction, then
     * posts the next run a day later. Retention of 0 or less returns before scheduling, so no
     * further run is posted from here. synchronized keeps two calls from overlapping.
     */
    public synchronized void deleteOldMessages() {
        if (mMessageRetentionPeriod <= 0) {
            return;
        }

        long nowTimeInMiliSeconds = System.currentTimeMillis();
        Timestamp currentTimeStamp = new Timestamp(nowTimeInMiliSeconds);
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(currentTimeStamp.getTime());
        currentCalendar.add(Calendar.SECOND, -mMessageRetentionPeriod);

        Timestamp lastAllowedTimeStamp = new Timestamp(currentCalendar.getTime().getTime());
        UnixTimestamp lastAllowedUnixTimeStamp = new UnixTimestamp(lastAllowedTimeStamp);

        IDbAdapter db = null;

        try {
            db = DbUtil.getWritableDatabase();
            db.beginTransaction();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean deleteMedia = prefs.getBoolean("DeleteMediaUponExpiryKey", true);

            // DeleteMediaUponExpiryKey defaults to true; when it is false, expired media rows are
            // kept.
            if (deleteMedia) {
                MediaFilesDAO.deleteMediaFilesOlderThan(lastAllowedUnixTimeStamp.getUnixTimestamp());
            }

            EncryptedSipMessageDAO.deleteOlderThen(lastAllowedUnixTimeStamp);
            ReceivedPushNotificationDao.deleteOlderThen(lastAllowedUnixTimeStamp.getUnixTimestamp());

            // Old messages that are not dirty are deleted outright with their attachments, logs
            // and qliqStor status rows. Old dirty ones are only marked deleted further down.
            List<Long> oldAndNotDirtyMessageIds = ChatMessageDAO.getMessageIdsOlderThenAndNotDirty(lastAllowedUnixTimeStamp);
            for (Long messageId : oldAndNotDirtyMessageIds) {
                deleteAttachmentsOfMessageId(messageId);
                MessageStatusLogDAO.delete(messageId);
                MessageQliqStorStatusDao.deleteRowsForMessageId(messageId);
                ChatMessageDAO.delete(messageId);
            }

            // Conversations that have no message left are deleted from the database and announced.
            List<Conversation> oldConversations = ConversationDAO.getConversationsWithoutMessages();
            for (Conversation conversation : oldConversations) {
                ConversationDAO.deleteFromDb(conversation);
                broadcastConversationRemoved(conversation.conversationId);
            }

            ChatMessageDAO.markAsDeletedMessagesOlderThenAndDirty(lastAllowedUnixTimeStamp);


            // Conversations left with only deleted messages are removed and announced.
            List<Conversation> emptyConversations = ConversationDAO.getConversationsWithOnlyDeletedMessages();
            ConversationDAO.deleteConversations(emptyConversations);
            for (Conversation conversation : emptyConversations) {
                broadcastConversationRemoved(conversation.conversationId);
            }

            // Without this call endTransaction rolls back everything above, which is what happens
            // when an exception propagates.
            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }

        Log.v(TAG, "Scheduling next deleting of old messages in "+ DELETE_OLD_MESSAGES_INTERVAL_SECONDS + " seconds");
        // removeCallbacks first keeps only one pending run.
        mServiceHandler.removeCallbacks(mDeleteOldMessagesRunnable);
        mServiceHandler.postDelayed(mDeleteOldMessagesRunnable, DELETE_OLD_MESSAGES_INTERVAL_SECONDS*1000);
    }

    /**
     * Deletes each attachment's decrypted file, encrypted file and media file, then the media row
     * and the attachment row. Missing files are skipped.
     */
    private void deleteAttachmentsOfMessageId(Long messageId) {
        List<ChatMessageAttachment> attachments = ChatMessageAttachmentDAO.getAttachmentsForMessageId(messageId);
        for(ChatMessageAttachment attachment: attachments) {
            if(attachment.decryptedPath != null) {
                deleteFile(attachment.decryptedPath);
            }
            if(attachment.encryptedPath != null) {
                deleteFile(attachment.encryptedPath);
            }
            if (attachment.mediaFile != null) {
                if(attachment.mediaFile.filePath != null) {
                    deleteFile(attachment.mediaFile.filePath);
                }
                MediaFilesDAO.delete(attachment.mediaFile);
            }
            ChatMessageAttachmentDAO.delete(attachment);
        }
    }

    /**
     * Returns false both when the file is missing and when deletion fails.
     */
    private static boolean deleteFile(String path) {
        File file = new File(path);
        return file.exists() ? file.delete() : false;
    }

    /**
     * Keeps only the last path element and treats backslashes as separators: "C:\dir\a.jpg" gives
     * "a.jpg", "../x/b.png" gives "b.png", and null becomes "null".
     */
    private static String attachmentBaseName(String fileName) {
        String name = String.valueOf(fileName).replace('\\', '/');
        return new File(name).getName();
    }

    /**
     * The id is sent as a string.
     */
    private void broadcastConversationRemoved(int conversationId) {
        Intent intent = new Intent(ACTION_CONVERSATION_REMOVED);
        intent.putExtra("id", Long.toString(conversationId));
        QliqApplication.sendLocalBroadcast(intent);
    }

    /**
     * Builds a participants-changed EVENT message in the multiparty conversation and sends it like
     * a normal message. The body is escaped to ASCII. recipients is null, and sendMessage reads it
     * only when the conversation has no SIP contact. A received broadcast lets the UI show the
     * event in the chat.
     */
    public void sendParticipantsChangedEventMessage(String qliqId,
                                                    String subject,
                                                    List<String> addedParticipants,
                                                    List<String> removedParticipants,
                                                    String newModeratorUuid,
                                                    String percentComplete){
        MultiParty multiParty = MultiPartyDAO.getMultiParty(qliqId);
        long conversationId = ConversationDAO.getConversationId(qliqId, subject);

        String msgBody = ChatEventHelper.formatParticipantsChangedEvent(addedParticipants, removedParticipants,
                newModeratorUuid, percentComplete);
        msgBody = escapeUnicode(msgBody);

        // createMessage lists the message as in flight and saves it before sendMessage runs.
        ChatMessage chatMessage = createMessage(QliqUserDAO.getMyUser().qliqId, multiParty, subject, msgBody, false,
                ChatMessage.Priority.NORMAL, ChatMessage.Type.EVENT, null, null,
                BroadcastType.NotBroadcastType, null, conversationId, null);
        if (chatMessage != null) {
            chatMessage = sendMessage(chatMessage, conversationId, subject, null, false, null, false, 0L);
        }

        if (chatMessage != null) {
            broadcastChatMessageReceived(chatMessage.metadata.uuid, chatMessage.conversationUuid);
        }
    }

    /**
     * No notice is sent for a message already marked opened or sent by this user. Otherwise SIP
     * sends it to the sender with the stored server context.
     */
    public void sendOpenedStatus(ChatMessage message) {
        if(message.isOpenedSent || message.isSentByUser())
            return;
        mSip.sendOpenedStatus(message.fromUserId, message.metadata.uuid, message.serverContext, this);
    }

    /**
     * The local delete happens first: attachments are removed, DELETED_AND_NOT_SENT is saved and
     * an empty conversation is marked deleted. The notice then goes out with the message uuid, and
     * own messages are sent without server context. A later 220 sets DELETED_AND_SENT, and calls
     * after that do nothing.
     */
    public void sendDeletedStatus(ChatMessage message) {
        if(message.deletedStatus != ChatMessage.DeletedStatus.DELETED_AND_SENT) {
            message.deletedStatus = ChatMessage.DeletedStatus.DELETED_AND_NOT_SENT;
            deleteAttachmentsOfMessageId(message.messageId);
            message.clearAttachments();
            ChatMessageDAO.saveMessage(message);

            broadcastChatMessageStatusChanged(message);

            Conversation conversation = ConversationDAO.getConversationWithId(message.conversationId);
            if (conversation != null && !conversation.deleted) {
                ChatMessage last = ChatMessageDAO.getLatestMsg(message.conversationId);
                if(last == null) {
                    conversation.deleted = true;
                    ConversationDAO.updateConversation(conversation);
                    broadcastConversationRemoved(conversation.conversationId);
                }
            }

            broadcastChatMessageStatusChanged(message);

            String serverContext = message.serverContext;
            if(message.isSentByUser())
                serverContext = null;
            mSip.sendDeletedStatus(message.metadata.uuid, serverContext, this);
        }
    }

    /**
     * The NOT_SENT state and log RECALLED_STATUS are written only on the first call, and retries
     * just resend the notice.
     */
    public void sendRecalledStatus(ChatMessage message) {
        if(message.recalledStatus != ChatMessage.RecalledStatus.RECALLED_AND_SENT) {
            if(message.recalledStatus != ChatMessage.RecalledStatus.RECALLED_AND_NOT_SENT) {
                message.recalledStatus = ChatMessage.RecalledStatus.RECALLED_AND_NOT_SENT;
                ChatMessageDAO.saveMessage(message);

                broadcastChatMessageStatusChanged(message);

                MessageStatusLog statusLog = new MessageStatusLog();
                statusLog.messageId = message.messageId;
                statusLog.msgTimestamp = message.timestamp;
                statusLog.status = MessageStatusLog.RECALLED_STATUS;
                MessageStatusLogDAO.saveMessageStatusLog(statusLog);
            }
            // The notice goes to the recipient with the qliqStor ids joined by semicolons; null
            // users are skipped.
            String qliqStorQliqId = "";
            if(mQliqStorPusher != null) {
                Set<QliqUser> qliqStors = mQliqStorPusher.qliqStorsForMessage(message);
                if (qliqStors != null) {
                    for(QliqUser user: qliqStors) {
                       if(user != null) {
                               qliqStorQliqId += user.qliqId + ";";
                       }
                    }
                }
            }

            mSip.sendRecalledStatus(message.toUserId, message.metadata.uuid, message.serverContext, qliqStorQliqId, this);
        }
    }

    /**
     * Asks the contact helper about each conversation whose contact is missing, with MULTIPARTY as
     * the probable type. No listener is passed, so results are not reported back here.
     */
    public void fixConversationsWithMissingContacts() {
        List<Conversation> conversations = ConversationDAO.getConversationsWithMissingContacts();
        for(Conversation conversation: conversations) {
            mGetAnySipContactHelper.getContact(conversation.contactQliqId, GetAnySipContactOrPrivateKeyHelper.ProbableContactType.MULTIPARTY, null, null, null);
        }
    }

    /**
     * Statuses treated as final for a recipient, as handled by processPermanentErrorMessageStatus;
     * messages with these statuses are also excluded from resending.
     */
    private static HashSet<Integer> mPermanentFailureStatusSet = new HashSet<>();

    /**
     * Posted after successes and after message downloads. Any Throwable is caught, so a failing
     * resend does not propagate out of the handler post.
     */
    private Runnable mResendOneMessage = new Runnable() {
        @Override
        public void run() {
            try {
                resendOneUndeliveredMessage();
            } catch (Throwable e){
                Log.e(TAG, e.toString());
            }
        }
    };

    static {
        mPermanentFailureStatusSet.add(404);
        mPermanentFailureStatusSet.add(ChatMessage.EXTRA_STATUS_NOT_CONTACT);
        mPermanentFailureStatusSet.add(ChatMessage.EXTRA_STATUS_NOT_MEMBER_OF_GROUP);
        mPermanentFailureStatusSet.add(ChatMessage.EXTRA_STATUS_PUBLIC_KEY_NOT_SET);
        mPermanentFailureStatusSet.add(ChatMessage.EXTRA_STATUS_TOO_MANY_RETRIES);
    }

    /**
     * Plays the no-connection sound if the service is still running when the delayed post fires.
     */
    private Runnable mNoConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (Session.getInstance().isServiceRunning()) {
                    UserNotifications.playSoundNoConnection(mContext);
                }
            } catch (Throwable e){
                Log.e(TAG, e.toString());
            }
        }
    };

    public static String escapeUnicode(String input) {
        StringBuilder b = new StringBuilder(input.length() * 6);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (31 < c && c < 128)
                b.append(c);
            else {
                b.append("\\u");

                String hex = Integer.toHexString(c);
                // Pads to four digits; "e9" needs two zeros.
                int zeroCount = 4 - hex.length();

                for (int j = 0; j < zeroCount; j++)
                    b.append('0');

                b.append(hex);
            }
        }
        return b.toString();
    }

    /**
     * Routes SIP service broadcasts by action to the handlers above. Any Throwable is caught and
     * logged.
     */
    private class SipBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                try {
                    Log.i(Sip.TAG, "SipBroadcastReceiver receive " + intent.getAction() + "; extras: " + intent.getExtras().toString());
                    if ("com.bravilin.sip.service.PENDING_MESSAGE_STATUS_CHANGED".equals(intent.getAction())) {
                        handleSipStatusChanged(intent);
                    } else if ("com.bravilin.sip.service.ACTION_SIP_RECIPIENT_STATUS".equals(intent.getAction())) {
                        handleSipRecipientStatus(intent);
                    } else if ("com.bravilin.sip.service.ACTION_SIP_MESSAGE_OPENED".equals(intent.getAction()) ||
                            "com.bravilin.sip.service.ACTION_SIP_MESSAGE_ACKED".equals(intent.getAction()) ||
                            "com.bravilin.sip.service.ACTION_SIP_MESSAGE_DELETED".equals(intent.getAction())||
                            "com.bravilin.sip.service.ACTION_SIP_MESSAGE_RECALLED".equals(intent.getAction())){
                        handleSipMessageChanged(intent);
                    } else if ("com.bravilin.sip.service.REGISTRATION_CHANGED".equals(intent.getAction())) {
                        boolean registered = intent.getBooleanExtra("registered", false);
                        intent.getIntExtra("status", 0);
                        Log.v(TAG, "Registration changed: "+registered);
                        handleSipRegistration(registered);
                    } else if ("com.bravilin.sip.service.ACTION_SIP_REGINFO_RECEIVED".equals(intent.getAction())) {
                        // Registration info also counts as being registered, which resets the
                        // first-message flag again.
                        mWasRegInfoReceived = true;
                        handleSipRegistration(true);
                    } else if ("com.bravilin.sip.service.ACTION_SIP_MESSAGES_DOWNLOADED".equals(intent.getAction())) {
                        boolean error = intent.getBooleanExtra("error", false);
                        handleMessageDumpFinished(error);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Counting semaphore capped at bound. take waits while the count equals the bound, and release
     * waits while the count is zero. With bound 1 it acts as a mutex that any thread may release.
     */
    class BoundedSemaphore {
        private int signals = 0;
        private int bound = 0;
        public BoundedSemaphore(int upperBound){
            this.bound = upperBound;
        }
        public synchronized void take() throws InterruptedException{
            while(this.signals == bound) wait();
            this.signals++;
            this.notify();
        }
        public synchronized void release() throws InterruptedException{
            while(this.signals == 0) wait();
            this.signals--;
            this.notify();
        }
    }
}
