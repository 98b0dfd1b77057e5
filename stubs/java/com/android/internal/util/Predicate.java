/*
 * Stand-in for the Android platform's hidden interface com.android.internal.util.Predicate, which
 * the Android versions of ACRA 4.9.2's time carry and the SDK 35 host here does not. ACRA's
 * IOUtils and LogCatCollector filter the lines they read with it.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
