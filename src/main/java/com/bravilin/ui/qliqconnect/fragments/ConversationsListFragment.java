/*
 * Shows a paged list of conversations, or of archived ones, optionally narrowed to one contact or
 * one group through arguments set by the factory methods. loadConversationList runs an AsyncTask
 * that reads a page from ConversationDAO, drops rows that do not involve the filter user or group,
 * counts matching archived conversations into mCountArchive, and on the UI thread fills
 * mListAdapter. Local broadcasts reach mMessageListenerEx, which reloads, removes a row or
 * refetches one row, while mUiListener only refreshes the tab counters. Taps and long presses
 * toggle selection and drive a support ActionMode that archives, deletes or selects all. A
 * segmented control swaps a child CareChannelsFragment over the list, and both that mode and the
 * selection survive instance-state saves.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.bravilin.MainActivity;
import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.AdaptableConversation;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.Conversation;
import com.bravilin.models.qliqconnect.MultiParty;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.services.db.MultiPartyDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.qliqconnect.ChatActivity;
import com.bravilin.ui.qliqconnect.ConversationsChangeActivity;
import com.bravilin.ui.qliqconnect.adapters.ConversationListAdapter;
import com.bravilin.ui.qliqconnect.adapters.FilterableListAdapter;
import com.bravilin.utils.BaseActivityUtils;
import com.bravilin.utils.IconGenerator;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.Log;
import com.bravilin.widget.CenteredRadioImageButton;
import com.bravilin.widget.RoundedBackgroundSpan;
import com.bravilin.widget.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationsListFragment extends BaseListFragment implements AdapterView.OnItemClickListener
{
    /**
     * Used as the offset of the first page; onPostExecute clears the adapter only when the offset
     * equals this value, so 0 means a fresh load rather than an appended page.
     */
    public static final int NO_LIMIT = 0;
    private static final String TEXT_TITLE = "text_title";
    private static final String ID_FILTER = "filter_id";
    private static final String QLIQ_GROUP_ID_FILTER = "qliq_group_id";
    private static final String CONTACT_ID_FILTER = "contact_id_filter";
    private static final String ENABLE_ACTION_MODE = "enable_action_mode";
    private static final String CARE_CHANNELS_MODE = "care_mode";
    private static final String TAG = ConversationsListFragment.class.getSimpleName();
    /**
     * Rows asked for per page; paging stays on only while a load returns at least this many rows
     * after filtering, e.g. 200 returned keeps paging on, 150 turns it off.
     */
    public static final int PAGE_SIZE = 200;
    /**
     * The only action mUiListener is registered for; receiving it just recomputes the tab
     * counters.
     */
    public static final String RECENTS_CHANGED_BROADCAST = "RECENTS_CHANGED_BROADCAST";
    /**
     * Key under which onSaveInstanceState stores whether an ActionMode was open, read back by
     * initMembersFromBundle into mActionModeStarted.
     */
    public static final String STATE_ACTION_MODE = "ConversationsListFragmentActionMode";
    public static final String EXTRA_FILES = "ConversationsListFragmentFiles";

    /**
     * Non-null exactly while selection mode is active: set in onListItemSelect when the first row
     * is checked, cleared in onDestroyActionMode.
     */
    private ActionMode mActionMode = null;
    /**
     * Pull-to-refresh wrapper around the list; it is enabled only for instances with action mode
     * on, and is hidden while care channels are shown.
     */
    private SwipeRefreshLayout mPullToRefreshLayout = null;
    private ListView mListView;
    /**
     * Archive panel shown as a list header; it is inflated only when action mode is enabled, so
     * archive instances keep it null.
     */
    private View mHeaderView;
    /**
     * Which set of conversations this instance lists; handleRemove and handleChange compare a
     * conversation's new state with these flags to decide whether it stays in the adapter.
     */
    private boolean mShowArchive = false;
    private boolean mShowDelete = false;
    private static final String SHOW_ARCHIVE = "show_archive";
    private static final String SHOW_DELETE = "show_delete";
    private boolean mEnableActionMode = true;
    /**
     * Count of archived conversations that match the current filter; written by the background
     * loader, incremented by handleRemove, and shown in the header by showArchiveHeaderInfo.
     */
    private int mCountArchive;
    /**
     * Created in onActivityCreated; renders the unread-count badge drawn on the archive header
     * title.
     */
    private IconGenerator mIconGenerator;

    /**
     * Restored from saved state and consumed once by setMenuVisibility, which re-selects the saved
     * rows and then clears it.
     */
    private boolean mActionModeStarted = false;
    /**
     * Adapter positions that were selected when state was saved, keyed by position with value
     * true.
     */
    private HashMap<Integer, Boolean> mSelection = new HashMap<>();
    private ConversationListAdapter mListAdapter;

    /**
     * Routes every registered chat/conversation action. The care channel child list is refreshed
     * first for any action, then new or restored conversations go to enqueueReload, removals and
     * archives go to handleRemove, and all other actions go to handleChange.
     */
    private BroadcastReceiver mMessageListenerEx = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try {

                if (careChannelsFragment != null) {
                    careChannelsFragment.loadList();
                }
                if ("com.bravilin.ACTION_MULTIPARTY_CHAT_CHANGED".equals(intent.getAction()) ||
                        "com.bravilin.ACTION_CONVERSATION_RESTORED".equals(intent.getAction()) ||
                        "com.bravilin.qliqconnect.CHAT_MESSAGE_RECEIVED".equals(intent.getAction())) {
                    // for the new conversations
                    enqueueReload();
                }else if ("com.bravilin.ACTION_CONVERSATION_REMOVED".equals(intent.getAction()) ||
                        "com.bravilin.ACTION_CONVERSATION_ARCHIVED".equals(intent.getAction())) {
                    handleRemove(intent);
                } else {
                    // handleChange notifies the adapter itself after its background fetch, so this
                    // branch returns before the notify below.
                    handleChange(intent);
                    return;
                }
                getListAdapder().notifyDataSetChanged();
            } catch (Throwable e) {
                // Any failure in handling one broadcast, such as a non-numeric id in handleRemove,
                // is logged and swallowed so the receiver keeps working.
                e.printStackTrace();
            }
        }
    };

    /**
     * Recomputes the unread counters on the two tabs when RECENTS_CHANGED_BROADCAST arrives.
     */
    private BroadcastReceiver mUiListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateRecentCounters();
        }
    };

    /**
     * Builds an archive list with action mode and pull-to-refresh off. The filter takes precedence
     * in order: contact id, then group id, then no filter. With contactId -1 and group "-1",
     * ID_FILTER is stored as false, so both the loader and onCreateOptionsMenu skip their filter
     * lookups.
     */
    public static ConversationsListFragment archiveInstance(long contactId, String qliqGroupId)
    {
        ConversationsListFragment fragment = new ConversationsListFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(TEXT_TITLE, R.string.archive_conversation_title);
        bundle.putBoolean(ENABLE_ACTION_MODE, false);
        bundle.putBoolean(SHOW_ARCHIVE, true);
        if (contactId != -1)
        {
            bundle.putLong(CONTACT_ID_FILTER, contactId);
        } else
        if (!TextUtils.isEmpty(qliqGroupId) && !"-1".equals(qliqGroupId))
        {
            bundle.putString(QLIQ_GROUP_ID_FILTER, qliqGroupId);
        } else
        {
            // Writing false here is the only way to turn the filter block off; the other factories
            // leave ID_FILTER unset, which the readers treat as true.
            bundle.putBoolean(ID_FILTER, false);
        }

        fragment.setArguments(bundle);

        return fragment;
    }
    /**
     * A null contact leaves CONTACT_ID_FILTER unset, but ID_FILTER still defaults to true, so the
     * loader reads contactId -1 and then looks up a group from a null group id.
     */
    public static ConversationsListFragment newInstance(Contact contact)
    {
        ConversationsListFragment fragment = new ConversationsListFragment();

        Bundle bundle = new Bundle();
        if (contact != null)
        {
            bundle.putLong(CONTACT_ID_FILTER, contact.contactId);
        }
        bundle.putBoolean(ENABLE_ACTION_MODE, true);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Group-filtered list with action mode on; a null group writes no group key, with the same
     * ID_FILTER default as the contact factory.
     */
    public static ConversationsListFragment newInstance(QliqGroup qliqGroup)
    {
        ConversationsListFragment fragment = new ConversationsListFragment();

        Bundle bundle = new Bundle();
        if (qliqGroup != null)
        {
            bundle.putString(QLIQ_GROUP_ID_FILTER, qliqGroup.getQliqId());
        }
        bundle.putBoolean(ENABLE_ACTION_MODE, true);
        fragment.setArguments(bundle);

        return fragment;
    }


    /**
     * Creates the adapter and reads the mode flags from the arguments. The archive header and its
     * click handler exist only with action mode on. The page selector is looked up in the
     * activity's layout, not in this fragment's view, and is skipped when absent.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.conversation_list, container, false);

        mListView = view.findViewById(R.id.feed_list);

        mListAdapter = new ConversationListAdapter(getActivity(),false);
        mListView.setScrollingCacheEnabled(false);
        mPullToRefreshLayout = view.findViewById(R.id.ptr_layout);

        // Lets the list take part in nested scrolling with a scrolling parent.
        ViewCompat.setNestedScrollingEnabled(mListView, true);
        mFeedLoading = view.findViewById(R.id.feed_loading);


        if (getArguments() != null)
        {
            this.mEnableActionMode = getArguments().getBoolean(ENABLE_ACTION_MODE, true);
            this.mShowArchive = getArguments().getBoolean(SHOW_ARCHIVE, false);
            this.mShowDelete = getArguments().getBoolean(SHOW_DELETE, false);
        }
        // Archive instances have action mode off, so they cannot pull to refresh.
        mPullToRefreshLayout.setEnabled(mEnableActionMode);
        if (mEnableActionMode)
        {
            mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.archive_coversation_panel, null);
            mHeaderView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens the archive screen with the same filter this list uses: the contact id
                    // if set, otherwise a non-empty group id.
                    Intent intent = new Intent(getActivity(), ConversationsChangeActivity.class);
                    intent.setAction(SHOW_ARCHIVE);
                    if (getArguments() != null)
                    {
                        long filter_id = getArguments().getLong(CONTACT_ID_FILTER, -1);
                        if (filter_id != -1)
                        {
                            intent.putExtra("CONTACT_FILTER_ID", Long.valueOf(filter_id));
                        } else
                        {
                            String qliqGroupId = getArguments().getString(QLIQ_GROUP_ID_FILTER);
                            if (!TextUtils.isEmpty(qliqGroupId))
                            {
                                intent.putExtra("QLIQ_GROUP_FILTER_ID", qliqGroupId);
                            }
                        }
                    }
                    startActivity(intent);
                }
            });
        }

        RadioButton activePage = null;
        // When the activity has no selector, mConvRb and mCareRb stay null and updateTabCounter
        // then does nothing.
        View mInclude =  getActivity().findViewById(R.id.filter_conversation);
        if (mInclude != null) {
            SegmentedRadioGroup mFilterPages = mInclude.findViewById(R.id.segment_recents);
            mConvRb = mInclude.findViewById(R.id.conversations_page);
            mCareRb = mInclude.findViewById(R.id.care_channels_page);

            // isCareChannelsMode still holds the fragment's field value here; a saved
            // care-channels mode is applied later, in onActivityCreated.
            if (isCareChannelsMode) activePage = mCareRb; else activePage = mConvRb;
            mFilterPages.check(activePage.getId());
            mCareRb.setOnClickListener(mSelectorOnClick);
            mConvRb.setOnClickListener(mSelectorOnClick);
        }
        return view;
    }

    private CenteredRadioImageButton mConvRb;
    private CenteredRadioImageButton mCareRb;

    /**
     * Dispatches on button identity; each target method returns at once if its mode is already
     * active.
     */
    View.OnClickListener mSelectorOnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == mConvRb)
            {
                onConversationsClick();
            } else if (v == mCareRb)
            {
                onCareChannelsClick();
            }
        }
    };

    /**
     * Tab 0 gets unread conversation messages and tab 1 unread care channel messages, both forced
     * to 0 without a session. The archived unread count is queried even without a session, and the
     * header is updated only when that count is positive.
     */
    public void updateRecentCounters(){
        try {
            updateTabCounter(0,Session.getInstance().isSessionStarted()?ChatMessageDAO.getUnreadConversationMessagesCount():0);
            updateTabCounter(1,Session.getInstance().isSessionStarted()?ChatMessageDAO.getUnreadCareChannelMessagesCount():0);
            final int countArchive = ChatMessageDAO.getRegularUnreadArchivedMessagesCount();
            if (countArchive > 0 && getListView() != null )
            {
                // The header change is posted to the list's message queue, and the header is added
                // only if the list has none, so repeated calls never stack it twice.
                getListView().post(()-> {
                    showArchiveHeaderInfo(true,countArchive);
                    if (mHeaderView != null && getListView().getHeaderViewsCount() == 0)
                    {
                        getListView().addHeaderView(mHeaderView);
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
    private boolean isCareChannelsMode = false;
    /**
     * Adapter callbacks used when action mode is on: delete passes operation 0 and archive passes
     * operation 1 to ChatActivity.runOperation for the row id.
     */
    FilterableListAdapter.Listener mListener = new FilterableListAdapter.Listener()
    {
        @Override
        public void delete(int id)
        {
            ChatActivity.runOperation(id, 0);
        }

        @Override
        public void archive(int id)
        {
            ChatActivity.runOperation(id, 1);
        }

        @Override
        public void loadMoreData()
        {
            // Loads a following page only while the adapter shows nothing and paging is still on,
            // using the adapter's total count as the offset.
            if (mListAdapter != null && mListAdapter.getCount() == 0 && mListAdapter.getLoadNextPage())
            {
                loadConversationList(mShowArchive, mShowDelete, PAGE_SIZE,
                        mListAdapter.getAllCount(), true);
            }
        }
    };
    /**
     * Created on first use and kept afterwards, so switching tabs reuses the same child instance.
     */
    private CareChannelsFragment careChannelsFragment;

    /**
     * Hides the conversation list and shows care channels in the child frame.
     * executePendingTransactions applies the replace at once instead of waiting for the next
     * frame.
     */
    public void onCareChannelsClick(){
        if (isCareChannelsMode) return;
        isCareChannelsMode = true;
        // load care channels fragment
        if (careChannelsFragment == null) {
            careChannelsFragment = new CareChannelsFragment();
        }
        mPullToRefreshLayout.setVisibility(View.GONE);
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_frame, careChannelsFragment, CareChannelsFragment.class.getSimpleName()).commit();
        getChildFragmentManager().executePendingTransactions();

    }
    /**
     * Reverses onCareChannelsClick: the list is shown again and the child is removed but its
     * reference is kept for the next switch.
     */
    public void onConversationsClick(){
        if (!isCareChannelsMode) return;
        isCareChannelsMode = false;
        mPullToRefreshLayout.setVisibility(View.VISIBLE);
        if (careChannelsFragment != null) {
            getChildFragmentManager().beginTransaction().remove(careChannelsFragment).commit();
            getChildFragmentManager().executePendingTransactions();

        }
    }

    /**
     * Sets a tab label to its title, or to the formatted title plus count with a rounded badge
     * over the count. The badge range starts one character after the title, e.g. title
     * "Conversations" (13 chars) and count "7" give a span from 14 to 15.
     */
    private void updateTabCounter(int tab,int ccCount ){
        String title = getString(tab==0?R.string.conversations:R.string.care_channels);
        RadioButton button = tab==0?mConvRb:mCareRb;
        if (button != null) {
            if (ccCount > 0) {
                String count = String.valueOf(ccCount);
                SpannableString spanNumber = new SpannableString(getString(R.string.page_title_format, title, count));
                spanNumber.setSpan(new RoundedBackgroundSpan(), title.length() + 1, title.length() + 1 + count.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                button.setText(spanNumber);
            } else {
                button.setText(title);
            }
        }
    }

    /**
     * Registers receivers, sets the title, installs the refresh listener, restores selection
     * state, wires the list, runs the first load, and finally restores care-channels mode. A
     * finishing activity returns before any of this.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if(getActivity().isFinishing()) return;
        registerLocalReceivers();
        int textTile = R.string.conversations;
        if (getArguments() != null)
        {
            // Archive instances pass their own title resource; all others fall back to the
            // conversations title.
            textTile = getArguments().getInt(TEXT_TITLE,R.string.conversations);
        }
        BaseActivityUtils.setTitleText(getActivity(), getString(textTile));
        this.mIconGenerator = new IconGenerator(getActivity());


        setHasOptionsMenu(true);

        if (mPullToRefreshLayout != null)
        {
            mPullToRefreshLayout.setOnRefreshListener(() -> {
                // A pull while rows are selected only stops the spinner, so a reload never wipes
                // an active selection.
                if (getListAdapder() == null || getListAdapder().getSelectedCount() > 0)
                {
                    onRefreshComplete();
                    return;
                }
                // Restores the archive header that action mode removed before reloading; pull is
                // disabled while that happens.
                if (getListView() != null && getListView().getHeaderViewsCount() == 0)
                {
                    mPullToRefreshLayout.setEnabled(false);
                    getListView().addHeaderView(mHeaderView);
                }
                // Only instances with action mode on can pull, and those never set SHOW_ARCHIVE or
                // SHOW_DELETE, so the fixed false flags match what they list.
                loadConversationList(false, false, PAGE_SIZE, NO_LIMIT, true);
            });

            mPullToRefreshLayout.setColorSchemeResources(R.color.color_primary);
        }

        // Saved state wins over arguments, so a recreated fragment gets back its selection and
        // action-mode flag.
        initMembersFromBundle((savedInstanceState != null ? savedInstanceState : getArguments()));

        initListView();
        checkSession();
        // Applied after the list is set up, so the care channel child is placed over an already
        // initialised list.
        if (savedInstanceState != null && savedInstanceState.getBoolean(CARE_CHANNELS_MODE)) {
            onCareChannelsClick();
        }

    }


    /**
     * Wires clicks, long presses, the adapter and its paging listeners. The header is added before
     * setAdapter and then removed so that the list wraps the adapter for headers, which lets later
     * calls add the header back; only non-archive instances do this, and those always have
     * mHeaderView inflated.
     */
    protected void initListView()
    {
        // set up list view
        getListView().setOnItemClickListener(this);
        getListView().setTextFilterEnabled(true);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                onListItemSelect(position);
                return true;
            }
        });

        registerForContextMenu(getListView());

        if (!mShowArchive)
        {
            getListView().addHeaderView(mHeaderView);
        }
        getListView().setAdapter(getListAdapder());

        // The paging listener passes the adapter's page size and offset through to
        // loadConversationList; with action mode on, mListener is handed to setListener after it.
        getListAdapder().setListener(new ConversationListAdapter.Listener() {
            @Override
            public void loadMoreData(int pageSize, int offset) {
                loadConversationList(mShowArchive, mShowDelete, pageSize, offset, false);
            }
        });

        if (!mShowArchive)
        {
            getListView().removeHeaderView(mHeaderView);
        }

        if (mEnableActionMode)
        {
            getListAdapder().setListener(mListener);
        }
    }

    /**
     * ListView positions count header rows, so the header count is subtracted before indexing the
     * adapter. A tap on the header gives a negative position and is ignored here, because the
     * header has its own click listener.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        if (getActionMode() == null)
        {
            position = position - getListView().getHeaderViewsCount();
            if (position >= 0)
            {
                AdaptableConversation conversation = mListAdapter.getItem(position);
                openChat(conversation.conversation);
            }
        } else
        {
            // While action mode is on, onPrepareActionMode has removed the header, so the header
            // count is normally zero at this point.
            onListItemSelect(position - getListView().getHeaderViewsCount());
        }
    }



    //chat activity
    private void openChat(Conversation conversation)
    {
        // The conversation id is put as a long and the subject is passed along, together with the
        // back-button label.
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("CONVERSATION_ID", ((long)conversation.conversationId));
        intent.putExtra("SUBJECT", conversation.subject);
        intent.putExtra("CHAT_ACTIVITY_BACK_BUTTON_TEXT",
                getResources().getString(R.string.conversations));
        startActivity(intent);
    }

    /**
     * Toggles one row and keeps the ActionMode in step with the selection: the first checked row
     * starts it and unchecking the last one finishes it. A negative position skips the toggle,
     * which setMenuVisibility uses to only sync the mode with a restored selection.
     */
    public void onListItemSelect(int position)
    {
        if (!mEnableActionMode)
        {
            return;
        }

        if (position >= 0)
        {
            getListAdapder().toggleSelection(position - getListView().getHeaderViewsCount());
        }

        boolean hasCheckedItems = getListAdapder().getSelectedCount() > 0;

        // startSupportActionMode calls back into ActionModeCallback, which removes the header and
        // disables pull before the result is stored.
        if (hasCheckedItems && getActionMode() == null)
        {
            setActionMode(((BaseActivity) getActivity()).startSupportActionMode(new ActionModeCallback()));
        } else if (!hasCheckedItems && getActionMode() != null)
        {
            getActionMode().finish();
        }
        if (getActionMode() != null)
        {
            setParamActionMode();
        }

    }

    /**
     * Empties the visible list at once and reloads the first page 900 ms later, but only when
     * there were rows and the fragment is attached.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (mListAdapter.getCount() > 0 && isAdded())
        {
            mListAdapter.clear();
            mListAdapter.notifyDataSetChanged();
            mListView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    onReload();
                }
            }, 900);

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Let X be: the activity exists, is not MainActivity, and this is not an archive list. If
        // X holds, the by-contact menu is used; otherwise archive lists get the archived context
        // menu and others get the plain menu. E.g. an unfiltered list inside MainActivity gets
        // menu_conversations.
        int resId = !(getActivity() != null && !(getActivity() instanceof MainActivity) && !mShowArchive)?
                mShowArchive ? R.menu.menu_conversations_archived_context : R.menu.menu_conversations :
                R.menu.menu_conversations_by_contact;
        inflater.inflate(resId, menu);

        Bundle arg = getArguments();
        // Only a list whose group id resolves to a group changes the floating buttons; archive
        // instances built without a filter skip this block.
        if (arg != null && arg.getBoolean(ID_FILTER, true))
        {
            String id = arg.getString(QLIQ_GROUP_ID_FILTER);
            final QliqGroup qliqGroup = QliqGroupDAO.getGroupWithQliqId(id);
            if (qliqGroup != null)
            {

                // hide additional fab.
                FloatingActionButton fabNewConversation = getActivity().findViewById(R.id.fab_new_conversation);
                if (fabNewConversation != null)
                {
                    fabNewConversation.hide(false);
                }

                // The broadcast and group buttons are shown according to the group's canBroadcast
                // and canMessage flags, and the whole menu is hidden when both are hidden.
                final FloatingActionMenu fab_menu = getActivity().findViewById(R.id.fab_menu_conversation);
                if (fab_menu != null)
                {
                    fab_menu.setVisibility(View.GONE);
                    fab_menu.setVisibility(View.VISIBLE);
                    fab_menu.showMenu(false);


                    boolean canBroadcast = qliqGroup.canBroadcast;
                    boolean canMessage = qliqGroup.canMessage;
                    FloatingActionButton fab_new_broadcast_conversation = getActivity().findViewById(R.id.fab_new_broadcast_conversation);
                    fab_new_broadcast_conversation.setVisibility(canBroadcast ? View.VISIBLE : View.GONE);
                    fab_new_broadcast_conversation.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            sendMessage(qliqGroup, true);
                            fab_menu.close(false);
                        }
                    });
                    FloatingActionButton fab_new_group_conversation = getActivity().findViewById(R.id.fab_new_group_conversation);
                    fab_new_group_conversation.setVisibility(canMessage ? View.VISIBLE : View.GONE);
                    fab_new_group_conversation.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            sendMessage(qliqGroup, false);
                            fab_menu.close(false);
                        }
                    });

                    if (fab_new_broadcast_conversation.getVisibility() == View.GONE && fab_new_group_conversation.getVisibility() == View.GONE)
                    {
                        fab_menu.hideMenu(false);
                    }
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Loads one page in the background and merges it into the adapter. Without force, a fragment
     * that is detached or not visible to the user does nothing. While mLoading is set, any further
     * call is dropped, not queued, and the flag is cleared only in onPostExecute.
     */
    public void loadConversationList(final boolean showArchive,final boolean showDelete,final int pageSize,final int offset,boolean force)
    {
        if (getActivity() == null || getActivity().isFinishing() || (!force && (!isAdded() || !getUserVisibleHint())))
        {
            return;
        }

        if (mLoading)
        {
            return;
        }

        mLoading = true;
        final Bundle args = getArguments();
        // Read on the UI thread before the task starts: the header is present only outside action
        // mode, and only then is the archive header info refreshed after loading.
        final boolean pullAction = getListView().getHeaderViewsCount() != 0;

        new AsyncTask<Void, Void, List<AdaptableConversation>>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // The loading view appears only for an empty adapter, so appending a page does not
                // cover rows already shown.
                if (mListAdapter != null && mListAdapter.getCount() == 0)
                {
                    showLoadingView();
                }
            }

            @Override
            protected List<AdaptableConversation> doInBackground(Void... params)
            {
                // The session is checked before filter resolution, after it and after the queries,
                // so a logout while the task runs returns null and the list ends up empty.
                if (!Session.getInstance().isSessionStarted())
                {
                    Log.e(TAG, "loadConversationList - user not logged in");
                    return null;
                }
                long start = System.currentTimeMillis();
                QliqUser qliqUser = null;
                QliqGroup qliqGroup = null;
                long contactId = -1;
                // Resolves the filter: a contact id must map to a user, otherwise nothing is
                // shown; with no contact, a group must resolve, otherwise nothing is shown. The
                // user lookup runs even when the id is -1.
                if (args != null && args.getBoolean(ID_FILTER, true))
                {
                    contactId = args.getLong(CONTACT_ID_FILTER, -1);
                    qliqUser = QliqUserDAO.getUserWithContactId(contactId);
                    if (contactId != -1 && qliqUser == null)
                    {
                        Log.e(TAG, "loadConversationList - filter by non qliq user");
                        return null;
                    } else
                    {
                        if (contactId == -1)
                        {
                            String id = args.getString(QLIQ_GROUP_ID_FILTER);
                            qliqGroup = QliqGroupDAO.getGroupWithQliqId(id);
                            if (qliqGroup == null)
                            {
                                Log.e(TAG, "loadConversationList - filter by non qliq user2");
                                return null;
                            }
                        }
                    }
                }
                if (!Session.getInstance().isSessionStarted())
                {
                    Log.e(TAG, "loadConversationList - user not logged in");
                    return null;
                }
                try
                {
                    Log.i(TAG, "loadConversationList: offset=" + offset + " filter=" + mQuery);

                    List<AdaptableConversation> list = new ArrayList<>();
                    // Archive lists read archived rows only when the delete flag is off; any call
                    // with showDelete true leaves the list empty.
                    if (showArchive || showDelete)
                    {
                        if (showArchive && !showDelete)
                        {
                            list.addAll(0, ConversationDAO.getArchivedAdaptableConversations(pageSize, offset, mQuery));
                        }
                    } else
                    {
                        list = ConversationDAO.getAdaptableConversations(pageSize, offset, mQuery);
                        // This archived list only feeds mCountArchive and is not shown. It uses
                        // the same rules as the main filter, except that with a user filter a
                        // conversation of any other type still counts. With no filter, every
                        // archived row is counted.
                        List<AdaptableConversation> listArchive = ConversationDAO.getArchivedAdaptableConversations(0, offset, mQuery);
                        boolean result;
                        mCountArchive = 0;
                        for (AdaptableConversation item : listArchive)
                        {
                            result = false;
                            if (qliqUser != null)
                            {
                                if (item.conversation.isSingleUserChat())
                                {
                                    result = !item.conversation.contactQliqId.equals(qliqUser.qliqId);
                                } else if (item.conversation.isGroupChat())
                                {
                                    result = !QliqGroupDAO.isUserInGroup(qliqUser, item.conversation.contactQliqId);
                                } else if (item.conversation.isMultipartyChat())
                                {
                                    List<MultiParty.Participant> qliqIds = MultiPartyDAO.getParticipanstOfMultiParty(item.conversation.contactQliqId);
                                    result = !MultiParty.containsQliqId(qliqIds, qliqUser.qliqId);
                                }
                            } else if (qliqGroup != null)
                            {
                                if (item.conversation.isGroupChat())
                                {
                                    result = !item.conversation.contactQliqId.equals(qliqGroup.qliqId);
                                } else if (item.conversation.isMultipartyChat())
                                {
                                    List<MultiParty.Participant> qliqIds = MultiPartyDAO.getParticipanstOfMultiParty(item.conversation.contactQliqId);
                                    result = !MultiParty.containsQliqId(qliqIds, qliqGroup.qliqId);
                                } else
                                {
                                    result = true;
                                }
                            }
                            if (!result)
                            {
                                mCountArchive++;
                            }
                        }
                    }
                    if (!Session.getInstance().isSessionStarted())
                    {
                        Log.e(TAG, "loadConversationList - user not logged in");
                        return null;
                    }
                    // Walks from the end so that list.remove(i) never shifts an index that is
                    // still to be checked.
                    for (int i = list.size() - 1; i >= 0; i--)
                    {
                        // A row is kept only if it involves the filter user or group. With a user
                        // filter, a single chat must be with that user, a group chat must be of a
                        // group the user is in, a multiparty chat must list the user, and any
                        // other type is dropped. A group filter keeps only
                        // that group's chat and multiparty chats containing it.
                        boolean result = false;
                        if (qliqUser != null)
                        {
                            if (list.get(i).conversation.isSingleUserChat())
                            {
                                result = !list.get(i).conversation.contactQliqId.equals(qliqUser.qliqId);
                            } else if (list.get(i).conversation.isGroupChat())
                            {
                                result = !QliqGroupDAO.isUserInGroup(qliqUser, list.get(i).conversation.contactQliqId);
                            } else if (list.get(i).conversation.isMultipartyChat())
                            {
                                List<MultiParty.Participant> qliqIds = MultiPartyDAO.getParticipanstOfMultiParty(list.get(i).conversation.contactQliqId);
                                result = !MultiParty.containsQliqId(qliqIds, qliqUser.qliqId);
                            } else
                            {
                                result = true;
                            }
                        } else if (qliqGroup != null)
                        {
                            if (list.get(i).conversation.isGroupChat())
                            {
                                result = !list.get(i).conversation.contactQliqId.equals(qliqGroup.qliqId);
                            } else if (list.get(i).conversation.isMultipartyChat())
                            {
                                List<MultiParty.Participant> qliqIds = MultiPartyDAO.getParticipanstOfMultiParty(list.get(i).conversation.contactQliqId);
                                result = !MultiParty.containsQliqId(qliqIds, qliqGroup.qliqId);
                            } else
                            {
                                result = true;
                            }
                        }
                        if (result)
                        {
                            list.remove(i);
                        }
                    }
                    Log.i(TAG, "getConversations full task time: " + (System.currentTimeMillis() - start));

                    return list;
                } catch (Throwable e)
                {
                    e.printStackTrace();
                    Log.e(TAG, "loadConversationList error: " + e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<AdaptableConversation> aVoid)
            {
                try
                {
                    // Cleared first so that even the early return below releases the guard for the
                    // next load.
                    mLoading = false;
                    if (getActivity() == null ||
                            getActivity().isFinishing() ||
                            !isAdded() ||
                            mListAdapter == null)
                    {
                        return;
                    }

                    // A first-page load replaces the contents, while later pages append.
                    if (offset == NO_LIMIT)
                    {
                        Log.i(TAG, "loadConversationList clear list");
                        mListAdapter.clear();
                    }

                    // Passing -1 makes showArchiveHeaderInfo query the unread archived count
                    // itself.
                    showArchiveHeaderInfo(pullAction,-1);
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivity)
                    {
                        ((MainActivity) activity).updateRecentCounter();
                    }
                    // A null result, from no session, an unresolved filter or an error, adds
                    // nothing; after a first-page load that leaves the list empty.
                    if (aVoid != null && aVoid.size() > 0)
                    {
                        mListAdapter.addAll(aVoid);
                    } else
                    {
                        Log.e(TAG, "loadConversationList returned empty list");
                    }

                    // With a null or short page, paging stops until onReload turns it back on.
                    mListAdapter.setLoadNextPage(aVoid != null && aVoid.size() >= PAGE_SIZE);
                    onRefreshComplete();

                    Log.i(TAG, "loadConversationList, list count =" + mListAdapter.getAllCount() +
                            " added count = " + (aVoid != null ? aVoid.size() : 0));
                } catch (Throwable e)
                {
                    Log.e(TAG, e.toString());
                }
            }
        }.execute(null, null, null);
    }

    public View getHeaderListView()
    {
        return mHeaderView;
    }

    public ListView getListView()
    {
        return mListView;
    }

    public ConversationListAdapter getListAdapder()
    {
        return mListAdapter;
    }

    public String getQuery()
    {
        return mQuery;
    }

    /**
     * Stores the trimmed query in lower case, returns early when it equals the stored one, and
     * otherwise reloads the first page when attached.
     */
    @Override
    protected void search(CharSequence query)
    {
        String q = query.toString().trim();
        if (mQuery != null && mQuery.equals(q))
        {
            return;
        }

        mQuery = q.toLowerCase();

        if (isAdded() && mListAdapter != null)
        {
            onReload();
        }
    }

    @Override
    protected int getSearchId()
    {
        return R.id.action_search_convertation;
    }

    /**
     * Ends both the pull spinner and the loading view and makes the list visible; it is called
     * after every load, including aborted pulls.
     */
    public void onRefreshComplete()
    {
        mPullToRefreshLayout.setRefreshing(false);
        hideLoadingView();
        setVisibility(mListView, View.VISIBLE);
    }

    public ActionMode getActionMode()
    {
        return mActionMode;
    }


    public void setActionMode(ActionMode mActionMode)
    {
        this.mActionMode = mActionMode;
    }

    /**
     * Balances registerLocalReceivers; receivers stay active across pause and resume and are
     * removed only here.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        QliqApplication.unregisterLocalReceiver(mMessageListenerEx);
        QliqApplication.unregisterLocalReceiver(mUiListener);
    }

    /**
     * Registers nine actions for mMessageListenerEx, whose branches decide how each one updates
     * the list, and the recents action for mUiListener.
     */
    protected void registerLocalReceivers()
    {
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.bravilin.ACTION_MULTIPARTY_CHAT_CHANGED");
        receiverFilter.addAction("com.bravilin.qliqconnect.CHAT_MESSAGE_SENT");
        receiverFilter.addAction("com.bravilin.qliqconnect.CHAT_MESSAGE_RECEIVED");
        receiverFilter.addAction("com.bravilin.ACTION_CONVERSATION_REMOVED");
        receiverFilter.addAction("com.bravilin.qliqconnect.CHAT_MESSAGE_READ");
        receiverFilter.addAction("com.bravilin.ACTION_CONVERSATION_ARCHIVED");
        receiverFilter.addAction("com.bravilin.qliqconnect.CHAT_MESSAGE_RECALLED");
        receiverFilter.addAction("com.bravilin.ACTION_CONVERSATION_MUTED");
        receiverFilter.addAction("com.bravilin.ACTION_CONVERSATION_RESTORED");

        QliqApplication.registerLocalReceiver(mMessageListenerEx, receiverFilter);
        QliqApplication.registerLocalReceiver(mUiListener, new IntentFilter(RECENTS_CHANGED_BROADCAST));
    }

    /**
     * Runs the first load, cancels all notifications posted by the app, and hides the keyboard
     * after 100 ms on the list's queue.
     */
    private void checkSession()
    {
        Log.i(TAG, "checkSession()");
        onReload();
        clearAllNotifications();
        getListView().postDelayed(() -> KeyboardListener.hideVirtualKeyboard(getActivity()), 100);
    }

    /**
     * Care-channels mode is always saved. Selection is saved only with action mode on, keeping
     * only positions whose value is true, so a restore re-selects exactly those rows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean(CARE_CHANNELS_MODE, isCareChannelsMode);

        if (getListAdapder() != null && mEnableActionMode)
        {
            HashMap<Integer, Boolean> selection = new HashMap<>();
            SparseBooleanArray array = getListAdapder().getSelectedIds();
            int size = array.size();

            for (int i = size - 1; i >= 0; --i)
            {
                if (array.valueAt(i))
                {
                    selection.put(array.keyAt(i), true);
                }
            }

            outState.putSerializable(EXTRA_FILES, selection);
            outState.putBoolean(STATE_ACTION_MODE, getActionMode() != null ? true : false);
        }
    }


    /**
     * Hiding the menu finishes an open ActionMode. Showing it again with a restored mode pending
     * re-selects each saved position, asks onListItemSelect(-1) to restart the mode, and clears
     * the flag so this happens once.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible)
    {
        super.setMenuVisibility(menuVisible);
        if (!menuVisible || !mEnableActionMode)
        {
            if (mEnableActionMode)
            {
                if (getActionMode() != null)
                {
                    getActionMode().finish();
                }
            }
        } else if (mActionModeStarted && mEnableActionMode)
        {
            for (Map.Entry<Integer, Boolean> entry : mSelection.entrySet())
            {
                getListAdapder().selectView(entry.getKey(), true);
            }
            onListItemSelect(-1);
            mActionModeStarted = false;
        }
    }


    /**
     * Cancels every notification posted by the app; it does nothing when detached, and any error
     * is logged.
     */
    private void clearAllNotifications()
    {
        try
        {
            if (!isAdded() || getActivity() == null)
            {
                return;
            }
            NotificationManager mNotificationManager =
                    (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null)
            {
                mNotificationManager.cancelAll();
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Skips everything when action mode is off, so archive instances keep an empty selection map.
     */
    protected void initMembersFromBundle(Bundle savedInstanceState)
    {
        if (savedInstanceState == null || !mEnableActionMode)
        {
            return;
        }

        mSelection = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable(EXTRA_FILES);

        if (savedInstanceState.containsKey(STATE_ACTION_MODE))
        {
            mActionModeStarted = savedInstanceState.getBoolean(STATE_ACTION_MODE);
        }
    }

    /**
     * Enables archive and delete only with a selection and shows the count as a plural title. The
     * select-all item turns into deselect-all when every row is selected, e.g. 3 of 3 selected
     * shows deselect-all and 2 of 3 shows select-all.
     */
    private void setParamActionMode()
    {
        if (mActionMode != null)
        {
            int count = getListAdapder().getSelectedCount();
            mActionMode.getMenu().findItem(R.id.conversations_list_row_archive).setEnabled(count != 0);
            mActionMode.getMenu().findItem(R.id.conversations_list_row_delete).setEnabled(count != 0);
            getActionMode().setTitle(getResources()
                    .getQuantityString(R.plurals.count_conversations, count, count));
            getActionMode().setSubtitle("");
            MenuItem selectAll = mActionMode.getMenu().findItem(R.id.conversations_list_select_all);
            if (selectAll != null)
            {
                if (getListAdapder().getCount() == getListAdapder().getSelectedCount())
                {
                    selectAll.setIcon(R.drawable.ic_checkbox_multiple_blank_outline_white_24dp);
                    selectAll.setTitle(R.string.deselect_all);
                } else
                {
                    selectAll.setIcon(R.drawable.ic_checkbox_multiple_marked_outline_white_24dp);
                    selectAll.setTitle(R.string.select_all);
                }
            }
        }
    }


    /**
     * Callbacks for the selection ActionMode: entering removes the archive header and disables
     * pull, leaving clears the selection and re-enables pull, and the items archive, delete or
     * toggle all rows.
     */
    private class ActionModeCallback implements ActionMode.Callback
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.menu_conversations_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            if (getHeaderListView() != null)
            {
                getListView().removeHeaderView(getHeaderListView());
            }
            mPullToRefreshLayout.setEnabled(false);
            ((BaseActivity) getActivity()).enterActionMode();
            // Returning false reports that the menu was not changed here.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // The header is not added back here; a later pull or updateRecentCounters adds it
            // again.
            getListAdapder().removeSelection();
            setActionMode(null);
            mPullToRefreshLayout.setEnabled(true);
            ((BaseActivity) getActivity()).exitActionMode();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            switch (item.getItemId())
            {
                case R.id.conversations_list_row_archive:
                {
                    SparseBooleanArray array = getListAdapder().getSelectedIds();
                    List<Conversation> listArchive = new ArrayList<>();
                    // Selected positions are visited from the highest down, so removing a row
                    // never shifts a lower position still to be handled. Positions past the
                    // current row count are skipped.
                    for (int i = array.size() - 1; i >= 0; i--)
                    {
                        if (array.valueAt(i))
                        {
                            int pos = array.keyAt(i);
                            if (pos < getListAdapder().getCount())
                            {
                                AdaptableConversation conversation = getListAdapder().getItem(pos);
                                getListAdapder().remove(conversation);
                                listArchive.add(conversation.conversation);
                            }
                        }
                    }
                    // The rows leave the adapter first, then the DAO updates storage and the mode
                    // is finished, which clears the selection.
                    ConversationDAO.archiveConversations(listArchive);
                    mode.finish();
                    return true;
                }
                case R.id.conversations_list_row_delete:
                {
                    SparseBooleanArray array = getListAdapder().getSelectedIds();
                    List<Conversation> listDelete = new ArrayList<>();
                    for (int i = array.size() - 1; i >= 0; i--)
                    {
                        if (array.valueAt(i))
                        {
                            int pos = array.keyAt(i);
                            if (pos < getListAdapder().getCount())
                            {
                                AdaptableConversation conversation = getListAdapder().getItem(pos);
                                getListAdapder().remove(conversation);
                                listDelete.add(conversation.conversation);
                            }
                        }
                    }
                    ConversationDAO.deleteConversations(listDelete);
                    mode.finish();
                    return true;
                }
                case R.id.conversations_list_select_all:
                {
                    int count = getListAdapder().getCount();
                    // If every row is already selected, all rows are deselected; otherwise all are
                    // selected. E.g. 2 of 5 selected selects all 5.
                    boolean selected = count != getListAdapder().getSelectedCount();
                    for (int i = 0; i < count; i++)
                    {
                        getListAdapder().selectView(i, selected);
                    }
                    setParamActionMode();
                    getListAdapder().notifyDataSetChanged();
                    return true;
                }

                default:
                {
                    return false;
                }
            }
        }
    }

    /**
     * Starts a chat addressed to the one group given, as broadcast or regular; a null group shows
     * a toast instead. The menu buttons only call it with a group that was found.
     */
    private void sendMessage(QliqGroup qliqUser, boolean isBroadcast)
    {
        boolean send = false;
        if (qliqUser != null)
        {
            ArrayList users = new ArrayList<>();
            users.add(qliqUser);
            startActivity(ChatActivity.createChatActivityIntent(getActivity(), users, isBroadcast, false));
            send = true;
        }
        if (!send)
        {
            Toast.makeText(getActivity(), R.string.cannot_send_text_message_to_this_group, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns paging back on and forces a first-page load with this list's own archive and delete
     * flags, which replaces the current rows.
     */
    @Override
    protected void onReload()
    {
        try
        {
            if (mListAdapter != null)
            {
                mListAdapter.setLoadNextPage(true);
            }
            loadConversationList(mShowArchive, mShowDelete, PAGE_SIZE, NO_LIMIT, true);
        } catch (Throwable e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Works only while the header exists and the load was not in action mode. The subtitle shows
     * mCountArchive, and a positive unread count is drawn as a badge at the end of the title, e.g.
     * 4 unread gives an icon reading 4 and 0 clears it.
     */
    private void showArchiveHeaderInfo(boolean pullAction, int progressCount)
    {
        if (getHeaderListView() != null && pullAction)
        {
            TextView subTitle = getHeaderListView().findViewById(R.id.archive_conversation_count);
            if (subTitle != null)
            {
                subTitle.setText(getString(R.string.archive_conversation_count, mCountArchive));
            }
            TextView title = getHeaderListView().findViewById(R.id.archive_coversation_name);
            if (title != null)
            {
               // -1 means no count was supplied, so the unread archived count is read from
               // ChatMessageDAO on this thread.
               if (progressCount == -1){
                   progressCount = ChatMessageDAO.getRegularUnreadArchivedMessagesCount();
               }
                Drawable drawable = progressCount > 0 ?
                        new BitmapDrawable(title.getContext().getResources(), mIconGenerator.makeIcon(String.valueOf(progressCount))) : null;
                title.setCompoundDrawablesWithIntrinsicBounds(null,null,drawable,null);
            }
        }
    }

    /**
     * Reloads on every resume; if the load from onActivityCreated is still running, the mLoading
     * guard drops this one.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        this.onReload();
    }

    /**
     * The archive and delete extras give the conversation's new state. If that state differs from
     * this list's mode, the row is removed; an archived conversation also raises the archive count
     * and refreshes the header.
     */
    private void handleRemove(final Intent intent){
        boolean newShowArchive = intent.getIntExtra("archive", 0) != 0;
        boolean newShowDelete = intent.getIntExtra("delete", 0) != 0;
        if (mShowArchive != newShowArchive || mShowDelete != newShowDelete)
        {
            // Only the id is filled in on this placeholder passed to remove; a missing or
            // non-numeric id throws, and the receiver's catch handles it.
            final AdaptableConversation conversation = new AdaptableConversation(new Conversation(), "", 0);
            conversation.conversation.conversationId = Integer.valueOf(intent.getStringExtra("id"));
            mListAdapter.remove(conversation);
            Log.i(TAG, "loadConversationList, list count =" + mListAdapter.getAllCount() +
                    " remove rec with id = " + conversation.conversation.conversationId);
            if (newShowArchive && "com.bravilin.ACTION_CONVERSATION_ARCHIVED".equals(intent.getAction()))
            {
                mCountArchive++;
                showArchiveHeaderInfo(true,-1);
            }
        }
    }

    /**
     * Refetches one conversation in the background and moves it within the adapter. Read, muted
     * and recalled actions look it up by id and keep its place; others look it up by uuid and put
     * it at the top. The thread pool executor lets these fetches run without waiting behind other
     * tasks on AsyncTask's serial executor.
     */
    private void handleChange(final Intent intent){
        new AsyncTask<Void, Void, AdaptableConversation>()
        {
            // Set in doInBackground and read in onPostExecute; if the intent has no action, the
            // fetch fails, the conversation stays null, and onPostExecute returns before reading
            // this field.
            String action;
            @Override
            protected AdaptableConversation doInBackground(Void... voids)
            {
                AdaptableConversation conversation = null;
                try
                {
                    action = intent.getAction();
                    if (action.equals("com.bravilin.ACTION_CONVERSATION_MUTED")
                            || action.equals("com.bravilin.qliqconnect.CHAT_MESSAGE_READ")
                            || action.equals("com.bravilin.qliqconnect.CHAT_MESSAGE_RECALLED"))
                    {
                        conversation = ConversationDAO.getAdaptableConversationById(
                                intent.getStringExtra("id"));
                    } else
                    {
                        conversation = ConversationDAO.getAdaptableConversationByUuid(
                                intent.getStringExtra("conversationuuid"));
                    }
                } catch (Throwable e)
                {
                    e.printStackTrace();
                }
                return conversation;
            }

            @Override
            protected void onPostExecute(AdaptableConversation conversation)
            {
                if (!isAdded())
                {
                    return;
                }
                if (conversation == null)
                {
                    return;
                }
                if (mListAdapter == null)
                {
                    return;
                }
                // With an active search, a changed conversation whose text does not contain the
                // query is left as it is in the list.
                if (!TextUtils.isEmpty(mQuery) && !conversation.toString().contains(mQuery))
                {
                    return;
                }
                int pos = 0;
                if (action.equals("com.bravilin.ACTION_CONVERSATION_MUTED")
                        || action.equals("com.bravilin.qliqconnect.CHAT_MESSAGE_READ")
                        || action.equals("com.bravilin.qliqconnect.CHAT_MESSAGE_RECALLED"))
                {
                    pos = mListAdapter.getPosition(conversation);
                }
                // A conversation not yet in the adapter gets -1 from getPosition and is placed at
                // the top.
                if (pos == -1)
                {
                    pos = 0;
                }
                // Removed before the state check, so a conversation that moved into or out of
                // archive or delete simply disappears from this list.
                mListAdapter.remove(conversation);
                if (mShowArchive != conversation.conversation.archived ||
                        mShowDelete != conversation.conversation.deleted)
                {
                    return;
                }

                // Reinserting at the old index keeps read or muted rows in place, while position 0
                // puts a row with new activity first.
                mListAdapter.insert(conversation, pos);

                Log.i(TAG, "handleChange ConversationList, list count =" + mListAdapter.getAllCount() +
                        " add rec with id = " + conversation.conversation.conversationId +
                        " in position = " + pos);

                mListAdapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

}
