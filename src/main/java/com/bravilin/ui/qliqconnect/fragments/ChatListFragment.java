/*
 * Shows one conversation's messages in a reverse-ordered RecyclerView, sends new, resent and
 * forwarded messages on a background task, and keeps the rows current from local broadcasts.
 * onCreateView finds the views. onActivityCreated then loads mConversation from the saved state or
 * the arguments, builds the adapter, either starts a send or loads the first page, and registers
 * the receivers that onDestroy unregisters. mConversation is shared by the UI thread and
 * SendMessageTask: a task creates it under a lock on the fragment when it is still null. A long
 * press opens a contextual action mode whose menu items act on the adapter's selected messages.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.content.ClipboardManager;
import com.bravilin.models.qliqconnect.BroadcastType;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.models.qliqconnect.Conversation;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.models.qliqconnect.MetaData;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.qliqconnect.QuickMessage;
import com.bravilin.models.qliqconnect.SoundNotificationProfile;
import com.bravilin.models.qliqconnect.SoundSetting;
import com.bravilin.models.sip.SipContact;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.services.db.MediaFilesDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.db.QuickMessageDAO;
import com.bravilin.services.db.SoundSettingsDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.services.web.SendMessageToNonqliqUserService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.qliqconnect.ChatActivity;
import com.bravilin.ui.qliqconnect.MessageDetailsActivity;
import com.bravilin.ui.qliqconnect.adapters.ChatListAdapter;
import com.bravilin.utils.BaseActivityUtils;
import com.bravilin.utils.DiskUtils;
import com.bravilin.utils.FileUtils;
import com.bravilin.utils.Helper;
import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.SipContactHelper;
import com.bravilin.utils.UIUtils;
import com.bravilin.utils.UriPathUtils;
import com.bravilin.utils.UserNotifications;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ChatListFragment extends Fragment {

    private final static String TAG = "ChatListFragment";
    private SwipeRefreshLayout mPullToRefreshLayout;

    private ChatListAdapter mListAdapter;
    private ActionMode mActionMode;

    /**
     * One callback instance is reused for every action mode started by a long press.
     */
    private final ActionModeCallback actionModeCallback = new ActionModeCallback();
    private final ChatListAdapter.ItemClickListener selectionClickListener = new ChatListFragmentItemClickListener();
    /**
     * Number of messages fetched per page by updateChat; pageOffset is recomputed on each load, so
     * its stored value only reflects the last request.
     */
    private static final int pageSize = 10;
    private int pageOffset = 0;
    /**
     * The same key holds the conversation id (a long) in both the fragment arguments and the saved
     * instance state.
     */
    private static final String ARGUMENTS_CONVERSATION_ID = "conversationId";

    /**
     * Null until it is loaded by id or created by the first SendMessageTask. Broadcast handlers
     * read it on the main thread, and a send task may assign it from a worker thread.
     */
    private Conversation mConversation;

    private RecyclerView mRecyclerView;
    /**
     * When true, the next send result reloads the whole chat instead of appending one row.
     * onPostExecute resets it to false after that reload.
     */
    private boolean mIsForwardedMsg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.chat_list, container, false);

        mPullToRefreshLayout = v.findViewById(R.id.ptr_layout);
        mRecyclerView = v.findViewById(R.id.feed_list);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An early return skips all setup, so mListAdapter stays null and later updateChat calls
        // return at once.
        if (getActivity().isFinishing()) return;
        // Saved state wins over the arguments so a recreated fragment reopens the same
        // conversation; both bundles use the same key.
        initMembersFromBundle(savedInstanceState == null ? getArguments() : savedInstanceState);

        // Set a listener to be invoked when the list should be refreshed.
        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // false loads the next, older page, whose offset is the number of rows already
                // shown.
                updateChat(false);
            }
        });

        mPullToRefreshLayout.setColorSchemeResources(R.color.color_main_button);

        initListView();

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // With this extra set, the activity's send path runs instead of the initial page load.
            // The extra is removed afterwards so a recreated activity does not send again.
            boolean sendPressed = intent.getBooleanExtra("SENDPRESSED", false);
            if (sendPressed) {
                Log.i(TAG, "onSendPressed from intent parameters");
                ((ChatActivity) getActivity()).onSendPressed(null);
            } else
                updateChat(true);

            intent.removeExtra("SENDPRESSED");
        }

        // Receivers are registered last because their handlers dereference mListAdapter, which
        // initListView has just created.
        registerLocalReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onActivityCreated.
        unregisterLocalReceivers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved. initMembersFromBundle reloads the full conversation from the
        // database on restore.
        if (mConversation != null)
            outState.putLong(ARGUMENTS_CONVERSATION_ID, mConversation.conversationId);
    }

    /**
     * Returns null until onActivityCreated has built the adapter.
     */
    public ChatListAdapter getChatListAdapter() {
        return mListAdapter;
    }

    public Conversation getConversation() {
        return mConversation;
    }

    /**
     * With no conversation, the next SendMessageTask creates a new one from its parameters.
     */
    public void clearConversation() {
        mConversation = null;
    }

    public void setIsForwardedMsg(boolean isForwardedMsg) {
        mIsForwardedMsg = isForwardedMsg;
    }

    /**
     * Load the conversation with the given id
     *
     * @param id conversation id
     */
    public void getConversation(long id) {
        // Replaces the cached conversation with the database row. A missing row leaves
        // mConversation null and only logs the id.
        mConversation = ConversationDAO.getConversationWithId(id);
        if (mConversation == null)
            Log.e(TAG, "cannot find conversation with id " + id);
    }

    /**
     * Send a message in the background
     *
     * @param data message parameters
     */
    public void sendMessage (SendMessageTaskParameter data) {
        Log.i(TAG, "sendMessage");
        // Runs on the thread pool, so sends do not queue behind updateChat's serial AsyncTask and
        // can overlap each other. The synchronized block in doInBackground covers conversation
        // creation.
        new SendMessageTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    protected void initMembersFromBundle(Bundle savedInstanceState) {
        // A null bundle leaves mConversation unchanged.
        if (savedInstanceState == null) return;

        // A missing key yields -1, which is passed on to the DAO lookup like any other id.
        final long conversationId = savedInstanceState.getLong(ARGUMENTS_CONVERSATION_ID, -1);
        if ((getActivity() != null) && getActivity().isFinishing()) return;
        getConversation(conversationId);
    }

    /**
     * Private accessor used by the action-mode code for the same adapter.
     */
    private ChatListAdapter getListAdapter() {
        return mListAdapter;
    }

    protected void initListView() {
        // create the adapter for displaying the chat list
        mListAdapter = new ChatListAdapter(getActivity(), selectionClickListener);

        // reverseLayout is true, so adapter position 0 is drawn at the bottom. That is why
        // scrollToBottom scrolls to 0, and why older pages appended at the end appear above.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        mRecyclerView.setLayoutManager(layoutManager);
        // Row changes never change the RecyclerView's own size, so it skips relayout of its parent
        // on updates.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mListAdapter);
        // With no item animator, the frequent notifyItemChanged calls from status and
        // upload-progress broadcasts redraw rows without change animations.
        mRecyclerView.setItemAnimator(null);
    }

    /**
     * Stops the pull-to-refresh spinner; updateChat calls it after every page load.
     */
    public void onRefreshComplete() {
        mPullToRefreshLayout.setRefreshing(false);
    }

    /**
     * Update the currently opened chat.
     *
     * @param bKillRefresh true to reload from the first page, false to load the next page
     */
    public void updateChat(final boolean bKillRefresh) {
        // Also keeps a detached fragment from starting a database load.
        if (mListAdapter == null || !isAdded()) {
            return;
        }

        // Plain execute() uses AsyncTask's default serial executor, so page loads run one after
        // another.
        new AsyncTask<Void, Void, List<ChatMessage>>() {

            @Override
            protected List<ChatMessage> doInBackground(Void... params) {
                if (mConversation != null) {
                    // Trace: with 20 rows shown and bKillRefresh false the offset is 20 and rows
                    // 20–29 are fetched; with bKillRefresh true the offset is 0. The offset is
                    // taken on the worker thread from the adapter's count at that moment.
                    pageOffset = !bKillRefresh ? mListAdapter.getItemCount() : 0;
                    return ChatMessageDAO.getMessages(mConversation, pageOffset, pageSize);
                } else {
                    pageOffset = 0;
                    return new ArrayList<>();
                }
            }

            @Override
            protected void onPostExecute(List<ChatMessage> messages) {
                try {
                    // The fragment may have been detached while the query ran; any result arriving
                    // then is dropped.
                    if (messages == null || !isAdded() || mListAdapter == null) {
                        return;
                    }

                    // Clearing first makes oldItemsCount 0 on a full reload.
                    if (bKillRefresh)
                        mListAdapter.clear();

                    final int oldItemsCount = mListAdapter.getItemCount();
                    if (messages.size() > 0) {
                        mListAdapter.addItems(messages);
                    }

                    onRefreshComplete();
                    // Trace: a full reload scrolls to 0, the newest row at the bottom. A page load
                    // with 20 old rows and 10 new ones scrolls to position 20, the first older row
                    // just added.
                    scrollToPos(bKillRefresh ? 0 : oldItemsCount);
                } catch (Throwable t) {
                    Log.e(TAG, t.toString());
                }
            }
        }.execute(null, null, null);
    }

    // send a message to scroll the content to the bottom
    public void scrollToBottom() {
        scrollToPos(0);
    }

    // send a message to scroll the content to the specified position
    public void scrollToPos(final int pos) {
        mRecyclerView.post(() -> {
            mRecyclerView.stopScroll();
            mRecyclerView.scrollToPosition(pos);
        });
    }

    /**
     * Maps each attachment to its media-file id, as a string, for the forward intent. An
     * attachment with no usable path, or with no media-file row for that path, shows a toast and
     * is left out, so the list can be shorter than the set. A null or empty set gives an empty
     * list; on an exception the ids collected so far are returned.
     */
    private ArrayList<String> retrieveMediaFilesFromAttachments(HashSet<ChatMessageAttachment> attachments) {
        ArrayList<String> mediafiles = new ArrayList<String>();
        try {
            if (attachments != null && attachments.size() > 0) {
                for (ChatMessageAttachment attach : attachments) {
                    if (attach == null) continue;
                    String relativePath = null;
                    if (attach.encryptedPath != null) {
                        // When the stored path contains the DECRYPTED marker, the path is rebuilt
                        // under the attachments directory from the text starting nine characters
                        // after the marker's start. An empty remainder falls back to the file
                        // name; paths without the marker are used unchanged.
                        if (attach.encryptedPath.contains(MediaUtils.DECRYPTED)) {
                            int index = attach.encryptedPath.indexOf(MediaUtils.DECRYPTED);
                            String s = attach.encryptedPath.substring(index + 9);
                            if (TextUtils.isEmpty(s))
                                relativePath = QliqConnect.getAttachmentsDirectory(getActivity()) + File.separator + attach.fileName;
                            else
                                relativePath = QliqConnect.getAttachmentsDirectory(getActivity()) + File.separator + s;
                        } else {
                            relativePath = attach.encryptedPath;
                        }
                    }
                    if (relativePath != null) {
                        // The media-file table is looked up by the exact path string built above.
                        MediaFile mf = MediaFilesDAO.getMediaFileWithPath(relativePath);
                        if (mf != null) {
                            mediafiles.add(String.valueOf(mf.mediafileId));
                        } else
                            Toast.makeText(getActivity(), getString(R.string.please_download_attachment), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(getActivity(), getString(R.string.please_download_attachment), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Throwable err) {
            Log.e(TAG, "retrieveMediaFilesFromAttachments error: " + err.toString(), err);
        }
        return mediafiles;
    }

    /**
     * SendMessageTaskResult - Data class that contains the result of the send message
     */
    public static class SendMessageTaskResult {
        public static final int RESULT_CODE_OK = 0;
        static final int RESULT_CODE_ERROR = 1;

        public ChatMessage msg;
        public int resultCode;
        public String errorMessage;
        boolean isNewConversation;
        public List<IRecipient> participants;
    }

    /**
     * SendMessageTaskParameter - Data Class for the parameters
     */
    public static class SendMessageTaskParameter {
        public String subject;
        public List<IRecipient> participants;
        public BroadcastType isBroadcast;
        public boolean isPersonalGroup;
        public boolean ackRequired;
        public ChatMessage.Priority priority;
        public String messageText;
        public ChatMessage resendMessage;
        public Uri attachmentURI;
        public String uriMime;
        public long uriDateTaken;
        public boolean deleteUri;
        public String messageUuid;
        public Bitmap thumbnail;
        public String conversationUuid;
    }

    /**
     * SendMessageTask - Background task for sending a message
     */
    protected class SendMessageTask extends AsyncTask<SendMessageTaskParameter, SendMessageTaskResult, SendMessageTaskResult> {
        /**
         * True only when this task created the conversation. It makes onPostExecute reload the
         * chat and titles instead of appending one row.
         */
        private boolean mIsNewConversation = false;
        /**
         * A weak reference keeps a slow send from holding the activity. Only
         * sendMessageToNonQliqContact reads it.
         */
        private WeakReference<Context> mContext;
        /**
         * Stays true unless the sent message ended in EXTRA_STATUS_ATTACHMENT_UPLOAD_FAILED and
         * DiskUtils reports no free space.
         */
        boolean hasFreeSpace = true;

        /*
         *  Initiate SendMessageTask with a Context
         */
        public SendMessageTask(Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        protected SendMessageTaskResult doInBackground(SendMessageTaskParameter... params) {
            SendMessageTaskResult result = new SendMessageTaskResult();

            // Exactly one parameter is accepted; anything else is an immediate error result.
            if (params.length != 1) {
                Log.e(TAG, "SendMessage task can handle only one parameter");
                result.resultCode = SendMessageTaskResult.RESULT_CODE_ERROR;
                return result;
            }

            SendMessageTaskParameter param = params[0];
            // Copied before any early return so that error results also carry the participants.
            result.participants = param.participants;


            final QliqConnect connect;
            // The service may not be running. A missing service or connect object gives an error
            // result with a localized message.
            if (QliqService.getInstance() != null) {
                connect = QliqService.getInstance().getConnect();
            } else {
                Log.e(TAG, "QliqService service is null, cannot send message");
                connect = null;
            }
            if (connect == null) {
                Log.e(TAG, "QliqConnect is null, cannot send message.");
                result.resultCode = SendMessageTaskResult.RESULT_CODE_ERROR;
                result.errorMessage = getString(R.string.no_qliq_connect);
                return result;
            }

            SipContact contact;
            long conversationId;
            ChatMessage newMsg;
            try {

                // Sends run in parallel on the thread pool. Without this lock on the fragment, two
                // tasks could both see a null conversation and each create one. The first task in
                // creates it and marks itself as new; the rest reuse it.
                synchronized (ChatListFragment.this) {
                    if (mConversation == null) {
                        Log.i(TAG, "createConversation");
                        mConversation = connect.createConversation(param.subject, param.participants, param.isBroadcast, param.isPersonalGroup, param.conversationUuid);
                        mIsNewConversation = true;
                    }
                }

                // A resend does not need a new message: it goes straight to the connect object and
                // reports OK with msg left null. A failed creation ends here with an error.
                if (mConversation == null || param.resendMessage != null) {
                    if (param.resendMessage != null) {
                        connect.resendMessage(param.resendMessage);
                        result.resultCode = SendMessageTaskResult.RESULT_CODE_OK;
                    } else {
                        result.resultCode = SendMessageTaskResult.RESULT_CODE_ERROR;
                        result.errorMessage = "Cannot create conversation";
                    }
                    return result;
                }

                final String userId = Helper.getUsername(getActivity());
                contact = mConversation.getSipContact();
                final String messageText = param.messageText;
                final boolean ackRequired = param.ackRequired;
                final String subject = param.subject;
                conversationId = mConversation.conversationId;
                final ChatMessage.Priority priority = param.priority;
                final ChatMessage.Type type = ChatMessage.Type.NORMAL;
                String uri = null;
                try {
                    // The attachment path is taken directly from the URI when it maps to a file;
                    // otherwise FileUtils downloads the content and its local copy is used. Any
                    // exception is logged and leaves uri null.
                    File attachFile = UriPathUtils.getFile(getActivity(), param.attachmentURI);
                    if (attachFile == null) {
                        File downloadedFile = FileUtils.downloadFile(getActivity(), param.attachmentURI);
                        if (downloadedFile != null) {
                            uri = downloadedFile.getAbsolutePath();
                        }
                    } else {
                        uri = attachFile.getAbsolutePath();
                    }
                } catch (Exception err) {
                    Log.e(TAG, "Cannot determine attachment's path from URI: " + param.attachmentURI);
                }
                // This is an error only when an attachment was requested but no local path was
                // found; text-only messages continue with uri null.
                if (param.attachmentURI != null && uri == null) {
                    result.resultCode = SendMessageTaskResult.RESULT_CODE_ERROR;
                    result.errorMessage = "Cannot access attachment file";
                    return result;
                }

                result.msg = null;
                result.isNewConversation = mIsNewConversation;

                // Builds the message object, then takes the connect object's conversation lock.
                // The finally block of the next try releases the lock, so it is held across the
                // optional web call and the SIP send.
                newMsg = connect.createMessage(userId, contact, subject, messageText, ackRequired, priority, type,
                        uri, param.uriMime, param.isBroadcast, param.messageUuid, conversationId, param.thumbnail);
                connect.lockConversations();
            } catch (Throwable throwable) {
                Log.e(TAG, throwable.toString());
                result.resultCode = SendMessageTaskResult.RESULT_CODE_ERROR;
                result.errorMessage = throwable.getLocalizedMessage();
                return result;
            }

            try {
                // Applies only to a single-user contact whose user status is pending or inactive,
                // and only while the activity and its intent are available. The
                // EXTRA_SKIP_NON_QLIQ_SEND extra skips the web call. It is removed after this
                // check, so it affects one send only.
                if (contact != null && contact.getSipContactType() == SipContact.SipContactType.User && isNonQliqContact(contact) &&
                        (getActivity() != null && getActivity().getIntent() != null)) {
                    boolean skip = getActivity().getIntent().getBooleanExtra("EXTRA_SKIP_NON_QLIQ_SEND", false);
                    if (!skip) {
                        Log.i(TAG, "Non-qliq contact detect (qliq id: " + contact.getQliqId() + ", will call /services/qliq_message_to_nonqliq_user before sending SIP message");
                        // The web call receives the message's metadata uuid, so one is generated
                        // first if it is missing.
                        if (TextUtils.isEmpty(newMsg.metadata.uuid)) {
                            newMsg.metadata.uuid = MetaData.generateUuid();
                        }
                        // A non-empty error from the web service is thrown as an Exception. The
                        // catch below then turns it into an error result, and the SIP send is
                        // skipped.
                        sendMessageToNonQliqContact(newMsg, mConversation);
                    }
                    getActivity().getIntent().removeExtra("EXTRA_SKIP_NON_QLIQ_SEND");
                }

                result.msg = newMsg;
                result.resultCode = SendMessageTaskResult.RESULT_CODE_OK;

                // Delivers success to the UI thread, through onProgressUpdate, before
                // connect.sendMessage, which may block during an attachment upload.
                publishProgress(result);
                connect.sendMessage(newMsg, conversationId, param.subject, param.participants, param.isPersonalGroup, param.attachmentURI, param.deleteUri, param.uriDateTaken);
                // the result has already been delivered through publishProgress
                result = null;
                if (newMsg.deliveryStatus == ChatMessage.EXTRA_STATUS_ATTACHMENT_UPLOAD_FAILED)
                    hasFreeSpace = DiskUtils.hasFreeSpace();
            } catch (Exception ex) {
                // An Exception after publishProgress leads to a second, error result, so
                // onHandleMessageSendResult first receives success and then the error.
                Log.e(TAG, "Cannot send message to: " + newMsg.toUserId + ", exception: ", ex);
                result = new SendMessageTaskResult();
                result.errorMessage = ex.getLocalizedMessage();
                result.resultCode = SendMessageTaskResult.RESULT_CODE_ERROR;
            } catch (Throwable throwable) {
                // Errors that are not Exceptions are only logged, and whatever result is held at
                // that point is returned.
                Log.e(TAG, throwable.toString());
            } finally {
                try {
                    // Releases the lock taken in the first try on every path through this block.
                    // An interrupt while unlocking is only printed.
                    connect.unlockConversations();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * Uses the session credentials and the recipient's email and mobile, looked up by
         * message.toUserId. It passes the conversation's subject and uuid with the message text
         * and uuid. A non-empty errorMessage in the service result is rethrown as an Exception.
         */
        private void sendMessageToNonQliqContact(ChatMessage message, Conversation conversation) throws Exception {
            Context context = mContext.get();
            Credentials credentials = Session.getInstance().getCredentials();

            SendMessageToNonqliqUserService service =
                    new SendMessageToNonqliqUserService(context, credentials.getEmail(), credentials.getPasswordBase64());
            QliqUser qliqUser = QliqUserDAO.getUserWithId(message.toUserId);
            SendMessageToNonqliqUserService.Result result = service.send(qliqUser.email, qliqUser.mobile,
                    conversation.subject, message.message, conversation.uuid, message.metadata.uuid);
            if (!TextUtils.isEmpty(result.errorMessage))
                throw new Exception(result.errorMessage);
        }

        /**
         * A contact with no user row counts as a regular contact; only the statuses "pending" and
         * "inactive" mark it as non-qliq.
         */
        private boolean isNonQliqContact(SipContact contact) {
            QliqUser user = QliqUserDAO.getUserWithId(contact.getQliqId());
            return (user != null) && (TextUtils.equals(user.status, "pending") ||
                    TextUtils.equals(user.status, "inactive"));
        }

        /**
         * The early success result takes the same UI path as a final result.
         */
        @Override
        protected void onProgressUpdate(final SendMessageTaskResult... result) {
            onPostExecute(result[0]);
        }

        @Override
        protected void onPostExecute(final SendMessageTaskResult result) {
            // A null result, a detached fragment or a finishing activity skips every UI update
            // inside this block.
            if ((result != null) && isAdded() && ((getActivity() != null) && !getActivity().isFinishing())) {
                // Existing, non-forwarded conversation: append the returned message and scroll to
                // it. Otherwise reload the conversation and its first page, then refresh the
                // title, subtitle and member status. Both flags are then cleared, so the task's
                // final call and later sends append rows normally.
                if (!mIsNewConversation && !mIsForwardedMsg) {
                    if (result.msg != null) {
                        mListAdapter.addItem(result.msg);
                        // scroll to the bottom
                        scrollToBottom();
                    } else
                        Log.e(TAG, "SendMessageTask returned null");
                } else {
                    if (mConversation != null) {
                        getConversation(mConversation.conversationId);
                        updateChat(true);

                        BaseActivityUtils.setTitleText(getActivity(), ((ChatActivity)getActivity()).getParticipantsNames(result.participants));
                        BaseActivityUtils.setSubtitleText((AppCompatActivity) getActivity(), ChatActivity.getSubjectLine(getActivity(), mConversation));
                        BaseActivityUtils.updateChatMembersStatus(getActivity(), SipContactHelper.getDisplayUserStatus(mConversation.contactQliqId));
                    }
                    mIsForwardedMsg = false;
                    mIsNewConversation = false;
                }

                // Resends carry no msg, so they play no sending sound.
                if (result.msg != null)
                    playMessageNotification();

                if (getActivity() != null && !getActivity().isFinishing())
                    ((ChatActivity) getActivity()).onHandleMessageSendResult(result);
            }

            // After a completed send, which returns null, the cached conversation is reloaded so
            // it reflects what the send stored.
            if (result == null && mConversation != null)
                getConversation(mConversation.conversationId);


            // hasFreeSpace is only checked when the sent message ended with delivery status
            // EXTRA_STATUS_ATTACHMENT_UPLOAD_FAILED.
            if (!hasFreeSpace) DiskUtils.showStorageHint(getActivity());
        }
    }

    /*
     *  Register local broadcast receivers
     */
    protected void registerLocalReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bravilin.qliqconnect.CHAT_MESSAGE_STATUS_CHANGED");
        intentFilter.addAction("com.bravilin.qliqconnect.CHAT_ACK_RECEIVED");
        intentFilter.addAction("com.bravilin.ACTION_MULTIPARTY_CHAT_CHANGED");
        intentFilter.addAction("com.bravilin.qliqconnect.CHAT_MESSAGE_RECEIVED");
        intentFilter.addAction("com.bravilin.ACTION_CONVERSATION_REMOVED");
        QliqApplication.registerLocalReceiver(mMessageListener, intentFilter);

        IntentFilter attachUploadProgressChangedIntent = new IntentFilter();
        attachUploadProgressChangedIntent.addAction("com.bravilin.ACTION_ATTACH_UPLOAD_PROGRESS_CHANGED");
        QliqApplication.registerLocalReceiver(mAttachProgressListener, attachUploadProgressChangedIntent);
    }

    /**
     * Unregister local broadcast receivers
     */
    protected void unregisterLocalReceivers() {
        QliqApplication.unregisterLocalReceiver(mMessageListener);
        QliqApplication.unregisterLocalReceiver(mAttachProgressListener);
    }

    /**
     * Finds the row whose message uuid matches and whose first attachment id equals the broadcast
     * id, and redraws only that row. It stops at the first match. A missing attachmentId extra
     * reads as 0.
     */
    private BroadcastReceiver mAttachProgressListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                long attachId = intent.getLongExtra("attachmentId", 0);
                String messageUuid = intent.getStringExtra("messageUuid");

                for (int i = 0; i < mListAdapter.getItemCount(); i++) {
                    ChatMessage msg = mListAdapter.getItem(i);
                    if (msg != null && msg.hasAttachment) {
                        if (msg.metadata.uuid.equals(messageUuid)) {
                            if (msg.getFirstAttachment().id == attachId) {
                                mListAdapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    };

    /**
     * Handles the chat message, ACK and conversation broadcasts
     * that concern the current conversation.
     */
    private BroadcastReceiver mMessageListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ((mConversation == null) || (intent == null)) return;
            try {
                final String action = intent.getAction();

                if ("com.bravilin.qliqconnect.CHAT_MESSAGE_STATUS_CHANGED".equals(action)) {
                    // a chat message changed status
                    String messageUuid = intent.getStringExtra("uuid");
                    int status = intent.getIntExtra("status", 0);

                    handleMessageStatusChanged(messageUuid, status);

                } else if ("com.bravilin.qliqconnect.CHAT_ACK_RECEIVED".equals(action)) {
                    // need to update the UI with the ACK information
                    String messageUuid = intent.getStringExtra("uuid");
                    handleAckReceived(messageUuid);

                } else if ("com.bravilin.ACTION_MULTIPARTY_CHAT_CHANGED".equals(action)) {
                    String qliqId = intent.getStringExtra("qliqId");
                    // A missing conversationId extra reads as 0, which handleMultipartyChatChanged
                    // treats as "no id".
                    int conversationId = intent.getIntExtra("conversationId", 0);
                    handleMultipartyChatChanged(qliqId, conversationId);
                } else if ("com.bravilin.qliqconnect.CHAT_MESSAGE_RECEIVED".equals(action)) {
                    final String uuid = intent.getStringExtra("uuid");
                    handleMessageReceived(uuid);
                } else if("com.bravilin.ACTION_CONVERSATION_REMOVED".equals(action)){
                    // The id arrives as a string and is parsed with Integer.valueOf; empty strings
                    // are ignored. A non-numeric value throws NumberFormatException, which the
                    // catch below swallows.
                    final String conversationId = intent.getStringExtra("id");
                    if(!TextUtils.isEmpty(conversationId))
                        handleConversationRemoved(Integer.valueOf(conversationId));
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
    };

    /*
     *  Handle message received
     */
    protected void handleMessageReceived(String uuid) {
        ChatMessage message = ChatMessageDAO.getMessageWithUuid(uuid);
        if ((mConversation != null) && (message != null) && (message.conversationId == mConversation.conversationId)) {
            boolean messageExists = false;
            for (int i = 0; i < mListAdapter.getItemCount(); i++) {
                ChatMessage msg = mListAdapter.getItem(i);
                if (msg.metadata != null && msg.metadata.uuid != null) {
                    if (msg.metadata.uuid.equals(message.metadata.uuid)) {
                        messageExists = true;
                        mListAdapter.updateItem(message, i);
                        break;
                    }
                }
            }
            if(!messageExists) {
                mListAdapter.addItem(message);
                scrollToBottom();
            }

        }
    }

    /**
     * Handle a message status being changed.
     */
    protected void handleMessageStatusChanged(String uuid, int status) {
        // find the message in the list and update the status
        for (int i = 0; i < mListAdapter.getItemCount(); i++) {
            ChatMessage msg = mListAdapter.getItem(i);
            if (msg.metadata.uuid.equals(uuid) == false) {
                continue;
            }

            msg.setDeliveryStatus(status);

            // refresh the status from the database
            ChatMessage msgFromDb = ChatMessageDAO.getMessage(msg.messageId);
            if (msgFromDb != null) {
                msg.deliveredRecipientCount = msgFromDb.deliveredRecipientCount;
                msg.totalRecipientCount = msgFromDb.totalRecipientCount;
                msg.openedRecipientCount = msgFromDb.openedRecipientCount;
                msg.receivedAt = msgFromDb.receivedAt;
                msg.readAt = msgFromDb.readAt;
                msg.deletedStatus = msgFromDb.deletedStatus;
                msg.recalledStatus = msgFromDb.recalledStatus;
                msg.message = msgFromDb.message;
                msg.ackRequired = msgFromDb.ackRequired;
                msg.priority = msgFromDb.priority;

                // Rows whose database copy is marked deleted are dropped from the list.
                if (msg.deletedStatus != ChatMessage.DeletedStatus.NOT_DELETED)
                    mListAdapter.remove(i);

                // A received message that has been recalled loses its attachments in the list; the
                // sender's own recalled messages keep them.
                if (msg.isSentByUser() == false && msg.recalledStatus != ChatMessage.RecalledStatus.NOT_RECALLED)
                    msg.clearAttachments();

                msg.statusTextFromServer = msgFromDb.statusTextFromServer;

                mListAdapter.notifyItemChanged(i);
            }

            break;
        }
    }

    /**
     * Handle the fact that an ACK was received for the specified message.
     */
    protected void handleAckReceived(String uuid) {
        // find the message in the list and update the status
        for (int i = 0; i < mListAdapter.getItemCount(); i++) {
            ChatMessage msg = mListAdapter.getItem(i);
            if (msg.metadata.uuid.equals(uuid) == false) {
                continue;
            }
            ChatMessage msgFromDb = ChatMessageDAO.getMessage(msg.messageId);
            if (msgFromDb != null) {
                msg.ackReceivedAt = msgFromDb.ackReceivedAt;
                msg.ackedRecipientCount = msgFromDb.ackedRecipientCount;
                msg.totalRecipientCount = msgFromDb.totalRecipientCount;

                mListAdapter.notifyItemChanged(i);
            }

            break;
        }
    }

    /**
     * Start the sound alert for when a chat message is sent.
     */
    protected void playMessageNotification() {
        SoundSetting soundSetting = SoundSettingsDAO.getSoundSetting(UserNotifications.SoundEvent.SENDING);
        if (soundSetting != null) {
            SoundNotificationProfile sound = soundSetting.getProfile();
            if (sound != null)
                UserNotifications.playSoundNotification(getActivity(), sound);
        }
    }

    /**
     * The contextual action mode shown for the selected messages.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_chat_context, menu);
            // The menu is shaped from the selection made by the long press that started the mode.
            setCorrectMenuVisibility(menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            ((BaseActivity) getActivity()).enterActionMode();
            mPullToRefreshLayout.setEnabled(false);
            return false;
        }


        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem selectedItem) {
            switch (selectedItem.getItemId()) {
                case R.id.ctx_menu_copy:
                    // Copy messages
                    handleCopyMessage(getListAdapter().getSelectedItems());
                    if (mode != null)
                        mode.finish();
                    return true;

                case R.id.ctx_menu_delete:
                    // Delete messages
                    handleDeleteMessages(getListAdapter().getSelectedItems());
                    if (mode != null)
                        mode.finish();
                    return true;

                // Forward, details, resend and recall use getSelectedMessage, which needs exactly
                // one selection. setCorrectMenuVisibility shows these items only for a single
                // selected row.
                case R.id.ctx_menu_forward:
                    // Forward message
                    handleForwardMessage(getSelectedMessage());
                    if (mode != null)
                        mode.finish();
                    return true;

                case R.id.ctx_menu_save:
                    // Save content to quick messages
                    handleSaveMessages(getListAdapter().getSelectedItems());
                    if (mode != null)
                        mode.finish();
                    return true;

                case R.id.ctx_menu_message_details:
                    handleDisplayDetails(getSelectedMessage());
                    if (mode != null)
                        mode.finish();
                    return true;

                case R.id.ctx_menu_resend:
                    // Resend message
                    handleResendMessage(getSelectedMessage());
                    if (mode != null)
                        mode.finish();
                    return true;

                case R.id.ctx_menu_recall:
                    // Recall message
                    handleRecallMessage(getSelectedMessage());
                    if (mode != null)
                        mode.finish();
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection, redraws every row without its selected state, and drops
            // mActionMode so the next long press starts a new mode.
            mListAdapter.clearSelection();

            mRecyclerView.getAdapter().notifyDataSetChanged();
            mActionMode = null;
            mPullToRefreshLayout.setEnabled(true);
            // leave action mode after a short delay
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null)
                                ((BaseActivity) getActivity()).exitActionMode();
                        }
                    },
                    300);
        }
    }

    /**
     * Based on the current selection, set the appropriate menu option visibility
     * in the contextual menu.
     */
    private void setCorrectMenuVisibility(Menu menu) {

        final Set<ChatMessage> selItems = getListAdapter().getSelectedItems();
        if (mActionMode != null && selItems.size() == 0) {
            //close action mode if there are no selected items
            mActionMode.finish();
            return;
        }

        menu.findItem(R.id.ctx_menu_message_details).setVisible(false);
        menu.findItem(R.id.ctx_menu_recall).setVisible(false);
        menu.findItem(R.id.ctx_menu_resend).setVisible(false);
        menu.findItem(R.id.ctx_menu_copy).setVisible(false);
        menu.findItem(R.id.ctx_menu_forward).setVisible(false);
        menu.findItem(R.id.ctx_menu_delete).setVisible(true);
        menu.findItem(R.id.ctx_menu_save).setVisible(false);
        menu.findItem(R.id.ctx_menu_copy).setVisible(false);
        if (selItems.size() > 1) {
            menu.findItem(R.id.ctx_menu_save).setVisible(true);
            menu.findItem(R.id.ctx_menu_copy).setVisible(true);
        } else {
            final ChatMessage message = selItems.iterator().next();
            if (message != null) {
                if (message.isSentByUser() && message.recalledStatus == ChatMessage.RecalledStatus.NOT_RECALLED) {
                    menu.findItem(R.id.ctx_menu_recall).setVisible(true);

                    // Integer division keeps the hundreds digit. Trace: status 250 gives 2 and
                    // resend stays hidden; 404 gives 4 and resend is shown.
                    if (message.getDeliveryStatus() / 100 != 2)
                        menu.findItem(R.id.ctx_menu_resend).setVisible(true);
                }

                if (message.recalledStatus == ChatMessage.RecalledStatus.NOT_RECALLED) {
                    menu.findItem(R.id.ctx_menu_copy).setVisible(true);
                    menu.findItem(R.id.ctx_menu_forward).setVisible(true);

                    // Save is offered only for non-empty text that is not already stored as a
                    // quick message.
                    boolean hideSave = TextUtils.isEmpty(message.message)
                            || QuickMessageDAO.isQuickMessageExistWithMessage(message.message);
                    if (!hideSave) {
                        menu.findItem(R.id.ctx_menu_save).setVisible(true);
                    }
                }

                menu.findItem(R.id.ctx_menu_message_details).setVisible(true);
            }
        }

        int selectedCount = selItems.size();
        // The count is written as the title only while mActionMode is assigned.
        if (mActionMode != null) {
            mActionMode.setTitle(String.valueOf(selectedCount));
            mActionMode.setSubtitle("");

        }
    }

    /**
     * Get the only message selected.
     * Throws an AssertionError if there is not exactly one message selected.
     */
    private ChatMessage getSelectedMessage() {
        final Set<ChatMessage> selItems = getListAdapter().getSelectedItems();
        if (selItems.size() != 1) {
            throw new AssertionError();
        }
        return selItems.iterator().next();
    }

    /**
     * Acts when the event names the open conversation's contact, or carries a positive id equal to
     * its conversation id. The conversation is then reloaded from the database and the activity
     * title is refreshed.
     */
    private void handleMultipartyChatChanged(String qliqId, int conversationId) {
        if ((mConversation != null) &&
                (mConversation.contactQliqId.equals(qliqId) || ((conversationId > 0) && (mConversation.conversationId == conversationId)))) {
            if (!mConversation.contactQliqId.equals(qliqId))
                mConversation.contactQliqId = qliqId;
            mConversation = ConversationDAO.getConversationWithId(mConversation.conversationId);
            ((ChatActivity) getActivity()).updateTitle(mConversation);
        }
    }

    /**
     * Shows the deleted-conversation message only for a non-zero id equal to the open
     * conversation's id.
     */
    private void handleConversationRemoved(int conversationId) {
        if (conversationId != 0 && mConversation != null && mConversation.conversationId == conversationId)
            UIUtils.showMessage(getActivity(), null, this.getString(R.string.conversation_has_been_deleted), true);

    }

    /**
     * Checks only the rows currently loaded in the adapter, not older pages that were never
     * fetched.
     */
    public boolean hasSentMessage() {
        for (int i = 0; i < mListAdapter.getItemCount(); i++) {
            ChatMessage msg = mListAdapter.getItem(i);
            if (msg != null && msg.type == ChatMessage.Type.NORMAL && msg.isSentByUser())
                return true;
        }
        return false;
    }

    /**
     * A tap toggles selection only while action mode is active, then reshapes the menu. A long
     * press starts action mode with that row selected and is ignored while a mode is already
     * active.
     */
    private class ChatListFragmentItemClickListener implements ChatListAdapter.ItemClickListener {

        @Override
        public void onItemClick(ChatMessage message) {
            if (mActionMode != null) {
                mListAdapter.toggleSelection(message);
                mListAdapter.notifyDataSetChanged();
                setCorrectMenuVisibility(mActionMode.getMenu());
            }
        }

        @Override
        public void onItemLongClick(ChatMessage message) {
            if (mActionMode == null) {
                // The row is toggled before the mode starts because onCreateActionMode reads the
                // selection to shape the menu.
                mListAdapter.toggleSelection(message);
                mListAdapter.notifyDataSetChanged();
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            }
        }
    }

    /**
     * Opens a new chat prefilled with a forward subject, a body naming the last recipient, and the
     * media-file ids of the attachments. Attachments that cannot be resolved are dropped, with a
     * toast each.
     */
    private void handleForwardMessage(ChatMessage forwardMessage) {
        ArrayList<String> attachments = retrieveMediaFilesFromAttachments(forwardMessage.getAttachments());
        String subject = getString(R.string.forward_subject, forwardMessage.subject);

        String lastReceiverName = ((ChatActivity) getActivity()).getLastRecipientName();
        String message = getString(R.string.forward_message, lastReceiverName, forwardMessage.message);
        startActivity(ChatActivity.createChatActivityIntent(getActivity(), message, subject, null, attachments));
    }

    /**
     * Resets the status to 0 and clears receivedAt before queuing the send. Only resendMessage is
     * set, so SendMessageTask takes its resend branch.
     */
    private void handleResendMessage(final ChatMessage resendMessage) {
        resendMessage.setDeliveryStatus(0);
        resendMessage.receivedAt = null;
        SendMessageTaskParameter params = new SendMessageTaskParameter();
        params.resendMessage = resendMessage;
        sendMessage(params);
    }

    private void handleDisplayDetails(ChatMessage message) {
        startActivity(MessageDetailsActivity.createStartActivityIntent(getActivity(), message));
    }

    /**
     * Asks for confirmation first. On confirm, the recall status is sent only if the service
     * instance exists.
     */
    private void handleRecallMessage(final ChatMessage msg) {
        UIUtils.showMessage(getActivity(), getString(R.string.alert_dialog_confirm_title),
                getString(R.string.alert_dialog_confirm_recall_message), R.string.alert_dialog_recall_button, R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (QliqService.getInstance() != null)
                            QliqService.getInstance().getConnect().sendRecalledStatus(msg);
                    }
                });
    }

    /**
     * Joins the texts of the selected messages, oldest first by timestamp, with one newline
     * between them. Trace: texts "a", "" and "b" give "a\nb", because empty texts are skipped.
     * When every text is empty, nothing is copied.
     */
    private void handleCopyMessage(Set<ChatMessage> selectedMessages) {
        LinkedList<ChatMessage> msgList = new LinkedList<ChatMessage>(selectedMessages);
        Collections.sort(msgList, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage lhs, ChatMessage rhs) {
                // A null message or timestamp on the left sorts before the other message.
                if (lhs == null || lhs.timestamp == null) return -1;
                if (rhs == null || rhs.timestamp == null) return 1;
                return lhs.timestamp.compareTo(rhs.timestamp);
            }
        });
        StringBuilder buf = new StringBuilder();
        boolean firstMsg = true;
        for (ChatMessage msg : msgList) {
            if (!TextUtils.isEmpty(msg.message)) { // messages without text are not copied
                if (!firstMsg) {
                    buf.append('\n');
                }
                if (msg.message != null) {
                    buf.append(msg.message);
                }
                if (firstMsg) {
                    firstMsg = false;
                }
            }
        }
        String str = buf.toString();
        if (!TextUtils.isEmpty(str)) {
            ClipboardManager.getInstance().setText(str);
        }
    }

    /**
     * Asks for confirmation with text that depends on the count, using the extended text for a
     * single unrecalled message. On confirm, a deleted status is sent for each message, but only
     * while the service is running; the list itself is not changed here.
     */
    private void handleDeleteMessages(Set<ChatMessage> selectedMessages) {
        final int msgCount = selectedMessages.size();
        // The selection is copied into an array because the action mode finishes and clears the
        // selection before the user answers the dialog.
        final ChatMessage[] array = selectedMessages.toArray(new ChatMessage[selectedMessages.size()]);
        final ChatMessage singleMessage = array[0];
        String message;
        if (msgCount == 1) {
            message = getString(R.string.alert_dialog_delete_message);
            if (singleMessage != null && singleMessage.recalledStatus == ChatMessage.RecalledStatus.NOT_RECALLED)
                message = ChatListFragment.this.getString(R.string.alert_dialog_delete_message_ex);
        } else {
            message = getString(R.string.alert_dialog_delete_message_multiple, msgCount);
        }
        UIUtils.showMessage(getActivity(), getString(R.string.alert_dialog_confirm_title),
                message, R.string.alert_dialog_delete_button, R.string.alert_dialog_cancel,
                (dialog, id) -> {
                    if (QliqService.isRunning()) {
                        for (ChatMessage selected : array) {
                            QliqService.getInstance().getConnect().sendDeletedStatus(selected);
                        }
                    }
                });
    }

    /**
     * Stores each selected message's text as a new quick message, skipping empty texts and texts
     * already stored. The flag is true for exactly those skipped cases. Trace: three selected with
     * one duplicate and one empty text give one save and a toast for 1. A failure on one message
     * is printed and the loop continues.
     */
    private void handleSaveMessages(Set<ChatMessage> selectedMessages) {
        int messagesCount = 0;
        boolean quickmessageSaved = false;
        for (ChatMessage message : selectedMessages) {
            try {
                final boolean isNewQuickMessage = TextUtils.isEmpty(message.message)
                        || QuickMessageDAO.isQuickMessageExistWithMessage(message.message);
                if (!isNewQuickMessage) {
                    QuickMessage quickMessage = new QuickMessage();
                    quickMessage.message = message.message;
                    QuickMessageDAO.addQuickMessage(quickMessage);
                    quickmessageSaved = true;
                    messagesCount++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (quickmessageSaved) {
            Toast.makeText(getActivity(), getResources().getQuantityString(R.plurals.quick_messages_saved,
                    messagesCount, messagesCount), Toast.LENGTH_LONG).show();
        }
    }
}
