/*
 * Shows the favourite contacts from a cursor loader and opens a contact's details when a row
 * holding a Contact is tapped. onActivityCreated sets up the list, registers a local receiver for
 * favourite or user changes, and starts the first load; onDestroyView unregisters the receiver.
 * Broadcasts enqueue reloads, which restart the loader only while the fragment is attached. The
 * edit item opens the all-contacts list in edit mode with the current favourites passed in as the
 * ticked recipients.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.loader.content.Loader;

import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.content.AbstractCursorLoader;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.services.db.ContactDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.ContactDetailsActivity;
import com.bravilin.ui.qliqconnect.ContactsListActivity;
import com.bravilin.ui.qliqconnect.adapters.ContactsListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's favorite contacts. A row opens the contact; the host's edit item opens the contacts
 * with the favorites ticked, to change them.
 */
public class FavoritesListFragment extends BaseListFragment {

    private ContactsListAdapter mListAdapter;

    /**
     * Broadcasts that arrive once the host is gone or finishing are ignored.
     */
    private final BroadcastReceiver mFavoritesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                enqueueReload();
            }
        }
    };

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
        ListView lv = view.findViewById(android.R.id.list);
        mFeedLoading = view.findViewById(R.id.feed_loading);
        ViewCompat.setNestedScrollingEnabled(lv, true);
        mListAdapter = new ContactsListAdapter(getActivity(), null);
        lv.setAdapter(mListAdapter);
        lv.setOnItemClickListener((parent, v, position, id) -> {
            Object item = mListAdapter.getItem(position);
            // Items that are not a Contact, null included, do nothing when tapped.
            if (item instanceof Contact) {
                startActivity(ContactDetailsActivity.createStartActivityIntent(getActivity(), (Contact) item, getString(R.string.tab_contacts)));
            }
        });

        IntentFilter filter = new IntentFilter(ContactDAO.USER_MODIFIED_FAVORITE_BROADCAST);
        filter.addAction("USER_MODIFIED_BROADCAST");
        QliqApplication.registerLocalReceiver(mFavoritesChangedReceiver, filter);
        // Unlike the groups page, the list loads as soon as it is created, with no pending flag.
        onReload();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        QliqApplication.unregisterLocalReceiver(mFavoritesChangedReceiver);
    }

    @Override
    protected void onReload() {
        // A reload asked for while detached is dropped, not kept for later.
        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
            getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, this);
        }
    }

    @Override
    protected int getLoaderId() {
        return BaseActivity.FAVORITE_LIST_LOADER_ID;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit_button) {
            // The all-contacts group in edit mode lists everyone and saves the ticked ones as
            // favorites.
            ContactGroup group = new ContactGroup();
            group.name = getString(R.string.favorites);
            group.type = ContactGroup.ContactGroupType.AllContacts;
            // With no cursor loaded yet, an empty list is passed instead of asking the adapter for
            // recipients.
            List<IRecipient> favorites = mListAdapter.getCursor() != null ? mListAdapter.getRecipients() : new ArrayList<IRecipient>();
            startActivity(ContactsListActivity.createEditActivityIntent(getActivity(), group, favorites, getString(R.string.favorites)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        showLoadingView();
        // The current search text in mQuery is fixed into the loader, so a new query needs
        // restartLoader.
        loader = new FavoritesListCursorLoader(getActivity(), mQuery);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        AbstractCursorLoader cl = (AbstractCursorLoader) loader;
        // As on the groups page, a cancelled load's cursor goes back to its loader and the adapter
        // keeps its old one.
        if (!cl.mIsCanceled) {
            mListAdapter.changeCursor(cursor);
        } else {
            cl.onCanceled(cursor);
        }
        hideLoadingView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        super.onLoaderReset(loader);
        // Drops the adapter's cursor without closing it, leaving that to the loader.
        mListAdapter.swapCursor(null);
    }

    /**
     * Builds the favourites cursor from the search text held by AbstractCursorLoader.
     */
    public static class FavoritesListCursorLoader extends AbstractCursorLoader {

        FavoritesListCursorLoader(Context context, CharSequence query) {
            super(context, query);
        }

        @Override
        protected Cursor buildCursor() {
            return ContactDAO.getFavoriteContacts(charSequence);
        }
    }
}
