/*
 * Shows a lock screen where the signed-in user must re-authenticate with a PIN, a fingerprint or
 * the saved username and password before going on. onCreate and onNewIntent both run handleIntent,
 * which resets the failure counter and chooses a mode: PIN or fingerprint when PIN login is set
 * for the stored ID, otherwise the password form. The fragments report back through the three
 * listener callbacks. A match calls unlocked, which resets the locker and finishes, while a
 * mismatch counts toward a logout or a device lock. A local broadcast receiver keeps an
 * unread-message badge in the title current while the screen exists.
 */
package com.bravilin.ui.common.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.models.common.SecuritySettings;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.SetDeviceStatusService;
import com.bravilin.ui.common.login.fragments.FingerprintFragment;
import com.bravilin.ui.common.login.fragments.LoginPasswordFragment;
import com.bravilin.ui.common.login.fragments.PinFragment;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.common.main.SplashActivity;
import com.bravilin.utils.Helper;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.LockerUtils;
import com.bravilin.utils.Log;
import com.bravilin.utils.SecurityUtils;
import com.bravilin.utils.StringUtils;
import com.bravilin.utils.UIUtils;
import com.bravilin.widget.AlphaDrawable;
import com.bravilin.widget.RoundedBackgroundSpan;

public class LockLoginActivity extends BaseActivity
        implements FingerprintFragment.Listener,
        LoginPasswordFragment.Listener,
        PinFragment.Listener{
    public static final String TAG = LockLoginActivity.class.getSimpleName();

    /**
     * Failed unlock count for the current intent; it is reset to zero in handleIntent and compared
     * in handleFailedUnlockAttempt.
     */
    private int mUnlockAttempts;
    private TextView mSwitchToUserNameButton;
    private BroadcastReceiver mMessageListener;

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already be finishing this activity; returning here skips creating
        // views and registering the receiver.
        if (isFinishing())
            return;

        setContentView(R.layout.login);
        TextView title = findViewById(R.id.qliq_title);
        title.setText(getString(R.string.locker));
        mSwitchToUserNameButton = findViewById(R.id.switch_to_username_password);
        mSwitchToUserNameButton.setBackgroundDrawable(new AlphaDrawable(
                ContextCompat.getDrawable(this, R.drawable.border_white)));
        int padding = Helper.convertDpToPixel(6.0f, getResources());
        mSwitchToUserNameButton.setPadding(padding, padding, padding, padding);

        // This button does not change fragments; it logs the user out (see mActionListener).
        mSwitchToUserNameButton.setOnClickListener(mActionListener);
        findViewById(R.id.qliq_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back in the header returns from the password form to PIN, or from PIN to
                // fingerprint; the boolean result is not needed here.
                LockLoginActivity.this.canShowPin();
            }
        });

        handleIntent();
        registerLocalReceivers();
    }

    @SuppressLint("SetTextI18n")
    public void handleIntent() {
        // Resetting here gives a lock started again through onNewIntent a fresh attempt budget.
        mUnlockAttempts = 0;
        if (isPinLogon())
            showPinFragment(false);
        else
            showPasswordFragment();

        // Must run after the fragment switch, because each show method hides login_user_layout and
        // this call makes it visible again when the user record is found.
        updateUserPanel();
    }

    /**
     * Fills in the name and profession for the stored ID. If the ID is not blank but no user
     * record exists, the lock screen finishes; a blank ID leaves the panel untouched.
     */
    private void updateUserPanel() {
        String userId = QliqPreferences.getQliqId();
        if (StringUtils.isNotBlank(userId)) {
            QliqUser user = QliqUserDAO.getUserWithId(userId);
            if (user != null) {
                TextView position = findViewById(R.id.user_profession);
                position.setText(user.profession);

                TextView title = findViewById(R.id.user_name);
                title.setText(user.lastName + ", " + user.firstName);

                findViewById(R.id.login_user_layout).setVisibility(View.VISIBLE);
            } else {
                finish();
            }
        }
    }

    /**
     * When a username is stored it is prefilled and locked, so only the password is typed and
     * onLoginPasswordEntered compares against that same stored name.
     */
    void showPasswordFragment() {
        LoginPasswordFragment passwordFragment = new LoginPasswordFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.login_content_placeholder,
                passwordFragment).commit();
        findViewById(R.id.buttons_lay).setVisibility(View.GONE);
        findViewById(R.id.buttons_lay_holder).setVisibility(View.VISIBLE);
        mSwitchToUserNameButton.setVisibility(View.INVISIBLE);
        findViewById(R.id.qliq_back_button).setVisibility(View.VISIBLE);
        findViewById(R.id.login_user_layout).setVisibility(View.GONE);
        findViewById(R.id.qliq_title).setVisibility(View.INVISIBLE);
        findViewById(R.id.image_logo).setVisibility(View.INVISIBLE);

        String username = QliqPreferences.getUserName();
        if (!TextUtils.isEmpty(username)) {
            passwordFragment.setUsername(username);
            passwordFragment.disableUsernameEdit();
        }
    }

    /**
     * force skips the fingerprint preference; onShowPin passes true so the user can choose PIN
     * from the fingerprint screen without being sent back to it. The "pin" tag is how canShowPin
     * and onPinEntered find this fragment.
     */
    private void showPinFragment(boolean force) {
        KeyboardListener.hideSoftInput(this);
        if (force || !SecurityUtils.getFingerprintLogon(this)) {
            findViewById(R.id.buttons_lay).setVisibility(View.VISIBLE);
            findViewById(R.id.buttons_lay_holder).setVisibility(View.GONE);
            findViewById(R.id.qliq_back_button).setVisibility(View.GONE);
            findViewById(R.id.qliq_title).setVisibility(View.VISIBLE);
            findViewById(R.id.image_logo).setVisibility(View.VISIBLE);
            mSwitchToUserNameButton.setVisibility(View.VISIBLE);
            findViewById(R.id.login_user_layout).setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.login_content_placeholder,
                    new PinFragment(),
                    "pin").commit();
        } else {
            showFingerprintFragment();
        }
    }

    private void showFingerprintFragment() {
        KeyboardListener.hideSoftInput(this);
        findViewById(R.id.buttons_lay).setVisibility(View.VISIBLE);
        findViewById(R.id.buttons_lay_holder).setVisibility(View.GONE);
        findViewById(R.id.qliq_back_button).setVisibility(View.GONE);
        findViewById(R.id.qliq_title).setVisibility(View.VISIBLE);
        findViewById(R.id.image_logo).setVisibility(View.VISIBLE);
        mSwitchToUserNameButton.setVisibility(View.VISIBLE);
        findViewById(R.id.login_user_layout).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.login_content_placeholder,
                new FingerprintFragment(),
                "Fingerprint").commit();
    }

    private boolean isPinLogon() {
        // PIN login is a per-user preference keyed by the stored ID.
        return QliqPreferences.isPinLogin(QliqPreferences.getQliqId());
    }

    /**
     * Returns true only when it switches to PIN from a non-PIN screen. If PIN is showing and
     * fingerprint logon is on, it switches to fingerprint; otherwise it does nothing. With
     * fingerprint on, showPinFragment(false) itself resolves to the fingerprint fragment.
     */
    private boolean canShowPin() {
        if (getSupportFragmentManager().findFragmentByTag("pin") == null) {
            if (isPinLogon()) {
                showPinFragment(false);
                return true;
            }
        } else {
            //if fingerprint is enabled switch to fingerprint
            if (SecurityUtils.getFingerprintLogon(this)) {
                showFingerprintFragment();
                updateUserPanel();
            }
        }
        return false;
    }


    /**
     * Shared by the switch button and the forgot-PIN dialog, which calls it with a null view; the
     * handler never reads the view.
     */
    private final View.OnClickListener mActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "[logOut] mActionListener for Switch User View", new Object[0]);
            QliqApplication.getApp().doLogout(true, LockLoginActivity.this, true);
        }
    };


    @Override
    public void onShowPin() {
        if (isPinLogon()) {
            showPinFragment(true);
            updateUserPanel();
        }
    }

    @Override
    public void onLoginPasswordEntered(String username, String password) {
        Log.i(TAG, "onLoginPasswordEntered", new Object[0]);
        String user = QliqPreferences.getUserName();
        String pass = QliqPreferences.getPassword();

        // The stored password is compared in Base64 form, so the typed password is encoded the
        // same way with NO_WRAP to avoid a trailing newline. getBytes uses the platform default
        // charset.
        String encodedPass = Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);

        // An empty stored name or password always counts as a failure, so no input can unlock when
        // nothing is stored.
        if (!(!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass) && user.equals(username) && pass.equals(encodedPass))) {
            showError(getString(R.string.err_wrong_login));
            // false records that this failure did not come from PIN entry.
            handleFailedUnlockAttempt(false);
        } else {
            unlocked();
        }


    }

    @Override
    public void onPinEntered(String pin) {
        try {
            Log.i(TAG, "onPinEntered", new Object[0]);
            String savedPin = QliqPreferences.getPin();
            // With no saved PIN the screen closes without calling unlocked, so
            // LockerUtils.resetLock is not run.
            if (savedPin == null) {
                finish();
                return;
            }
            // Only a four-character saved PIN is compared; for any other length an entry neither
            // unlocks nor counts as a failure.
            if (savedPin.length() == 4) {
                if (savedPin.equals(pin)) {
                    unlocked();
                } else {

                    PinFragment fragment = (PinFragment) getSupportFragmentManager().findFragmentByTag("pin");
                    LockLoginActivity activity = this;
                    // The digits are cleared, the dialog shown and the failure counted only after
                    // the wrong-PIN animation ends. The dialog cannot be cancelled, so the user
                    // must pick a button, and one of them logs out through mActionListener.
                    fragment.runWrongAnimation(() -> {
                        fragment.clearDigits();
                        UIUtils.showMessage(
                                activity,
                                getString(R.string.forgot_pin),
                                getString(R.string.try_password_login),
                                R.string.try_password,
                                R.string.retry_pin,
                                (dialog, which) -> mActionListener.onClick(null)
                        ).setCancelable(false);
                        handleFailedUnlockAttempt(true);
                    });
                }
            }
        } catch (Throwable e) {
            // Any error during the check is logged and swallowed, leaving the lock screen open.
            Log.e(TAG, e.toString(), new Object[0]);
        }
    }

    @Override
    public void onFingerprintAuthenticated() {
        unlocked();
    }

    /**
     * Worked example: with maxLoginAttempts 3, the first failure only counts, and the second
     * reaches the fixed limit of 2 and logs out before the lock limit. With a limit of 1, the
     * first failure locks the device and finishes. With a limit of 2, the second failure both
     * locks and logs out.
     */
    private void handleFailedUnlockAttempt(boolean resetPin) {
        SecuritySettings securitySettings = SecuritySettings.getSaved(this);
        int maxLoginAttempts = securitySettings.maxLoginAttempts;

        mUnlockAttempts++;
        if (mUnlockAttempts >= maxLoginAttempts) {
            showMaxLoginAttemptLock(resetPin);
        }

        //this is logout attempt
        if (mUnlockAttempts >= 2) {
            // LoginActivity.loginAttempts is set before logout so the login screen starts with
            // this count.
            LoginActivity.loginAttempts = 2;
            Log.i(TAG, "[logOut] handleFailedUnlockAttempt: logout after second failure", new Object[0]);
            QliqApplication.getApp().doLogout(true, this);
        }
    }

    /**
     * Reports the locked status through SetDeviceStatusService and writes the lock flag and the
     * current time to default shared preferences. It then starts SplashActivity with via_pin in a
     * new task, clearing activities above it.
     */
    private void showMaxLoginAttemptLock(boolean viaPin) {
        SetDeviceStatusService.setDeviceLockStatus(this.getApplicationContext(), true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("via_pin", viaPin);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("lock_splash_screen", true);
        editor.putLong("locking_time", System.currentTimeMillis());
        editor.apply();
        startActivity(intent);
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never leaves the lock screen: the key is always consumed and at most switches modes
        // through canShowPin.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            canShowPin();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The single success path, shared by password, PIN and fingerprint.
     */
    private void unlocked() {
        LockerUtils.resetLock();
        finish();
    }

    public void showError(String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.err_msg);
        b.setMessage(msg);
        b.setIcon(android.R.drawable.ic_dialog_alert);
        b.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The OK button has an empty handler, so it only closes the dialog.
        showDialog(b);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume keeps the badge matching the database when the screen comes
        // back.
        updateRecentCounter();
    }

    /**
     * Works only once a session has started. The span covers the count, assuming page_title_format
     * puts the locked title, one separator character and then the count. For a 6-character title
     * and a count of 12, the span covers indices 7 to 9. Errors are printed and ignored.
     */
    public void updateRecentCounter() {
        try {
            if (Session.getInstance().isSessionStarted()) {
                TextView root = findViewById(R.id.qliq_title);

                String centerText = getString(R.string.locker);
                int count = ChatMessageDAO.getUnreadAllMessagesCount();
                if (count > 0) {
                    String countString = String.valueOf(count);
                    SpannableString titleText = new SpannableString(getString(R.string.page_title_format, centerText, countString));

                    titleText.setSpan(new RoundedBackgroundSpan(), centerText.length() + 1, centerText.length() + 1 + countString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    root.setText(titleText);
                } else {
                    root.setText(centerText);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered once in onCreate and removed in onDestroy. The isFinishing check stops a late
     * message from updating a closing activity.
     */
    protected void registerLocalReceivers() {
        IntentFilter messageIntentFilter = new IntentFilter();
        messageIntentFilter.addAction("com.bravilin.qliqconnect.CHAT_MESSAGE_RECEIVED");

        mMessageListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (!isFinishing())
                        updateRecentCounter();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        // register locally messages broadcast receiver for common messages list update
        QliqApplication.registerLocalReceiver(mMessageListener, messageIntentFilter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reusing this instance re-runs mode selection and resets the attempt count; the receiver
        // is not registered a second time.
        handleIntent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the application no longer holds this
        // activity's receiver.
        QliqApplication.unregisterLocalReceiver(mMessageListener);
    }
}
