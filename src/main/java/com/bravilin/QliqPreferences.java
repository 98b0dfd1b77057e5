/*
 * Stores login, security and per-user settings through the inherited string, boolean and long
 * accessors plus `remove`/`contains`. Per-user entries are keyed by gluing a user prefix (normally
 * the qliqId) in front of a fixed key name with `getKey`. Several methods take that prefix from
 * `getQliqId`, so they read and write a different user's entries whenever `setQliqId` changes it.
 * `convertUserNameKeysToQliqIdBasedKeys` moves entries keyed by the stored user name over to this
 * qliqId-based layout.
 */
package com.bravilin;

import android.text.TextUtils;

import com.bravilin.models.qliqconnect.OnCallGroups;
import com.bravilin.utils.KeychainUtils;
import com.bravilin.utils.Log;
import com.bravilin.utils.PreferenceUtils;

public class QliqPreferences extends KeychainUtils {
    private static final String TAG = QliqPreferences.class.getSimpleName();

    /** Keys */
    private static final String KS_KEY_DB_PASSWORD = "key_db_password";
    private static final String KS_KEY_PASSWORD = "key_password";
    private static final String KS_KEY_API_KEY = "key_api_key";
    private static final String KS_KEY_FILE_SERVER_URL = "key_file_server_url";
    private static final String KS_KEY_WIPE_STATE = "key_wipe_state";
    private static final String KS_KEY_RECENT_PIN_LIST = "key_recent_pin_list";
    private static final String KS_KEY_PIN_SET_DATE = "key_pin_set_date";
    private static final String KS_KEY_PIN = "key_pin";
    private static final String KS_KEY_PRIVATE_KEY = "key_private_key";
    private static final String KS_KEY_PUBLIC_KEY = "key_public_key";
    private static final String KS_KEY_LOCK_STATE = "key_lock_state";
    private static final String KS_KEY_USERNAME = "UserName";
    public static final String KS_DEVICE_UUID = "key_device_uuid";
    private static final String KS_KEY_UPLOAD_TO_QLIQ_STOR = "uploadToQliqStor";
    private static final String KS_KEY_QLIQ_ID = "qliqId";
    private static final String KS_KEY_RELOAD_ONCALL_GROUPS = "key_reload_oncall_groups";
    
    /** Other prefs */
    private static final String FIRST_LOGIN_PREF = "FirstLogin";
    public static final String PINLOGON_PREF = "PinLogon";
    public static final String USE_NETWORK_ALERT = "USE_NETWORK_ALERT";
    public static final String LAST_NETWORK_ALERT = "LAST_NETWORK_ALERT";
    public static final String USE_BATTERY_OPTIMIZATION_ALERT = "USE_BATTERY_OPTIMIZATION_ALERT";
    public static final String USE_FULL_SCREEN_PUSH = "USE_FULL_SCREEN_PUSH";
    private static final String TEMP_PASSWORD = "TempPassword";
    private static final String TEMP_USERNAME = "TempUsername";
    public static final String LAST_NETWORK_LOGIN_TIME = "lastNetworkLoginTime";
    private static final String USE_FINGERPRINT_PREF = "USE_FINGERPRINT_PREF";
    private static final String USER_LOGGED = "USER_LOGGED";
    private static final String PUSH_DISABLED = "PUSH_DISABLED";

    /**
     * Reads straight from the shared preferences with a null default, so it returns null when no
     * id has been stored; synchronized on the class lock with `setQliqId`.
     */
    public synchronized static String getQliqId() {
        return getSharedPreferences().getString(KS_KEY_QLIQ_ID, null);
    }

    public synchronized static void setQliqId(String qliqId) {
        // A null id removes the entry instead of storing it, so `getQliqId` later returns its null
        // default.
        if (qliqId == null) {
            remove(KS_KEY_QLIQ_ID);
        } else {
            setStringValue(KS_KEY_QLIQ_ID, qliqId);
        }
    }

    public static String getUserName() {
        return getStringValue(KS_KEY_USERNAME);
    }

    public static void setUserName(String userName) {
        setStringValue(KS_KEY_USERNAME, userName);
    }

