/*
 * Handles an alarm broadcast for the logged-in user. When the QliqService instance and its connect
 * object both exist, it triggers a chime; otherwise it starts the service for that user. Nothing
 * happens when no user is logged in or the user record is missing.
 */
package com.bravilin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.sip.api.SipProfile;
import com.bravilin.sip.service.QliqService;
import com.bravilin.utils.Log;
import com.bravilin.utils.SecurityUtils;

public class QliqAlarmReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "QliqAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");

        final String loggedUserId = SecurityUtils.getLoggedUserId(context);
        if (TextUtils.isEmpty(loggedUserId)) {
            Log.i(TAG, "User is not logged in.");
            return;
        }

        final QliqService activeService = QliqService.getInstance();
        //If the service is active and has a connect instance trigger a chime
        if(activeService != null && activeService.getConnect() != null) {
            final QliqConnect connect = activeService.getConnect();
            if(connect != null) {
                connect.triggerChime();
            }
        } else {
            //Otherwise start the QliqService for the logged in user
            Intent startIntent;

            final QliqUser qliqUser = QliqUserDAO.getUserWithId(loggedUserId);
            if (qliqUser == null) {
                Log.e(TAG, "[startServiceForUser] null user supplied");
                return;
            }

            Log.i(TAG, "QliqAlarmReceiver startServiceForUser " + qliqUser.qliqId);

            startIntent = new Intent(context, QliqService.class);
            // The service gets the user's SipProfile under the "SIP_PROFILE" key, so the receiving
            // side must read that same key.
            SipProfile sipProfile = new SipProfile(context, qliqUser);
            startIntent.putExtra("SIP_PROFILE", sipProfile);
            // startWakefulService holds a wake lock while starting the service, so the device does
            // not sleep between this broadcast and the service taking over.
            startWakefulService(context, startIntent);
        }
    }
}
