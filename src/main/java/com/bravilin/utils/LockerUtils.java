package com.bravilin.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bravilin.QliqApplication;
import com.bravilin.models.common.SecuritySettings;
import com.bravilin.ui.common.login.LockLoginActivity;

/**
 * This utilities provide next features:<br/>
 * * inactivity forced lock feature supports:<br/>
 * - activities that extend FragmentActivity (a LockFragment is added)<br/>
 * - activities that extend Activity class<br/>
 * <br/>
 * * setting parameters:<br/>
 * - sTimeForCheckMs - interval after which will be checked that we should lock application and login screen will be shown<br/>
 * - sTimeForLockMs  - inactivity interval after which we should lock application and show login screen<br/>
 * <br/>
 * * catching touches:<br/>
 * - any touch to the activity catched and last time of activity timer will be reset. It allows to avoid lock in case of
 *   user activity.<br/>
 */

public class LockerUtils {
    private static final String TAG = LockerUtils.class.getSimpleName();
    private static final String ACTION_LOCK = "com.bravilin.utils.LockerUtils.lock";
    private static final int DEFAULT_LOCK_INTERVAL_MIN = 15;
    /**
     * By default the check interval equals the lock interval, so a lock can fire up to almost
     * twice the interval after the last touch. For example, a touch one minute after scheduling is
     * 14 minutes old at the 15-minute check and 29 minutes old at the next one.
     */
    private static final int DEFAULT_LOCK_CHECK_INTEVAL_MIN = DEFAULT_LOCK_INTERVAL_MIN;


    /**
     * 15 * 60 * 1000 = 900000 ms. Both intervals are shared by all activities and are rewritten by
     * Locker.init.
     */
    static int sTimeForCheckMs = DEFAULT_LOCK_CHECK_INTEVAL_MIN * 60 * 1000;
    static int sTimeForLockMs = DEFAULT_LOCK_INTERVAL_MIN * 60 * 1000;


    private static Locker sLocker;