    public static String getPassword() {
        return getStringValue(KS_KEY_PASSWORD);
    }

    public static void setPassword(String password) {
        setStringValue(KS_KEY_PASSWORD, password);
    }

    /**
     * Pin removal goes through `setPin` with a null pin, which removes the entry under `qliqId +
     * "key_pin"`.
     */
    public static void removePasswordAndPin(String qliqId) {
        remove(KS_KEY_PASSWORD);
        setPin(null, qliqId);
    }

    public static String getApiKey() {
        return getStringValue(KS_KEY_API_KEY);
    }

    public static void setApiKey(String apiKey) {
        setStringValue(KS_KEY_API_KEY, apiKey);
    }

    public static void setFileServerUrl(String fileServerUrl) {
        setStringValue(KS_KEY_FILE_SERVER_URL, fileServerUrl);
    }

    public static String getFileServerUrl() {
        return getStringValue(KS_KEY_FILE_SERVER_URL);
    }

    public synchronized static String getDeviceUuid() {
        return getStringValue(KS_DEVICE_UUID);
    }

    public synchronized static void setDeviceUuid(String deviceUuid) {
        setStringValue(KS_DEVICE_UUID, deviceUuid);
    }

    public synchronized static String getPinList() {
        return getStringValue(KS_KEY_RECENT_PIN_LIST);
    }

    public synchronized static void setPinList(String list) {
        setStringValue(KS_KEY_RECENT_PIN_LIST, list);
    }

    public synchronized static String getPinDate(String qliqId) {
        return getStringValue(getKey(qliqId, KS_KEY_PIN_SET_DATE));
    }

    public synchronized static void setPinDate(String pinDate, String qliqId) {
        setStringValue(getKey(qliqId, KS_KEY_PIN_SET_DATE), pinDate);
    }

    /**
     * Uses the current qliqId, not a parameter, so the result follows whoever `setQliqId` last
     * stored; with no id stored the key becomes "nullkey_pin".
     */
    public static String getPin() {
        return getStringValue(getKey(getQliqId(), KS_KEY_PIN));
    }

    public static void setPin(String pin, String qliqId) {
        if (pin == null) {
            Log.i(TAG, "remove pin");
            remove(getKey(qliqId, KS_KEY_PIN));
        } else {
            Log.i(TAG, "set pin");
            setStringValue(getKey(qliqId, KS_KEY_PIN), pin);
        }
    }

    /**
     * Unlike the other values, the database password goes through
     * `getItemForKey`/`storeItemForKey`, which also receive the qliqId as a separate argument.
     */
    public static String getDbPassword(String qliqId) {
        return getItemForKey(getKey(qliqId, KS_KEY_DB_PASSWORD), qliqId);
    }

    public static void setDbPassword(String qliqId, String dbPassword) {
        storeItemForKey(getKey(qliqId, KS_KEY_DB_PASSWORD), dbPassword, qliqId);
    }

    /**
     * The prefix must match the one given to `storeKeys`, which is a qliqId there, so callers pass
     * the qliqId despite the parameter name.
     */
    public static String getPublicKey(String userName) {
        return getStringValue(getKey(userName, KS_KEY_PUBLIC_KEY));
    }

    public static String getPrivateKey(String userName) {
        return getStringValue(getKey(userName, KS_KEY_PRIVATE_KEY));
    }

    /**
     * Overwrites both entries with empty strings rather than calling `remove`, so `contains` still
     * finds them afterwards.
     */
    public static void deleteKeys(String qliqId) {
        setStringValue(getKey(qliqId, KS_KEY_PUBLIC_KEY), "");
        setStringValue(getKey(qliqId, KS_KEY_PRIVATE_KEY), "");
    }

    public static void storeKeys(String qliqId, String pubKey, String privKey) {
        setStringValue(getKey(qliqId, KS_KEY_PUBLIC_KEY), pubKey);
        setStringValue(getKey(qliqId, KS_KEY_PRIVATE_KEY), privKey);
    }

    /**
     * The default is true, so a qliqId with no stored entry counts as a first login.
     */
    public static boolean isFirstLogin(String qliqId) {
        return getSharedPreferences().getBoolean(getKey(qliqId, FIRST_LOGIN_PREF), true);
    }

