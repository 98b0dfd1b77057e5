package com.bravilin.utils;

import android.text.TextUtils;

public class StringUtils {

    public static String join(Iterable<?> items, String separator) {
        return TextUtils.join(separator, items);
    }

    public static String join(Object[] items, String separator) {
        return TextUtils.join(separator, items);
    }

    /**
     * True when the text has a character other than whitespace.
     */
    public static boolean isNotBlank(String text) {
        return text != null && TextUtils.getTrimmedLength(text) > 0;
    }
}
