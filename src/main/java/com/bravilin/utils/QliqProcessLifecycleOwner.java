/*
 * Turns the start, resume, pause and stop callbacks of the app's counted activities into one
 * process-wide Lifecycle: ON_CREATE at init, then ON_START, ON_RESUME, ON_PAUSE and ON_STOP.
 * Callbacks registered in attach feed two counters. The first started or resumed activity emits
 * ON_START or ON_RESUME, while pause and stop are delayed by TIMEOUT_MS so a quick switch between
 * activities emits nothing. Login, lock, PIN, password, splash, alert, web and database-corruption
 * screens are filtered out and never touch the counters. Created and resumed activities are also
 * reported to Session.
 */
package com.bravilin.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.bravilin.ui.common.login.LockLoginActivity;
import com.bravilin.ui.common.login.LoginActivity;
import com.bravilin.ui.common.login.SetPasswordActivity;
import com.bravilin.ui.common.login.SetPinActivity;
import com.bravilin.ui.common.main.DatabaseCorruptionActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.common.main.SplashActivity;
import com.bravilin.ui.qliqconnect.QliqAlertFullScreen;
import com.bravilin.ui.qliqconnect.QliqTranslucentAlert;
import com.bravilin.ui.qliqconnect.QliqWebActivity;
import com.bravilin.ui.qliqconnect.ResetPasswordActivity;

public class QliqProcessLifecycleOwner implements LifecycleOwner {
    private static final String TAG = "QliqProcessLifecycleOwner";
    /**
     * Grace period before ON_PAUSE and ON_STOP: an activity resumed within 700 ms of the last
     * pause cancels the pending runnable.
     */
    static final long TIMEOUT_MS = 700; //ms

    // ground truth counters
    private int mStartedCounter = 0;
    private int mResumedCounter = 0;

    /**
     * Both start true so the first start and the first resume emit events. Each records whether
     * ON_PAUSE or ON_STOP was the last matching event sent.
     */
    private boolean mPauseSent = true;
    private boolean mStopSent = true;

    private Handler mHandler;
    private final LifecycleRegistry mRegistry = new LifecycleRegistry(this);
    private static final QliqProcessLifecycleOwner sInstance = new QliqProcessLifecycleOwner();

    /**
     * Posted on mHandler after TIMEOUT_MS. Each dispatch checks the counters again, so it does
     * nothing if an activity came back in the meantime.
     */
    private Runnable mDelayedPauseRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchPauseIfNeeded();
            dispatchStopIfNeeded();
        }
    };

    private QliqProcessLifecycleOwner() {

    }

    /**
     * The LifecycleOwner for the whole application process.
     */
    public static LifecycleOwner get() {
        return sInstance;
    }

    public static void init(Context context) {
        sInstance.attach(context);
    }

    void activityStarted() {
        mStartedCounter++;
        // Only the change from 0 to 1 emits, and only after a stop was sent, so a second started
        // activity adds no event.
        if (mStartedCounter == 1 && mStopSent) {
            mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            mStopSent = false;
        }
    }

    void activityResumed() {
        mResumedCounter++;

        if (mResumedCounter == 1){
            if (mPauseSent) {
                mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
                mPauseSent = false;
            } else {
                // The pause was still pending: cancelling it keeps the process resumed with no
                // ON_PAUSE/ON_RESUME pair. Example: A pauses, B resumes 200 ms later, and
                // observers see nothing.
                mHandler.removeCallbacks(mDelayedPauseRunnable);
            }
        }
    }

    void activityPaused() {
        mResumedCounter--;
        if (mResumedCounter == 0) {
            mHandler.postDelayed(mDelayedPauseRunnable, TIMEOUT_MS);
        }
    }

    void activityStopped() {
        mStartedCounter--;
        // If the delayed pause has not run yet, mPauseSent is false and this does nothing; the
        // runnable then sends ON_STOP right after ON_PAUSE, which keeps the events in order.
        dispatchStopIfNeeded();
    }

    private void dispatchPauseIfNeeded() {
        if (mResumedCounter == 0) {
            mPauseSent = true;
            mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        }
    }

    private void dispatchStopIfNeeded() {
        if (mStartedCounter == 0 && mPauseSent) {
            mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            mStopSent = true;
        }
    }

    void attach(Context context) {
        // The no-argument Handler binds to the calling thread's Looper, so init must run on a
        // thread that has one, and the delayed runnable runs on that thread.
        mHandler = new Handler();
        mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        // The cast requires getApplicationContext to return the Application.
        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (isNonValid(activity)) {
                    return;
                }

                // A null bundle means a fresh creation, not one restored after the activity was
                // recreated.
                final boolean isOnAppStarting = savedInstanceState == null;
                Session.getInstance().checkRunningService(activity, isOnAppStarting);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (isNonValid(activity)) {
                    return;
                }

                activityPaused();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.i(TAG, "onActivityStopped: " + activity.getClass().getSimpleName());

                if (isNonValid(activity)) {
                    return;
                }

                activityStopped();
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.i(TAG, "onActivityStarted: " + activity.getClass().getSimpleName());

                if (isNonValid(activity)) {
                    return;
                }

                activityStarted();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.i(TAG, "onActivityResumed: " + activity.getClass().getSimpleName());

                if (isNonValid(activity)) {
                    return;
                }

                activityResumed();

                Session.getInstance().onActivityResumed(activity);
                Session.getInstance().checkRunningService(activity, true);
            }

            // Activities matched here are left out of the counts, so showing one of them over a
            // counted activity still lets the process pause, and stop once the counted activity
            // stops.
            private boolean isNonValid(Activity activity) {
                return activity instanceof LoginActivity
                        || activity instanceof LockLoginActivity
                        || activity instanceof SetPasswordActivity
                        || activity instanceof ResetPasswordActivity
                        || activity instanceof SetPinActivity
                        || activity instanceof QliqWebActivity
                        || activity instanceof SplashActivity
                        || activity instanceof QliqAlertFullScreen
                        || activity instanceof QliqTranslucentAlert
                        || activity instanceof DatabaseCorruptionActivity;
            }
        });
    }

    @Override
    public Lifecycle getLifecycle() {
        return mRegistry;
    }
}