    public static void setFirstLogin(String qliqId, boolean value) {
        setBooleanValue(getKey(qliqId, FIRST_LOGIN_PREF), value);
    }

    /**
     * A null or empty id short-circuits to false without reading any entry.
     */
    public static boolean isPinLogin(String qliqId) {
        return !TextUtils.isEmpty(qliqId) && getBooleanValue(getKey(qliqId, PINLOGON_PREF));
    }

    public static void setPinLogin(String qliqId, boolean value) {
        setBooleanValue(getKey(qliqId, PINLOGON_PREF), value);
    }

    /**
     * Same as the overload above, but keyed by the current `getQliqId()`.
     */
    public static void setPinLogin(boolean value) {
        setBooleanValue(getKey(getQliqId(), PINLOGON_PREF), value);
    }

    public static void setFingerprintLogon(String qliqId, boolean value) {
        setBooleanValue(getKey(qliqId, USE_FINGERPRINT_PREF), value);
    }

    public static boolean isFingerprintLogon() {
        String qliqId = getQliqId();
        return !TextUtils.isEmpty(qliqId) && getBooleanValue(getKey(qliqId, USE_FINGERPRINT_PREF));
    }

    /**
     * Runs only when a user name is stored. Each block reads an old user-name-keyed value, removes
     * it, and rewrites it under the qliqId prefix, so a second run finds nothing to move. For
     * example, with user name "ann" and qliqId "q1", "key_pinann" becomes "q1key_pin". The old
     * layouts differ: most append the user name, the RSA-style key pair uses a "-" separator, and
     * the pin date had no user part.
     */
    public static void convertUserNameKeysToQliqIdBasedKeys(String qliqId) {
        String userName = getUserName();
        if (TextUtils.isEmpty(userName)) return;

        // PIN
        if (contains(KS_KEY_PIN + userName)) {
            String pin = getStringValue(KS_KEY_PIN + userName);
            remove(KS_KEY_PIN + userName);
            setPin(pin, qliqId);
        }

        // KS_KEY_PIN_SET_DATE
        if (contains(KS_KEY_PIN_SET_DATE)) {
            String pinDate = getStringValue(KS_KEY_PIN_SET_DATE);
            remove(KS_KEY_PIN_SET_DATE);
            setPinDate(pinDate, qliqId);
        }

        // Keys
        if (contains(KS_KEY_PRIVATE_KEY + "-" + userName)) {
            String pk = getStringValue(KS_KEY_PRIVATE_KEY + "-" + userName);
            String pub = getStringValue(KS_KEY_PUBLIC_KEY + "-" + userName);
            remove(KS_KEY_PRIVATE_KEY + "-" + userName);
            remove(KS_KEY_PUBLIC_KEY + "-" + userName);
            storeKeys(qliqId, pub, pk);
        }

        // DB Password
        if (contains(KS_KEY_DB_PASSWORD + userName)) {
            // The old key is read through `getItemForKey` with the new qliqId as its second
            // argument, then rewritten via `setDbPassword`.
            String dbPass = getItemForKey(KS_KEY_DB_PASSWORD + userName, qliqId);
            remove(KS_KEY_DB_PASSWORD + userName);
            setDbPassword(qliqId, dbPass);
        }

        // First login
        if (contains(FIRST_LOGIN_PREF + userName)) {
            boolean firstLogin = getBooleanValue(FIRST_LOGIN_PREF + userName);
            remove(FIRST_LOGIN_PREF + userName);
            setFirstLogin(qliqId, firstLogin);
        }

        // Pin Login
        if (contains(PINLOGON_PREF + userName)) {
            boolean pinLogin = getBooleanValue(PINLOGON_PREF + userName);
            remove(PINLOGON_PREF + userName);
            setPinLogin(qliqId, pinLogin);
        }

        // Fingerprint login
        if (contains(USE_FINGERPRINT_PREF + userName)) {
            boolean useFp = getBooleanValue(USE_FINGERPRINT_PREF + userName);
            remove(USE_FINGERPRINT_PREF + userName);
            setFingerprintLogon(qliqId, useFp);
        }

        // Temp Password
        if (contains(TEMP_PASSWORD + userName)) {
            // This entry is a boolean flag, moved into `setTempPasswordFlag`.
            boolean temp = getBooleanValue(TEMP_PASSWORD + userName);
            remove(TEMP_PASSWORD + userName);
            setTempPasswordFlag(qliqId, temp);
        }

        // Saved on-call groups
        OnCallGroups existingOnCallGroups =
                (OnCallGroups) PreferenceUtils.getObject(getSharedPreferences(), "onCallGroups_" + userName);
        if (existingOnCallGroups != null) {
            PreferenceUtils.setObject(getSharedPreferences(), null, "onCallGroups_" + userName);
            PreferenceUtils.setObject(getSharedPreferences(), existingOnCallGroups, "onCallGroups_" + qliqId);
        }
    }

