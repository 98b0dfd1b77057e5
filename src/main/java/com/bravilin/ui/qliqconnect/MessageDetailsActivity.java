/*
 * Shows one chat message, rendered by ChatListAdapter as the list header, above rows for its
 * status log entries sorted by timestamp. The message id arrives in EXTRA_ID, and loadList builds
 * the header and rows before onCreate attaches the adapter. A title entry with status 0 is added
 * as the first row and shows the message's uuid. getView recognizes it by position 0 and status 0,
 * so its place depends on the comparator putting null timestamps first. Row clicks do nothing.
 */
package com.bravilin.ui.qliqconnect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.MessageStatusLog;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.MessageStatusLogDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.adapters.ChatListAdapter;

import java.text.SimpleDateFormat;
import java.util.Comparator;

/**
 * Activity to display the message status log
 */
public class MessageDetailsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    public static final String EXTRA_ID = "CHAT_ID";

    /**
     * The intent carries only the message id; everything else is read from the database in
     * loadList.
     */
    public static Intent createStartActivityIntent(Context context, ChatMessage data) {
        Intent intent = new Intent(context, MessageDetailsActivity.class);

        intent.putExtra(EXTRA_ID, data.messageId);

        return intent;
    }

    protected ListView mList;
    protected MessageDetailsListAdapter mViewAdapter;

    protected ChatListAdapter mViewAdapterMessage;
    protected LayoutInflater mInflater;

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat mDateFormat = new SimpleDateFormat("MMM d hh:mm:ss aaa");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.base_list);
        setTitleText(getString(R.string.message_details));

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = findViewById(android.R.id.list);

        mList.setOnItemClickListener(this);
        mViewAdapter = new MessageDetailsListAdapter(this);

        // Falls back to -1 when the extra is missing; any failure in loadList is caught and
        // printed, leaving the list empty or partial.
        long chatId = getIntent().getLongExtra(EXTRA_ID, -1L);

        loadList(chatId);

        // loadList has already added the header view before the adapter is attached here.
        mList.setAdapter(mViewAdapter);
        mViewAdapter.notifyDataSetChanged();
    }

    private void loadList(long chatId) {
        try {
            mViewAdapter.clear();
            ChatMessage message = ChatMessageDAO.getMessage(chatId);
            // This adapter only renders the single message as a view; it is never attached to a
            // RecyclerView.
            mViewAdapterMessage = new ChatListAdapter(this, null);
            mViewAdapterMessage.addItem(message);

            // View type 1 is used for a message sent by the user and 0 otherwise, and the holder
            // is bound to position 0, the only item added.
            int itemTypeId = message.isSentByUser() ? 1 : 0;
            RecyclerView.ViewHolder refViewHolder = mViewAdapterMessage.onCreateViewHolder(null, itemTypeId);
            mViewAdapterMessage.onBindViewHolder(refViewHolder, 0);
            View convertView = refViewHolder.itemView;
            convertView.setBackgroundColor(ContextCompat.getColor(this, R.color.background_message_detail));
            mList.addHeaderView(convertView);

            // first row shows the message itself
            MessageStatusLog titleEntry = new MessageStatusLog();
            // Status 0 plus adapter position 0 marks the title row in getView; no msgTimestamp is
            // set here.
            titleEntry.messageId = chatId;
            titleEntry.status = 0;
            mViewAdapter.add(titleEntry);

            for (MessageStatusLog c : MessageStatusLogDAO.getMessageStatusLogs(chatId)) {
                mViewAdapter.add(c);
            }
            // Entries that are null or have no timestamp sort before all others, and two such
            // entries compare equal; e.g. 10:00, none, 09:00 becomes none, 09:00, 10:00.
            mViewAdapter.sort(new Comparator<MessageStatusLog>() {
                @Override public int compare(MessageStatusLog o1, MessageStatusLog o2) {
                    if (o1 == null || o1.msgTimestamp == null) {
                        return (o2 == null || o2.msgTimestamp == null) ? 0 : -1;
                    }
                    if (o2 == null || o2.msgTimestamp == null) {
                        return 1;
                    }

                    return o1.msgTimestamp.compareTo(o2.msgTimestamp);
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public class MessageDetailsListAdapter extends ArrayAdapter<MessageStatusLog> {

        MessageDetailsListAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageStatusLog data = getItem(position);

            // Rows are recycled, so both containers are toggled on every call, since a reused view
            // may still be in the other mode.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.message_detail_log, parent, false);
            }
            LinearLayout titleContainer = convertView.findViewById(R.id.item_title);
            LinearLayout rowContainer = convertView.findViewById(R.id.item_row);

            TextView timeText = convertView.findViewById(R.id.text1);
            TextView statusText = convertView.findViewById(R.id.text2);

            if (data != null) {
                // Title row: shows only the uuid of the message, read again from the database for
                // this row.
                if (position == 0 && data.status == 0) {
                    titleContainer.setVisibility(View.VISIBLE);
                    rowContainer.setVisibility(View.GONE);

                    TextView text2Title = convertView.findViewById(R.id.text2_title);

                    ChatMessage message = ChatMessageDAO.getMessage(data.messageId);
                    text2Title.setText(message.metadata.uuid);
                } else {
                    titleContainer.setVisibility(View.GONE);
                    rowContainer.setVisibility(View.VISIBLE);

                    if (data.msgTimestamp != null) {
                        // The log's timestamp is formatted through its getTime() value; without a
                        // timestamp the time text is cleared.
                        timeText.setText(mDateFormat.format(data.msgTimestamp.getTime()));
                    } else {
                        timeText.setText("");
                    }

                    statusText.setText(data.statusText());
                }
            }

            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
    @Override
    protected void setActionBar() {
        try {
            ActionBar bar = getSupportActionBar();

            if (bar != null) {
                bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
                bar.setCustomView(R.layout.chat_bar_header);
                bar.setDisplayShowTitleEnabled(false);
                bar.setDisplayHomeAsUpEnabled(true);

                Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.ic_ab_back);
                backArrow.setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
                bar.setHomeAsUpIndicator(backArrow);

                //clean layout for this type of activity
                if (findViewById(R.id.edit_button) != null) {
                    findViewById(R.id.edit_button).setVisibility(View.GONE);
                }
                findViewById(R.id.title_cancel_button).setVisibility(View.GONE);
                findViewById(R.id.overflow_button).setVisibility(View.GONE);
                if (findViewById(R.id.status_chat_members) != null) {
                    findViewById(R.id.status_chat_members).setVisibility(View.GONE);
                }
                if (findViewById(R.id.status_button) != null) {
                    findViewById(R.id.status_button).setVisibility(View.GONE);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