    /**
     * Starts locker check procedure infinitely (with timer execution time).<br/>
     * During check if need lock, we will send broadcast to lock receivers.<br/>
     */
    public static synchronized void handleLock(Activity act) {
        // The preference defaults to true. When it is false, no Locker is created or stopped and
        // no LockFragment is added.
        if (!PreferenceManager.getDefaultSharedPreferences(act).getBoolean("inactivity_lock", true)) {
            Log.i(TAG, "inactivity_lock is set to false, so we are not starting the locker");
            return;
        }
        Log.i(TAG, "inactivity_lock is set to true, so doing handleLock for " + act.getClass().getSimpleName());

        // A running locker is stopped first, so calling this from every activity never leaves more
        // than one check pending on the handler.
        if (sLocker == null) {
            Log.i(TAG, "sLocker == null");
            sLocker = new Locker();
        } else {
            Log.i(TAG, "sLocker != null");
            sLocker.deactivate();
        }
        // Zero means no activity has been recorded since resetLastActivityTime. isNeedLock then
        // answers false, so only scheduling happens.
        long tLastActivityTime = PreferenceManager.getDefaultSharedPreferences(act).getLong("mTimeOfLastActivity", 0);
        if (tLastActivityTime > 0 && Locker.isNeedLock()) {
            // do lock check
            sLocker.check();
        } else {
            // do lock scheduling
            sLocker.activate();
        }

        // a FragmentActivity gets a LockFragment that catches touches and lock broadcasts
        if (act instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) act).getSupportFragmentManager();
            // The fixed tag keeps repeated calls for the same activity from adding a second
            // LockFragment.
            Fragment prev = fm.findFragmentByTag("lock");
            if (prev != null && prev.isAdded()) {
                Log.i(TAG, "LockFragment already added");
            } else {
                Log.i(TAG, "[lock] add LockFragment");
                fm.beginTransaction().replace(android.R.id.content, new LockFragment(), "lock").commitAllowingStateLoss();
            }
        } else {
            // A plain Activity gets no touch catcher and no lock receiver, so it is locked only
            // here, when handleLock runs for it.
            if (Locker.isNeedLock()) {
                try {
                    Log.i(TAG, "[lock] show LockLoginActivity");
                    sLocker.deactivate();
                    // Request code 1 is the one LockFragment.onActivityResult matches to
                    // reactivate the locker.
                    act.startActivityForResult(getLockActivityIntent(act), 1);
                } catch (Throwable e) {
                    Log.e(TAG, "error occurred while lock", e);
                }
            }
        }
    }


    static Intent getLockActivityIntent(Activity act) {
        Intent loginIntent = new Intent(act, LockLoginActivity.class);
        // CLEAR_TOP closes activities above an existing LockLoginActivity in the task rather than
        // stacking a second one.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return loginIntent;
    }


    /**
     * Resets locker in case of user activity
     */
    public static synchronized void resetLock() {
        // The locker is created on demand so a touch is recorded even before handleLock has run.
        // The touch itself only writes the shared preference.
        if (sLocker == null) {
            sLocker = new Locker();
        }
        sLocker.touch();
    }


    /**
     * Drops the stored time of last activity and stops the locker.
     */
    public static synchronized void resetLastActivityTime(Context ctx) {
        Log.i(TAG, "resetLastActivityTime");
        // Storing 0 makes isNeedLock return false until the next touch. Dropping sLocker makes the
        // next handleLock build a Locker that rereads the security settings.
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit()
                .putLong("mTimeOfLastActivity", 0)
                .apply();
        if (sLocker != null) {
            sLocker.deactivate();
            sLocker = null;
        }
    }


    public static void updateSettings() {
        // Only the interval values change. A check already posted keeps its old delay, and the new
        // check interval applies from the next scheduling.
        if (sLocker != null) {
            sLocker.init();
        }
    }


    /**
     * This class allows to catch touch events and update time of last activity time in
     * LockFragment if need.
     */
    private static class TouchCatcher extends FrameLayout {
        public TouchCatcher(Context context) {
            super(context);
        }


        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // This runs before children see the event and returns the default answer, so touches
            // still reach the content. Every intercepted event writes the preference.
            if (sLocker != null) {
                sLocker.touch();
            }
            return super.onInterceptTouchEvent(ev);
        }
    }


    /**
     * This Locker class is designed to handle the fact of inactivity and lock application with
     * try to login to this activity.
     * To setup all timeouts use the constants:
     * - sTimeForCheckMs (15 minutes by default, sTimeForLockMs / 2 when set from security settings) - interval
     * between lock checks
     * - sTimeForLockMs (default time is 15 minutes) - interval after which and inactive state - device
     * must be locked by Login screen.
     * <p>
     * This Locker use the following parameters:
     * - last activity time (it is being updated by calling Locker.touch())
     */
    public static class Locker {
        /**
         * The Handler binds to the looper of the thread that creates the Locker, so that thread
         * must have a looper, and all checks run on it.
         */
        private Handler mHandler = new Handler();
        /**
         * One Runnable instance is kept so that removeCallbacks in deactivate matches what
         * scheduleNextCheck posted.
         */
        private Runnable mCheckRunnable = this::check;


        Locker() {
            init();
        }


        public void init() {
            SecuritySettings ssettings = SecuritySettings.getSaved(QliqApplication.getApp());
            // Integer division drops the remainder: 150 gives 2 minutes, so 120000 ms to lock and
            // 60000 ms between checks. Values under 60, or settings that do not require a lock,
            // leave the previous intervals in place.
            int iMinutes = (ssettings.inactivityTime / 60);
            if (iMinutes > 0 && ssettings.isNeedLock(QliqApplication.getApp())) {
                sTimeForLockMs = iMinutes * 1000 * 60;
                sTimeForCheckMs = sTimeForLockMs / 2;
            }
        }


        /**
         * starts the first check routine
         */
        void activate() {
            Log.i(TAG, "activate lock");
            scheduleNextCheck();
        }


        void deactivate() {
            Log.i(TAG, "deactivate lock");
            mHandler.removeCallbacks(mCheckRunnable);
        }


        public void touch() {
            Log.i(TAG, "track touch");
            PreferenceManager.getDefaultSharedPreferences(QliqApplication.getApp())
                    .edit()
                    .putLong("mTimeOfLastActivity", System.currentTimeMillis())
                    .apply();
        }


        static boolean isNeedLock() {
            return isNeedLock(QliqApplication.getApp());
        }


        /**
         * Returns false when the settings do not require a lock, when either splash flag is set,
         * or when no activity time is stored. Example: a lock interval of 900000 ms and a last
         * touch 1000000 ms ago give -100000, so a lock is required.
         */
        public static boolean isNeedLock(Context ctx) {
            SecuritySettings ssettings = SecuritySettings.getSaved(ctx);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

            boolean fLockDeviceSplash = sp.getBoolean("lock_device_splash_screen", false);
            boolean fLockSplash = sp.getBoolean("lock_splash_screen", false);

            if (!ssettings.isNeedLock(ctx) || fLockDeviceSplash || fLockSplash) {
                return false;
            }
            long tCurrentTime = System.currentTimeMillis();
            long tLastActivityTime = PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getLong("mTimeOfLastActivity", 0);
            if (tLastActivityTime == 0) {
                return false;
            }
            long tTimeToLock = sTimeForLockMs - (tCurrentTime - tLastActivityTime);
            Log.i(TAG, "time before lock " + (tTimeToLock / 1000) + " second(s)");

            boolean fLock = tTimeToLock <= 0;
            if (fLock) {
                Log.i(TAG, "Lock required");
            }
            return fLock;
        }


        /**
         * schedule next check
         */
        void scheduleNextCheck() {
            mHandler.postDelayed(mCheckRunnable, sTimeForCheckMs);
        }


        /**
         * check required to lock. If it is not needed - schedule next check.
         */
        protected void check() {
            // Deactivating before the broadcast stops further checks until activate runs again
            // after the login screen returns.
            if (isNeedLock()) {
                Log.i(TAG, "need lock, send broadcast");
                deactivate();
                sendLockBroadcast();
            } else {
                Log.i(TAG, "doesn't need lock");
                scheduleNextCheck();
            }
        }


        void sendLockBroadcast() {
            Log.i(TAG, "sendLockBroadcast");
            QliqApplication.sendLocalBroadcast(new Intent(ACTION_LOCK));
        }
    }


    /**
     * LockFragment should be added to the Activity (that extends FragmentActivity) that
     * we need lock - in this case all touches to the Activity will be caught.
     * In case of ACTION_LOCK's broadcast receiving - show the LockLoginActivity.
     */
    public static class LockFragment extends Fragment {
        private BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getActivity is null once the fragment is detached; the broadcast is then
                // ignored.
                if (getActivity() != null) {
                    Log.i(TAG, "BroadcastReceiver - lock - " + getActivity().getClass().getSimpleName());
                    lock();
                }
            }
        };


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new TouchCatcher(inflater.getContext());
        }


        @Override
        public void onStart() {
            super.onStart();
            // This is checked before the receiver is registered, because a broadcast sent while
            // stopped was missed. sLocker is null after resetLastActivityTime, which suppresses
            // the lock.
            if (sLocker != null && Locker.isNeedLock()) {
                // if lock is already needed when the fragment starts - do it right away
                lock();
            }
            // The receiver is registered only between onStart and onStop, so only started
            // activities answer a lock broadcast.
            QliqApplication.registerLocalReceiver(mReceiver, new IntentFilter(ACTION_LOCK));
        }


        @Override
        public void onStop() {
            super.onStop();
            QliqApplication.unregisterLocalReceiver(mReceiver);
        }


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 1 is the login screen started by lock(). Scheduling resumes only after
            // it returns.
            if (requestCode == 1 && sLocker != null) {
                sLocker.activate();
            }
        }


        protected void lock() {
            // A failure to start the login screen is only logged, and the locker stays
            // deactivated.
            try {
                Log.i(TAG, "[lock] show LockLoginActivity");
                if (sLocker != null) {
                    sLocker.deactivate();
                }
                startActivityForResult(getLockActivityIntent(getActivity()), 1);
            } catch (Throwable e) {
                Log.e(TAG, "error occurred while lock", e);
            }
        }
    }
}