    /**
     * Plain concatenation with no separator; a null prefix yields the text "null" in front of the
     * key.
     */
    private static String getKey(String prefix, String key) {
        return prefix + key;
    }

    public static String getLockState() {
        return getStringValue(KS_KEY_LOCK_STATE);
    }

    public static void setLockState(String state) {
        setStringValue(KS_KEY_LOCK_STATE, state);
    }

    public static String getWipeState() {
        return getStringValue(KS_KEY_WIPE_STATE);
    }

    public static void setWipeState(String state) {
        setStringValue(KS_KEY_WIPE_STATE, state);
    }

    /**
     * Any failure while reading is swallowed and answered with true, so the groups get reloaded.
     */
    public static boolean isReloadOnCallGroups() {
        try {
            return getBooleanValue(KS_KEY_RELOAD_ONCALL_GROUPS);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    public static void setReloadOnCallGroups(boolean value) {
        try {
            // The old entry is removed before the new value is written; errors are only printed.
            remove(KS_KEY_RELOAD_ONCALL_GROUPS);
            setBooleanValue(KS_KEY_RELOAD_ONCALL_GROUPS, value);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static long getLastLoginNetworkTime() {
        return getLongValue(LAST_NETWORK_LOGIN_TIME);
    }

    public static void setLastLoginNetworkTime(long value) {
        setLongValue(LAST_NETWORK_LOGIN_TIME, value);
    }

    /**
     * A global flag, not keyed per user.
     */
    public static void setLogoutState(boolean value) {
        setBooleanValue(USER_LOGGED, value);
    }

    public static boolean isLogoutState() {
        return getBooleanValue(USER_LOGGED);
    }

    public static void setDisableGCM(boolean value) {
        setBooleanValue(PUSH_DISABLED, value);
    }

    public static boolean isDisableGCM() {
        return getBooleanValue(PUSH_DISABLED);
    }

    public static void setTempPasswordFlag(String qliqId, Boolean value) {
        setBooleanValue(getKey(qliqId, TEMP_PASSWORD), value);
    }

    public static boolean isTempPasswordFlag(String qliqId) {
        // Passes an explicit false default and returns false for a null or empty id.
        return !TextUtils.isEmpty(qliqId) && getBooleanValue(getKey(qliqId, TEMP_PASSWORD), false);
    }

    public static void setTempUsername(String tempUsername) {
        setStringValue(TEMP_USERNAME, tempUsername);
    }

    public static String getTempUsername() {
        return getStringValue(TEMP_USERNAME);
    }

    /**
     * Returns true when no qliqId is stored, and defaults to true when the current user has no
     * entry.
     */
    public static boolean isUploadToQliqStorFlag() {
        String qliqId = getQliqId();
        return TextUtils.isEmpty(qliqId) || getBooleanValue(getKey(qliqId, KS_KEY_UPLOAD_TO_QLIQ_STOR), true);
    }

    public static void setUploadToQliqStorFlag(Boolean value) {
        // Keyed by the current qliqId, so call it after `setQliqId` for the intended user.
        setBooleanValue(getKey(getQliqId(), KS_KEY_UPLOAD_TO_QLIQ_STOR), value);
    }
}
