package com.bravilin.widget;

import android.content.Context;

/**
 * The list divider of RecyclerView lists, drawn between items in the given orientation.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
