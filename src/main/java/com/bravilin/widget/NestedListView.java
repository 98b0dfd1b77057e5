/*
 * A ListView that adds only the XML constructor and keeps all inherited behaviour.
 */
package com.bravilin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NestedListView extends ListView {

    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
