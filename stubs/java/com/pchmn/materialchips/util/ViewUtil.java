package com.pchmn.materialchips.util;

import android.content.res.Resources;

/** Part of the MaterialChipsInput stand-in (see com.pchmn.materialchips.ChipsInput). */
public class ViewUtil {

    /** Converts dp to pixels with the screen's density. */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
