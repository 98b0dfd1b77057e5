/*
 * Scroll listener for a RecyclerView that asks its subclass for more items once the list is
 * scrolled to its end, and reports every scroll through onListScroll. A load starts only when
 * canLoadMore allows it and no earlier load is pending; mLoading stays set from onLoadMore until
 * the subclass calls setLoaded, so skipping that call stops all later loads.
 */
package com.bravilin.widget;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    public static String TAG = EndlessRecyclerOnScrollListener.class.getSimpleName();
    private static final int loadMoreThreshold = 0;
    private boolean mLoading = false;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = recyclerView.getLayoutManager().getItemCount();
        int firstVisibleItem = findFirstVisibleItemPosition(recyclerView);

        if (totalItemCount > 0) {
            // E.g. with 50 items, 8 attached children and the first visible at 42, 42 + 8 reaches
            // 50 and a load can start.
            if ((firstVisibleItem + visibleItemCount) >= totalItemCount + loadMoreThreshold) {
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount + loadMoreThreshold
                        && totalItemCount + loadMoreThreshold > 0
                        && !mLoading
                        && canLoadMore()) {
                    // End has been reached
                    mLoading = true;
                    onLoadMore();
                }
            }
        }
        // Called on every scroll, whether or not a load started.
        onListScroll(recyclerView, firstVisibleItem, visibleItemCount, totalItemCount, dy);
    }

    public abstract void onLoadMore();
    public abstract void onListScroll(RecyclerView recyclerView, int firstVisibleItem,
                                      int visibleItemCount, int totalItemCount, int dy);
    public abstract boolean canLoadMore();

    public void setLoaded() {
        mLoading = false;
    }

    /**
     * Falls back to 0 for a null view, an empty list, a missing or other kind of layout manager,
     * or any thrown error; a LinearLayoutManager, including its grid subclass, may itself return
     * RecyclerView.NO_POSITION.
     */
    public static int findFirstVisibleItemPosition(RecyclerView recyclerView) {
        int firstVisibleItemPosition = 0;
        try {
            if (recyclerView != null && recyclerView.getChildCount() != 0) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
                    firstVisibleItemPosition =
                            ((LinearLayoutManager) layoutManager)
                                    .findFirstVisibleItemPosition();
                } else if (layoutManager != null
                        && layoutManager instanceof StaggeredGridLayoutManager) {
                    int[] firstVisibleItemPositions =
                            ((StaggeredGridLayoutManager) layoutManager)
                                    .findFirstVisibleItemPositions((int[]) null);
                    if (firstVisibleItemPositions != null) {
                        // A staggered grid reports one position per span; only the first span's is
                        // used.
                        firstVisibleItemPosition = firstVisibleItemPositions[0];
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return firstVisibleItemPosition;
    }
}
