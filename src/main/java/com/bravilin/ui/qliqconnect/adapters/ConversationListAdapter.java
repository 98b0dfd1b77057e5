/*
 * Shows conversations in a list with three row kinds: pinned section headers, conversation rows
 * and plain title/subtitle rows, chosen per item by getItemViewType. Conversation rows show a
 * name, subject, info line, unread badge, timestamp and mute icon. When careChannels is set, the
 * name and subject come from the linked encounter. Row positions can be marked as selected in a
 * sparse array that is kept apart from the rows. When the last row is bound while next-page
 * loading is on, the Listener is asked for more data.
 */
package com.bravilin.ui.qliqconnect.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.AdaptableConversation;
import com.bravilin.models.qliqconnect.Conversation;
import com.bravilin.qx.web.Encounter;
import com.bravilin.qx.web.EncounterDao;
import com.bravilin.utils.AvatarLetterUtils;
import com.bravilin.utils.IconGenerator;

public class ConversationListAdapter extends FilterableListAdapter<AdaptableConversation>
        implements PinnedSectionListView.PinnedSectionListAdapter {
    private LayoutInflater mInflater;
    /**
     * Holds only positions marked true, so its size is the selected count; entries are keyed by
     * position, not by conversation.
     */
    private SparseBooleanArray mSelectedItemsIds;
    private IconGenerator mIconGenerator;
    /**
     * Set at construction; switches conversation rows to encounter-based text.
     */
    private boolean careChannels;
    /**
     * Stays on until setLoadNextPage(false); nothing here clears it, so each rebind of the last
     * row asks again.
     */
    private boolean mCanLoadNextPage = false;

    /**
     * No-op default, so paging requests do nothing until setListener is used.
     */
    private Listener mListener = new Listener() {
    	@Override
        public void loadMoreData(int limit, int offset) {
        }
    };

    public ConversationListAdapter(Context context, boolean careChannels) {
        super(context, 0);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectedItemsIds = new SparseBooleanArray();
        mIconGenerator = new IconGenerator(context);
        this.careChannels = careChannels;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        AdaptableConversation adaptableConversation = getItem(position);
        Conversation conversation = adaptableConversation.conversation;

        // Header rows reuse convertView without a holder; the list hands back only views of the
        // same type, so a reused view already has the header layout.
        if (getItemViewType(position) == 1) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_pinned_header, parent, false);
                convertView.setClickable(true);
            }
            TextView rowHeaderText = convertView.findViewById(R.id.row_header_text);
            rowHeaderText.setText(adaptableConversation.recipientNameText);

            return convertView;
        } else if (getItemViewType(position) == 2) {
            final InfoViewHolder infoHolder;
            if (convertView == null) {
                infoHolder = new InfoViewHolder();
                convertView = mInflater.inflate(R.layout.row_pair_data, parent, false);
                infoHolder.title = convertView.findViewById(R.id.contact_title);
                infoHolder.subtitle = convertView.findViewById(R.id.contact_subtitle);
                convertView.setTag(infoHolder);
            } else {
                infoHolder = (InfoViewHolder) convertView.getTag();
            }

            infoHolder.title.setText(adaptableConversation.recipientNameText);
            infoHolder.subtitle.setText(adaptableConversation.messageLastMessage);
            return convertView;
        } else {
            if (convertView == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.conversation_list_item,
                        parent, false);
                holder.rowTimestamp = (TextView) view
                        .findViewById(R.id.conversations_list_row_timestamp);
                holder.rowName = (TextView) view
                        .findViewById(R.id.conversations_list_row_name);
                holder.rowSubject = (TextView) view
                        .findViewById(R.id.conversations_list_row_subject);
                holder.rowInfo = (TextView) view
                        .findViewById(R.id.conversation_list_row_info);
                holder.checkmark = view.findViewById(R.id.checkmark);
                holder.iconAvatar = view.findViewById(R.id.icon_avatar);
                holder.iconMuted = view.findViewById(R.id.conversation_muted);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Left null for zero unread, which clears any badge a recycled row still had; for
            // example, 3 unread gives a badge reading '3'.
            BitmapDrawable icon = null;
            if (adaptableConversation.unreadMessageCount > 0) {
		        Bitmap unreadBadge = mIconGenerator.makeIcon(String.valueOf(adaptableConversation.unreadMessageCount));
		        icon = new BitmapDrawable(holder.rowName.getContext().getResources(), unreadBadge);
		    }

            if (careChannels) {
                // The encounter is looked up by the conversation uuid on every bind, and the
                // patient's name also feeds the avatar letter.
                Encounter encounter = EncounterDao.selectOneByUuid(conversation.uuid);
                String name = encounter.getPatient().fullName();
                String subject = encounter.summaryTextForRecentsList();
                holder.rowName.setText(name);
                holder.rowSubject.setText(subject);
                holder.rowInfo.setText(adaptableConversation.recipientNameText);
                AvatarLetterUtils.setQliqUserAvatar(holder.iconAvatar, null, name);
            } else {
                holder.rowName.setText(adaptableConversation.recipientNameText);
                holder.rowSubject.setText(adaptableConversation.recipientData.subject);
                holder.rowInfo.setText(adaptableConversation.messageLastMessage);
                AvatarLetterUtils.setConversationAvatar(holder.iconAvatar, adaptableConversation);
            }

            // Puts the badge at the end of the name.
            holder.rowName.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
            holder.rowTimestamp.setText(adaptableConversation.latestTimestampText);

            holder.checkmark.setVisibility(View.GONE);
            holder.iconMuted.setVisibility(conversation.isMuted ? View.VISIBLE : View.GONE);
            // Reaching the last row asks the listener for the next page
            if (position == getCount() - 1 && mCanLoadNextPage) {
                    mListener.loadMoreData(200, getAllCount());
            }

            return view;
        }
    }

    /**
     * get returns false for absent keys, so an unmarked row becomes marked and a marked one is
     * unmarked.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    /**
     * Replaces the array instead of clearing it, so an array taken earlier from getSelectedIds
     * keeps its entries.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * false deletes the key instead of storing false, which keeps getSelectedCount equal to the
     * marked rows; each call refreshes the whole list.
     */
    public void selectView(int position, boolean value) {
        if (value) {
            mSelectedItemsIds.put(position, value);
        } else {
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    @SuppressWarnings("unused")
    private static class ViewHolder {
        TextView rowTimestamp;
        TextView rowName;
        TextView rowSubject;
        TextView rowInfo;
        public View checkmark;
        ImageView iconAvatar;
        ImageView iconMuted;
    }

    private static class InfoViewHolder {
        public TextView title;
        public TextView subtitle;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the types 0, 1 and 2 returned by getItemViewType.
        return 3;
    }

    @Override
    public boolean isItemViewTypePinned(int position) {
        // The argument is compared with 1, the pinned-header type, so header rows are the ones
        // that pin.
        return position == 1;
    }

    // 1: pinned header, 0: conversation row, 2: info row
    @Override
    public int getItemViewType(int position) {
        // A pinned header wins even when a conversation is set, and items with neither become info
        // rows.
        if (getItem(position).pinnedHeader) {
            return 1;
        } else if (getItem(position).conversation != null) {
            return 0;
        } else {
            return 2;
        }
    }

    public static interface Listener {
    	void loadMoreData(int limit, int offset);
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }
    
    public void setLoadNextPage(boolean value){
    	this.mCanLoadNextPage = value;
    }
    public boolean getLoadNextPage(){
    	return this.mCanLoadNextPage;
    }
}
