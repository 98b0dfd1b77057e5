/*
 * Provides shared list-screen behaviour for fragments that load a Cursor through the
 * LoaderManager. A trimmed search query restarts the loader only when it changes, enqueueReload
 * merges several requests into one onReload two seconds later, and a toolbar SearchView is wired
 * to both. Subclasses override onCreateLoader, onReload, getLoaderId and getSearchId, whose
 * defaults return null, do nothing, return 6 and return action_search. The protected loader field,
 * when set, is cancelled before each new search and cleared when that same loader finishes or
 * resets. The search text field gets a cut/copy/paste callback: through action modes on Android M
 * and later, or through a context menu before that.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bravilin.R;
import com.bravilin.content.AbstractCursorLoader;
import com.bravilin.utils.Compatibility;
import com.bravilin.widget.QliqEditActionModeCallback;

public class BaseListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * True while a delayed reload is pending; enqueueReload calls made during that window add
     * nothing.
     */
    private boolean waitToReload;

    boolean mLoading;
    View mFeedLoading;

    protected AbstractCursorLoader loader;
    SearchView mSearchView;
    /**
     * Starts empty, so searching for an empty or whitespace-only string before any typing returns
     * without restarting the loader.
     */
    protected String mQuery = "";
    protected QliqEditActionModeCallback actionModeCallback;

    protected Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending post, including a queued reload, so onReload cannot run after the
        // fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    // Coalesces reload requests into a single reload after a short delay
    void enqueueReload() {
        // Calls at 0 s and 1 s produce one onReload at about 2 s; the flag is cleared just before
        // onReload, so a call at 2.5 s schedules a second reload at about 4.5 s.
        if (!waitToReload) {
            waitToReload = true;
            mHandler.postDelayed(() -> {
                waitToReload = false;
                onReload();
            }, 2 * 1000);
        }
    }

    void showLoadingView() {
        mLoading = true;
    }

    void hideLoadingView() {
        mLoading = false;
    }

    void cancelLoading() {
        if (loader != null) {
            loader.cancelLoading();
        }
    }

    protected void onReload() {
        //do nothing
    }

    protected void setVisibility(View v, int visibility) {
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    protected void search(CharSequence cs) {
        // Trimming makes "ab " equal "ab", so adding a trailing space does not restart the loader.
        String trimmed = cs.toString().trim();
        if (mQuery != null && mQuery.equals(trimmed)) {
            return;
        }
        // The current loader is cancelled and mQuery is stored before restartLoader, so the loader
        // created for this search can read the new query.
        cancelLoading();
        mQuery = trimmed;
        // When the fragment is not added, the query is still stored but no loader is restarted.
        if(isAdded()) {
            LoaderManager lm = getActivity().getSupportLoaderManager();
            lm.restartLoader(getLoaderId(), null, this);
        }
    }

    protected void cancelSearch() {
        search("");
    }

    protected int getLoaderId() {
        return 6;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The field is cleared only when the finished loader is the tracked one, so a newer
        // tracked loader is not lost when an older one reports.
        if(BaseListFragment.this.loader == loader ) {
            BaseListFragment.this.loader = null;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(BaseListFragment.this.loader == loader ) {
            BaseListFragment.this.loader = null;
        }
    }

    protected int getSearchId() {
        return R.id.action_search;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(getSearchId());
        if (null != searchItem) {
            searchItem.setVisible(true);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            if (null != searchView) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Each keystroke goes through search, which ignores text whose trimmed
                        // form equals the current query.
                        search(s);
                        return true;
                    }
                });
            }

            // ICE_CREAM_SANDWICH and later clear the search when the action item collapses. Older
            // versions use the SearchView close button instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        cancelSearch();
                        return true;
                    }
                });
            } else {
                if (null != searchView) {
                    searchView.setOnCloseListener(() -> {
                        cancelSearch();
                        return false;
                    });
                }
            }

            if (null != searchView) {
                // Puts the current query back into the view without submitting it when the menu is
                // prepared again.
                searchView.setQuery(mQuery, false);
                final TextView tv = searchView.findViewById(R.id.search_src_text);
                if (tv != null) {
                    tv.setHintTextColor(ContextCompat.getColor(tv.getContext(), R.color.text_hint));
                    if (tv instanceof EditText) {
                        // mSearchView and the edit callback are set only when the search text
                        // field is an EditText.
                        this.mSearchView = searchView;
                        actionModeCallback = new QliqEditActionModeCallback((EditText) tv);
                        tv.setCustomSelectionActionModeCallback(actionModeCallback);
                        // On M and later the same callback also handles the insertion toolbar;
                        // earlier versions register the field for a context menu, which
                        // onCreateContextMenu and onContextItemSelected handle.
                        if (Compatibility.isCompatible(Build.VERSION_CODES.M)) {
                            tv.setCustomInsertionActionModeCallback(actionModeCallback);
                        } else {
                            this.registerForContextMenu(tv);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view.getId() == R.id.search_src_text) {
            if (view instanceof EditText && actionModeCallback != null) {
                // Points the shared callback at this field before the cut/copy/paste menu is
                // inflated.
                actionModeCallback.setTarget((EditText)view);
            }
            Activity activity = getActivity();
            activity.getMenuInflater().inflate(R.menu.menu_edit_text, menu);
        } else {
            super.onCreateContextMenu(menu, view, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.cut:
            case android.R.id.copy:
            case android.R.id.paste:
                // Cut, copy and paste go to the same callback that the action mode uses, with no
                // ActionMode object; the callback was created in onPrepareOptionsMenu before the
                // field was registered.
                actionModeCallback.onActionItemClicked(null, item);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
}
