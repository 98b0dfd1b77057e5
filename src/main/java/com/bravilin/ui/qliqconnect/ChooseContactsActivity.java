/*
 * Lets the user pick contacts from a searchable multi-select list, then returns the signed-in user
 * as the activity result, plus the chosen users for types 1 and 2. onCreate reads the type and
 * query and builds the adapter. For type 0 it finishes at once; otherwise it starts the cursor
 * loader. loadList restarts that loader, onCreateLoader builds a ContactSelectedListCursorLoader
 * from mQuery, and onLoadFinished hands the cursor to the adapter. Typed text goes through search,
 * which cancels any running load and reloads only once the menu has set mRunSearch. Local
 * broadcasts received between onStart and onStop cause a delayed reload, and the Done item calls
 * supplyContacts to build the result and finish.
 */
package com.bravilin.ui.qliqconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.content.AbstractCursorLoader;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.adapters.ContactsSelectedListAdapter;
import com.bravilin.utils.Compatibility;
import com.bravilin.widget.QliqEditActionModeCallback;

import java.util.ArrayList;
import java.util.List;

public class ChooseContactsActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Key for the type in both the start intent and the saved state; initMembersFromBundle reads
     * it with getInt, so a missing value gives 0.
     */
    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    /**
     * Current trimmed search text, null until restored or typed; each new loader is built from it,
     * and the selection callback checks it to choose between a redraw and a cursor re-merge.
     */
    protected String mQuery;
    protected AbsListView mListView;
    private ContactsSelectedListAdapter mListAdapter;
    /**
     * Last cursor delivered by onLoadFinished; the selection callback wraps it in a fresh
     * MergeCursor to rebind the list.
     */
    protected Cursor mCursor;

    protected Handler mHandler;
    /**
     * The load in flight, cleared when it finishes or resets, so cancelLoading only reaches a live
     * load.
     */
    protected AbstractCursorLoader loader;
    /**
     * True while a delayed reload is posted, which blocks further posts until it runs.
     */
    private boolean waitToReload;

    /**
     * Stays false until onPrepareOptionsMenu wires the search view; before that, search stores the
     * query but does not reload.
     */
    protected boolean mRunSearch = false;
    private MenuItem mEditModeView;
    private int mType;

    /**
     * Several requests within the delay give one reload: broadcasts at 0, 500 and 1500 ms post
     * once at 0 and reload at 2000 ms, while one arriving after that posts again.
     */
    public void enqueueReload() {
        // Coalesce reload requests into a single delayed reload
        if (!waitToReload) {
            waitToReload = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared before reloading, so a broadcast during or after the reload
                    // schedules a new one.
                    waitToReload = false;
                    onReload();
                }
            }, 2000);
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for user, contact group and presence
     * changes; any error is printed rather than thrown out of onReceive.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                enqueueReload();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Errors from restarting the loader are caught and printed, so a broadcast-driven reload
     * cannot end the activity.
     */
    protected void onReload() {
        try {
            loadList();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The type is read back with getInt. 0 returns at once with only the signed-in user, 1 and 2
     * return that user plus the selection (for 2 the user only places the fields).
     */
    public static Intent createStartActivityIntent(final Context context, final int type) {
        final Intent i = new Intent(context, ChooseContactsActivity.class);
        i.putExtra("EXTRA_TYPE", type);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();
        Bundle data = getIntent().getExtras();
        setContentView(R.layout.base_fragment__list);

        // On recreation the saved state replaces the intent extras as the source of type and
        // query.
        initMembersFromBundle(savedInstanceState == null ? data : savedInstanceState);

        mListView = findViewById(android.R.id.list);
        ViewCompat.setNestedScrollingEnabled(mListView, true);
        mListView.setOnItemClickListener(this);
        initListView();

        // Type 0 needs no choice, so supplyContacts sets the result and finishes at once; other
        // types load the full list here only when mQuery is empty.
        if (mType == 0) {
            supplyContacts();
        } else {
            if (TextUtils.isEmpty(mQuery)) {
                loadList();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending delayed reload so onReload cannot run after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("USER_MODIFIED_BROADCAST");
        filter.addAction("com.bravilin.ACTION_CONTACT_GROUP_CHANGED");
        filter.addAction("com.bravilin.ACTION_PRESENCE_CHANGED");
        QliqApplication.registerLocalReceiver(mUpdateReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        QliqApplication.unregisterLocalReceiver(mUpdateReceiver);
    }

    /**
     * The adapter is created once, with no cursor and multi-select on; later calls reuse it and
     * only reattach it and its listener.
     */
    protected void initListView() {
        mListView.setOnItemClickListener(this);
        mListView.setTextFilterEnabled(true);

        if (mListAdapter == null) {
            mListAdapter = new ContactsSelectedListAdapter(this, null);
            mListAdapter.setMultiSelected(true);
        }
        mListView.setAdapter(mListAdapter);

        // After each selection change it waits 20 ms, then either just redraws (query set) or
        // wraps mCursor in a fresh MergeCursor, swaps it in and moves it to the first row if still
        // open, so every row rebinds with its new selected state.
        mListAdapter.setListener(new ContactsSelectedListAdapter.Listener() {
            @Override
            public void selectRecipient(IRecipient recipient,
                    int index, int total, boolean isSelected,
                    int shortIndex) {
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(mQuery)) {
                            mListAdapter.notifyDataSetChanged();
                        } else {
                            final MergeCursor cursor = new MergeCursor(new Cursor[] {
                                    mCursor});
                            mListAdapter.swapCursor(cursor);
                            if (mListAdapter.getCursor() != null && !mListAdapter.getCursor().isClosed()) {
                                mListAdapter.getCursor().moveToFirst();
                            }
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                }, 20);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED, so the caller gets no contact data.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the type is saved; putSerializable boxes it as an Integer, which getInt reads back.
        outState.putSerializable(EXTRA_TYPE, mType);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long l) {
        // A tap anywhere on the row toggles it through the adapter's onCheck, given the row's
        // checkbox view and its position.
        final ImageView checkBox = view
                .findViewById(R.id.local_list_row_checkbox);
        mListAdapter.onCheck(
                (IRecipient)mListAdapter.getItem(position)
                , checkBox, position);
    }

    protected void initMembersFromBundle(Bundle savedInstanceState) {
        // "FilterText" is not set by createStartActivityIntent, so mQuery starts null on a fresh
        // start.
        mQuery = (String) savedInstanceState.getSerializable("FilterText");
        mType = savedInstanceState.getInt(EXTRA_TYPE);
    }

    /**
     * Shows the edit item titled Done whenever the adapter exists; onPrepareOptionsMenu calls this
     * after finding that item.
     */
    private void updateUi() {
        if (mListAdapter == null) {
            return;
        }
        mEditModeView.setVisible(true);
        mEditModeView.setTitle(getString(R.string.done));
    }
    /**
     * Restarting loader CHOOSE_CONTACTS_LIST_LOADER_ID drops any result still pending from the
     * previous load. onCreateLoader then runs again with the current mQuery.
     */
    protected void loadList() {
        getSupportLoaderManager().restartLoader(CHOOSE_CONTACTS_LIST_LOADER_ID, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_selected_contacts, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            if (searchView != null) {
                // Text changes run search only while the search item is visible; submit returns
                // false and adds no handling of its own.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (searchItem.isVisible()) {
                            search(newText);
                        }
                        return true;
                    }
                });
            }
            // Collapsing the search item clears the search via cancelSearch; below Ice Cream
            // Sandwich the search view's close listener does this instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                MenuItemCompat.setOnActionExpandListener(searchItem,
                        new MenuItemCompat.OnActionExpandListener() {
                            @Override
                            public boolean onMenuItemActionExpand(MenuItem item) {
                                return true;
                            }

                            @Override
                            public boolean onMenuItemActionCollapse(MenuItem item) {
                                cancelSearch();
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
                String query = mQuery;
                if (!TextUtils.isEmpty(mQuery)) {
                    searchItem.expandActionView();
                }
                // mRunSearch is set before setQuery, so text changes from this point on may
                // trigger reloads; the text is also copied into the field with the cursor at its
                // end.
                mRunSearch = true;
                searchView.setQuery(query, false);
                EditText searchText = searchView.findViewById(R.id.search_src_text);
                searchText.setHintTextColor(ContextCompat.getColor(this, R.color.text_hint));
                searchText.setText(query);
                if (!TextUtils.isEmpty(query)) {
                    searchText.setSelection(query.length());
                }
                // The custom callback governs the field's selection menu and, from Android M on,
                // its insertion menu; older versions register a context menu for the field
                // instead.
                actionModeCallback = new QliqEditActionModeCallback(searchText);
                searchText.setCustomSelectionActionModeCallback(actionModeCallback);
                if (Compatibility.isCompatible(Build.VERSION_CODES.M)) {
                    searchText.setCustomInsertionActionModeCallback(actionModeCallback);
                } else {
                    registerForContextMenu(searchText);
                }
            }
        }
        mEditModeView = menu.findItem(R.id.edit_button);
        updateUi();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.edit_button) {
            // supplyContacts is posted rather than called directly, so it runs after this menu
            // callback has returned.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    supplyContacts();
                }
            });
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void supplyContacts() {
        Bundle data = new Bundle();
        // A null or empty selection, or one holding only non-QliqUser recipients, adds no "others"
        // list (or an empty one).
        // Every type returns the signed-in user: the editor places the fields as that user.
        data.putParcelable("me", QliqUserDAO.getMyUser().toQliqSignUser());
        // Only QliqUser entries are converted, so a selection of two users and one group yields a
        // two-item "others" list.
        if (mType == 2 || mType == 1) {
            List<IRecipient> contacts = mListAdapter.getSelectRecipients();
            if (contacts != null && contacts.size() > 0) {
                ArrayList list = new ArrayList<>(contacts.size());
                for (IRecipient recipient : contacts) {
                    if (recipient instanceof QliqUser) {
                        list.add(((QliqUser) recipient).toQliqSignUser());
                    }
                }
                data.putParcelableArrayList("others", list);
            }
        }
        Intent intent = new Intent();
        // replaceExtras makes the bundle the result's whole extras, read by the caller under "me"
        // and "others".
        intent.replaceExtras(data);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The text is trimmed first, so "ann " after "ann" returns early; a changed query cancels any
     * running load before it is stored.
     */
    protected void search(CharSequence newText) {
        String query = newText.toString().trim();
        if (mQuery != null && mQuery.equals(query)) {
            return;
        }
        cancelLoading();
        mQuery = query;
        if (mListAdapter != null && mRunSearch) {
            // The adapter filter flag is on for any non-empty query and off for an empty one.
            mListAdapter.setExistFilter(!TextUtils.isEmpty(mQuery));
            loadList();
        }
    }

    public void cancelLoading() {
        if (loader != null) {
            loader.cancelLoading();
        }

    }
    /**
     * An empty query reloads the full list, unless mQuery is already empty, in which case search
     * returns early.
     */
    protected void cancelSearch() {
        search("");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Marks the adapter as loading; onLoadFinished clears the flag.
        mListAdapter.setLoadData(true);
        loader = new ContactSelectedListCursorLoader(this, mQuery);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The field is cleared only when the finished loader is the tracked one, so a newer load
        // stays reachable by cancelLoading.
        if (this.loader == loader) {
            this.loader = null;
        }
        mCursor = cursor;
        final MergeCursor mergeCursor = new MergeCursor(new Cursor[] {cursor});
        // A canceled load's cursor is handed back to the loader's onCanceled instead of the
        // adapter, so a stale result does not replace the list.
        if (loader instanceof ContactSelectedListCursorLoader) {
            final AbstractCursorLoader listLoader = (AbstractCursorLoader) loader;
            if (!listLoader.mIsCanceled) {
                mListAdapter.changeCursor(mergeCursor);
            } else {
                listLoader.onCanceled(cursor);
            }
        }
        mListAdapter.setLoadData(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (this.loader == loader) {
            this.loader = null;
        }
        // Detaches the adapter from any cursor when the loader is reset.
        mListAdapter.swapCursor(null);
    }

    /**
     * Builds its cursor with QliqUserDAO.getAllUsersEx from the constraint given at construction,
     * which is mQuery at the time onCreateLoader ran.
     */
    private static class ContactSelectedListCursorLoader extends AbstractCursorLoader {
        ContactSelectedListCursorLoader(Context context, CharSequence constraint) {
            super(context, constraint);
        }

        @Override
        public Cursor buildCursor() {
            return QliqUserDAO.getAllUsersEx(charSequence, 0, false, null);
        }
    }
}
