/*
 * Shows the startup screen and picks, from flags in the default shared preferences, one of several
 * states: device locked, device wiped, first run, timed lockout or plain launch. onResume reads
 * the flags and either schedules the login screen, starts a once-a-second lockout countdown on the
 * shared Handler, or waits for an unlock. An unlock comes from the countdown reaching zero, from a
 * device-status broadcast, or from the unlock button's server query. All three paths clear the
 * stored locks and post the same runnable, which sends the unlock status and then opens
 * LoginActivity. onPause cancels pending callbacks and unregisters the receiver, and onDestroy
 * releases the pending request and detaches listeners and drawables from the view tree.
 */
package com.bravilin.ui.common.main;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.reactivex.disposables.Disposable;

import com.github.florent37.runtimepermission.RuntimePermission;
import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.models.common.SecuritySettings;
import com.bravilin.services.web.GetDeviceStatusService;
import com.bravilin.services.web.SetDeviceStatusService;
import com.bravilin.ui.common.login.LoginActivity;
import com.bravilin.ui.qliqconnect.QliqWebActivity;
import com.bravilin.utils.Log;
import com.bravilin.utils.StorageUtils;
import com.bravilin.utils.UIUtils;

/**
 * Activity with logo and registration and login buttons
 */
public class SplashActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = SplashActivity.class.getSimpleName();
    // Delay before the login screen is shown
    private static final int SPLASH_DISPLAY_LENGTH_SECONDS = 3;

    /**
     * Keys into the default shared preferences; this class only clears the lock and wipe flags and
     * toggles the first-time flag, so setting a lock is left to other callers.
     */
    public static final String IS_FIRST_TIME_KEY = "isFirstTime";
    public static final String LOCK_TIMER_SPLASH_SCREEN_KEY = "lock_splash_screen";
    public static final String LOCK_DEVICE_SPLASH_SCREEN = "lock_device_splash_screen";
    public static final String WIPE_DEVICE_SPLASH_SCREEN = "wipe_device_splash_screen";
    public static final String LOCKING_TIME_KEY = "locking_time";
    /**
     * Static, so callbacks posted here outlive a single activity instance; onPause must remove
     * them to stop a paused screen from starting the login.
     */
    private static final Handler mHandler = new Handler();
    private Button mRegisterButton;
    private Button mLoginButton;
    private Button mWatchVideoButton;
    private TextView mVisitWebsiteLabel;
    private Button mUnlockButton;
    private TextView mTimeLabel;
    private TextView mDeviceLockLabel;
    private long mStartTime;
    private int mBlockingTimeSeconds;
    /**
     * Tracks registration so onPause unregisters the receiver only after onResume registered it,
     * since unregistering an unknown receiver is not expected to work.
     */
    private boolean mDeviceStatusChangedBroadcastReceiverIsRegistered;
    /**
     * Read once in onCreate from the saved security settings; only the countdown message uses it.
     */
    private int max_login_attempts;
    private Disposable mDeviceStatusDisposable;

    private final Runnable mShowLogin = this::showLoginScreen;

    /**
     * Shared final step of every unlock path: reports the device as unlocked, then opens the login
     * screen and finishes this activity.
     */
    private final Runnable mUnlockDeviceAndShowLogin = () -> {
        SetDeviceStatusService.setDeviceLockStatus(SplashActivity.this.getApplicationContext(), false);
        mShowLogin.run();
    };

    private final BroadcastReceiver mDeviceStatusChangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ("com.bravilin.services.web.DEVICE_STATUS_CHANGED".equals(intent.getAction()))) {
                // The extra defaults to true, so a broadcast without "force_lock" leaves the
                // device locked and nothing changes.
                boolean deviceShouldBeLocked = intent.getBooleanExtra("force_lock", true);
                if (!deviceShouldBeLocked) {
                    // Both locks are cleared before the post so the flags are already false if the
                    // activity is resumed again before the login opens.
                    clearTimeLock();
                    clearDeviceLock();
                    mHandler.post(mUnlockDeviceAndShowLogin);
                }
            }
        }
    };

    // Counts down the lockout time every second and unlocks when it runs out
    private final Runnable mTimerTask = new Runnable() {

        @Override
        public void run() {
            // mStartTime comes from LOCKING_TIME_KEY; if that key was never written it is 0, so
            // the elapsed time counts from the epoch, the remainder is negative and the first tick
            // unlocks.
            int blockedSeconds = (int) ((System.currentTimeMillis() - mStartTime) / 1000);

            int blockingTime = mBlockingTimeSeconds - blockedSeconds;
            // The "via_pin" extra picks between the PIN and the login/password wording; without it
            // the login/password message is used.
            int errMessage = R.string.entered_login_or_password_incorrectly;
            if (getIntent() != null) {
                boolean isViaPin = getIntent().getBooleanExtra("via_pin", false);
                errMessage = isViaPin ? R.string.entered_pin_incorrectly :
                        R.string.entered_login_or_password_incorrectly;
            }

            // The label is updated before the zero check, so the last tick briefly shows a value
            // of zero or below before the unlock runs.
            mTimeLabel.setText(getString(errMessage, Integer.toString(max_login_attempts), formatTime(blockingTime)));
            if (blockingTime <= 0) {
                clearTimeLock();
                mHandler.post(mUnlockDeviceAndShowLogin);
            } else {
                // Reposts itself each second until the time runs out; onResume removes any earlier
                // chain first so two countdowns never run at once.
                mHandler.postDelayed(this, 1000);
            }
        }

        // Builds "hours minutes seconds" text with singular or plural resources. For 230 seconds:
        // the hour test fails, minutes = 3 and cnt = 230 - 180 = 50, giving "3 minutes 50
        // seconds". The tests are strict, so exactly 3600 gives "60 minutes" plus a singular "0
        // second", and exactly 60 gives "60 seconds".
        private String formatTime(int cnt) {
            StringBuilder stringBuilder = new StringBuilder();

            if (cnt > 3600) {
                int time = cnt / 60 / 60;
                cnt = cnt - time * 60 * 60;
                stringBuilder.append(getString(time > 1 ? R.string.time_hours : R.string.time_hour,
                        Integer.toString(time)));
            }

            if (cnt > 60) {
                int time = cnt / 60;
                cnt = cnt - time * 60;

                stringBuilder.append(getString(time > 1 ? R.string.time_minutes : R.string.time_minute,
                        Integer.toString(time)));
            }

            // Adds a space only when an hour or minute part came first, so a seconds-only value
            // has no leading space.
            if (stringBuilder.length() > 0) {
                stringBuilder.append(' ');
            }

            int time = cnt;
            stringBuilder.append(getString(time > 1 ? R.string.time_seconds : R.string.time_second, Integer.toString(time)));

            return stringBuilder.toString();
        }

    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the layout runs out of memory, requests garbage collection, waits two
        // seconds and inflates once more, logging any second failure.
        try {
            setContentView(R.layout.splash);
        } catch (OutOfMemoryError oom) {
            Log.e(TAG, oom.toString(), oom);
            System.gc();
            try {
                Thread.sleep(2000);
                setContentView(R.layout.splash);
            } catch (Throwable e) {
                Log.e(TAG, e.toString(), e);
            }
        }
        mRegisterButton = findViewById(R.id.splash_register_button);
        mRegisterButton.setOnClickListener(this);
        mLoginButton = findViewById(R.id.splash_login_button);
        mLoginButton.setOnClickListener(this);
        mWatchVideoButton = findViewById(R.id.splash_demo_video_button);
        mWatchVideoButton.setOnClickListener(this);
        mVisitWebsiteLabel = findViewById(R.id.visit_website);
        mVisitWebsiteLabel.setOnClickListener(this);
        mTimeLabel = findViewById(R.id.splash_time_to_unlock_text);
        mDeviceLockLabel = findViewById(R.id.splash_device_lock_text);
        mUnlockButton = findViewById(R.id.splash_unlock_button);
        // Tints the unlock button's existing background with the accent color instead of replacing
        // the drawable.
        Drawable d = mUnlockButton.getBackground();
        d.setColorFilter(
                ContextCompat.getColor(this, R.color.color_accent), PorterDuff.Mode.SRC_ATOP);

        mUnlockButton.setOnClickListener(v -> {
            String username = QliqPreferences.getUserName();
            String password = QliqPreferences.getPassword();
            // Spaces in the stored user name are sent as %20 because the service receives the name
            // as given.
            String userNameWithSpaces = username.replace(" ", "%20");
            final ProgressDialog progress = ProgressDialog.show(SplashActivity.this, null,
                    getString(R.string.checking_device_status));
            // A non-cancelable dialog keeps the user from pressing unlock again while a status
            // request is in flight.
            progress.setCancelable(false);
            // The network call runs on the io scheduler and results come back on the main thread,
            // where the dialog and views can be touched; the Disposable is kept so onDestroy can
            // cancel it.
            mDeviceStatusDisposable = new GetDeviceStatusService(SplashActivity.this).getDeviceStatusAsFlowable(
                        userNameWithSpaces, password).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                        subscribe((deviceStatus) -> {
                            UIUtils.hideProgress(progress);
                            handleDeviceStatus(deviceStatus);
                        }, (throwable) -> {
                            Log.e(TAG, throwable.toString());
                            UIUtils.hideProgress(progress);
                            // A failed request shows the same lock message as a server that says
                            // "locked", so the device stays locked.
                            UIUtils.showMessage(SplashActivity.this, getString(R.string.error), getString(R.string.splash_device_lock_message));
                        });
        });
        SecuritySettings securitySettings = SecuritySettings.getSaved(this);
        max_login_attempts = securitySettings.maxLoginAttempts;
        // Asks for phone state, storage and contacts access at startup; the result is not checked
        // here.
        RuntimePermission.askPermission(this)
                .request(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS)
                .ask();
    }

    private void handleDeviceStatus(GetDeviceStatusService.DeviceStatus deviceStatus) {
        // Missing server data counts as locked, so only an explicit "not locked" answer from the
        // server clears the locks.
        boolean shouldDeviceLocked =!deviceStatus.receivedDataFromServer || deviceStatus.lock; // force locking
        if (shouldDeviceLocked) {
            UIUtils.showMessage(SplashActivity.this, getString(R.string.error), getString(R.string.splash_device_lock_message));
        } else {
            clearTimeLock();
            clearDeviceLock();
            mHandler.post(mUnlockDeviceAndShowLogin);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean deviceLocked = preferences.getBoolean(LOCK_DEVICE_SPLASH_SCREEN, false);
        boolean isTimerLocked = preferences.getBoolean(LOCK_TIMER_SPLASH_SCREEN_KEY, false);
        boolean deviceWiped = preferences.getBoolean(WIPE_DEVICE_SPLASH_SCREEN, false);

        // The receiver is needed for both kinds of lock, since a status broadcast can lift either
        // one.
        if (deviceLocked || isTimerLocked) {
            mUnlockButton.setVisibility(View.VISIBLE);
            QliqApplication.registerLocalReceiver(mDeviceStatusChangedBroadcastReceiver,
                    new IntentFilter("com.bravilin.services.web.DEVICE_STATUS_CHANGED"));
            mDeviceStatusChangedBroadcastReceiverIsRegistered = true;
        }

        // The order of the checks sets priority: device lock, then wipe, then first run, then
        // timed lockout. A timed lockout on a first run therefore shows the register and login
        // buttons with no countdown.
        if (deviceLocked) {
            mUnlockButton.setVisibility(View.VISIBLE);
            mDeviceLockLabel.setVisibility(View.VISIBLE);
            mWatchVideoButton.setVisibility(View.GONE);
        } else if (deviceWiped) {
            mRegisterButton.setVisibility(View.GONE);
            mUnlockButton.setVisibility(View.GONE);
            mWatchVideoButton.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.VISIBLE);
            mLoginButton.setText(R.string.continue_login);
            mDeviceLockLabel.setVisibility(View.VISIBLE);
            mDeviceLockLabel.setText(R.string.wiped_description);
        } else if (preferences.getBoolean(IS_FIRST_TIME_KEY, true)) {
            mRegisterButton.setVisibility(View.VISIBLE);
            mLoginButton.setVisibility(View.VISIBLE);
            mWatchVideoButton.setVisibility(View.GONE);
        } else if (isTimerLocked) {
            mWatchVideoButton.setVisibility(View.GONE);
            mTimeLabel.setVisibility(View.VISIBLE);
            // Restores the lockout start and length from storage, so the countdown continues after
            // the activity is recreated rather than starting over.
            mStartTime = preferences.getLong(LOCKING_TIME_KEY, 0);
            SecuritySettings securitySettings = SecuritySettings.getSaved(this);
            mBlockingTimeSeconds = securitySettings.lockOutTime;
            mHandler.removeCallbacks(mTimerTask);
            // Removing first avoids a second countdown chain when onResume runs again; the 100 ms
            // delay lets the first label update arrive almost at once.
            mHandler.postDelayed(mTimerTask, 100);
        } else {
            // countdown -> showLoginActivity
            mHandler.postDelayed(mShowLogin, SPLASH_DISPLAY_LENGTH_SECONDS * 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the countdown and the delayed login so a hidden splash does not open
        // LoginActivity; an unlock runnable already posted is not removed here.
        mHandler.removeCallbacks(mTimerTask);
        mHandler.removeCallbacks(mShowLogin);
        if (mDeviceStatusChangedBroadcastReceiverIsRegistered) {
            QliqApplication.unregisterLocalReceiver(mDeviceStatusChangedBroadcastReceiver);
            mDeviceStatusChangedBroadcastReceiverIsRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops a pending status result from touching the views of a destroyed activity.
        if (mDeviceStatusDisposable != null) {
            mDeviceStatusDisposable.dispose();
        }
        View baseView = findViewById(R.id.base_parent);
        if (baseView == null) {
            Log.e(TAG, "null BaseView");
        }
        unbindReferences(this, baseView);
    }

    private void showLoginScreen() {
        Log.i(TAG, "starting LoginActivity");
        // Clearing the first-time flag makes later launches go to the countdown path instead of
        // showing the register and login buttons.
        PreferenceManager.getDefaultSharedPreferences(this).edit().
                putBoolean(IS_FIRST_TIME_KEY, false).apply();
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing removes the splash from the back stack, so Back from the login screen does not
        // return here.
        finish();
    }

    private void clearTimeLock() {
        mTimeLabel.setVisibility(View.GONE);
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefsEditor.putBoolean(LOCK_TIMER_SPLASH_SCREEN_KEY, false);
        prefsEditor.putLong(LOCKING_TIME_KEY, 0);
        prefsEditor.apply();
    }

    /**
     * The lock flag is written both through StorageUtils and to the preferences that onResume
     * reads; the login attempt counter in LoginActivity is reset so a fresh count starts after
     * unlocking.
     */
    private void clearDeviceLock() {
        mUnlockButton.setVisibility(View.GONE);
        mDeviceLockLabel.setVisibility(View.GONE);
        StorageUtils.savePropertyOnStorage(this, LOCK_DEVICE_SPLASH_SCREEN, "false");
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefsEditor.putBoolean(LOCK_DEVICE_SPLASH_SCREEN, false);
        prefsEditor.apply();
        LoginActivity.loginAttempts = 0;
    }

    /**
     * Clears only the wipe flag; without it the next onResume would show the wiped state again.
     */
    private void clearDeviceWipe() {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefsEditor.putBoolean(WIPE_DEVICE_SPLASH_SCREEN, false);
        prefsEditor.apply();
    }

    @Override
    public void onClick(View v) {
        try {
            if (v == mRegisterButton) {
                // Opens the sign-up page inside the app's own web activity rather than an external
                // browser.
                startActivity(QliqWebActivity.createStartActivityIntent(this, "https://vendor.example/get-started", null));
            } else if (v == mLoginButton) {
                // The wipe notice is cleared here because this button is the way forward from the
                // wiped state.
                clearDeviceWipe();
                showLoginScreen();
            } else if (v == mVisitWebsiteLabel) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("http://vendor.example"));
                startActivity(browserIntent);
            } else if (v == mWatchVideoButton) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vimeo.com/46937303"));
                // Setting the first-time flag again means a return from the video shows the
                // register and login buttons instead of starting the automatic login countdown.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(IS_FIRST_TIME_KEY, true).apply();
                startActivity(browserIntent);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unbinds listeners, drawables and child views of the given view tree.
     *
     * @param baseView Base view
     */
    public static void unbindReferences(Activity activity, View baseView) {
        // A null root, such as a layout lacking base_parent, makes this a no-op.
        if (baseView == null) {
            return;
        }
        // Any throwable during cleanup is swallowed so teardown never crashes in onDestroy.
        try {
            unbindViewReferences(baseView);
            if (baseView instanceof ViewGroup) {
                unbindViewGroupReferences((ViewGroup) baseView);
            }
        } catch (Throwable th) {
        }
    }

    private static void unbindViewGroupReferences(ViewGroup viewGroup) {
        int nrOfChildren = viewGroup.getChildCount();
        // Depth-first: each child has its listeners and drawable callbacks cleared and its own
        // children handled before this group removes all of its children.
        for (int i = 0; i < nrOfChildren; i++) {
            View view = viewGroup.getChildAt(i);
            unbindViewReferences(view);
            if (view instanceof ViewGroup)
                unbindViewGroupReferences((ViewGroup) view);
        }
        try {
            viewGroup.removeAllViews();
        } catch (Throwable mayHappen) {
        }
    }

    private static void unbindViewReferences(View view) {
        // Each setter has its own try so one failure does not skip the remaining cleanup steps.
        try {
            view.setOnClickListener(null);
        } catch (Throwable mayHappen) {
        }
        try {
            view.setOnCreateContextMenuListener(null);
        } catch (Throwable mayHappen) {
        }
        try {
            view.setOnFocusChangeListener(null);
        } catch (Throwable mayHappen) {
        }
        try {
            view.setOnKeyListener(null);
        } catch (Throwable mayHappen) {
        }
        try {
            view.setOnLongClickListener(null);
        } catch (Throwable mayHappen) {
        }
        try {
            view.setOnClickListener(null);
        } catch (Throwable mayHappen) {
        }

        // Clearing the drawable callback drops the drawable's reference back to the view, so a
        // shared drawable does not keep the view alive.
        Drawable bg = view.getBackground();
        if (bg != null)
            bg.setCallback(null);

        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Drawable drawable = imageView.getDrawable();
            if (drawable != null)
                drawable.setCallback(null);
            // An ImageView holds a foreground image as well as a background, so both are cleared.
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
        }
        // A WebView is destroyed outright because it holds native resources that detaching alone
        // does not release.
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            view.destroyDrawingCache();
            webView.destroy();
        }
    }
}
