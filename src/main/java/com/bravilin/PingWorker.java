/*
 * Runs as a WorkManager job that keeps QliqService going for the logged-in user. doWork reads the
 * logged-in user id and fails when there is none. Otherwise it starts the service for that user if
 * no instance exists, or, when one is running, pings the server through its SIP component. The
 * finally block queues the next ping whatever the outcome, including failure or a thrown error, so
 * the job keeps rescheduling itself.
 */
package com.bravilin;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.sip.SipService;
import com.bravilin.sip.service.QliqService;
import com.bravilin.utils.Log;
import com.bravilin.utils.SecurityUtils;

public class PingWorker extends Worker {

    public static final String TAG = "PingWorker";

    public PingWorker(Context context, WorkerParameters workerParams) {

        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.i(TAG, "doWork");

        final Context context = getApplicationContext();

        // Throwable is caught, so even an Error becomes a failure result rather than escaping the
        // worker.
        try {

            String loggedUserId = SecurityUtils.getLoggedUserId(context);
            if (TextUtils.isEmpty(loggedUserId)) {
                Log.i(TAG, "User is not logged in.");
                // Returning here still runs the finally block, so a logged-out device keeps
                // scheduling pings.
                return ListenableWorker.Result.failure();
            }

            QliqService qliqService = QliqService.getInstance();
            if (qliqService == null) {

                // The service is started from the stored user record; a missing record gives
                // failure, yet the next ping is still queued.
                final QliqUser qliqUser = QliqUserDAO.getUserWithId(loggedUserId);
                if (qliqUser == null) {
                    Log.e(TAG, "[startServiceForUser] null user supplied");
                    return ListenableWorker.Result.failure();
                }
                Log.i(TAG, "PingWorker startServiceForUser " + qliqUser.qliqId);
                QliqService.startServiceForUser(qliqUser, context, null);
            } else {
                Log.i(TAG, "Service already running");
                // Check server state, shut down transports if the ping fails.
                SipService sip = QliqService.getInstance().getSip();
                // A running service may have no SIP component; then no ping is sent and the result
                // is still success.
                if (sip != null) {
                    Log.i(TAG, "Attempting to ping server");
                    sip.pingServerAndShutdownTransportsOnFailure();
                }
            }

        } catch (Throwable e) {
            Log.e(TAG, "doWork Error ", e);
            return ListenableWorker.Result.failure();
        } finally {
            // Always plan next ping in case of failure.
            QliqService.enqueuePing();
        }


        // Reached only when no branch returned failure and nothing was thrown.
        return ListenableWorker.Result.success();
    }

}
