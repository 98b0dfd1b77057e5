/*
 * Keeps the log level in a static cache backed by default shared preferences, loaded on first read
 * and written through on change.
 */
package com.bravilin.models.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravilin.utils.Log;

public class UserSettings {
    private static final String TAG = UserSettings.class.getSimpleName();

    public static final String LOG_LEVEL_KEY = "log_level";
    private static int logLevel = -1;

    public static int getLogLevel(Context context) {
        // -1 marks the cache as unloaded; the stored value, or 1 if none, is read once, and later
        // calls skip preferences.
        if(logLevel == -1) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            logLevel = preferences.getInt(LOG_LEVEL_KEY, 1);
        }
        return logLevel;
    }

    public static void setLogLevel(Context context, int level) {
        // Valid log levels are 1..3
        if(level < 1 || level > 3) {
            Log.e(TAG, "Invalid log level specified: " + level);
            return;
        }
        // The cache is updated before the asynchronous apply, so getLogLevel returns the new level
        // at once.
        logLevel = level;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor  = preferences.edit();
        editor.putInt(LOG_LEVEL_KEY, logLevel);
        editor.apply();
    }
}
