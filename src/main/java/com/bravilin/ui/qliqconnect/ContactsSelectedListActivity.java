/*
 * Lets the user pick contacts from one contact group and returns them to the caller, with Save
 * giving RESULT_OK and Back giving RESULT_CANCELED. Launch extras, or saved state after
 * recreation, fill the fields. Each load restarts a loader that queries the group with the current
 * filter. onLoadFinished pins a cursor of the already-selected users above the loaded rows, unless
 * a filter is active or showSelected is off. Search text and local broadcasts both trigger
 * reloads; broadcasts are held back by a 2-second debounce. On pause, the group's "new contacts"
 * markers in shared preferences are cleared.
 */
package com.bravilin.ui.qliqconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.content.AbstractCursorLoader;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.services.db.ContactGroupDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.GetPagedContactsService;
import com.bravilin.services.web.SearchContactsService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.qliqconnect.adapters.ContactsSelectedListAdapter;
import com.bravilin.utils.BaseActivityUtils;
import com.bravilin.utils.Compatibility;
import com.bravilin.utils.PreferenceUtils;
import com.bravilin.widget.QliqEditActionModeCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsSelectedListActivity extends BaseActivity
        implements AdapterView.OnItemClickListener,
                   LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bound to the main looper in onCreate; it carries the debounced reload, and onDestroy clears
     * everything posted to it.
     */
    protected Handler                                               mHandler;
    protected AbsListView                                           mListView;
    /**
     * Current trimmed filter text. Null or empty means no search, which is the only case where
     * selected rows are pinned on top.
     */
    protected String                                      			mQuery;
    /**
     * Last cursor delivered by the loader, kept so a checkbox toggle can rebuild the merged cursor
     * without reloading.
     */
    protected Cursor                                                mCursor;
    /**
     * Loader currently in flight: set in onCreateLoader and cleared when that same loader finishes
     * or resets, so cancelLoading only reaches a live one.
     */
    protected AbstractCursorLoader                                  loader;
    private ContactsSelectedListAdapter                             mListAdapter;
    private MenuItem mEditModeView;
    /**
     * Selection handed in at launch or restored from saved state; it seeds the adapter's selection
     * in onCreate.
     */
    private List<IRecipient>                                        mOldSelectRecipients = new ArrayList<>();
    private String                                                  mTitleText;
    private String                                                  mBackButtonText;
    private ContactGroup                                            mContactGroup;
    /**
     * When false, a single tap acts as Save and returns right away.
     */
    private boolean                                                 mMultiSelected = true;
    /**
     * Stays false until onPrepareOptionsMenu has set up the search view; before that, search()
     * records the query but does not reload.
     */
    protected boolean 												mRunSearch = false;
    protected boolean												mShowSelected = true;
    /**
     * True while a delayed reload is pending, so that further broadcasts inside the window fold
     * into it.
     */
    private boolean waitToReload;

    /**
     * Registered only between onStart and onStop; each matching broadcast schedules a debounced
     * reload rather than reloading at once.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try {
                enqueueReload();
            } catch (Throwable e) {
                e.printStackTrace();

            }
        }
    };

    public static final int REQ_CODE_SELECTED_CONTACTS = 10;

    /**
     * The first call posts onReload 2000 ms later, and calls made while that post is pending are
     * dropped. Example: broadcasts at 0, 500 and 1500 ms give one reload at 2000 ms; a broadcast
     * at 2100 ms schedules the next one for 4100 ms.
     */
    public void enqueueReload()
    {
        if (! waitToReload) {
            waitToReload = true;
            ContactsSelectedListActivity context = this;
            mHandler.postDelayed(() -> {
                // The flag is cleared before reloading, so a broadcast that arrives during or
                // after the reload can schedule the next one.
                waitToReload = false;
                context.onReload();
            }, 2000);
        }
    }

    protected void onReload() {
        try {
            loadList();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The keys written here must match those read in initMembersFromBundle. "MultiSelect" and
     * "ShowSelect" are later unboxed from Boolean, so every launch intent must carry both; all
     * three overloads do.
     */
    public static Intent createStartActivityIntent(Context context,
                                                   ContactGroup contactGroup,
                                                   List<IRecipient> selected,
                                                   String titleText,
                                                   String  backButtonText,
                                                   String filterText,
                                                   boolean multiSelected,
                                                   boolean showSelected)
    {
        Intent intent = new Intent(context, ContactsSelectedListActivity.class);
        intent.putExtra("ContactGroup", contactGroup);
        intent.putExtra("TitleText", titleText);
        intent.putExtra("BackButtonText", backButtonText);
        intent.putExtra("FilterText", filterText);
        intent.putExtra("MultiSelect", multiSelected);
        intent.putExtra("ShowSelect", showSelected);
        BaseActivityUtils.putRecipientsToIntent(selected, "ItemsSelected", intent);
        return intent;
    }

    public static Intent createStartActivityIntent(Context context,
                                                   ContactGroup contactGroup,
                                                   List<IRecipient> selected,
                                                   String titleText,
                                                   String  backButtonText,
                                                   String filterText,
                                                   boolean multiSelected)
    {
        // Shorter form that shows the selected section by default.
        return createStartActivityIntent(context, contactGroup, selected, titleText, backButtonText, filterText, multiSelected, true);
    }

    public static Intent createStartActivityIntent(Context context,
                                                   ContactGroup contactGroup,
                                                   List<IRecipient> selected,
                                                   String titleText,
                                                   String  backButtonText,
                                                   String filterText)
    {
        // Shortest form, which also defaults to multi-select.
        return createStartActivityIntent(context, contactGroup, selected, titleText, backButtonText, filterText, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();
        Bundle bundle = getIntent().getExtras();

        setContentView(R.layout.base_fragment__list);
        // A fresh launch reads the intent extras. After recreation the saved state is read
        // instead; onSaveInstanceState writes the same keys.
        initMembersFromBundle(savedInstanceState == null ? bundle : savedInstanceState);

        mListView =  findViewById(android.R.id.list);
        ViewCompat.setNestedScrollingEnabled(mListView, true);
        mListView.setOnItemClickListener(this);
        initListView();
        // The initial selection is given to the adapter before the first load, so the pinned
        // selected cursor already includes it.
        mListAdapter.setSelectRecipients(mOldSelectRecipients);

        // Only loads straight away when no filter text arrived; a non-empty filter skips this
        // initial load.
        if (TextUtils.isEmpty(mQuery)) {
            loadList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending debounced reload so that it cannot run on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();

        // Changes to users, contact groups or presence all refresh the list while the activity is
        // started.
        IntentFilter updates = new IntentFilter("USER_MODIFIED_BROADCAST");
        updates.addAction("com.bravilin.ACTION_CONTACT_GROUP_CHANGED");
        updates.addAction("com.bravilin.ACTION_PRESENCE_CHANGED");

        QliqApplication.registerLocalReceiver(mUpdateReceiver, updates);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        QliqApplication.unregisterLocalReceiver(mUpdateReceiver);
    }

    private ContactsSelectedListAdapter getSearchAdapter() {
        return mListAdapter;
    }

    /**
     * Returns null while a filter is active, so search results are shown without the pinned
     * selected section.
     */
    public Cursor getSelectedDataAsCursor() {
        if (!TextUtils.isEmpty(mQuery)) return null;
        return QliqUserDAO.getQliqUsersToCursor(getSearchAdapter().getSelectRecipients());
    }

    protected void initListView() {
        mListView.setOnItemClickListener(this);
        mListView.setTextFilterEnabled(true);

        // The adapter is created only once. A repeated call reuses it and keeps its selection and
        // multi-select setting.
        if (getSearchAdapter() == null && mListAdapter == null) {
            mListAdapter = new ContactsSelectedListAdapter(this,null);
            mListAdapter.setMultiSelected(mMultiSelected);
        }

        mListView.setAdapter(mListAdapter);

        ContactsSelectedListActivity context = this;
        // Fires on each check toggle. The work is posted 20 ms later to the list view's queue,
        // where it rebuilds the merged cursor so the selected section matches the toggle, then
        // shifts the scroll.
        mListAdapter.setListener((recipient, position, layoutTop, isChecked, lastVisibleItem) -> mListView.postDelayed(() -> {
            // During a search there is no selected section to rebuild, so only a redraw is needed.
            if (!TextUtils.isEmpty(mQuery)) {
                context.getSearchAdapter().notifyDataSetChanged();
                return;
            }

            Cursor selectedData = getSelectedDataAsCursor();
            MergeCursor cursor = null;
            if (selectedData != null && mShowSelected) {
                cursor = new MergeCursor(new Cursor[]{selectedData, mCursor});
            } else {
                cursor = new MergeCursor(new Cursor[]{mCursor});
            }
            context.getSearchAdapter().swapCursor(cursor);

            // The new merged cursor is rewound to its first row before the adapter redraws.
            if (context.getSearchAdapter().getCursor() != null && !context.getSearchAdapter().getCursor().isClosed())
                context.getSearchAdapter().getCursor().moveToFirst();

            context.getSearchAdapter().notifyDataSetChanged();

            // Compensate the scroll position for the changed selected rows
            int shift = 0;
            // Traced values: when checking, shift is position if this is the only selection,
            // otherwise position − layoutTop (for example 3 − 120 = −117). When unchecking with
            // the first visible row at or before lastVisibleItem, shift is −position if nothing is
            // left selected, otherwise −(position − layoutTop) (for example 117).
            if (isChecked) {
                if (context.getSearchAdapter().getSelectRecipients().size() == 1) {
                    shift = 0;
                } else {
                    shift = -layoutTop;
                }
                shift += position;

            } else if (context.mListView.getFirstVisiblePosition() <= lastVisibleItem) {
                if (context.getSearchAdapter().getSelectRecipients().size() == 0) {
                    shift = 0;
                } else {
                    shift = -layoutTop;
                }
                shift = -(position + shift);
            }
            // A zero shift skips the scroll. Otherwise the list is moved by shift pixels over 1
            // ms.
            if (shift != 0) {
                context.getSearchAdapter().notifyDataSetChanged();
                context.mListView.smoothScrollBy(shift, 1);
                context.mListView.invalidate();
            }
        }, 20));
    }

    @Override
    public void onBackPressed()
    {
        // The caller receives no selection when Back is pressed.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // The "new" markers of the group being viewed are cleared each time the screen leaves the
        // foreground.
        resetNewContacts();
    }

    private void resetNewContacts() {
        if (mContactGroup == null) return;

        // For a user group, the size of the group's stored new-user set is subtracted from the
        // global "new_contacts_count". Example: 7 − 3 = 4. If the result would be negative, the
        // count is left as it is, but the set is still emptied. An empty set returns early.
        if (mContactGroup.type.equals(ContactGroup.ContactGroupType.UserGroup)) {
            int usersCount = PreferenceUtils.getStringSet(this, mContactGroup.name).size();
            if (0 == usersCount) return;
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            int newCountDefault = sharedPrefs.getInt("new_contacts_count", 0);
            int newCountFinal = newCountDefault - usersCount;
            if (newCountFinal >= 0) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt("new_contacts_count", newCountFinal);
                editor.apply();
                // onPause runs before onStop, so this activity's receiver is still registered for
                // this action and can schedule a reload of its own.
                QliqApplication.sendLocalBroadcast(new Intent("com.bravilin.ACTION_CONTACT_GROUP_CHANGED"));
            }
            PreferenceUtils.putStringSet(this, mContactGroup.name, Collections.<String>emptySet());
        } else if (mContactGroup.type.equals(ContactGroup.ContactGroupType.AllContacts)) {
            // All Contacts empties the new-user set of every group the current user belongs to and
            // sets the count to 0. Nothing happens when there is no current user.
            if (QliqUserDAO.getMyUser() == null) return;
            for (QliqGroup group : QliqGroupDAO.getGroupsOfUser(QliqUserDAO.getMyUser())) {
                int usersCount = PreferenceUtils.getStringSet(this, group.name).size();
                if (usersCount > 0) {
                    PreferenceUtils.putStringSet(this, group.name, Collections.<String>emptySet());
                }
            }
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt("new_contacts_count", 0);
            editor.apply();
            QliqApplication.sendLocalBroadcast(new Intent("com.bravilin.ACTION_CONTACT_GROUP_CHANGED"));
        } else if (mContactGroup.type.equals(ContactGroup.ContactGroupType.PendingInvitations)) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt("new_invite_count", 0);
            editor.apply();
            QliqApplication.sendLocalBroadcast(new Intent("com.bravilin.ACTION_CONTACT_GROUP_CHANGED"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written under the same keys as the launch extras, so initMembersFromBundle reads either
        // source. "FilterText" holds the current query.
        outState.putSerializable("ContactGroup", mContactGroup);
        outState.putSerializable("MultiSelect", mMultiSelected);
        outState.putSerializable("ShowSelect", mShowSelected);
        outState.putSerializable("TitleText", mTitleText);
        outState.putSerializable("FilterText", mQuery);
        outState.putSerializable("BackButtonText", mBackButtonText);
        BaseActivityUtils.putRecipientsToBundle(mOldSelectRecipients, "ItemsSelected", outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row's checkbox image is passed in so the adapter can update it directly.
        ImageView imageView = view.findViewById(R.id.local_list_row_checkbox);
        
        getSearchAdapter().onCheck((IRecipient)getSearchAdapter().getItem(position), imageView, position);
        // In single-select mode the tap goes through the Save path, which returns the selection.
        // mEditModeView is assigned in onPrepareOptionsMenu.
        if (!mMultiSelected) {
            onOptionsItemSelected(mEditModeView);
        }
    }
    
    protected void initMembersFromBundle(Bundle bundle)
    {
        mContactGroup = (ContactGroup)bundle.getSerializable("ContactGroup");
        mTitleText = (String)bundle.getSerializable("TitleText");
        mBackButtonText = (String)bundle.getSerializable("BackButtonText");
        mQuery = (String)bundle.getSerializable("FilterText");
        // The casts unbox Boolean values, so a bundle without "MultiSelect" or "ShowSelect" throws
        // NullPointerException here.
        mMultiSelected = (Boolean)bundle.getSerializable("MultiSelect");
        mShowSelected = (Boolean)bundle.getSerializable("ShowSelect");
        mOldSelectRecipients = BaseActivityUtils.getRecipientsFromBundle(bundle, "ItemsSelected");
    }

    /**
     * Called from onPrepareOptionsMenu. The title comes from mTitleText, but a LocalList group's
     * name replaces it, and All Contacts in multi-select shows the edit-favorites string. The Save
     * item is visible only in multi-select, and its title ends up as mBackButtonText, replacing
     * the save string set first.
     */
    private void updateUi() {
        if (mListAdapter == null) return;
        mEditModeView.setTitle(getString(R.string.chat_message_action_save));

        if (!TextUtils.isEmpty(mTitleText)) {
            setTitleText(mTitleText);
        }

        if (mContactGroup != null && mContactGroup.type == ContactGroup.ContactGroupType.LocalList) {
            setTitleText(mContactGroup.name);
        } else if (mContactGroup != null && mContactGroup.type == ContactGroup.ContactGroupType.AllContacts) {
            if (mEditModeView != null && mMultiSelected) {
                setTitleText(getString(R.string.edit_favorites));
            }
        }

        if (mEditModeView != null) {
            mEditModeView.setVisible(mMultiSelected);
            mEditModeView.setTitle(mBackButtonText);
        }
    }

    /**
     * Restarting loader CONTACT_SELECTED_LIST_LOADER_ID discards any pending result and starts a
     * new load with the current mQuery. For AllContacts, new-user ids are merged across all groups.
     * Other groups use the set stored under their name. With no group, the ids are left as they
     * were.
     */
    protected void loadList() {
        getSupportLoaderManager().restartLoader(CONTACT_SELECTED_LIST_LOADER_ID, null, this);
        if (mContactGroup != null
                && mContactGroup.type.equals(ContactGroup.ContactGroupType.AllContacts)) {
            // New-user ids of all groups are unioned. Example: {u1,u2} and {u2,u3} give
            // {u1,u2,u3}, so a user who is new in several groups counts once.
            Set<String> allNewUsers = new HashSet<>();
            for (QliqGroup group : QliqGroupDAO.getGroups()) {
                Set<String> newUsers = PreferenceUtils.getStringSet(this, group.name);
                if (newUsers.size() != 0) {
                    allNewUsers.addAll(newUsers);
                }
            }
            mListAdapter.setNewUsersQliqIds(allNewUsers);
        } else if ( mContactGroup != null) {
            mListAdapter.setNewUsersQliqIds(PreferenceUtils.getStringSet(this, mContactGroup.name));
        }
    }

    // Menu handlers

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_selected_contacts, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs every time the menu is prepared, so the listeners are attached again each time
        // and the view is refilled from mQuery.
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            SearchView searchView = (SearchView) searchItem.getActionView();

            if (searchView != null) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) { return false; }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Text changes are ignored while the search item is hidden.
                        if (searchItem.isVisible())
                            search(newText);
                        return true;
                    }
                });
            }

            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {          return true; }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the search clears the filter via search(""), which reloads the
                    // unfiltered list.
                    cancelSearch();
                    return true;
                }
            });

            if (searchView != null) {
                String queryTextFromSavedInstanceState = mQuery;
                if (!TextUtils.isEmpty(queryTextFromSavedInstanceState)) {
                    searchItem.expandActionView();
                }
                // mRunSearch is set before setQuery, so that text change and every later one may
                // reload. search() still ignores text equal to the current query.
                this.mRunSearch = true;
                searchView.setQuery(queryTextFromSavedInstanceState, false);

                EditText editTxt = searchView.findViewById(R.id.search_src_text);
                editTxt.setHintTextColor(ContextCompat.getColor(this, R.color.text_hint));
                editTxt.setText(queryTextFromSavedInstanceState);
                if (!TextUtils.isEmpty(queryTextFromSavedInstanceState)) {
                    editTxt.setSelection(queryTextFromSavedInstanceState.length());
                }

                actionModeCallback = new QliqEditActionModeCallback(editTxt);
                editTxt.setCustomSelectionActionModeCallback(actionModeCallback);
                // Custom insertion action modes exist from API 23 on; older versions fall back to
                // the context menu.
                if (Compatibility.isCompatible(23)) {
                    editTxt.setCustomInsertionActionModeCallback(actionModeCallback);
                } else {
                    registerForContextMenu(editTxt);
                }
            }
        }

        // The Save item is captured before updateUi, which sets its title and visibility.
        mEditModeView = menu.findItem(R.id.edit_button);
        updateUi();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save returns the adapter's current selection with RESULT_OK and finishes. Every item
        // then falls through to super.
        if (item.getItemId() == R.id.edit_button) {
            Intent intent = new Intent();
            BaseActivityUtils.putRecipientsToIntent(getSearchAdapter().getSelectRecipients(), "ItemsSelected", intent);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The text is trimmed first. Input equal to the current filter is a no-op: "ann " after "ann"
     * does nothing, while "" after null proceeds. Otherwise the running load is cancelled and the
     * query is stored; a reload starts only once the adapter exists and the search view is ready.
     */
    protected void search(CharSequence newText) {
        String newFilter = newText.toString().trim();
        if (mQuery != null && mQuery.equals(newFilter)) return;
        cancelLoading();
        mQuery = newFilter;
        if (mListAdapter != null && mRunSearch) {
            // Tells the adapter whether a filter is active.
            mListAdapter.setExistFilter(!TextUtils.isEmpty(mQuery));
            loadList();
        }
    }

    public void cancelLoading() {
        if (loader != null) {
            loader.cancelLoading();
        }
    }

    protected void cancelSearch() {
        search("");
    }

    // Loader callbacks

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The adapter is flagged as loading until onLoadFinished clears the flag. Each restart
        // builds a new loader, which captures the current query and group.
        getSearchAdapter().setLoadData(true);
        loader = new ContactSelectedListCursorLoader(this, mQuery, mContactGroup);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The field is cleared only when the finished loader is the current one, so a stale
        // callback cannot null out a newer load.
        if (this.loader == loader) {
            this.loader = null;
        }

        mCursor = data;
        Cursor selected = getSelectedDataAsCursor();
        MergeCursor newData = null;
        // Cases: without a selected cursor, or with showSelected false, only the loaded rows are
        // shown. With a selected cursor but no data, only the selected rows are shown. With both,
        // selected rows come first. With both null and showSelected true, newData stays null.
        if ((selected == null && data != null) || !mShowSelected) {
            newData = new MergeCursor(new Cursor[]{data});
        } else if (selected != null && data == null) {
            newData = new MergeCursor(new Cursor[]{selected});
        } else if (selected != null) {
            newData = new MergeCursor(new Cursor[]{selected, mCursor});
        }
        if (loader instanceof ContactSelectedListCursorLoader) {
            ContactSelectedListCursorLoader contactLoader = (ContactSelectedListCursorLoader)loader;
            // A cancelled loader's result is not shown; it goes to onCanceled instead.
            if (!contactLoader.mIsCanceled) {
                mListAdapter.changeCursor(newData);
            } else {
                contactLoader.onCanceled(data);
            }
        }
        getSearchAdapter().setLoadData(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (this.loader == loader) {
            this.loader = null;
        }
        // A reset detaches every cursor from the adapter.
        getSearchAdapter().swapCursor(null);
    }

    // Cursor loader

    public static class ContactSelectedListCursorLoader extends AbstractCursorLoader
    {
        /**
         * Null means groups and contacts are listed together.
         */
        public ContactGroup contactGroup;

        ContactSelectedListCursorLoader(Context context, CharSequence query, ContactGroup contactGroup)
        {
            super(context, query);
            this.contactGroup = contactGroup;
        }

        @Override
        public Cursor buildCursor()
        {
            // With a non-empty query while the paged contacts download is still in progress, a
            // server search runs first. Its errors are logged, and the local query below runs
            // anyway.
            if (charSequence != null && TextUtils.getTrimmedLength(charSequence) > 0) {
                Credentials credentials = Session.getInstance().getCredentials();
                if (GetPagedContactsService.isInProgress(context, credentials.getEmail()))
                {
                    SearchContactsService service = new SearchContactsService(context, credentials.getEmail(), credentials.getPasswordBase64());
                    try
                    {
                        service.search(charSequence.toString());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            Cursor cursor = null;

            // Each group type maps to one DAO query. Types not listed here, such as
            // PendingInvitations, leave the cursor null.
            if (this.contactGroup == null) {
                cursor = QliqGroupDAO.getCursorGroupsAndContacts(charSequence, false, true);
            } else if (contactGroup.type.equals(ContactGroup.ContactGroupType.QliqAllContactsGroup)) {
                cursor = QliqUserDAO.getAllUsersEx(charSequence, 5, false, null);
            } else if (contactGroup.type.equals(ContactGroup.ContactGroupType.AllContacts)) {
                cursor = QliqUserDAO.getAllUsersEx(charSequence, 0, true, null);
            } else if (contactGroup.type.equals(ContactGroup.ContactGroupType.AndroidContacts)) {
                cursor = QliqUserDAO.getAllUsersEx(charSequence, 4, false, null);
            } else if (contactGroup.type.equals(ContactGroup.ContactGroupType.UserGroup)) {
                cursor = ContactGroupDAO.getQliqGroupContacts(charSequence, contactGroup.id, false);
            } else if (contactGroup.type.equals(ContactGroup.ContactGroupType.LocalList)) {
                cursor = QliqUserDAO.getAllUsersEx(charSequence, 0, false, contactGroup.name);
            } else if (contactGroup.type.equals(ContactGroup.ContactGroupType.QliqMembers)) {
                cursor = ContactGroupDAO.getQliqGroupContacts(charSequence);
            }

            return cursor;
        }
    }

}
