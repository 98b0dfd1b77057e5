/*
 * Reacts to boot-completed and app-update broadcasts by restarting the logged-in session. After
 * boot it waits ten seconds before trying; after an update it tries at once. Both paths call
 * `autoLogin`, which only proceeds when a qliqId is stored and battery-saving mode is off. Any
 * throwable is caught and printed so the receiver never crashes.
 */
package com.bravilin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.bravilin.ui.common.login.LoginActivity;
import com.bravilin.utils.Log;
import com.bravilin.utils.UserNotifications;

public class QliqSetter extends BroadcastReceiver {
    public static final String TAG = "QliqSetter";

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // Startup at boot
            if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                // The delay is 10 * 1000 ms = 10 s. The application context is captured because
                // the lambda runs after `onReceive` has returned.
                new Handler().postDelayed(() -> autoLogin(context.getApplicationContext()), 10 * 1000);
            }

            // Startup app at update
            if (intent != null && Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                Log.i(TAG, "Qliq app updated to: 3.1.5 (71)");

                autoLogin(context.getApplicationContext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void autoLogin(Context ctx) {
        String qliqId = QliqPreferences.getQliqId();
        // An empty qliqId means no stored user, so there is nothing to log in. Battery-saving mode
        // also skips the restart.
        if (!TextUtils.isEmpty(qliqId) && !UserNotifications.isBatterySavingModeEnabled(ctx)) {
            Log.i(TAG, "Restarting Qliq service ...");
            LoginActivity.autoLogin(ctx, null);
        }

    }
}
