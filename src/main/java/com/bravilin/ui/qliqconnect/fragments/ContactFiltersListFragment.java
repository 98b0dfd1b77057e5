/*
 * Shows a contact list for one filter code through a cursor loader and opens contact details when
 * a row is tapped. The filter comes from the arguments or from loadContactList, and each load
 * restarts the loader. For filter 4, ContactFiltersListCursorLoader first refreshes address-book
 * contacts. For other filters with a non-blank query, it runs a remote search while the paged
 * contact download is in progress, and every path ends with a local user query. A local
 * USER_MODIFIED_BROADCAST triggers a reload. When the list is off screen, needReload is set and
 * the load happens later from onResume or setUserVisibleHint. Loads are skipped when no session is
 * started or a load is already running.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bravilin.MainActivity;
import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.content.AbstractCursorLoader;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.services.db.ContactGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.GetPagedContactsService;
import com.bravilin.services.web.SearchContactsService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.qliqconnect.ContactDetailsActivity;
import com.bravilin.ui.qliqconnect.adapters.ContactsListAdapter;

public class ContactFiltersListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String EXTRA_FILTER = "filter";
    public static final String EXTRA_LOAD_IMMEDIATELY = "load_immediately";
    private ContactsListAdapter mListAdapter;
    private int mContactFilter = 0;
    /**
     * Registered in onActivityCreated and unregistered in onDestroyView; any error while queuing a
     * reload is printed, not thrown.
     */
    private BroadcastReceiver mContactChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                enqueueReload();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };
    /**
     * Set when a reload is put off or when the arguments ask for an immediate load; onResume and
     * setUserVisibleHint then call initListView.
     */
    private boolean needReload;

    public ContactFiltersListFragment() {
    }

    @Override
    protected void onReload() {
        try {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            FragmentActivity currentActivity = getActivity();
            boolean tempVisible = true;
            // In MainActivity the list counts as shown only while the pager is on page 1; any
            // other host counts as shown.
            if (currentActivity instanceof MainActivity) {
                MainActivity activity = (MainActivity) currentActivity;
                tempVisible = (activity.mViewPager.getCurrentItem() == 1);
            }
            if (getUserVisibleHint() && tempVisible) {
                // Forced so the load runs with the filter unchanged; skipped until the current
                // user exists.
                if (QliqUserDAO.getMyUser() != null) {
                    loadContactList(mContactFilter, true);
                }
            } else {
                needReload = true;
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_filter_list, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        super.onActivityCreated(savedInstanceState);

        if (getActivity().isFinishing()) {
            return;
        }

        View view = getView();

        if (view == null) {
            return;
        }

        // Filter defaults to 0; EXTRA_LOAD_IMMEDIATELY makes onResume load at once.
        if (getArguments() != null) {
            mContactFilter = getArguments().getInt(EXTRA_FILTER, 0);
            needReload = getArguments().getBoolean(EXTRA_LOAD_IMMEDIATELY, false);
        }

        ListView lv = view.findViewById(android.R.id.list);
        mFeedLoading = view.findViewById(R.id.feed_loading);
        ViewCompat.setNestedScrollingEnabled(lv, true);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                Object o = mListAdapter.getItem(position);

                // Rows that are not a Contact are ignored.
                if (o instanceof Contact) {

                    Contact contact = null;
                    Contact copyContact = null;
                    copyContact = new Contact();

                    contact = (Contact) o;

                    // Address-book and local contacts go to the details screen as a new Contact
                    // carrying only these nine fields; other types go as they are.
                    if (contact.contactType == Contact.QliqContactType.QliqContactTypeAddressBookContact ||
                            contact.contactType == Contact.QliqContactType.QliqContactTypeLocalContact) {

                        copyContact.firstName = contact.firstName;
                        copyContact.lastName = contact.lastName;
                        copyContact.contactId = contact.contactId;
                        copyContact.mobile = contact.mobile;
                        copyContact.phone = contact.phone;
                        copyContact.contactStatus = contact.contactStatus;
                        copyContact.contactType = contact.contactType;
                        copyContact.email = contact.email;
                        copyContact.isQliqUsers = contact.isQliqUsers;

                        contact = copyContact;
                    }

                    startActivity(ContactDetailsActivity.createStartActivityIntent(getActivity(), contact, getString(R.string.tab_contacts)));
                }
            }
        });

        // Starts with no cursor; rows appear when the loader delivers one.
        mListAdapter = new ContactsListAdapter(getActivity(), null);
        lv.setAdapter(mListAdapter);

        QliqApplication.registerLocalReceiver(mContactChangedReceiver, new IntentFilter("USER_MODIFIED_BROADCAST"));
    }

    /**
     * Loads the current filter, forced, but only while the fragment is attached and user-visible.
     */
    public void initListView() {
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }

        if (getUserVisibleHint()) {
            loadContactList(mContactFilter, true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        QliqApplication.unregisterLocalReceiver(mContactChangedReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible loads only if there is no adapter yet, it is empty, or a reload is
        // pending.
        if (isVisibleToUser && isAdded() && (mListAdapter == null || mListAdapter.getCount() == 0 || needReload)) {
            initListView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needReload) {
            initListView();
        }
    }

    public void setContactFilter(int mContactFilter) {
        this.mContactFilter = mContactFilter;
    }

    /**
     * Returns early when the filter is unchanged and the load is not forced (loadContactList(2,
     * false) with filter 2 does nothing), while a load runs, or before a session starts; otherwise
     * it stores the filter and restarts the loader, which calls onCreateLoader.
     */
    public void loadContactList(int typeLoad, boolean forced) {

        if (mContactFilter == typeLoad && !forced) {
            return;
        }

        if (mLoading) {
            return;
        }

        if (!Session.getInstance().isSessionStarted()) {
            return;
        }

        setContactFilter(typeLoad);

        if (getActivity() != null) {
            getActivity().getSupportLoaderManager().restartLoader(BaseActivity.CONTACT_FILTER_LIST_LOADER_ID, null, this);
        }
    }

    @Override
    protected int getLoaderId() {
        return BaseActivity.CONTACT_FILTER_LIST_LOADER_ID;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        showLoadingView();

        // The query and filter are fixed in the loader when it is created, so a later filter
        // change needs another restart.
        loader = new ContactFiltersListCursorLoader(getActivity(), mQuery, mContactFilter);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        super.onLoadFinished(loader, cursor);

        // Only this loader type's results are applied; a cursor from a canceled load is handed
        // back to the loader instead of shown, and the loading view is hidden either way.
        if (loader instanceof ContactFiltersListCursorLoader) {
            AbstractCursorLoader cl = (AbstractCursorLoader) loader;

            if (!cl.mIsCanceled) {
                mListAdapter.changeCursor(cursor);
            } else {
                cl.onCanceled(cursor);
            }
        }

        hideLoadingView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        super.onLoaderReset(loader);
        // swapCursor detaches the old cursor without closing it.
        mListAdapter.swapCursor(null);
    }

    public static class ContactFiltersListCursorLoader extends AbstractCursorLoader {

        int typeLoad;

        ContactFiltersListCursorLoader(Context context, CharSequence query, int typeLoad) {
            super(context, query);
            this.typeLoad = typeLoad;
        }

        @Override
        public Cursor buildCursor() {

            // Filter 4 refreshes address-book contacts through ContactGroupDAO and never runs the
            // remote search.
            if (typeLoad == 4) {
                ContactGroupDAO.setAddressBookContacts(context.getContentResolver(), context);
            } else {

                if (TextUtils.getTrimmedLength(charSequence) > 0) {

                    Credentials credentials = Session.getInstance().getCredentials();

                    // The remote search runs only for a non-blank query while this account's paged
                    // download is in progress; failures are printed and the local query still
                    // runs.
                    if (GetPagedContactsService.isInProgress(context, credentials.getEmail())) {
                        SearchContactsService searchContactsService = new SearchContactsService(context, credentials.getEmail(), credentials.getPasswordBase64());
                        try {
                            searchContactsService.search(charSequence.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Every path ends with the local user query for this query and filter.
            return QliqUserDAO.getAllUsersEx(charSequence, typeLoad, false, null);
        }
    }
}
