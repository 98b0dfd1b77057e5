package com.bravilin.ui.qliqconnect.media;

import android.content.Context;
import android.util.AttributeSet;

import com.github.chrisbanes.photoview.PhotoView;

/**
 * The attachment viewer's picture: fitted to the view, zoomed by pinching or double-tapping and
 * moved by dragging.
 */
public class TouchImageView extends PhotoView {

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
