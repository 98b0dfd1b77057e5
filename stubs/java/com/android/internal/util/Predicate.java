/*
 * Stand-in for the platform's hidden interface com.android.internal.util.Predicate, which the served
 * ACRA 4.9.2 was built against (its IOUtils filters with it) and which the Android 15 host no longer carries.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
