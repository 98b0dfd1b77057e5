package com.bravilin.ui.common.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilin.MainActivity;
import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.models.common.SecuritySettings;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.services.DownloadContactsService;
import com.bravilin.services.db.DbUtil;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.services.web.GetAllOnCallGroupsService;
import com.bravilin.services.web.GetKeyPairService;
import com.bravilin.services.web.LoginService;
import com.bravilin.services.web.QliqWebError;
import com.bravilin.services.web.ReportIncidentService;
import com.bravilin.services.web.SetDeviceStatusService;
import com.bravilin.services.web.UserConfigService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.login.fragments.LoginPasswordFragment;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.DatabaseCorruptionActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.common.main.SplashActivity;
import com.bravilin.utils.Crypto;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.Log;
import com.bravilin.utils.MD5;
import com.bravilin.utils.NetworkUtils;
import com.bravilin.utils.QliqException;
import com.bravilin.utils.SecurityUtils;
import com.bravilin.utils.UIUtils;
import com.bravilin.utils.UserNotifications;

import java.util.UUID;

/**
 * Logs in with user name and password: the web login, then the user's database, key pair, config
 * and service; a temporary password is changed and a required PIN set before the main screen.
 */
public class LoginActivity extends AppCompatActivity implements LoginPasswordFragment.Listener {
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * True when the user chose to switch user, so no user name is filled in.
     */
    public static final String EXTRA_SWITCH_USER = "EXTRA_SWITCH_USER";

    /**
     * Failed logins in a row. Reaching the saved maximum locks the login behind the splash
     * countdown, which resets it.
     */
    public static int loginAttempts = 0;

