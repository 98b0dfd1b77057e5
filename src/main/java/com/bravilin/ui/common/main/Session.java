/*
 * Holds process-wide session state in a lazily created singleton: the login credentials, whether
 * the app is in the foreground, and flags for the background service and SIP registration.
 * Lifecycle ON_START and ON_STOP callbacks update the foreground flag. When the app is
 * backgrounded in battery saving mode, SIP is unregistered and a flag records this.
 * onActivityResumed reads that flag and the device-status flag to choose between a status update,
 * re-registration, a service start or a server ping. checkRunningService runs a chain of login
 * checks for an activity and sends the user to the splash screen when one fails.
 */
package com.bravilin.ui.common.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.bravilin.MainActivity;
import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.DbUtil;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.gcm.GcmMessagingUtil;
import com.bravilin.services.web.SetDeviceStatusService;
import com.bravilin.sip.SipService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.login.LoginActivity;
import com.bravilin.utils.LockerUtils;
import com.bravilin.utils.Log;
import com.bravilin.utils.SecurityUtils;
import com.bravilin.utils.ThreadUtil;
import com.bravilin.utils.UserNotifications;

public class Session implements LifecycleObserver {

    private static final String TAG = "Session2";
    /**
     * The field is volatile so the double-checked locking in getInstance never hands another
     * thread a partly built instance.
     */
    private static volatile Session mInstance;
    /**
     * A null or empty value means no session is started, as isSessionStarted reports.
     */
    private Credentials mCredentials;
    private boolean appInForeground;
    private boolean mIsServiceRunning;
    private boolean mIsServiceStartInProgress;
    private boolean mIsSetDeviceStatusInProgress;
    /**
     * Set when backgrounding in battery saving mode unregisters SIP. It is cleared by the recovery
     * in onActivityResumed or by setServiceRunning(true).
     */
    private boolean mWasServiceStoppedBecauseOfBatterySavingMode;
    /**
     * When set, onActivityResumed sends a device status update, and only a successful update
     * clears it.
     */
    private boolean mWasBackgroundDeviceStatusSet;

