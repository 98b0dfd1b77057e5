package com.bravilin.ui.qliqconnect.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.AdaptableConversation;
import com.bravilin.models.qliqconnect.Conversation;
import com.bravilin.qx.web.CareChannelDao;
import com.bravilin.qx.web.Encounter;
import com.bravilin.qx.web.EncounterDao;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.utils.AvatarLetterUtils;
import com.bravilin.utils.IconGenerator;

import java.util.List;

/**
 * Care Channels conversation adapter to be used in Recycler view.
 */
public class CareChannelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /* Logger TAG */
    public static final String TAG = MediaFileEventsAdapter.class.getSimpleName();

    /**
     * Rows are conversation items, except a null entry at index 0, which becomes the archive
     * header row.
     */
    private static final int VIEW_TYPE_ITEM = 0;

    private static final int VIEW_TYPE_HEADER = 1;

    private OnItemClickListener mClickListener;

    private Context mContext;

    private List<AdaptableConversation> mObjects;

    private IconGenerator mIconGenerator;

    /**
     * The list is kept by reference, so later changes to it show up after the adapter is notified.
     */
    public CareChannelsAdapter(@NonNull Context context, List<AdaptableConversation> objects, OnItemClickListener clickListener) {
        this.mContext = context;
        this.mObjects = objects;
        this.mClickListener = clickListener;
        this.mIconGenerator = new IconGenerator(mContext);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return mObjects != null ? mObjects.size() : 0;
    }

    /**
     * Only position 0 can be the header; a null entry anywhere else still gets the item type.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            AdaptableConversation item = getItem(position);
            if (item == null) {
                return VIEW_TYPE_HEADER;
            }
        }
        return VIEW_TYPE_ITEM;
    }

    /**
     * Gets conversation from list with holding item model at the position. Returns null if the position is past the end of the list.
     *
     * @param position position of item in list
     * @return Returns Conversation object
     */
    public AdaptableConversation getItem(int position) {
        if (position < mObjects.size()) {
            return mObjects.get(position);
        }
        return null;
    }

    public interface OnItemClickListener {
        void onItemClick(AdaptableConversation item);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return new HeaderViewHolder(LayoutInflater.from(mContext).inflate(R.layout.archive_coversation_panel, parent, false));
        } else {
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.conversation_list_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The header check must come first, because the header's entry is null and the code below
        // reads the item's fields.
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
            ((HeaderViewHolder) holder).bindView();
            return;
        }

        if (holder == null) {
            return;
        }

        AdaptableConversation item = getItem(position);
        Conversation conversation = item.conversation;

        ViewHolder viewHolder = ((ViewHolder) holder);

        // A null badge clears one left on a recycled row by an earlier bind.
        BitmapDrawable iconUnread = item.unreadMessageCount > 0 ?
                new BitmapDrawable(((ViewHolder) holder).rowName.getContext().getResources(),
                        mIconGenerator.makeIcon(String.valueOf(item.unreadMessageCount))) : null;

        // A care channel row shows the patient's name and the encounter summary, with the
        // recipients on the info line. Its avatar is built from the patient's name instead of the
        // conversation.
        if (CareChannelDao.existsWithUuid(conversation.uuid)) {
            Encounter encounter = EncounterDao.selectOneByUuid(conversation.uuid);
            String name = encounter.getPatient().fullName();
            String subject = encounter.summaryTextForRecentsList();

            viewHolder.rowName.setText(name);
            viewHolder.rowSubject.setText(subject);
            viewHolder.rowInfo.setText(item.recipientNameText);
            AvatarLetterUtils.setQliqUserAvatar(viewHolder.iconAvatar, null, name);
        } else {
            viewHolder.rowName.setText(item.recipientNameText);
            viewHolder.rowSubject.setText(item.recipientData.subject);
            viewHolder.rowInfo.setText(item.messageLastMessage);
            AvatarLetterUtils.setConversationAvatar(viewHolder.iconAvatar, item);
        }

        // Every view is set on each bind, because holders are reused between rows.
        viewHolder.rowName.setCompoundDrawablesWithIntrinsicBounds(null, null, iconUnread, null);
        viewHolder.rowTimestamp.setText(item.latestTimestampText);
        viewHolder.checkmark.setVisibility(View.GONE);
        viewHolder.iconMuted.setVisibility(conversation.isMuted ? View.VISIBLE : View.GONE);
    }

    private final class ViewHolder extends RecyclerView.ViewHolder {
        TextView rowTimestamp;
        TextView rowName;
        TextView rowSubject;
        TextView rowInfo;
        View checkmark;
        ImageView iconAvatar;
        ImageView iconMuted;

        private ViewHolder(final View itemView) {
            super(itemView);

            rowTimestamp = itemView.findViewById(R.id.conversations_list_row_timestamp);
            rowName = itemView.findViewById(R.id.conversations_list_row_name);
            rowSubject = itemView.findViewById(R.id.conversations_list_row_subject);
            rowInfo = itemView.findViewById(R.id.conversation_list_row_info);
            checkmark = itemView.findViewById(R.id.checkmark);
            iconAvatar = itemView.findViewById(R.id.icon_avatar);
            iconMuted = itemView.findViewById(R.id.conversation_muted);

            itemView.setOnClickListener(view -> {
                // The position is read at click time, so a row that has moved since binding still
                // reports its current item.
                final int i = getAdapterPosition();
                if (i == RecyclerView.NO_POSITION) {
                    return;
                }
                if (mClickListener != null) {
                    AdaptableConversation item = getOuter().getItem(i);
                    mClickListener.onItemClick(item);
                }
            });
        }

        private CareChannelsAdapter getOuter() {
            return CareChannelsAdapter.this;
        }
    }

    private final class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tvCount;
        TextView archName;

        private HeaderViewHolder(final View itemView) {
            super(itemView);

            tvCount = itemView.findViewById(R.id.archive_conversation_count);
            archName = itemView.findViewById(R.id.archive_coversation_name);
            archName.setText(R.string.archive_care_channels_title);
            // The header reports a null item, which is how the listener tells it apart from a
            // conversation.
            itemView.setOnClickListener(v -> {
                if (mClickListener != null) {
                    mClickListener.onItemClick(null);
                }
            });
        }

        /**
         * Both counts are queried from the database on every bind of the header.
         */
        void bindView() {
            int unread = ChatMessageDAO.getUnreadCareChannelArchivedMessagesCount();

            BitmapDrawable iconUnread = unread > 0 ?
                    new BitmapDrawable(archName.getContext().getResources(), mIconGenerator.makeIcon(String.valueOf(unread))) : null;

            archName.setCompoundDrawablesWithIntrinsicBounds(null, null, iconUnread, null);

            int conversationsCount = ConversationDAO.getCareChannelConversationsArchived(true).size();
            tvCount.setText(tvCount.getResources().getString(R.string.archive_conversation_count, conversationsCount));
        }
    }
}
