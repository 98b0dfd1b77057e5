/*
 * Shows contact groups from a cursor loader, filtered by one of ContactGroupDAO's FILTER_ values,
 * and opens either the invitations list or a group's contacts on a tap. onActivityCreated reads
 * the filter and the load-immediately flag from the arguments, builds the list and registers a
 * local receiver, which onDestroyView removes. loadGroupList records the filter and restarts the
 * loader, or, before the fragment is attached, sets needReload so that onResume loads later.
 * Broadcasts enqueue reloads, and onReload reloads with the current filter. Two static helpers
 * start the invite flows from elsewhere.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import com.github.florent37.runtimepermission.RuntimePermission;
import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.content.AbstractCursorLoader;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.services.db.ContactGroupDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.qliqconnect.ContactsListActivity;
import com.bravilin.ui.qliqconnect.InvitationsListActivity;
import com.bravilin.ui.qliqconnect.InviteInputEmailMobileActivity;
import com.bravilin.ui.qliqconnect.adapters.ContactGroupsListAdapter;

/**
 * The groups page of the contacts tab: organisation groups (with the pending invitations row),
 * the user's own lists or the on-call groups, chosen by the filter. A row opens its contacts.
 */
public class ContactGroupsListFragment extends BaseListFragment {

    /**
     * Argument key for the starting filter; it is read only while no reload is pending.
     */
    public static final String EXTRA_FILTER = "filter";
    /**
     * Argument key; true sets needReload, so onResume loads the list without waiting for a
     * loadGroupList call.
     */
    public static final String EXTRA_LOAD_IMMEDIATELY = "load_immediately";

    private ContactGroupsListAdapter mListAdapter;
    private int mGroupFilter = ContactGroupDAO.FILTER_ORG_GROUPS;
    /**
     * Set when a load is asked for before the fragment can run it, or by the load-immediately
     * argument; onResume clears it and loads. While set, it also stops onActivityCreated from
     * replacing a filter given to loadGroupList with the argument's.
     */
    private boolean needReload;

    private final BroadcastReceiver mGroupsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive after the host is gone or closing, and no reload is started
            // then.
            if (getActivity() != null && !getActivity().isFinishing()) {
                enqueueReload();
            }
        }
    };

    /**
     * Lets the user pick among the phone's contacts to invite, once the app may read them.
     */
    public static void inviteFromAndroidContacts(final FragmentActivity activity) {
        // The picker opens only in onAccepted, so nothing happens if the permission is refused. It
        // opens with an unsaved group of type AndroidContacts whose name comes from resources.
        RuntimePermission.askPermission(activity)
                .request(Manifest.permission.READ_CONTACTS)
                .onAccepted(result -> {
                    ContactGroup group = new ContactGroup();
                    group.name = activity.getString(R.string.contact_filters_android);
                    group.type = ContactGroup.ContactGroupType.AndroidContacts;
                    activity.startActivity(ContactsListActivity.createStartActivityIntent(activity, group, activity.getString(R.string.tab_contacts)));
                })
                .ask();
    }

    public static void inviteByEmailOrMobile(Activity activity) {
        activity.startActivity(new Intent(activity, InviteInputEmailMobileActivity.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_filter_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        if (getActivity().isFinishing() || view == null) {
            return;
        }
        // If loadGroupList already ran before attach, needReload is true and its filter is kept.
        // For example, loadGroupList(FILTER_ORG_GROUPS) called early is only recorded; this block
        // is skipped and onResume runs the load.
        if (getArguments() != null && !needReload) {
            mGroupFilter = getArguments().getInt(EXTRA_FILTER, ContactGroupDAO.FILTER_ORG_GROUPS);
            needReload = getArguments().getBoolean(EXTRA_LOAD_IMMEDIATELY, false);
        }

        ListView lv = view.findViewById(android.R.id.list);
        mFeedLoading = view.findViewById(R.id.feed_loading);
        ViewCompat.setNestedScrollingEnabled(lv, true);
        mListAdapter = new ContactGroupsListAdapter(getActivity(), null);
        lv.setAdapter(mListAdapter);
        // Taps on rows whose item is null are ignored.
        lv.setOnItemClickListener((parent, v, position, id) -> {
            ContactGroup group = (ContactGroup) mListAdapter.getItem(position);
            if (group == null) {
                return;
            }
            if (group.type == ContactGroup.ContactGroupType.PendingInvitations) {
                startActivity(InvitationsListActivity.createStartActivityIntent(getActivity()));
            } else {
                startActivity(ContactsListActivity.createStartActivityIntent(getActivity(), group, getString(R.string.tab_contacts)));
            }
        });

        // Both a group change and a user modification lead to a reload.
        IntentFilter filter = new IntentFilter("com.bravilin.ACTION_CONTACT_GROUP_CHANGED");
        filter.addAction("USER_MODIFIED_BROADCAST");
        QliqApplication.registerLocalReceiver(mGroupsChangedReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needReload) {
            needReload = false;
            loadGroupList(mGroupFilter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        QliqApplication.unregisterLocalReceiver(mGroupsChangedReceiver);
    }

    @Override
    protected void onReload() {
        loadGroupList(mGroupFilter);
    }

    /**
     * filter is one of ContactGroupDAO's FILTER_ values. Before the fragment is attached it is
     * only kept, and the list loads on resume.
     */
    public void loadGroupList(int filter) {
        mGroupFilter = filter;
        // When detached, the filter is kept and the load is deferred to onResume.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            needReload = true;
            return;
        }
        // With no started session nothing loads and needReload stays false, so the list waits for
        // the next explicit call.
        if (!Session.getInstance().isSessionStarted()) {
            return;
        }
        getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    @Override
    protected int getLoaderId() {
        return BaseActivity.CONTACT_GROUP_LIST_LOADER_ID;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        showLoadingView();
        setVisibility(mFeedLoading, View.VISIBLE);
        // The loader keeps mQuery and mGroupFilter as they are now, so a later change takes effect
        // only through restartLoader, which loadGroupList calls.
        loader = new ContactGroupsListCursorLoader(getActivity(), mQuery, mGroupFilter);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        AbstractCursorLoader cl = (AbstractCursorLoader) loader;
        // A cancelled load's cursor goes back to its loader instead of the adapter.
        if (!cl.mIsCanceled) {
            mListAdapter.changeCursor(cursor);
        } else {
            cl.onCanceled(cursor);
        }
        hideLoadingView();
        setVisibility(mFeedLoading, View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        super.onLoaderReset(loader);
        // Detaches the cursor from the adapter without closing it, leaving it to the loader.
        mListAdapter.swapCursor(null);
    }

    /**
     * Builds the group cursor from the search text held by AbstractCursorLoader and the filter
     * fixed at construction.
     */
    public static class ContactGroupsListCursorLoader extends AbstractCursorLoader {

        private final int filter;

        ContactGroupsListCursorLoader(Context context, CharSequence query, int filter) {
            super(context, query);
            this.filter = filter;
        }

        @Override
        protected Cursor buildCursor() {
            return ContactGroupDAO.getCursorContactGroupList(charSequence, context, filter);
        }
    }
}