    /**
     * The re-check inside the lock stops two threads from each creating an instance, and the local
     * copy keeps the fast path to a single volatile read.
     */
    public static Session getInstance() {
        Session result = mInstance;
        if (result == null) {
            synchronized (Session.class) {
                result = mInstance;
                if (result == null) {
                    mInstance = result = new Session();
                }
            }
        }
        return result;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
        Log.i(TAG, "onAppForegrounded");
        appInForeground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackgrounded() {
        Log.i(TAG, "onAppBackgrounded");
        appInForeground = false;
        // Any Throwable is caught and printed so a failure here does not propagate out of the
        // lifecycle callback.
        try {
            if (UserNotifications.isBatterySavingModeEnabled(QliqApplication.getApp())) {
                Log.e(TAG, "App went to bg in BS mode, unregistering");
                // The flag is only set when the service is running, so resume does not try to
                // recover a registration that never existed.
                if (mIsServiceRunning && QliqService.getInstance() != null) {
                    this.mWasServiceStoppedBecauseOfBatterySavingMode = true;
                    SipService sip = QliqService.getInstance().getSip();
                    if (sip != null) {
                        // SIP is unregistered while the service keeps running, and the flag set
                        // above tells onActivityResumed to reconnect it.
                        sip.setRegistered(false, false);
                    }
                }
            } else {
                if (mIsServiceRunning && QliqService.getInstance() != null && isSessionStarted() && mWasBackgroundDeviceStatusSet) {
                    // nothing is done in the background outside battery saving mode
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs up to three recovery steps in order: a pending device status update, battery-saving
     * recovery, then a ping if neither already reconnects.
     */
    public void onActivityResumed(final Context context) {
        try {
            // set when a status update, service start or re-registration already covers reconnecting
            boolean registered = false;
            if (isServiceRunning() && QliqService.getInstance() != null && isSessionStarted()) {
                // The in-progress flag stops a second resume from starting another status update
                // while one is still running.
                if (mWasBackgroundDeviceStatusSet && !mIsSetDeviceStatusInProgress) {
                    mIsSetDeviceStatusInProgress = true;
                    registered = true;
                    // registered is already true before the Runnable runs, so the ping fallback
                    // below is skipped even if this work happens later.
                    ThreadUtil.executeNowOrAsyncIfUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final SetDeviceStatusService setDeviceStatusService = new SetDeviceStatusService(QliqService.getInstance());
                            try {
                                if (setDeviceStatusService.setDeviceStatus(mCredentials.getEmail(), mCredentials.getPasswordBase64())) {
                                    // A false result leaves the flag set, so the next resume tries
                                    // the update again.
                                    mWasBackgroundDeviceStatusSet = false;
                                }
                                SipService sip = QliqService.getInstance().getSip();
                                if (sip != null) {
                                    // Re-registration runs whether the status call returned true
                                    // or false, but not when it threw.
                                    sip.setRegistered(true, false);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Cannot set device status: " + e.getClass().getCanonicalName() + ": " + e.getMessage());
                            }
                            // The flag is cleared after both success and exception, so a failed
                            // attempt does not block later ones.
                            mIsSetDeviceStatusInProgress = false;
                        }
                    });
                }
            }
            // Recovery runs whenever the background stop happened, even if battery saving mode
            // was turned off meanwhile.
            if (mWasServiceStoppedBecauseOfBatterySavingMode) {
                if (isServiceRunning() && QliqService.getInstance() != null) {
                    Log.e(TAG, "App went to fg in BS mode, registering");
                    SipService sip = QliqService.getInstance().getSip();
                    if (sip != null) {
                        registered = true;
                        // The flag is cleared only when a SipService exists, and otherwise stays
                        // set for the next resume.
                        this.mWasServiceStoppedBecauseOfBatterySavingMode = false;
                        sip.onConnectivityOnline();
                    }
                } else {
                    Log.e(TAG, "App went to fg in BS mode and service not running, starting service");
                    registered = true;
                    // The flag is left set here, and setServiceRunning(true) clears it once the
                    // service reports that it is running.
                    QliqService.startServiceForUser(QliqUserDAO.getMyUser(), context, null);
                }
            }

            if (!registered) {
                // The ping only runs when none of the steps above took over the reconnection.
                if (isServiceRunning() && QliqService.getInstance() != null) {
                    SipService sip = QliqService.getInstance().getSip();
                    if (sip != null) {
                        Log.i(TAG, "Attempting to ping server because app became active");
                        sip.pingServerAndShutdownTransportsOnFailure();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isRunningInForeground() {
        return appInForeground;
    }

    /**
     * Any call, with true or false, ends the start-in-progress state, and true also drops pending
     * battery-saving recovery.
     */
    public void setServiceRunning(boolean isServiceRunning) {
        this.mIsServiceRunning = isServiceRunning;
        if (isServiceRunning) {
            this.mWasServiceStoppedBecauseOfBatterySavingMode = false;

        }
        this.mIsServiceStartInProgress = false;
    }

    public boolean isServiceRunning() {
        return this.mIsServiceRunning;
    }

    public void setIsServiceStartInProgress(boolean isServiceStartInProgress) {
        this.mIsServiceStartInProgress = isServiceStartInProgress;
    }

    public boolean isServiceStartInProgress() {
        return this.mIsServiceStartInProgress;
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    public void setCredentials(Credentials credentials) {
        this.mCredentials = credentials;
    }

    public boolean isSessionStarted() {
        return mCredentials != null && !mCredentials.isEmpty();
    }

    /**
     * Checks run in order: a logged-in user id, a stored DB password, an initialized database, an
     * unchanged app version, an open local session, then a running service. A failed check starts
     * splash and finishes the activity, except a database that cannot be prepared. For example, a
     * logged-in user with an empty DB password gets the last login network time reset to 0, then
     * splash.
     */
    public void checkRunningService(Activity activity, boolean lock) {
        if (activity.isFinishing()) return;
        Log.v(TAG, "Checking services from " + activity.getClass().getSimpleName());
        String userId = SecurityUtils.getLoggedUserId(activity);
        if (TextUtils.isEmpty(userId)) {
            Log.v(TAG, "User is not logged in. Starting splash activity");
            startSplashActivity(activity);
            activity.finish();
            return;
        }
        if (TextUtils.isEmpty(QliqPreferences.getDbPassword(userId))) {
            Log.v(TAG, "DB password is empty. User is not logged in. Starting splash activity");
            QliqPreferences.setLastLoginNetworkTime(0);
            startSplashActivity(activity);
            activity.finish();
            return;
        }
        if (!DbUtil.isInitializedForUserSession(userId)) {
            // When preparation fails, this call is relied on for the user-facing handling, and the
            // method returns without finishing the activity.
            boolean prepared = LoginActivity.prepareDbForUserOrShowDatabaseCorruption(activity, userId);
            if (!prepared) {
                Log.e(TAG, "DatabaseCorruption exception from MainActivity");
                return;
            }
        }
        boolean nonGcmMode = UserNotifications.isNonGcmMode(activity);
        // The version-change check is skipped entirely in non-GCM mode.
        if (!nonGcmMode && GcmMessagingUtil.isVersionChanged(activity)) {
            Log.i(TAG, "App version changed. Starting login activity");
            startSplashActivity(activity);
            activity.finish();
            return;
        }
        if (!getInstance().isSessionStarted()) {
            // A local session is opened only when credentials are not already set.
            if (!SecurityUtils.openLocalSession(activity, userId)) {
                Log.v(TAG, "Cannot open session. Starting splash activity from MainActivity");
                startSplashActivity(activity);
                activity.finish();
                return;
            }
        }
        boolean serviceStarted = false;
        if (!QliqService.isRunning()) {
            QliqUser qliqUser = QliqUserDAO.getMyUser();
            if (getInstance().isSessionStarted() && qliqUser != null) {
                Log.i(TAG, "Starting QliqService from GUI");
                QliqService.startServiceForUser(qliqUser, activity.getApplicationContext(), null);
                serviceStarted = true;
            } else {
                Log.e(TAG, "Cannot start QliqService from " + activity.getClass().getSimpleName() + " because user is not logged in");
                startSplashActivity(activity);
                activity.finish();
                return;
            }
        }
        // The device status check runs only when the service was already running and the caller is
        // MainActivity.
        if (!serviceStarted && activity instanceof MainActivity) {
            SecurityUtils.checkDeviceStatus(activity);
        }
        // The lock is handled last, only after every earlier check has passed.
        if (lock) {
            LockerUtils.handleLock(activity);
        }
    }

    private static void startSplashActivity(Activity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), SplashActivity.class);
        // CLEAR_TOP removes activities above an existing splash instance, and each caller finishes
        // its own activity after this returns.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

}
