/*
 * Routes pjsua2 log entries to the app log under Sip.TAG: level 1 as errors, level 2 as info, and
 * every other level as info only when the user's log level setting is 3.
 */
package com.bravilin.pjsip;

import android.content.Context;

import com.bravilin.models.common.UserSettings;
import com.bravilin.utils.Log;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

class MyLogWriter extends LogWriter {
    Context mContext;

    MyLogWriter(Context context) {
        mContext = context;
    }

    @Override
    public void write(LogEntry entry) {
        int level = entry.getLevel();
        if (level == 1) {
            Log.e(Sip.TAG, entry.getMsg());
        } else if (level == 2) {
            Log.i(Sip.TAG, entry.getMsg());
        } else if (UserSettings.getLogLevel(mContext) == 3) {
            Log.i(Sip.TAG, entry.getMsg());
        }
    }
}
