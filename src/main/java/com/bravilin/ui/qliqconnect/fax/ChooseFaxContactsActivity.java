/*
 * Lets the user pick fax recipients from a paged, searchable contact list and return them to the
 * caller, and delete contacts by swiping. The launching intent's EXTRA_CONTACTS list seeds the
 * adapter's selection. When the menu's edit_button is tapped, the adapter's current selection goes
 * back under the same key. The view model supplies the paged feed and a network state, and
 * searching and resuming both go through reload(), which invalidates the current data source so
 * paging builds a new one. A swiped row is marked in the adapter, and when its timeout fires the
 * adapter calls removeContact() here, which sends a remote remove whose result triggers another
 * reload.
 */
package com.bravilin.ui.qliqconnect.fax;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bravilin.R;
import com.bravilin.qx.web.FaxContact;
import com.bravilin.qx.web.FaxContactDao;
import com.bravilin.qx.web.FaxContactVector;
import com.bravilin.qx.web.ModifyFaxContactsWebService;
import com.bravilin.qx.web.QliqWebError;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.utils.Compatibility;
import com.bravilin.utils.Log;
import com.bravilin.widget.DividerItemDecoration;
import com.bravilin.widget.QliqEditActionModeCallback;

import java.util.ArrayList;

public class ChooseFaxContactsActivity extends BaseActivity {

    /**
     * The same key carries the preselected contacts in and the chosen contacts out, as a
     * serializable ArrayList of JavaFaxContact.
     */
    public static final String EXTRA_CONTACTS = "com.bravilin.extra.EXTRA_CONTACTS";

    /**
     * Set in initList(), which onCreate() runs before any menu callback, so onPrepareOptionsMenu()
     * and search() can read it.
     */
    FaxContactsViewModel mViewModel;

    @BindView(R.id.feed_list)
    RecyclerView mRecyclerView;


