/*
 * Static helpers for PIN security, login state and device-level security. A PIN is checked for
 * length and against a semicolon-separated history of recent PINs. Saving a PIN stores the
 * credentials, the PIN, its save time and an updated history through QliqPreferences, and
 * hasPinExpired later reads that time back. Other helpers read the login flags, keep a short list
 * of recently logged-in users in the default SharedPreferences, and wipe local data and log out on
 * request or when the server's device status asks for it. openLocalSession decides whether a login
 * can go ahead locally without a network check.
 */
package com.bravilin.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.models.common.SecuritySettings;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.DownloadContactsService;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.services.web.GetAllOnCallGroupsService;
import com.bravilin.services.web.GetDeviceStatusService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.ui.common.main.Session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class SecurityUtils {

	public static final String DELETE_MEDIA_UPON_EXPIRY = "DeleteMediaUponExpiryKey";

	public static final String TAG = SecurityUtils.class.getSimpleName();
    /**
     * Required PIN length; validatePin and savePin reject any other length.
     */
    public static final int PIN_LEN = 4;

    /**
     * Returns true when PIN expiry is on and either no save time is stored or the whole days since
     * the save exceed the limit. Example: with a limit of 30, a PIN saved 30.9 days ago gives 30
     * after integer division and has not expired; at 31 days it has. A limit of 0 or less turns
     * expiry off.
     */
    public static boolean hasPinExpired(Context context, String qliqId) {
        SecuritySettings security = SecuritySettings.getSaved(context);
        boolean expired = false;

        if (security.expiryPinAfterDayCount > 0) {
            String savedDtStr = QliqPreferences.getPinDate(qliqId);
            if (TextUtils.isEmpty(savedDtStr)) {
                return true;
            }

            // The stored value is the epoch milliseconds that savePin writes.
            long savedTime = Long.valueOf(savedDtStr);
            long now = new Date().getTime();
            long dif = (now - savedTime) / (1000 * 60 * 60 * 24);

            if (dif > security.expiryPinAfterDayCount) {
                expired = true;
            }
        }

        return expired;
    }

    /**
     * Returns null on a match, otherwise the localized error text.
     */
    public static String validateCurrentPin(Context context, String pin) {
        String err = null;
        String savedPin = QliqPreferences.getPin();

        if (!savedPin.equals(pin)) {
            err = context.getString(R.string.sorry_current_pin_is_invalid);
        }

        return err;
    }

    /**
     *
     * @param context
     * @param pin
     * @return not null string if error
     **/
    public static String validatePin(Context context, String pin) {
        String err = null;
        if (TextUtils.isEmpty(pin)) {
            err = context.getString(R.string.security_utils_pin_cannot_empty);
        } else if(pin.length() != PIN_LEN) {
            err = context.getString(R.string.security_utils_pin_must_be_4_digits);
        } else {
            SecuritySettings security = SecuritySettings.getSaved(context);
            // check reuse pin
            if (security.denyReuseOfLastPinsCount > 0) {
                // Only the newest denyReuseOfLastPinsCount entries are compared, and savePin puts
                // the newest first. Example: with a limit of 2 and history "1111;2222;3333", 1111
                // and 2222 are rejected but 3333 is accepted.
                String pinListStr = QliqPreferences.getPinList();

                if (!TextUtils.isEmpty(pinListStr)) {
                    int count = 1;
                    String[] pinList = pinListStr.split(";");

                    for (String savedPin : pinList) {
                        if (count > security.denyReuseOfLastPinsCount) {
                            break;
                        }

                        if (TextUtils.equals(pin, savedPin)) {
                            // Uses a message naming the count when more than one previous PIN is
                            // blocked, and a single-PIN message otherwise.
                            if (security.denyReuseOfLastPinsCount > 1) {
                                err = context.getString(R.string.security_utils_pin_cannot_same, Integer.toString(security.denyReuseOfLastPinsCount));
                            } else {
                                err = context.getString(R.string.security_utils_pin_cannot_same_previous);
                            }
                            break;
                        }

                        count++;
                    }
                }
            }

        }

        return err;
    }

    public static void saveFingerprintLogon(boolean enabled) {
        final String userId = QliqPreferences.getQliqId();
        // Stored under the user id read from preferences.
        QliqPreferences.setFingerprintLogon(userId, enabled);
    }

    public static boolean getFingerprintLogon(Context context) {
        final boolean fingerprintLogon = QliqPreferences.isFingerprintLogon();
        final FingerprintUiHelper fingerprintUiHelper = new FingerprintUiHelper(context);

        // True only if the user turned it on and FingerprintUiHelper reports fingerprint
        // authentication available, so the stored flag alone is not enough.
        return fingerprintLogon && fingerprintUiHelper.isFingerprintAuthAvailable();
    }

    public static boolean getPinLogon() {
        final String userId = QliqPreferences.getQliqId();
        // Needs both the per-user flag and a non-empty stored PIN.
        return QliqPreferences.isPinLogin(userId) && !TextUtils.isEmpty(QliqPreferences.getPin());
    }

    public static boolean saveCurrentUserPin(String pin) {
        return savePin(pin, QliqPreferences.getUserName(), QliqPreferences.getPassword(), QliqPreferences.getQliqId());
    }

    /**
     * @param pin
     * @param userName
     * @param base64pwd
     * @return true if pin was saved
     */
    public static boolean savePin(String pin, String userName, String base64pwd, String qlicId) {
        boolean saved = true;

        // Credentials are stored only for a PIN of exactly PIN_LEN characters with a non-empty
        // user name and password; otherwise only the PIN-login flag below changes.
        if (pin != null && pin.length() == PIN_LEN) {
            if (TextUtils.isEmpty(userName)) {
                saved = false;
                Log.e(TAG, "userName is empty");
            } else if (TextUtils.isEmpty(base64pwd)) {
                saved = false;
                Log.e(TAG, "base64pwd is empty");
            } else {
                QliqPreferences.setUserName(userName);
                QliqPreferences.setPassword(base64pwd);
                QliqPreferences.setPin(pin, qlicId);
                // Saving restarts the expiry clock that hasPinExpired reads.
                QliqPreferences.setPinDate(String.valueOf(new Date().getTime()), qlicId);
                String pinListStr = QliqPreferences.getPinList();
                int count = 1;
                StringBuilder sb = new StringBuilder();
                sb.append(pin);
                // Puts the new PIN first and keeps at most four older ones, five in all. Example:
                // 6666 saved over "1111;2222;3333;4444;5555" stores "6666;1111;2222;3333;4444".
                for (String savedPin : pinListStr.split(";")) {
                    if (count == 5) {
                        break;
                    }
                    sb.append(';').append(savedPin);

                    count++;
                }
                QliqPreferences.setPinList(sb.toString());
                Log.v(TAG, "PIN saved for user " + userName);
            }
        } else {
            Log.e(TAG, "Invalid PIN");
            saved = false;
        }

        // Runs on every path, so a failed save turns PIN login off for that user.
        QliqPreferences.setPinLogin(qlicId, saved);
        return saved;
    }

    /**
     * Keeps the three most recent distinct users, newest first, matched by email ignoring case; a
     * null user changes nothing.
     */
    public static void updateLastUsers(Context context, QliqUser user) {
        if (user == null) {
            return;
        }

        LoggedUserProfile profile = new LoggedUserProfile();
        // Null email and first name become empty strings, so the equalsIgnoreCase match below has
        // a non-null email on the new entry.
        profile.email = user.email != null ? user.email : "";
        profile.name = user.firstName != null ? user.firstName : "";
        profile.avatarUrl = user.avatarUrl;
        profile.displayName = user.getDisplayName();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        @SuppressWarnings("unchecked")
        ArrayList<LoggedUserProfile> users = (ArrayList<LoggedUserProfile>) PreferenceUtils.getObject(pref, "LAST_USERS");
        if (users == null) {
            users = new ArrayList<>();
        }

        // check if this user was saved
        for (LoggedUserProfile u : users) {
            // Breaking right after the removal stops the for-each before it steps over the changed
            // list, which would throw ConcurrentModificationException.
            if (u.email.equalsIgnoreCase(profile.email)) {
                users.remove(u);
                break;
            }
        }

        // keep only 3 recent users
        if (users.size() == 3) {
            // Drops the oldest entry before the new one is added, so a full list stays at three.
            users.remove(2);
        }

        users.add(0, profile);
        PreferenceUtils.setObject(pref, users, "LAST_USERS");
    }

    /**
     * Returns an empty list rather than null when nothing was saved.
     */
    public static ArrayList<LoggedUserProfile> getLastUsers(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        @SuppressWarnings("unchecked")
        ArrayList<LoggedUserProfile> users = (ArrayList<LoggedUserProfile>) PreferenceUtils.getObject(pref, "LAST_USERS");
        if (users == null) {
            users = new ArrayList<>();
        }

        return users;
    }

    public static class LoggedUserProfile implements Serializable {
        public String email;
        public String name;
        public String avatarUrl;
        public String displayName;
    }

    /**
     * Does nothing without a current user. The wipe, logout and broadcast run on a new thread, and
     * any exception there is only printed.
     */
    public static void doResetData(final Context ctx) {
        if (QliqUserDAO.getMyUser() != null) {
            final String qliqId = QliqUserDAO.getMyUser().qliqId;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Log.i(TAG, "doResetData");
                        QliqConnect.wipeData(qliqId, ctx);
                        QliqApplication.getApp().doLogout(false, null);

                        //fake device status, to show alert
                        Intent intent = new Intent("com.bravilin.services.web.DEVICE_STATUS_CHANGED");
                        Bundle data = new Bundle();
                        data.putBoolean("force_wipe", true);
                        intent.putExtras(data);
                        QliqApplication.sendLocalBroadcast(intent);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Returns the stored id only when an id, a user name and a password are all present, the app
     * is not in the logout state and neither lock-screen preference is set; otherwise returns
     * null.
     */
    public static String getLoggedUserId(Context appContext) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        final String qliqId = QliqPreferences.getQliqId();

        if (TextUtils.isEmpty(qliqId)) {
            return null;
        }

        final String userName = QliqPreferences.getUserName();
        final String passwordBase64 = QliqPreferences.getPassword();

        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(passwordBase64)) {
            return null;
        }

        if (QliqPreferences.isLogoutState()) {
            return null; // no logged user
        }

        boolean lockDeviceSplashScreen = prefs.getBoolean("lock_device_splash_screen", false);
        boolean lockSplashScreen = prefs.getBoolean("lock_splash_screen", false);

        if (lockDeviceSplashScreen || lockSplashScreen) {
            return null; // no logged user while a lock screen is set
        }

        return qliqId;
    }

    public static void checkDeviceStatus(final Context context) {
        final String userName = QliqPreferences.getUserName();
        final String passwordBase64 = QliqPreferences.getPassword();

        // Makes no request without a stored user name. The status is fetched on the io scheduler
        // and handled on the main thread.
        if(TextUtils.isEmpty(userName)) {
            return;
        }

        new GetDeviceStatusService(context)
                .getDeviceStatusAsFlowable(userName, passwordBase64)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<GetDeviceStatusService.DeviceStatus>() {
            @Override
            public void accept(final GetDeviceStatusService.DeviceStatus devStatus) throws Exception {
                // A wipe request clears local data and logs out before the broadcast is sent.
                if (devStatus.wipe) {
                    QliqConnect.wipeData(QliqUserDAO.getMyUser().qliqId, context);
                    QliqApplication.getApp().doLogout(false, null);
                }
                // The broadcast carrying both flags goes out one second later on the main looper.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "ACTION_DEVICE_STATUS_CHANGED " + devStatus.lock);
                        Intent intent = new Intent("com.bravilin.services.web.DEVICE_STATUS_CHANGED");
                        intent.putExtra("force_wipe", devStatus.wipe);
                        intent.putExtra("force_lock", devStatus.lock);
                        QliqApplication.sendLocalBroadcast(intent);
                    }
                }, 1000);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable e) throws Exception {
                // Failures are only logged and no broadcast is sent.
                Log.e(TAG, "Error while calling get_device_status", e);
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns true when a login can go ahead locally: a user name is stored and either the last
     * network login was less than a whole day ago or there is no internet connection. When a user
     * name is stored, the device status check starts before that decision in every case.
     */
    public static boolean openLocalSession(final Context context, final String source) {
        final String userName = QliqPreferences.getUserName();
        final String passwordBase64 = QliqPreferences.getPassword();

        if (!TextUtils.isEmpty(userName)) {
            final long lastLoginNetworkFromPreference = QliqPreferences.getLastLoginNetworkTime();
            checkDeviceStatus(context);

            // A local session is opened if the last network login was less than a day ago
            // or there is no internet connection.
            final long timeNow = System.currentTimeMillis();
            final long diffInSecond = (timeNow - lastLoginNetworkFromPreference) / 1000/*ms*/;
            final long diffInHours = diffInSecond / 3600;
            // Whole days by integer division. Example: 23 hours gives 0, so a local session opens
            // even when online; 25 hours while online returns false.
            final long diffInDays = diffInHours / 24;

            if (diffInDays >= 1 && NetworkUtils.hasInternetConnection(context.getApplicationContext())) {
                return false;
            }

            // force downloading contacts
            final Credentials cred = new Credentials(userName, passwordBase64);
            Session.getInstance().setCredentials(cred);

            Log.v(TAG, "Starting DownloadContactsService");
            DownloadContactsService.startDownLoad(cred.getEmail(), cred.getPasswordBase64(), false, source);

            // Runs off the calling thread; any throwable is logged, and the returned result does
            // not wait for it.
            new Thread(() -> {
                try {
                    final GetAllOnCallGroupsService getAllOnCallGroupsService = new GetAllOnCallGroupsService(context.getApplicationContext());
                    getAllOnCallGroupsService.get(cred.getEmail(), cred.getPasswordBase64(), false);
                } catch (Throwable e) {
                    Log.e(TAG, e.toString());
                }
            }).start();

            return true;
        } else {
            return false;
        }
    }
}
