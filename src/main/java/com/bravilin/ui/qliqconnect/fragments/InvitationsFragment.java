/*
 * Shows the user's received and sent invitations in one searchable list and opens contact details
 * when a row is tapped. Every load goes through the loader restarted under
 * BaseActivity.INVITATIONS_LIST_LOADER_ID. onCreateLoader shows the spinner and builds an
 * InvitationsListCursorLoader for the current mQuery, which merges the two DAO cursors on a
 * background thread. onLoadFinished then swaps the result into the adapter, closes the old cursor
 * and hides the spinner. Reloads come from onResume, from search text changes, and from local
 * accept/decline broadcasts that are listened for only between onResume and onPause.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.Invitation;
import com.bravilin.services.db.InvitationDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.ContactDetailsActivity;
import com.bravilin.ui.qliqconnect.adapters.InvitationsListAdapter;
import com.bravilin.utils.BaseActivityUtils;

public class InvitationsFragment extends Fragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created once in initMembersViews; the loader callbacks reach it through getSearchAdapter
     * without a null check, so a load must not start before the view has created it.
     */
    private InvitationsListAdapter mAdapter;
    private View mFeedLoading;

    /**
     * Current trimmed search text, null until the first search. Each new loader captures the value
     * it has at restart time, and onPrepareOptionsMenu writes it back into the SearchView.
     */
    protected String mQuery;

    public static InvitationsFragment newInstance() {
        return new InvitationsFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.invitations_list, container, false);
        initMembersViews(view);
        return view;
    }

    private void initMembersViews(View v) {
        mFeedLoading = v.findViewById(R.id.feed_loading);

        ListView list = v.findViewById(R.id.invitations_list);
        list.setOnItemClickListener(this);

        // The adapter needs a live activity context; if the fragment is detached or the activity
        // is finishing, mAdapter stays null and the list gets no adapter.
        if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
            // An adapter left from an earlier view of this same fragment instance is reused, so a
            // recreated view keeps the cursor it already holds instead of starting empty.
            if (getSearchAdapter() == null) {
                mAdapter = new InvitationsListAdapter(getActivity(), null);
            }
        }

        list.setAdapter(mAdapter);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Enables onPrepareOptionsMenu below, which wires the search action to this fragment.
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting rather than initializing the loader re-queries each time the screen returns,
        // picking up invitations changed while it was hidden.
        loadListData();

        // Opening the screen zeroes the stored new-invite count and announces the change.
        resetNewContacts();

        BaseActivityUtils.setTitleText((AppCompatActivity) getActivity(), R.string.invitations_title);
        BaseActivityUtils.setLogoButtonAndStatusVisible((AppCompatActivity) getActivity(), false);
        BaseActivityUtils.setBackButtonTextAndStatusVisibility((AppCompatActivity) getActivity(), getString(R.string.tab_contacts), true);

        // Registered here and removed in onPause, so broadcasts reload only while the fragment is
        // in the foreground; changes missed meanwhile are picked up by the reload in the next
        // onResume.
        QliqApplication.registerLocalReceiver(mInviteAcceptedReceiver, new IntentFilter("com.bravilin.ACTION_INVITATION_ACCEPTED"));
        QliqApplication.registerLocalReceiver(mInviteDeclinedReceiver, new IntentFilter("com.bravilin.ACTION_INVITATION_DECLINED"));
    }

    @Override
    public void onPause() {
        super.onPause();
        QliqApplication.unregisterLocalReceiver(mInviteAcceptedReceiver);
        QliqApplication.unregisterLocalReceiver(mInviteDeclinedReceiver);
    }

    protected void cancelSearch() {
        search("");
    }

    /**
     * Repeated callbacks with the same trimmed text, such as "bob " after "bob", return without
     * restarting the loader. The empty string counts as a query distinct from the initial null, so
     * the first cancel after opening still loads once.
     */
    protected void search(CharSequence charSequence) {
        String queryToLoad = charSequence.toString().trim();

        if (mQuery != null && mQuery.equals(queryToLoad)) {
            return;
        }

        mQuery = queryToLoad;

        if (mAdapter != null && isAdded()) {
            // Search and refreshes share loader INVITATIONS_LIST_LOADER_ID, so a restart drops any
            // load still running for an older query.
            getActivity().getSupportLoaderManager().restartLoader(BaseActivity.INVITATIONS_LIST_LOADER_ID, null, this);
        }
    }

    /**
     * Both receivers only reload the whole list; any Throwable from the reload, such as an
     * exception raised when getActivity() returns null, is printed instead of escaping onReceive.
     */
    protected BroadcastReceiver mInviteAcceptedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                loadListData();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    };

    protected BroadcastReceiver mInviteDeclinedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                loadListData();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    };


    private void loadListData() {
        // Skips the reload when the activity is finishing or the fragment is detached, because
        // restartLoader needs the activity's loader manager.
        if (!getActivity().isFinishing() && this.isAdded()) {
            getActivity().getSupportLoaderManager().restartLoader(BaseActivity.INVITATIONS_LIST_LOADER_ID, null, this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAdapter != null && getActivity() != null && this.isAdded()) {
            Invitation invitation = (Invitation) mAdapter.getItem(position);

            // Positions for which the adapter returns no invitation are ignored.
            if (invitation != null) {
                startActivity(ContactDetailsActivity.createStartActivityIntent(getActivity(), invitation.contact, getResources().getString(R.string.tab_contacts)));
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void resetNewContacts() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        // Writes the count synchronously with commit, then sends ACTION_CONTACT_GROUP_CHANGED as a
        // local broadcast so its listeners can react to the reset.
        editor.putInt("new_invite_count", 0);
        editor.commit();

        QliqApplication.sendLocalBroadcast(new Intent("com.bravilin.ACTION_CONTACT_GROUP_CHANGED"));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        if (menuItem != null) {

            // Listeners are attached on each menu preparation. Every text change runs search and
            // returns true, while submit returns false and leaves the default handling in place.
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
            if (searchView != null) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        search(s);
                        return true;
                    }
                });
            }

            // On API 14 and above, collapsing the search action clears the query; on older
            // versions the SearchView close event does the same.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        cancelSearch();
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        return true;
                    }
                });
            } else {
                if (searchView != null) {
                    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                        @Override
                        public boolean onClose() {
                            cancelSearch();
                            return false;
                        }
                    });
                }
            }

            if (searchView != null) {
                // Puts the remembered query back into the field without submitting it, so the
                // field matches the list after the menu is rebuilt.
                searchView.setQuery(mQuery, false);
            }
        }
    }

    private InvitationsListAdapter getSearchAdapter() {
        return mAdapter;
    }

    /**
     * show loading view
     */
    private void showLoading() {
        // The change is posted to the view's message queue, so it runs on the UI thread after the
        // current callback returns.
        mFeedLoading.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(mFeedLoading, View.VISIBLE);
            }
        });
    }

    /**
     * hide loading view
     */
    private void hideLoading() {
        mFeedLoading.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(mFeedLoading, View.GONE);
            }
        });
    }

    /**
     * automatic null check on set visibility
     */
    private void setVisibility(View view, int visibility) {
        if (view == null) {
            return;
        }
        view.setVisibility(visibility);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The adapter is marked as loading until onLoadFinished clears the flag; the loader gets
        // the value mQuery has right now.
        showLoading();
        getSearchAdapter().setLoadData(true);
        return new InvitationsListCursorLoader(getActivity(), mQuery);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The cursor returned by swapCursor is closed here once the adapter holds the new one;
        // onLoaderReset does the same with null.
        Cursor oldCursor = getSearchAdapter().swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
        getSearchAdapter().setLoadData(false);
        hideLoading();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        Cursor oldCursor = getSearchAdapter().swapCursor(null);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    /**
     * Keeps the query it was built with, so a different query needs a new instance, which
     * restartLoader in search provides.
     */
    public static class InvitationsListCursorLoader extends AsyncTaskLoader {

        CharSequence charSequence;
        Context context;

        public InvitationsListCursorLoader(Context context, CharSequence charSequence) {
            super(context);
            this.charSequence = charSequence;
            this.context = context;
        }

        @Override
        protected void onStartLoading() {
            // Nothing is cached, so every start runs both DAO queries again.
            forceLoad();
        }

        @Override
        public void onCanceled(Object data) {
            // A result that arrives after cancellation never reaches the adapter, so its cursor is
            // closed here instead.
            if (data instanceof Cursor) {
                ((Cursor) data).close();
            }
        }

        @Override
        public Cursor loadInBackground() {

            // Received rows come before sent rows. If both queries return null the loader yields
            // null, and onLoadFinished swaps it in, emptying the list. A single non-null cursor is
            // still wrapped in a MergeCursor, so the result type stays the same.
            Cursor receivedCursor = InvitationDAO.getReceivedInvitationsCursor(charSequence);
            Cursor sentCursor = InvitationDAO.getSentInvitationsCursor(charSequence);

            MergeCursor cursor = null;
            if (receivedCursor != null && sentCursor != null) {
                cursor = new MergeCursor(new Cursor[]{receivedCursor, sentCursor});
            } else if (receivedCursor != null) {
                cursor = new MergeCursor(new Cursor[]{receivedCursor});
            } else if (sentCursor != null) {
                cursor = new MergeCursor(new Cursor[]{sentCursor});
            }

            if (cursor != null) {
                // The cursor is moved to its first row here, on the loader's background thread,
                // before delivery.
                cursor.moveToFirst();
            }
            return cursor;
        }
    }
}