    private FaxContactsAdapter mListAdapter;
    private MenuItem mNextView;
    /**
     * Created lazily by the first removeContact() and reused for later removals; onDestroy()
     * cancels it.
     */
    private MyModifyFaxContactsWebServiceResultCallback mModifyFaxContactsCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fax_contacts_list);
        // Binding must follow setContentView() so that mRecyclerView and the add-contact click
        // handler exist before initList() uses them.
        ButterKnife.bind(this);

        initList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling makes any later web result skip touching this activity's views, since run()
        // then only reclaims ownership.
        if (mModifyFaxContactsCallback != null) {
            mModifyFaxContactsCallback.cancel();
        }
    }

    @OnClick(R.id.add_new_fax_contact)
    public void onAddNewFaxContact() {
        // The list is not refreshed here; onResume() reloads when the user returns, which picks up
        // a newly added contact.
        Intent newContact = new Intent(this, QliqFaxContact.class);
        startActivity(newContact);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInf = getMenuInflater();
        menuInf.inflate(R.menu.menu_selected_contacts, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            SearchView searchView = (SearchView) searchItem.getActionView();

            if (searchView != null) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        // Returning false leaves submit to SearchView's default handling;
                        // filtering already happens on every text change.
                        return false;
                    }


                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Text changes are applied as a filter only while the search item is
                        // visible.
                        if (searchItem.isVisible()) {
                            search(newText);
                        }
                        return true;
                    }
                });
            }

            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the search view clears the filter, which reloads the full list.
                    cancelSearch();
                    return true;
                }
            });



            // onPrepareOptionsMenu can run more than once, so the search view is re-synced with
            // the filter kept in the view model, which survives recreation; a non-empty filter
            // re-expands the view so the user sees it.
            if (searchView != null) {
                String queryFilter = mViewModel.getQueryFilter();
                if(!TextUtils.isEmpty(queryFilter)) {
                    searchItem.expandActionView();
                }
                searchView.setQuery(queryFilter, false);
                EditText searchEditText = searchView.findViewById(R.id.search_src_text);
                searchEditText.setHintTextColor(ContextCompat.getColor(this, R.color.text_hint));
                searchEditText.setText(queryFilter);
                if (!TextUtils.isEmpty(queryFilter)) {
                    // Puts the caret after the restored text, e.g. after "ab" the caret sits at
                    // index 2.
                    searchEditText.setSelection(queryFilter.length());
                }

                actionModeCallback = new QliqEditActionModeCallback(searchEditText);
                searchEditText.setCustomSelectionActionModeCallback(actionModeCallback);
                // The insertion action-mode callback is only available from Android 23, so older
                // versions fall back to a context menu on the field.
                if (Compatibility.isCompatible(23)) {
                    searchEditText.setCustomInsertionActionModeCallback(actionModeCallback);
                } else {
                    registerForContextMenu(searchEditText);
                }
            }
        }

        // edit_button serves as the "Next" action; updateUi() makes it visible and sets its
        // caption.
        mNextView = menu.findItem(R.id.edit_button);
        updateUi();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.edit_button) {
            Intent result= new Intent();
            // The cast holds because getSelectRecipients() returns a new ArrayList.
            ArrayList<JavaFaxContact> selectRecipients = (ArrayList<JavaFaxContact>) mListAdapter.getSelectRecipients();
            // With no selection the result is still RESULT_OK, but without the extra, so the
            // caller must treat a missing extra as empty.
            if (selectRecipients != null && selectRecipients.size() > 0) {
                result.putExtra(EXTRA_CONTACTS, selectRecipients);
            }
            setResult(Activity.RESULT_OK, result);
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateUi() {
        if(mNextView != null) {
            mNextView.setVisible(true);
            mNextView.setTitle(getString(R.string.next_button_caption));
        }
    }

    protected void cancelSearch(){
        search("");
    }



    /**
     * The query is trimmed and compared with the stored filter, so typing "ab " after "ab" causes
     * no reload; only a real change stores the filter and invalidates the data.
     */
    protected void search(CharSequence s) {
        String newQueryFilter = s.toString().trim();
        String oldFilter = mViewModel.getQueryFilter();
        if(TextUtils.equals(oldFilter, newQueryFilter)) return;
        mViewModel.setQueryFilter(newQueryFilter);
        reload();
    }

    protected void initList() {

        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // The extra may be absent; the adapter treats a null list as an empty selection.
        mListAdapter = new FaxContactsAdapter(this, (ArrayList<JavaFaxContact>)getIntent().getSerializableExtra(EXTRA_CONTACTS));
        mRecyclerView.setAdapter(mListAdapter);
        mViewModel = ViewModelProviders.of(this).get(FaxContactsViewModel.class);
        // Each new PagedList replaces the adapter's contents, and network state changes add or
        // remove the adapter's loading footer.
        mViewModel.feedList.observe(this, g -> mListAdapter.submitList(g));
        mViewModel.networkState.observe(this, networkState -> mListAdapter.setNetworkState(networkState));
        setUpItemTouchHelper();
    }


    public void reload() {
        // Before the first data source has been published, there is nothing to invalidate and the
        // call does nothing.
        FaxContactsDataSource dataSource = mViewModel.dataSource.getValue();
        if (dataSource != null) {
            dataSource.invalidate();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void initMembersFromBundle(Bundle savedInstanceState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so edits made on other screens appear.
        reload();
    }

    /**
     * Receives the result of a remote fax-contact modification. Ownership of this callback object
     * is handed to the native side before each call and taken back when the result arrives or is
     * dropped.
     */
    private class MyModifyFaxContactsWebServiceResultCallback extends ModifyFaxContactsWebService.ResultCallback{
        private ModifyFaxContactsWebService mModifyFaxContactsWebService;
        private boolean mIsCancelled;

        MyModifyFaxContactsWebServiceResultCallback() {
            mModifyFaxContactsWebService = new ModifyFaxContactsWebService();
            mIsCancelled = false;
        }

        /**
         * The same service instance is returned on each call, so several removals share it.
         */
        ModifyFaxContactsWebService getServiceAndPassOwnershipToCpp() {
            swigReleaseOwnership();
            return mModifyFaxContactsWebService;
        }

        public void cancel() {
            mIsCancelled = true;
        }

        private void takeOwnershipFromCpp() {
            swigTakeOwnership();
        }

        @Override
        public void run(QliqWebError qliqWebError) {
            if (!mIsCancelled) {
                // The result is posted through the RecyclerView so that handling runs on the UI
                // thread.
                mRecyclerView.post(() -> runOnUiThread(qliqWebError));
            } else {
                // A cancelled callback still reclaims ownership, but touches no views.
                takeOwnershipFromCpp();
            }
        }

        private void runOnUiThread(QliqWebError qliqWebError) {
            // Checked again because cancel() may run between posting and running.
            if (!mIsCancelled) {
                String errorMessage = null;
                // The message is only logged: on an error it is the error's text, otherwise the
                // fax_contactdeleted string.
                if (qliqWebError.isError()) errorMessage = qliqWebError.toString();
                else errorMessage = getString(R.string.fax_contactdeleted);
                Log.i(BaseActivity.TAG, errorMessage);
                reload();
            }
            // Ownership is reclaimed whether or not the result was handled.
            takeOwnershipFromCpp();
        }
    }

    private void setUpItemTouchHelper() {

        // No drag directions and left swipe only.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                    // The drawables and margin are loaded on the first onChildDraw() call, tracked
                    // by initiated.
                    Drawable background;
                    Drawable xMark;
                    int xMarkMargin;
                    boolean initiated;

                    private void init() {
                        background = ContextCompat.getDrawable(ChooseFaxContactsActivity.this, R.drawable.bg_half_red);
                        xMark = ContextCompat.getDrawable(ChooseFaxContactsActivity.this, R.drawable.ic_delete_white_24dp);
                        xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        xMarkMargin = (int) getResources().getDimension(R.dimen.ic_clear_margin);
                        initiated = true;
                    }

                    // not important, we don't want drag & drop
                    @Override
                    public boolean onMove(RecyclerView recyclerView,
                                          RecyclerView.ViewHolder viewHolder,
                                          RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // Returning 0 blocks swiping on a row already showing its undo state, so
                        // it can't be queued twice.
                        int position = viewHolder.getAdapterPosition();
                        FaxContactsAdapter testAdapter = (FaxContactsAdapter) recyclerView.getAdapter();
                        if (testAdapter != null && testAdapter.isPendingRemoval(position)) {
                            return 0;
                        }
                        return super.getSwipeDirs(recyclerView, viewHolder);
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                        int swipedPosition = viewHolder.getAdapterPosition();
                        FaxContactsAdapter adapter = (FaxContactsAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            // This only marks the row; the actual delete happens after the
                            // adapter's timeout unless it is undone.
                            adapter.pendingRemoval(swipedPosition);
                        }
                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                            RecyclerView.ViewHolder viewHolder,
                                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
                        View itemView = viewHolder.itemView;

                        // this method may get called for view holders that are already swiped away
                        if (viewHolder.getAdapterPosition() == -1) {
                            // not interested in those
                            return;
                        }

                        if (!initiated) {
                            init();
                        }

                        // draw red background
                        background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        background.draw(c);

                        // draw x mark
                        int itemHeight = itemView.getBottom() - itemView.getTop();
                        int intrinsicWidth = xMark.getIntrinsicWidth();
                        int intrinsicHeight = xMark.getIntrinsicWidth();

                        // The icon is placed at the right edge, inset by the margin, and centred
                        // vertically. For example, top=200, a row height of 120 and a 48 px icon
                        // give xMarkTop=236 and xMarkBottom=284.
                        int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                        int xMarkRight = itemView.getRight() - xMarkMargin;
                        int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                        int xMarkBottom = xMarkTop + intrinsicHeight;
                        xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                        xMark.draw(c);

                        // super moves the row by dX after the background is drawn, so the red
                        // strip shows behind the sliding row.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                };
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * Looks up native contacts by the contact's name, using 150 and 0 in the same argument slots
     * getItems() uses for size and offset. It then sends Remove only for entries whose uuid
     * matches, so no match sends nothing and each match passes ownership again.
     */
    void removeContact(JavaFaxContact contact) {
        if (mModifyFaxContactsCallback == null) {
            mModifyFaxContactsCallback = new MyModifyFaxContactsWebServiceResultCallback();
        }
        FaxContactVector faxContactVector = FaxContactDao.search(contact.contactName, 150, 0);
        for(int i = 0; i < faxContactVector.size(); ++i){
            FaxContact faxContact =  faxContactVector.get(i);
            if(!TextUtils.equals(faxContact.getUuid(), contact.uuid)) {
                continue;
            }
            mModifyFaxContactsCallback.getServiceAndPassOwnershipToCpp()
                    .call(faxContact, ModifyFaxContactsWebService.Operation.Remove, mModifyFaxContactsCallback);
        }
    }

}