    private String mUserName;
    private String mPassword;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        if (savedInstanceState == null) {
            LoginPasswordFragment passwordFragment = new LoginPasswordFragment();
            if (!getIntent().getBooleanExtra(EXTRA_SWITCH_USER, false)) {
                passwordFragment.setUsername(QliqPreferences.getUserName());
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_content_placeholder, passwordFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        UIUtils.hideProgress(mProgressDialog);
        super.onDestroy();
    }

    @Override
    public void onLoginPasswordEntered(String userName, String userPass) {
        Log.i(TAG, "onLoginPasswordEntered");
        KeyboardListener.hideSoftInput(this);
        mUserName = userName;
        mPassword = userPass;
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.please_wait), true);
        new LoginTask().execute();
    }

    /**
     * The sequence runs off the UI thread; the result or the error it stopped on comes back to
     * onLoginDone.
     */
    private class LoginTask extends AsyncTask<Void, Void, LoginService.Result> {
        private Throwable mError;

        @Override
        protected LoginService.Result doInBackground(Void... voids) {
            try {
                return login(getApplicationContext(), mUserName, mPassword);
            } catch (Throwable e) {
                Log.e(TAG, "Login failed", e);
                mError = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(LoginService.Result result) {
            UIUtils.hideProgress(mProgressDialog);
            if (!isFinishing()) {
                onLoginDone(result, mError);
            }
        }
    }

    /**
     * Logs in at the server and keeps the credentials. Unless the password is temporary or the
     * device is locked, it then opens the user's session: a new database key on first use, the
     * database, the key pair (fetched when none is stored or it is not the server's), the user
     * config, the service, the contacts and the on-call groups. A device wiped from the server
     * loses its messages.
     */
    static LoginService.Result login(Context context, String userName, String password) throws Exception {
        String base64Password = Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);
        LoginService.Result result = new LoginService(context).login(userName, base64Password);
        if (TextUtils.isEmpty(result.qliqId)) {
            throw new QliqException("Empty login reply, HTTP " + result.httpResponseCode);
        }
        QliqPreferences.setUserName(userName);
        QliqPreferences.setPassword(base64Password);
        if (result.tempPassword || result.deviceStatus.lock) {
            return result;
        }

        String qliqId = result.qliqId;
        if (TextUtils.isEmpty(QliqPreferences.getDbPassword(qliqId))) {
            QliqPreferences.setDbPassword(qliqId, UUID.randomUUID().toString());
        }
        boolean emptyDatabase = !context.getDatabasePath(DbUtil.getDatabaseFileName(context, qliqId)).exists();
        prepareDbForUser(context, qliqId);
        UserConfigService.saveUser(result.user);
        SecurityUtils.updateLastUsers(context, result.user);

        Crypto crypto = Crypto.getInstance();
        if (!crypto.openForUser(userName, password) || !MD5.equals(result.publicKeyMd5, MD5.md5(crypto.publicKeyString()))) {
            if (!new GetKeyPairService(context).getKeyPair(userName, base64Password, qliqId)) {
                throw new QliqException("Cannot get the key pair");
            }
        }
        new UserConfigService(context).getUserConfig(userName, base64Password, false, emptyDatabase);
        if (result.deviceStatus.wipe) {
            QliqConnect.wipeData(qliqId, context);
        }

        // Stored only now, so a login that stopped half-way leaves no logged-in user behind.
        QliqPreferences.setQliqId(qliqId);
        QliqPreferences.setLastLoginNetworkTime(System.currentTimeMillis());
        QliqPreferences.setLogoutState(false);
        Session.getInstance().setCredentials(new Credentials(userName, base64Password));
        QliqService.startServiceForUser(QliqUserDAO.getMyUser(), context, null);
        DownloadContactsService.startDownLoad(userName, base64Password, true, qliqId);
        try {
            new GetAllOnCallGroupsService(context).get(userName, base64Password, true);
        } catch (Throwable e) {
            Log.e(TAG, "Cannot get the on-call groups: " + e);
        }
        return result;
    }

    private void onLoginDone(LoginService.Result result, Throwable error) {
        if (error != null) {
            showLoginError(error);
            return;
        }
        loginAttempts = 0;
        if (result.tempPassword) {
            Intent intent = new Intent(this, SetPasswordActivity.class);
            intent.putExtra("userName", mUserName);
            intent.putExtra("password", QliqPreferences.getPassword());
            startActivityForResult(intent, BaseActivity.SET_PASSWORD_REQUEST_CODE);
        } else if (result.deviceStatus.lock) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(SplashActivity.LOCK_DEVICE_SPLASH_SCREEN, true).apply();
            showSplashScreen();
        } else if (result.deviceStatus.wipe) {
            QliqApplication.getApp().doLogout(false, this);
        } else if (isPinRequired()) {
            Intent intent = new Intent(this, SetPinActivity.class);
            intent.putExtra(SetPinActivity.USER_NAME, mUserName);
            startActivityForResult(intent, BaseActivity.SET_PIN_ACTION);
        } else {
            showMainScreen();
        }
    }

    /**
     * Invalid credentials count as a failed attempt; the other errors are only shown.
     */
    private void showLoginError(Throwable error) {
        if (error instanceof QliqWebError) {
            if (QliqWebError.INVALID_CREDENTIALS.equals(((QliqWebError) error).getErrorCode())) {
                loginAttempts++;
                if (loginAttempts >= SecuritySettings.getSaved(this).maxLoginAttempts) {
                    lockAfterFailedAttempts();
                    return;
                }
            }
            showError(this, error.getMessage());
        } else if (NetworkUtils.hasInternetConnection(getApplicationContext())) {
            showError(this, getString(R.string.err_uknown) + "\n" + error.getMessage());
        } else {
            showError(this, getString(R.string.no_internet));
        }
    }

    /**
     * Like the lock screen after its last failed attempt: the splash screen counts down the
     * lock-out time from now.
     */
    private void lockAfterFailedAttempts() {
        SetDeviceStatusService.setDeviceLockStatus(getApplicationContext(), true);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(SplashActivity.LOCK_TIMER_SPLASH_SCREEN_KEY, true)
                .putLong(SplashActivity.LOCKING_TIME_KEY, System.currentTimeMillis())
                .apply();
        showSplashScreen();
    }

    /**
     * A PIN is asked for when the security settings enforce one and none is set, or when the set
     * one has expired.
     */
    private boolean isPinRequired() {
        if (SecurityUtils.getPinLogon()) {
            return SecurityUtils.hasPinExpired(this, QliqPreferences.getQliqId());
        }
        return SecuritySettings.getSaved(this).enforcePin;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BaseActivity.SET_PASSWORD_REQUEST_CODE) {
            // The new password replaces the temporary one, and the login runs again with it.
            if (resultCode == RESULT_OK && data != null) {
                onLoginPasswordEntered(mUserName, data.getStringExtra("Pin"));
            }
        } else if (requestCode == BaseActivity.SET_PIN_ACTION) {
            if (resultCode == SetPinActivity.SET_PIN_ACTION_OK && data != null) {
                SecurityUtils.saveCurrentUserPin(data.getStringExtra("Pin"));
            }
            showMainScreen();
        }
    }

    private void showMainScreen() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void showSplashScreen() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public static void showError(Context context, String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.err_msg);
        b.setMessage(msg);
        b.setIcon(android.R.drawable.ic_dialog_alert);
        b.setPositiveButton(R.string.alert_dialog_ok, null);
        UIUtils.showDialog(context, b);
    }

    /**
     * Sends the log to support as an incident report, with the stored credentials.
     */
    public static void sendErrorLog(final Activity activity) {
        final Context context = activity.getApplicationContext();
        final ProgressDialog progress = ProgressDialog.show(activity, null, activity.getString(R.string.sending_error_report), true);
        new Thread(() -> {
            String incidentNumber = null;
            try {
                incidentNumber = new ReportIncidentService(context).sendErrorReportWithDefaultAttachments(context,
                        QliqPreferences.getUserName(), QliqPreferences.getPassword(), Device.getUuid(context),
                        "Login error report", "Sent from the login screens", null, false, true);
            } catch (Throwable e) {
                Log.e(TAG, "Cannot send the error log: " + e);
            }
            final boolean sent = !TextUtils.isEmpty(incidentNumber);
            activity.runOnUiThread(() -> {
                UIUtils.hideProgress(progress);
                if (sent) {
                    UIUtils.showMessage(activity, activity.getString(R.string.error_report_sent_title),
                            activity.getString(R.string.error_report_sent_message));
                } else {
                    showError(activity, activity.getString(R.string.err_uknown));
                }
            });
        }).start();
    }

    /**
     * Opens the user's database for this process. When it cannot be opened, the user is offered
     * to delete it and log in again, and the calling activity closes.
     */
    public static boolean prepareDbForUserOrShowDatabaseCorruption(Activity activity, String qliqId) {
        try {
            prepareDbForUser(activity.getApplicationContext(), qliqId);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "Cannot open the database of " + qliqId, e);
            Intent intent = new Intent(activity, DatabaseCorruptionActivity.class);
            intent.putExtra("qliqId", qliqId);
            activity.startActivity(intent);
            activity.finish();
            return false;
        }
    }

    private static void prepareDbForUser(Context context, String qliqId) {
        DbUtil.prepareDBForUser(context, qliqId);
        DbUtil.instantiateAdapterAndTriggerUpdate(context);
        QliqUserDAO.setMyUser(QliqUserDAO.getUserWithId(qliqId));
        UserNotifications.initAlertSoundsForUser(context);
        UserNotifications.initIncomingCareChannelsSoundsForUser(context);
    }

    /**
     * Starts the service of the user who stayed logged in, as after a reboot or an app update;
     * the push message that woke the app, if any, is passed on to it.
     */
    public static void autoLogin(Context context, String pushMessageCallId) {
        String qliqId = SecurityUtils.getLoggedUserId(context);
        if (TextUtils.isEmpty(qliqId)) {
            Log.i(TAG, "autoLogin: no logged in user");
            return;
        }
        try {
            if (!DbUtil.isInitializedForUserSession(qliqId)) {
                prepareDbForUser(context, qliqId);
            }
            QliqService.startServiceForUser(QliqUserDAO.getUserWithId(qliqId), context, pushMessageCallId);
        } catch (Throwable e) {
            Log.e(TAG, "autoLogin failed", e);
        }
    }
}
