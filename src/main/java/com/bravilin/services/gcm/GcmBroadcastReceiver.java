package com.bravilin.services.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.pjsip.Sip;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.GetQliqMessageForPushService;
import com.bravilin.sip.api.SipProfile;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.main.Session;
import com.bravilin.utils.Log;
import com.bravilin.utils.NetworkUtils;
import com.bravilin.utils.SecurityUtils;

/**
 * Receives a push that announces a message (extras call_id, fuser, ruser, touser, content_type,
 * xheaders). A running session fetches the message from the server at once; otherwise the
 * service starts for the signed-in user with the push call-id, keeping the device awake until
 * it has started (QliqService completes the wakeful intent).
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "GcmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        final String callId = extras != null ? extras.getString("call_id") : null;
        Log.i(TAG, "onReceive call-id: " + callId);
        if (TextUtils.isEmpty(callId)) {
            return;
        }

        final String loggedUserId = SecurityUtils.getLoggedUserId(context);
        if (TextUtils.isEmpty(loggedUserId)) {
            Log.i(TAG, "User is not logged in.");
            return;
        }

        if (!NetworkUtils.hasInternetConnection(context)) {
            Sip.showCannotRetrievePendingMessageAlert(context);
            return;
        }

        final QliqService activeService = QliqService.getInstance();
        if (activeService != null && activeService.getSip() != null && Session.getInstance().isSessionStarted()) {
            new GetQliqMessageForPushService(context).enqueue(extras);
        } else {
            final QliqUser qliqUser = QliqUserDAO.getUserWithId(loggedUserId);
            if (qliqUser == null) {
                Log.e(TAG, "[startServiceForUser] null user supplied");
                return;
            }
            Log.i(TAG, "GcmBroadcastReceiver startServiceForUser " + qliqUser.qliqId);

            Intent startIntent = new Intent(context, QliqService.class);
            startIntent.putExtra("SIP_PROFILE", new SipProfile(context, qliqUser));
            startIntent.putExtra("PUSH_MESSAGE_CALL_ID", callId);
            startWakefulService(context, startIntent);
        }
    }
}
