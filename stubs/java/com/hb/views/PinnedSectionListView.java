/*
 * After the rows are drawn, dispatchDraw looks for the nearest pinned-type item at or above the
 * first visible row and draws a copy of its view over the top. The copy is rebuilt only when that
 * section changes, the adapter is replaced or its data changes. When the next pinned row comes
 * within the copy's height, the copy moves up by the overlap: a 48px copy with the next header at
 * 30px is drawn at -18.
 */
package com.hb.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for PinnedSectionListView (com.hb.views), which no registry serves. A ListView whose
 * adapter marks some view types as section headers: the header of the section at the top stays
 * drawn at the top while its rows scroll under it, and the next header pushes it up.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View mPinnedView;
    private int mPinnedPosition = -1;
    private int mPinnedOffset;
    private ListAdapter mObserved;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mPinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            mPinnedPosition = -1;
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mObserved != null) {
            mObserved.unregisterDataSetObserver(mObserver);
        }
        mObserved = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        mPinnedView = null;
        mPinnedPosition = -1;
        super.setAdapter(adapter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        updatePinnedView();
        if (mPinnedView != null) {
            canvas.save();
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            canvas.translate(getPaddingLeft(), getPaddingTop() + mPinnedOffset);
            mPinnedView.draw(canvas);
            canvas.restore();
        }
    }

    private void updatePinnedView() {
        ListAdapter adapter = getAdapter();
        int headers = 0;
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            headers = getHeaderViewsCount();
        }
        int first = getFirstVisiblePosition() - headers;
        if (!(adapter instanceof PinnedSectionListAdapter) || getChildCount() == 0 || first < 0
                || first >= adapter.getCount()) {
            mPinnedView = null;
            return;
        }
        PinnedSectionListAdapter sections = (PinnedSectionListAdapter) adapter;
        int section = first;
        while (section >= 0 && !sections.isItemViewTypePinned(adapter.getItemViewType(section))) {
            section--;
        }
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            mPinnedView = null;
            return;
        }
        if (mPinnedView == null || section != mPinnedPosition) {
            View view = adapter.getView(section, null, this);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            int heightSpec = params != null && params.height > 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            mPinnedView = view;
            mPinnedPosition = section;
        }
        mPinnedOffset = 0;
        for (int i = 1; i < getChildCount() && first + i < adapter.getCount(); i++) {
            if (sections.isItemViewTypePinned(adapter.getItemViewType(first + i))) {
                int top = getChildAt(i).getTop() - getPaddingTop();
                mPinnedOffset = Math.min(0, top - mPinnedView.getHeight());
                break;
            }
        }
    }
}
