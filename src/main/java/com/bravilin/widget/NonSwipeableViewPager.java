/*
 * Subclasses HackyViewPager with only the two standard constructors, so all paging behaviour comes
 * from HackyViewPager.
 */
package com.bravilin.widget;

import android.content.Context;
import android.util.AttributeSet;

public class NonSwipeableViewPager extends HackyViewPager {

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
