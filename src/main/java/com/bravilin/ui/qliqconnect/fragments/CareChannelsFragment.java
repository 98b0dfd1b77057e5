/*
 * Shows care channel conversations in a RecyclerView: the active list, or the archived list when
 * the fragment is created through archiveInstance. The list is loaded in an AsyncTask from
 * ConversationDAO when the activity is created, on each resume and on pull-to-refresh, and every
 * load replaces the adapter. On the active list, pulling to refresh turns on a header row that is
 * kept across saved state; tapping it opens ConversationsChangeActivity, and tapping any other row
 * opens ChatActivity for that conversation.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.AdaptableConversation;
import com.bravilin.models.qliqconnect.Conversation;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.qliqconnect.ChatActivity;
import com.bravilin.ui.qliqconnect.ConversationsChangeActivity;
import com.bravilin.ui.qliqconnect.adapters.CareChannelsAdapter;
import com.bravilin.utils.Log;
import com.bravilin.widget.DividerItemDecoration;

import java.util.List;

public class CareChannelsFragment extends Fragment {

    public static final String TAG = CareChannelsFragment.class.getSimpleName();

    /**
     * Argument key set only by archiveInstance; when it is absent, the fragment shows the active
     * list.
     */
    private static final String SHOW_ARCHIVE = "show_archive";

    private SwipeRefreshLayout mPullToRefreshLayout = null;
    RecyclerView mListView;

    boolean mShowArchive = false;
    /**
     * Set by pull-to-refresh on the active list or restored from saved state, and never cleared
     * here, so once shown the header appears in every later load.
     */
    boolean showArchiveHeader;

    public static CareChannelsFragment archiveInstance() {
        CareChannelsFragment fragment = new CareChannelsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SHOW_ARCHIVE, true);
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = this.getArguments();
        if (args != null) {
            mShowArchive = args.getBoolean(SHOW_ARCHIVE, false);
        }

        return inflater.inflate(R.layout.care_channels, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() == null || getActivity() == null) {
            return;
        }

        mListView = getView().findViewById(R.id.feed_list);
        // Enables the RecyclerView's fixed-size layout optimization for this list.
        mListView.setHasFixedSize(true);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        mListView.addItemDecoration(dividerItemDecoration);

        mPullToRefreshLayout = getView().findViewById(R.id.ptr_layout);
        mPullToRefreshLayout.setOnRefreshListener(() -> {
            // The archived list never gets the header row, even after a refresh.
            if (!mShowArchive) {
                showArchiveHeader = true;
            }
            loadList();
        });

        // Restored before the first loadList call, so the first list built after recreation
        // already has the header if it had one before.
        if (savedInstanceState != null) {
            showArchiveHeader = savedInstanceState.getBoolean("header", false);
        }

        loadList();
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, so the list matches the database whenever the
        // screen comes back.
        loadList();
    }

    /**
     * Stops the pull-to-refresh spinner; onPostExecute calls it after both a successful load and a
     * failure.
     */
    public void onRefreshComplete() {
        mPullToRefreshLayout.setRefreshing(false);
    }

    @SuppressLint("StaticFieldLeak")
    public void loadList() {
        // Skips loading while the fragment is detached, the activity is finishing, or
        // getUserVisibleHint reports that the fragment is not visible.
        if (getActivity() == null || getActivity().isFinishing() || !isAdded() || !getUserVisibleHint()) {
            return;
        }

        // doInBackground ignores the three null parameters passed to execute; the result is null
        // when there is no session or the query throws.
        new AsyncTask<Void, Void, List<AdaptableConversation>>() {

            @Override
            protected List<AdaptableConversation> doInBackground(Void... params) {
                try {
                    Session session = Session.getInstance();
                    // Without a started session the query is not run, and onPostExecute builds an
                    // adapter with null data and no header row.
                    if (!session.isSessionStarted()) {
                        Log.e(TAG, "load care channels - user not logged in");
                        return null;
                    }

                    // mShowArchive chooses between the archived and the active care channel
                    // conversations.
                    return ConversationDAO.getCareChannelConversationsArchived(mShowArchive);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.e(TAG, "loadList error: " + e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(final List<AdaptableConversation> data) {
                try {
                    // Checked again because the fragment may have been detached while the
                    // background query ran.
                    if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                        return;
                    }
                    // The header is only inserted into non-null data; for example, three channels
                    // give the adapter four items, with null at index 0.
                    if (showArchiveHeader && data != null) {
                        // A null first item is shown as the archive header
                        data.add(0, null);
                    }
                    // The click handler treats a null conversation as the header row and anything
                    // else as a channel row.
                    CareChannelsAdapter adapter = new CareChannelsAdapter(getActivity(), data, conversation -> {
                        if (conversation == null) {
                            openArchiveScreen();
                        } else {
                            openDetailScreen(conversation.conversation);
                        }
                    });

                    mListView.setAdapter(adapter);
                    onRefreshComplete();
                } catch (Throwable ex) {
                    // On failure the previous adapter stays in place and the refresh indicator is
                    // reset.
                    Log.e(TAG, ex.toString());
                    onRefreshComplete();
                }

            }
        }.execute(new Void[]{null, null, null});
    }

    final void openArchiveScreen() {
        // The header row's target: ConversationsChangeActivity, started with the
        // ACTION_SHOW_CARE_CHANNELS action.
        Intent newIntent = new Intent(getActivity(), ConversationsChangeActivity.class);
        newIntent.setAction("ACTION_SHOW_CARE_CHANNELS");
        startActivity(newIntent);
    }

    final void openDetailScreen(Conversation conversation) {
        Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
        // The conversation id is cast and stored as a long extra, so it must be read back as a
        // long.
        chatIntent.putExtra("CONVERSATION_ID", (long) conversation.conversationId);
        chatIntent.putExtra("SUBJECT", conversation.subject);
        chatIntent.putExtra("CHAT_ACTIVITY_BACK_BUTTON_TEXT", getResources().getString(R.string.conversations));
        startActivity(chatIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "header", the same key that onActivityCreated reads when restoring the
        // fragment.
        outState.putBoolean("header", showArchiveHeader);
    }
}
