/*
 * Shows a chat conversation in a RecyclerView, with rows of three kinds: event markers, incoming
 * bubbles and outgoing bubbles. getItemViewType picks the kind from the message type and sender,
 * and onCreateViewHolder inflates the matching layout. onBindViewHolder sends markers to
 * fillMarker and outgoing rows to fillMessage. Incoming rows go through setInView, which styles
 * the bubble, marks the message read, calls fillMessage, wires the acknowledge checkbox and sizes
 * the bubble. Binding reads shared state: the message list, a lazily filled cache of sender users,
 * and a set of batch-selected messages. addItem inserts at index 0 while addItems appends, and
 * each list change is followed by the matching notify call.
 */
package com.bravilin.ui.qliqconnect.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.qliqconnect.ChatEventHelper;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.qliqconnect.AttachmentViewerActivity;
import com.bravilin.ui.qliqconnect.ChatActivity;
import com.bravilin.utils.AvatarLetterUtils;
import com.bravilin.utils.Helper;
import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.PhoneUtils;
import com.bravilin.utils.SmileyParser;
import com.bravilin.utils.UnixTimestamp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The context must be a ChatActivity whenever incoming messages are bound, because markMessageRead
 * casts mContext to ChatActivity to read its lifecycle state.
 */
public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The three view types must stay distinct. onCreateViewHolder turns any other value into an
     * empty placeholder row.
     */
    private static final int VIEW_TYPE_EVENT = 2;
    public static final int VIEW_TYPE_IN = 0;
    public static final int VIEW_TYPE_OUT = 1;

    private static final String TAG = "ChatListAdapter";

    /**
     * Backing list in display order: position n in the RecyclerView is element n here.
     */
    private final List<ChatMessage> mListObjects;
    private final LayoutInflater mInflater;
    private final Context mContext;
    /**
     * Sender cache keyed by fromUserId. A null lookup result is stored too, so containsKey is true
     * on later binds and the DAO is asked only once per sender, even when the user is missing.
     */
    private final HashMap<String, QliqUser> mUsersMap;

    /**
     * Default-locale formatters joined by stringWithTimeAndDate, e.g. "Mar 05" and "3:07 PM" in an
     * English locale.
     */
    @SuppressLint("SimpleDateFormat") private final SimpleDateFormat fmtTime = new SimpleDateFormat("h:mm a");
    @SuppressLint("SimpleDateFormat") private final SimpleDateFormat fmtDate = new SimpleDateFormat("MMM dd");

    /**
     * Upper bound in pixels for an incoming bubble's width: display width minus 78 dp. For a 1080
     * px display where 78 dp comes to 234 px, the cap is 846 px. It is computed once here, so a
     * later change in display width is not picked up by this adapter.
     */
    private final int mMaxWidth;

    private final ItemClickListener clickListener;

    /**
     * These paints are never drawn with. setInView uses them only to measure text widths at 19, 14
     * and 12 dp, and adds paddingText (40 dp) to the measured width.
     */
    private final Paint paintText;
    private final Paint paintSender;
    private final Paint paintDate;
    private final int paddingText;
    /**
     * One listener instance serves every thumbnail. It reads the attachment from the clicked
     * view's tag, so it keeps no per-row state.
     */
    private final ThumbnailImageOnClickListener mThumbnailImageOnClickListener = new ThumbnailImageOnClickListener();

    /**
     * Messages chosen for batch actions. fillMessage reads it to set each row's selected state.
     * Membership depends on ChatMessage equality.
     */
    private final Set<ChatMessage> batchSelected = Collections.synchronizedSet(new HashSet<>());

    /**
     * Layout inflater, display width and text paints are all resolved from this context up front.
     * The same context later resolves strings and colours and starts the attachment viewer.
     */
    public ChatListAdapter(Context context, ItemClickListener clickListener) {
        mListObjects = new ArrayList<>();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mUsersMap = new HashMap<>();
        mContext = context;
        this.clickListener = clickListener;
        mMaxWidth = Helper.getDisplayWidth(getContext()) -
                Helper.convertDpToPixel(78, getContext().getResources());

        paintText = new Paint();
        paintText.setTextSize(Helper.convertDpToPixel(19, getContext().getResources()));

        paintSender = new Paint();
        paintSender.setTextSize(Helper.convertDpToPixel(14, getContext().getResources()));

        paintDate = new Paint();
        paintDate.setTextSize(Helper.convertDpToPixel(12, getContext().getResources()));
        paddingText = Helper.convertDpToPixel(40, getContext().getResources());
    }

    private Context getContext() {
        return mContext;
    }

    @Override
    public int getItemViewType(int position) {
        // getItem returns null for an out-of-range position. That case is shown as an event row,
        // as is every message whose type is not NORMAL.
        ChatMessage p = getItem(position);

        if (p == null || p.type != ChatMessage.Type.NORMAL) {
            return VIEW_TYPE_EVENT;
        }

        if (p.isSentByUser()) {
            return VIEW_TYPE_OUT;
        }

        return VIEW_TYPE_IN;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        RecyclerView.ViewHolder holder = null;

        // Each branch pairs a layout with the holder class that looks up that layout's view ids.
        // The holder constructors call findViewById, so the ids must exist in the inflated layout.
        if (viewType == VIEW_TYPE_EVENT) {
            v = mInflater.inflate(R.layout.chat_row_marker, parent, false);
            holder = new ViewHolderMarker(v);
        } else if (viewType == VIEW_TYPE_IN) {
            v = mInflater.inflate(R.layout.chat_row_in, parent, false);
            holder = new ViewHolderInMessage(v);
        } else if (viewType == VIEW_TYPE_OUT) {
            v = mInflater.inflate(R.layout.chat_row_out, parent, false);
            holder = new ViewHolderOutMessage(v);
        } else {
            // Fallback for an unknown view type: a bare View in an anonymous holder.
            // onBindViewHolder matches none of its instanceof checks for it, so the row stays
            // empty.
            holder = new RecyclerView.ViewHolder(new View(mContext)) {};
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatMessage msg = getItem(position);

        // The in and out holders both extend ViewHolderMessage but not each other, so the order of
        // the last two checks does not matter. Outgoing rows are filled directly, while incoming
        // rows also get styling, read marking and ack wiring in setInView.
        if (holder instanceof ViewHolderMarker) {
            fillMarker(msg, (ViewHolderMarker) holder);
        } else if (holder instanceof ViewHolderOutMessage) {
            fillMessage(msg, (ViewHolderOutMessage) holder);
        } else if (holder instanceof ViewHolderInMessage) {
            setInView(msg, (ViewHolderInMessage) holder);
        }
    }

    /**
     * Only the message list is emptied. mUsersMap and batchSelected keep their contents.
     */
    public void clear() {
        mListObjects.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mListObjects.size();
    }

    /**
     * Returns null instead of throwing for any index outside 0..size-1. This includes -1
     * (RecyclerView.NO_POSITION), which the click listeners can pass when a row has already been
     * removed.
     */
    public ChatMessage getItem(int position) {
        if (position >= 0 && position < mListObjects.size()) {
            return mListObjects.get(position);
        }

        return null;
    }

    public void addItems(List<ChatMessage> items) {
        insertItems(items, getItemCount());
    }

    /**
     * A single message goes to index 0, the first row, whereas addItems appends after the last
     * row. Both go through insertItems.
     */
    public void addItem(ChatMessage item) {
        List<ChatMessage> items = new ArrayList<>();
        items.add(item);
        insertItems(items, 0);
    }

    /**
     * An out-of-range position is silently ignored.
     */
    public void remove(int position) {
        if (position >= 0 && position < mListObjects.size()) {
            mListObjects.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * The position must be within 0..size-1, because List.set throws otherwise. Nothing here
     * checks it.
     */
    public void updateItem(ChatMessage message, int position) {
        mListObjects.set(position, message);
        notifyItemChanged(position);
    }

    /**
     * Inserts the whole batch at one index and reports it with a single range notification. An
     * empty list, or a position outside 0..size, changes nothing. Example: with 5 items, position
     * 5 appends, while 6 is ignored. Any exception, e.g. from a null list, is logged and
     * swallowed, so the caller is not told that the insert failed.
     */
    private void insertItems(List<ChatMessage> items, int position) {
        try {
            int count = items.size();
            if (count > 0 && position >= 0 && position <= mListObjects.size()) {
                mListObjects.addAll(position, items);
                notifyItemRangeInserted(position, count);
            }
        } catch (Throwable ex) {
            Log.e(TAG, ex);
        }
    }

    private void markMessageRead(ChatMessage msg, ViewHolderMessage holder) {
        // Only unread messages are marked, and only while the activity is at least RESUMED, so
        // rows bound while the screen is paused or in the background stay unread.
        if (!msg.isRead() && ((ChatActivity) mContext).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            // The read state is saved first. Only when the save succeeds does the running
            // service's connection get startSending, and the row gets its later rebind.
            if (QliqConnect.saveMessageAsRead(msg)) {
                Log.i(TAG, "saveMessageAsRead for uuid: " + msg.getUuid());
                if (QliqService.isRunning()) {
                    QliqService service = QliqService.getInstance();
                    QliqConnect im = service.getConnect();
                    if (im != null) {
                        im.startSending();
                    }
                } else
                    Log.e(TAG, "QliqService not started, skipping sending READ_STATUS");

                // After 3 seconds the row is rebound through notifyItemChanged, so
                // configureForStyle runs again with the message's read state at that time. The
                // position is looked up when the delay fires, not when it is posted.
                holder.linearLayout.postDelayed(() -> {
                    notifyItemChanged(holder.getAdapterPosition());
                }, 3000);
            } else {
                Log.e(TAG, String.format(Locale.US, "Save message as read error %d", msg.messageId));
            }
        }
    }

    private void configureForStyle(ViewHolderInMessage holder, boolean read) {
        // The holder is stored as the checkbox tag. The ack listener in setInView gets its holder
        // back from button.getTag().
        holder.ackCheck.setTag(holder);
        // The padding is captured before the background change and restored after it, because
        // setting a background drawable can replace the view's padding with the drawable's own.
        int left = holder.linearLayout.getPaddingLeft();
        int right = holder.linearLayout.getPaddingRight();
        int top = holder.linearLayout.getPaddingTop();
        int bottom = holder.linearLayout.getPaddingBottom();

        // Unread bubbles are blue with gray log text. Read bubbles are gray with white log text.
        if (!read) {
            holder.linearLayout.setBackgroundResource(R.drawable.bg_bubble_left_blue);
        } else {
            holder.linearLayout.setBackgroundResource(R.drawable.bg_bubble_left_gray);
        }

        holder.linearLayout.setPadding(left, top, right, bottom);
        holder.deliveryLog.setTextColor(
                ContextCompat.getColor(getContext(), !read ? R.color.gray : R.color.white));
        holder.ackLog.setTextColor(
                ContextCompat.getColor(getContext(), !read ? R.color.gray : R.color.white));

        holder.deliveryLog.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(getContext(),R.drawable.ic_time), null, null, null);
    }

    private void setInView(ChatMessage message, ViewHolderMessage holder) {
        // The style uses the read state from before markMessageRead runs. A changed look appears
        // only on a later bind, such as the delayed one that markMessageRead schedules.
        boolean read = message.isRead();
        configureForStyle((ViewHolderInMessage) holder, read);
        markMessageRead(message, holder);
        fillMessage(message, holder);
        final View ackPanel = holder.ackPanel;
        ackPanel.setTag(holder);
        CheckBox checkBox = holder.itemView.findViewById(R.id.chat_row_in_ack);
        // Each bind replaces the listener, so it always holds this bind's message. fillMessage
        // calls setChecked(false) before this line. That can fire the previous listener, but only
        // with checked false, which it ignores.
        checkBox.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                try {
                    QliqService service = QliqService.getInstance();
                    QliqConnect im = service != null ? service.getConnect() : null;
                    // With no connection, the box is unticked again and the ack panel stays
                    // visible, so the user can retry.
                    if (im == null) {
                        Log.e(TAG, "QliqService not started, skipping sending ack");
                        button.setChecked(false);
                        return;
                    }
                    // The panel hides and a "sending" line with the current time appears before
                    // sendAck is called. If anything throws, the stack trace is printed and the
                    // panel stays hidden.
                    ackPanel.setVisibility(View.GONE);
                    UnixTimestamp now = UnixTimestamp.now();
                    ViewHolderMessage h = (ViewHolderMessage)button.getTag();
                    String str = getContext().getString(R.string.chat_msg_ack_sending,
                            stringWithTimeAndDate(now));
                    h.ackLog.setText(str);
                    h.ackLog.setVisibility(View.VISIBLE);
                    im.sendAck(message);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        });

        // Sizes the incoming bubble. The width is the larger of two values: the header (sender
        // name + time + 30 dp) and the message text measured as a single run. 40 dp of padding is
        // added and the result is capped at mMaxWidth. Example: a 120 px name, a 150 px time and
        // 90 px for 30 dp give 360. Text of 500 px wins, and 500 + 120 padding = 620, under the
        // 846 cap. The width is skipped when the group has no layout params.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.group.getLayoutParams();

        if (params != null) {
            float senderNameWidth = paintSender.measureText(holder.senderName.getText().toString());
            float deliveryDateWidth = paintDate.measureText(holder.msgTime.getText().toString());
            int extraWidth = (int) (senderNameWidth + deliveryDateWidth +
                    Helper.convertDpToPixel(30, getContext().getResources()));
            int textWidth = (int)paintText.measureText(holder.messageText.getText().toString());
            int resultWidth = Math.max(extraWidth, textWidth);
            params.width = Math.min(mMaxWidth, resultWidth + paddingText);
            holder.group.setLayoutParams(params);
        }
    }

    /**
     * Configures the presentation of sent message status indicators.
     *
     * If the message has recipients and belongs to a group conversation, text is displayed
     * showing the delivered/read counts. Otherwise indicators are set based on the message status.
     *
     * @param holder to configure visual elements
     * @param msg to process
     */
    private void configureStatusIndicators(ViewHolderMessage holder, ChatMessage msg) {
        // Layouts without the status block are skipped. Incoming messages hide it and return, so
        // everything below handles only messages sent by the user.
        if (holder.infoStatusMsg == null) return;
        if (!msg.isSentByUser()) {
            holder.infoStatusMsg.setVisibility(View.GONE);
            return;
        }

        boolean processed  = false;
        boolean delivered = false;
        boolean read = false;
        boolean showLabel = false;
        int visibility;
        String label = "";
        String statusLabel = "";

        // The counts are boxed Integers. Equality uses equals, because == on Integer compares
        // object identity outside the small cached range.
        Integer totalRecipientCount = msg.totalRecipientCount;
        Integer deliveredRecipientCount = msg.deliveredRecipientCount;
        Integer readRecipientCount = msg.openedRecipientCount;
        // Someone who has read a message counts as delivered too. Example: total 3, delivered 1,
        // read 2 makes delivered 2.
        if (deliveredRecipientCount < readRecipientCount) {
            deliveredRecipientCount = readRecipientCount;
        }

        holder.infoStatusMsgLabel.setText("");
        // Group example: total 3, delivered 3, read 1. delivered becomes true and both labels
        // show. total 3, delivered 2, read 2: labels "2 of 3" for both delivered and read, and no
        // delivered check. total 3, read 3: both check marks and the plain read label. A delivered
        // count above the total sets neither flag nor delivered label. A read count above the
        // total adds no read label.
        if (totalRecipientCount > 0 && msg.isGroupConversation()) {
            processed = true;

            boolean allRead = readRecipientCount.equals(totalRecipientCount);
            if (deliveredRecipientCount >= totalRecipientCount) {
                if (deliveredRecipientCount.equals(totalRecipientCount)) {
                    delivered = true;
                    if (!allRead) {
                        label = getContext().getString(R.string.msg_delivered);
                        showLabel = true;
                    }
                }
            } else {
                String recipientsCount = Integer.toString(deliveredRecipientCount);
                String allRecipientsCount = Integer.toString(totalRecipientCount);
                label = getContext().getString(R.string.msg_delivered_with_count, recipientsCount, allRecipientsCount);
                showLabel = true;
            }

            if (readRecipientCount < totalRecipientCount) {
                String recipientsCount = Integer.toString(readRecipientCount);
                String allRecipientsCount = Integer.toString(totalRecipientCount);
                statusLabel = getContext().getString(R.string.msg_read_with_count, recipientsCount, allRecipientsCount);
                showLabel = true;
            } else if (allRead) {
                statusLabel = getContext().getString(R.string.msg_read);
                read = true;
                showLabel = true;
            }
        }
        // Non-group messages, or those with no recipient count, fall back to the single delivery
        // status. Any status other than delivered or EXTRA_STATUS_READ shows its status text.
        // EXTRA_STATUS_READ alone shows the read label with both check marks.
        if (!processed) {
            if (msg.isDelivered()) {
                label = msg.statusString();
                delivered = true;
            } else if (msg.deliveryStatus != ChatMessage.EXTRA_STATUS_READ) {
                label = msg.statusString();
            } else {
                statusLabel = getContext().getString(R.string.msg_read);
                delivered = true;
                read = true;
            }
            showLabel = true;
        }
        // A message counts as still sending in three cases: its status text equals the localized
        // "sending" string, its status is 0, or it was recalled before being sent. In each case
        // both check marks hide, even if the flags above are set.
        boolean sendingMessage = msg.statusString().equals(getContext().getString(R.string.sending))
                || msg.deliveryStatus == 0 || msg.recalledStatus == ChatMessage.RecalledStatus.RECALLED_AND_NOT_SENT;
        delivered = (!sendingMessage && delivered);
        visibility = delivered ? View.VISIBLE : View.GONE;
        holder.infoStatusMsgCheckMarkSend.setVisibility(visibility);
        visibility = (!sendingMessage && read) ? View.VISIBLE : View.GONE;
        holder.infoStatusMsgCheckMarkView.setVisibility(visibility);
        // This visibility is applied both to the label and, below, to the whole info panel.
        visibility = showLabel ? View.VISIBLE : View.GONE;
        holder.infoStatusMsgLabel.setVisibility(visibility);
        // When both parts are present they are joined through msg_status_text. Otherwise whichever
        // part is non-empty is shown, or nothing if both are empty.
        if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(statusLabel)) {
            holder.infoStatusMsgLabel.setText(getContext().getString(R.string.msg_status_text, label, statusLabel));
        }
        else {
            holder.infoStatusMsgLabel.setText(TextUtils.isEmpty(label) ? statusLabel : label);
        }
        holder.infoStatusMsg.setVisibility(visibility);

        // Only outgoing holders look up avatarLoading and errorMark, so in incoming holders these
        // stay null. Here the spinner replaces the avatar while the message is sending.
        if(holder.avatarLoading != null) {
            holder.avatar.setVisibility(sendingMessage ?  View.GONE : View.VISIBLE);
            holder.avatarLoading.setVisibility(sendingMessage ? View.VISIBLE : View.GONE);
        }

        if (holder instanceof ViewHolderOutMessage) {
            // A recalled message hides the error mark and replaces whatever label text was set
            // above with the recalled text.
            if (msg.recalledStatus != ChatMessage.RecalledStatus.NOT_RECALLED) {
                holder.errorMark.setVisibility(View.GONE);
                holder.infoStatusMsgLabel.setText(getContext().getString(R.string.msg_recalled));

            } else {
                int status = msg.getDeliveryStatus();
                // Integer division groups status codes by hundreds. 0 means not sent yet, and
                // every code from 200 to 299 counts as success. Example: 202 / 100 = 2, so no
                // error. 404 / 100 = 4, so the error mark replaces both avatar and spinner.
                if (status != 0 && status / 100 != 2) {
                    holder.errorMark.setVisibility(View.VISIBLE);
                    holder.avatar.setVisibility(View.GONE);
                    holder.avatarLoading.setVisibility(View.GONE);
                    holder.errorMark.setTag(msg);
                    // The message rides on the view's tag. Tapping resends it and rebinds the row
                    // when the context is a ChatActivity. Inside any other Activity, the tap
                    // finishes that activity instead.
                    holder.errorMark.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mContext instanceof ChatActivity) {
                                ((ChatActivity)getContext()).resendMessage((ChatMessage)v.getTag());
                                notifyItemChanged(holder.getAdapterPosition());
                            } else if (mContext instanceof Activity) {
                                ((Activity) mContext).finish();
                            }
                        }
                    });
                } else {
                    holder.errorMark.setVisibility(View.GONE);
                }
            }
        }
    }

    private void fillMarker(ChatMessage item, ViewHolderMarker holder) {
        // ChatEventHelper turns the stored event body into display text. The row's date comes from
        // the message timestamp.
        holder.messageText.setText(ChatEventHelper.eventToString(item.message));
        holder.messageDate.setText(item.timestamp.toFormattedDate());
    }

    /**
     * Fills every message row, in or out. Holders are recycled, so for each conditional view
     * (strike-through, ack views, attachment views, priority label) the else branches set the
     * opposite state. Without that, a row would keep parts of the previous message it showed.
     */
    private void fillMessage(ChatMessage item, ViewHolderMessage holder) {
        final Context context = getContext();
        holder.itemView.setSelected(batchSelected.contains(item));
        holder.senderName.setVisibility(View.VISIBLE);

        if (item.isSentByUser()) {
            holder.senderName.setText(context.getString(R.string.me));
        } else {
            holder.senderName.setText(item.fromUserDisplayName);
        }

        holder.messageText.setText(getSmiledText(item.message));
        // Phone numbers in the text are handled after the smiley spans are applied. The boolean
        // result decides whether the hint below the text shows.
        boolean qliqAssistedHintShow = PhoneUtils.replaceTelSpans(mContext, holder.messageText);

        holder.qliqAssistedHint.setVisibility(qliqAssistedHintShow ? View.VISIBLE : View.GONE);

        // The strike-through flag is added with OR and removed with AND-NOT, so the text views'
        // other paint flags are kept.
        if(item.recalledStatus != ChatMessage.RecalledStatus.NOT_RECALLED){
            holder.messageText.setPaintFlags(holder.messageText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.attachmentName.setPaintFlags(holder.messageText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.messageText.setPaintFlags(holder.messageText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.attachmentName.setPaintFlags(holder.messageText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Four ack cases: acked and own, acked and received, unacked and received, unacked and
        // own. Outgoing rows have no ackCheck or ackInfo, so those are touched only for received
        // messages. The ackPanel casts to TextView occur only for own messages, so the outgoing
        // layout's ack panel must be a TextView.
        if (item.ackRequired) {
            if (item.isAcked()) {
                if (item.isSentByUser()) {
                    holder.ackLog.setVisibility(View.GONE);
                    holder.ackPanel.setVisibility(View.VISIBLE);
                    ((TextView) holder.ackPanel).setText(context.getString(R.string.acknowledged));
                    ((TextView) holder.ackPanel).setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(context, R.drawable.ic_checked), null, null, null);
                } else {
                    holder.ackLog.setVisibility(View.VISIBLE);
                    holder.ackPanel.setVisibility(View.VISIBLE);
                    holder.ackCheck.setVisibility(View.GONE);
                    holder.ackInfo.setVisibility(View.VISIBLE);
                    UnixTimestamp timestamp = item.ackSentAt;
                    int res = R.string.chat_msg_ack_sending;
                    // The most advanced stage wins. A received time beats a sent-to-server time,
                    // which beats the local sent time. A timestamp of 0 or less counts as not
                    // reached, except a sent-to-server time of -1, which marks an error.
                    if (item.ackReceivedAt != null && item.ackReceivedAt.getUnixTimestamp() > 0) {
                        timestamp = item.ackReceivedAt;
                        res = R.string.chat_msg_ack_delivered;
                    } else if (item.ackSentToServerAt != null && (item.ackSentToServerAt.getUnixTimestamp() > 0
                            || item.ackSentToServerAt.getUnixTimestamp() == -1)) {
                        // Only the delivered stage shows its own time. The sent and error stages
                        // both show ackSentAt. Example: ackReceivedAt 0 and ackSentToServerAt -1
                        // give the error text with the local sent time.
                        if (item.ackSentToServerAt.getUnixTimestamp() == -1) {
                            timestamp = item.ackSentAt;
                            res = R.string.chat_msg_ack_error;
                        } else {
                            timestamp = item.ackSentAt;
                            res = R.string.chat_msg_ack_sent;
                        }
                    }
                    String str = context.getString(res, stringWithTimeAndDate(timestamp));
                    holder.ackLog.setText(str);
                }
            } else {
                holder.ackPanel.setVisibility(View.VISIBLE);
                if (!item.isSentByUser()) {
                    holder.ackCheck.setVisibility(View.VISIBLE);
                    holder.ackInfo.setVisibility(View.GONE);
                    // Resets a recycled checkbox, which may still be ticked from an earlier
                    // message.
                    holder.ackCheck.setChecked(false);
                } else {
                    // Example: 2 of 5 acked shows "Acknowledged by 2 of 5" with the check icon. A
                    // count of 0, or one at or above the total, shows the not-acknowledged text
                    // with no icon.
                    if(item.ackedRecipientCount > 0 && item.ackedRecipientCount < item.totalRecipientCount) {
                        String text = "Acknowledged by " + item.ackedRecipientCount + " of " + item.totalRecipientCount;
                        ((TextView) holder.ackPanel).setText(text);
                        ((TextView) holder.ackPanel).setCompoundDrawablesWithIntrinsicBounds(
                                ContextCompat.getDrawable(context, R.drawable.ic_checked), null, null, null);
                    } else {
                        ((TextView) holder.ackPanel).setText(context.getString(R.string.not_acknowledged));
                        ((TextView) holder.ackPanel).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                }
                holder.ackLog.setVisibility(View.GONE);
            }
        } else {
            holder.ackLog.setVisibility(View.GONE);
            holder.ackPanel.setVisibility(View.GONE);
        }

        // The status part of the delivery line is built only for outgoing messages: the status
        // text, or "sending" while the status is 0. The " Attachment" suffix added below is lost
        // for incoming messages, because their line is overwritten with the timestamp alone.
        String delivery = "";
        if (item.isSentByUser()) {
            if (item.getDeliveryStatus() != 0) {
                delivery = item.statusString();
            } else {
                delivery = context.getString(R.string.chat_msg_sending);
            }
        }

        configureStatusIndicators(holder, item);

        if (item.hasAttachment) {
            delivery += " Attachment";
        }

        // One timestamp feeds both the delivery line and the time label, so the two always agree.
        UnixTimestamp activeTimestamp = item.recentEventTimestamp();
        if (!item.isSentByUser()) {
            delivery = context.getString(R.string.chat_msg_delivery_status_timestamp_only,
                    stringWithTimeAndDate(activeTimestamp));
            holder.deliveryLog.setText(delivery);
        } else {
            holder.deliveryLog.setText(context.getString(R.string.chat_msg_delivery_status, stringWithTimeAndDate(activeTimestamp), delivery));
        }

        holder.msgTime.setText(context.getString(R.string.chat_msg_delivery_status_timestamp_only, stringWithTimeAndDate(activeTimestamp)));

        if (item.hasAttachment) {
            ChatMessageAttachment first = item.getFirstAttachment();
            holder.attachmentThumbnail.setVisibility(View.VISIBLE);
            holder.attachmentPanel.setVisibility(View.VISIBLE);
            String mime = null;

            // A stored mime that is non-empty is used as is. An empty one is guessed from the file
            // name's extension through MimeTypeMap, e.g. a .pdf name gives application/pdf. If no
            // mapping exists, mime stays empty and the border and info block below is skipped.
            if (first != null) {
                mime = first.mime;
                if (TextUtils.isEmpty(mime)) {
                    if(!MimeTypeMap.getSingleton().hasMimeType(mime) || (!MediaUtils.isImage(mime) && (!MediaUtils.isVideo(mime) && !MediaUtils.isAudio(mime)))){
                        String ext = MediaUtils.getExtenstion(first.fileName);
                        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                        if(m != null) mime = m;
                    }
                }
            }

            // Audio attachments use a different thumbnail overload from other types. If decoding
            // yields null, a stock thumbnail is chosen from mime and file name instead. With no
            // attachment at all, the unsupported-file icon is used.
            Bitmap thumb = first != null ? (MediaUtils.isAudio(mime)? first.getThumbnailBitmap(): first.getThumbnailBitmap(4)) : null;
            if(thumb == null) {
                if (first != null) Log.e(TAG, "Cannot decode bitmap thumbnail: " + first.thumbnail);
                thumb = getThumbForAttachemnt(first);
            }

            holder.attachmentThumbnail.setImageBitmap(thumb);

            holder.attachmentName.setText(first != null ? first.fileName : null);
            // The attachment tag is what the shared thumbnail listener opens. The no-attachment
            // branch clears it to null so a recycled thumbnail ignores clicks.
            holder.attachmentThumbnail.setTag(first);

            // Border and info are first reset to hidden. Images and videos then get their own
            // border frame. Any other type keeps the border hidden and gets the generic file text.
            if(holder.attachmentBorder != null && !TextUtils.isEmpty(mime)) {
                holder.attachmentBorder.setVisibility(View.GONE);
                holder.attachmentInfo.setVisibility(View.GONE);

                if (MediaUtils.isImage(mime)) {
                    holder.attachmentBorder.setVisibility(View.VISIBLE);
                    holder.attachmentBorder.setImageResource(R.drawable.attach_image_border);
                    holder.attachmentInfo.setText(R.string.image_attached);
                } else if (MediaUtils.isVideo(mime)) {
                    holder.attachmentBorder.setVisibility(View.VISIBLE);
                    holder.attachmentBorder.setImageResource(R.drawable.attach_video_border);
                    holder.attachmentInfo.setText(R.string.video_attached);
                } else
                    holder.attachmentInfo.setText(R.string.file_attached);
            }
            // The progress bar shows only for TO_BE_UPLOADED or UPLOADING, and only with a progress
            // value from 0 to 100. Any other value hides it but keeps its space.
            if (first != null && (first.status == ChatMessageAttachment.UPLOADING || first.status == ChatMessageAttachment.TO_BE_UPLOADED) && first.progress <= 100 && first.progress >= 0) {
                holder.progress.setVisibility(View.VISIBLE);
                holder.progress.setProgress(first.progress);
            } else
                holder.progress.setVisibility(View.INVISIBLE);

            // Only outgoing layouts have a recalled overlay. A recalled attachment also swaps the
            // border frame for the deleted-style one.
            if (holder.attachmentRecalled != null) {
                if (item.recalledStatus != ChatMessage.RecalledStatus.NOT_RECALLED) {
                    holder.attachmentRecalled.setVisibility(View.VISIBLE);
                    holder.attachmentBorder.setImageResource(R.drawable.attach_image_del_border);
                } else {
                    holder.attachmentRecalled.setVisibility(View.GONE);
                }
            }
        } else {
            // Without an attachment, the bitmap and tag are dropped as well as hidden, so a
            // recycled row neither shows nor opens the previous file.
            holder.attachmentPanel.setVisibility(View.GONE);
            holder.attachmentThumbnail.setVisibility(View.INVISIBLE);
            holder.progress.setVisibility(View.INVISIBLE);
            holder.attachmentThumbnail.setImageBitmap(null);
            holder.attachmentThumbnail.setTag(null);

            if (holder.attachmentBorder != null)
                holder.attachmentBorder.setVisibility(View.GONE);

            if(holder.attachmentRecalled != null)
                holder.attachmentRecalled.setVisibility(View.GONE);
        }

        // NORMAL hides the label. Each of the three other known priorities sets its own background
        // and text. Any other value leaves the label visible with its previous look.
        if (item.priority.equals(ChatMessage.Priority.NORMAL)) {
            holder.priority.setVisibility(View.GONE);
        } else {
            holder.priority.setVisibility(View.VISIBLE);

            if (item.priority.equals(ChatMessage.Priority.FOR_YOUR_INFORMATION)) {
                holder.priority.setBackgroundResource(R.drawable.message_status_fyi);
                holder.priority.setText(R.string.priority_fyi);
            }
            if (item.priority.equals(ChatMessage.Priority.AS_SOON_AS_POSSIBLE)) {
                holder.priority.setBackgroundResource(R.drawable.message_status_asap);
                holder.priority.setText(R.string.priority_asap);
            }
            if (item.priority.equals(ChatMessage.Priority.URGENT)) {
                holder.priority.setBackgroundResource(R.drawable.message_status_urgent);
                holder.priority.setText(R.string.priority_urgent);
            }
        }

        QliqUser qliqUser;
        // Checks the cache first. A miss queries the DAO once and stores the result, null
        // included.
        if (mUsersMap.containsKey(item.fromUserId)) {
            qliqUser = mUsersMap.get(item.fromUserId);
        } else {
            qliqUser = QliqUserDAO.getUserWithId(item.fromUserId);
            mUsersMap.put(item.fromUserId, qliqUser);
        }

        // A known user gets an avatar built from avatarUrl and display name. With no user and no
        // display name, the default group avatar is shown. With no user but a display name, the
        // avatar view is left as this method found it.
        if (qliqUser != null) {
            AvatarLetterUtils.setQliqUserAvatar(holder.avatar, qliqUser.avatarUrl, item.fromUserDisplayName);
        } else if(TextUtils.isEmpty(item.fromUserDisplayName)){
            holder.avatar.setImageDrawable(null);
            holder.avatar.setImageResource(R.drawable.group_default_avatar);
        }
    }

    /**
     * With an attachment, a stock thumbnail is chosen from its mime and file name. Without one,
     * the unsupported-file icon is decoded from resources.
     */
    private Bitmap getThumbForAttachemnt(ChatMessageAttachment attachment) {
        if (attachment != null) {
            return MediaUtils.getThumbnailFromResources(getContext(), attachment.mime, attachment.fileName);
        }
        return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_received_unsupported_file);
    }

    /**
     * Returns " MMM dd h:mm a" with a leading space, e.g. " Mar 05 3:07 PM". A null timestamp
     * gives an empty string, so the format strings receive "" instead of failing.
     */
    private String stringWithTimeAndDate(UnixTimestamp timestamp) {
        String s = "";
        if (timestamp != null) {
            Date d = new Date(timestamp.getTimeInMillis());
            s = " " + fmtDate.format(d) + " " + fmtTime.format(d);
        }

        return s;
    }

    /**
     * Both callbacks receive the item at the row's position when the click happens. That item can
     * be null if the row is no longer in the adapter.
     */
    public interface ItemClickListener {
        void onItemClick(ChatMessage item);
        void onItemLongClick(ChatMessage item);
    }

    /**
     * Shared field set for both bubble layouts, filled by the subclasses' constructors. Fields a
     * subclass never looks up stay null. Outgoing holders leave ackCheck, ackInfo and linearLayout
     * null. Incoming holders leave attachmentRecalled, avatarLoading and errorMark null.
     */
    private class ViewHolderMessage extends RecyclerView.ViewHolder {
        TextView senderName;
        TextView messageText;
        TextView deliveryLog;
        TextView ackLog;
        TextView priority;
        View ackPanel;
        CheckBox ackCheck;
        View ackInfo;
        TextView attachmentName;
        TextView attachmentInfo;
        ViewGroup group;
        View attachmentPanel;
        ImageView attachmentThumbnail;
        ImageView attachmentBorder;
        ImageView attachmentRecalled;
        public long messageId;
        public ImageView avatar;
        TextView msgTime;
        ProgressBar progress;
        LinearLayout linearLayout;
        LinearLayout infoStatusMsg;
        ImageView infoStatusMsgCheckMarkSend;
        ImageView infoStatusMsgCheckMarkView;
        TextView infoStatusMsgLabel;
        TextView qliqAssistedHint;
        View avatarLoading;
        View errorMark;

        ViewHolderMessage(View itemView) {
            super(itemView);
            // The position is resolved at click time, not bind time, so the callback gets the
            // right message after rows are inserted or removed above it.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(getItem(getAdapterPosition()));
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemLongClick(getItem(getAdapterPosition()));
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }
    }

    private class ViewHolderOutMessage extends ViewHolderMessage {
        private ViewHolderOutMessage(View view) {
            super(view);
            group = view.findViewById(R.id.chat_row_out);
            senderName = view.findViewById(R.id.chat_row_out_sender_name);
            messageText = view.findViewById(R.id.chat_row_out_message);
            deliveryLog = view.findViewById(R.id.chat_row_out_delivery_log);
            ackLog = view.findViewById(R.id.chat_row_out_ack_log);
            msgTime = view.findViewById(R.id.chat_row_time);
            ackPanel = view.findViewById(R.id.chat_row_out_ack_panel);
            attachmentPanel = view.findViewById(R.id.attachment_panel);
            attachmentInfo = view.findViewById(R.id.attachment_thumbnail_info);
            attachmentName = view.findViewById(R.id.attachment_thumbnail_file);
            attachmentBorder = view.findViewById(R.id.chat_row_attachment_border);
            attachmentRecalled = view.findViewById(R.id.chat_row_attachment_recalled);
            attachmentThumbnail = view.findViewById(R.id.chat_row_out_attachment_thumbnail_image);
            attachmentThumbnail.setOnClickListener(mThumbnailImageOnClickListener);
            priority = view.findViewById(R.id.chat_row_out_priority);
            progress = view.findViewById(R.id.chat_row_out_progress);
            avatar = view.findViewById(R.id.icon_avatar);
            avatarLoading = view.findViewById(R.id.avatar_loading);
            errorMark = view.findViewById(R.id.avatar_error_mark);
            infoStatusMsg = view.findViewById(R.id.chat_row_out_info_status_msg);
            infoStatusMsgCheckMarkSend = view.findViewById(R.id.check_mark_send);
            infoStatusMsgCheckMarkView = view.findViewById(R.id.check_mark_view);
            infoStatusMsgLabel = view.findViewById(R.id.delivered_read_count_label);
            qliqAssistedHint =  view.findViewById(R.id.qliq_assisted_hint);
        }
    }

    /**
     * Static because marker rows need nothing from the adapter instance.
     */
    private static class ViewHolderMarker extends RecyclerView.ViewHolder {
        final TextView messageText;
        final TextView messageDate;

        ViewHolderMarker(View view) {
            super(view);
            messageText = view.findViewById(R.id.chat_row_marker_text);
            messageDate = view.findViewById(R.id.chat_row_marker_date);
        }
    }

    private class ViewHolderInMessage extends ViewHolderMessage {
        private ViewHolderInMessage(View view) {
            super(view);
            group = view.findViewById(R.id.chat_row_in);
            senderName = view.findViewById(R.id.chat_row_in_sender_name);
            messageText = view.findViewById(R.id.chat_row_in_message);
            deliveryLog = view.findViewById(R.id.chat_row_in_delivery_log);
            ackLog = view.findViewById(R.id.chat_row_in_ack_log);
            msgTime = view.findViewById(R.id.chat_row_time);
            ackPanel = view.findViewById(R.id.chat_row_in_ack_panel);
            ackCheck = view.findViewById(R.id.chat_row_in_ack);
            ackInfo = view.findViewById(R.id.chat_row_ack_info);
            attachmentPanel = view.findViewById(R.id.attachment_panel);
            attachmentName = view.findViewById(R.id.attachment_thumbnail_file);
            attachmentInfo = view.findViewById(R.id.attachment_thumbnail_info);
            attachmentBorder = view.findViewById(R.id.chat_row_attachment_border);
            attachmentThumbnail = view.findViewById(R.id.chat_row_in_attachment_thumbnail_image);
            attachmentThumbnail.setOnClickListener(mThumbnailImageOnClickListener);
            priority = view.findViewById(R.id.chat_row_in_priority);
            progress = view.findViewById(R.id.chat_row_in_progress);
            avatar = view.findViewById(R.id.icon_avatar);
            linearLayout = view.findViewById(R.id.chat_row_in_summary);
            infoStatusMsg = view.findViewById(R.id.chat_row_in_info_status_msg);
            infoStatusMsgCheckMarkSend = view.findViewById(R.id.check_mark_send);
            infoStatusMsgCheckMarkView = view.findViewById(R.id.check_mark_view);
            infoStatusMsgLabel = view.findViewById(R.id.delivered_read_count_label);
            qliqAssistedHint =  view.findViewById(R.id.qliq_assisted_hint);
        }
    }

    private class ThumbnailImageOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is set by fillMessage. A null tag, from a row without an attachment, makes
            // the tap do nothing. Only the attachment id is passed, under the ATTACHMENT_ID key.
            ChatMessageAttachment attachment = (ChatMessageAttachment)v.getTag();
            if (attachment != null) {
                Intent intent = new Intent(getContext(), AttachmentViewerActivity.class);
                intent.putExtra("ATTACHMENT_ID", attachment.id);
                getContext().startActivity(intent);
            }
        }
    }

    /**
     * Delegates to the SmileyParser singleton and returns spanned text rather than a plain String.
     */
    private static CharSequence getSmiledText(String text) {
       return SmileyParser.getInstance().addSmileySpans(text);
    }

    /**
     * One call flips membership: remove returns false when the message was absent, and only then
     * is it added. No rows are notified, so the caller must refresh them for the selected state to
     * show.
     */
    public void toggleSelection(ChatMessage msg) {
        if (!batchSelected.remove(msg)) {
            batchSelected.add(msg);
        }
    }

    /**
     * Rows are not notified here either, so their selected state updates only when they are
     * rebound.
     */
    public void clearSelection() {
        batchSelected.clear();
    }

    public Set<ChatMessage> getSelectedItems() {
        // Returns a read-only snapshot copy. Later toggles do not change a set that was already
        // handed out.
        return Collections.unmodifiableSet(new HashSet<ChatMessage>(batchSelected));
    }
}
