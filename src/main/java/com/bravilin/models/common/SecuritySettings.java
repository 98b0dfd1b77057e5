/*
 * Holds security policy values, filled from a server JSON object or from default shared
 * preferences, and written back to preferences. parseJson converts inactivity and lock-out times
 * from minutes to seconds, so both loaders yield seconds. getSaved falls back to the DEFAULT_
 * constants and other literals when keys are absent. save also stores the nested password rules
 * and then calls LockerUtils.updateSettings. isNeedLock combines the pin and remember-password
 * flags with the device lock state.
 */
package com.bravilin.models.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravilin.utils.DeviceInfo;
import com.bravilin.utils.LockerUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SecuritySettings {
    /**
     * Fallbacks used by getSaved when nothing is stored; the times are seconds, matching parseJson
     * output (300 s is 5 minutes, 600 s is 10).
     */
    public static final int DEFAULT_MAX_PIN_ATTEMPTS = 5;
    public static final int DEFAULT_LOCKOUT_TIME_SECONDS = 300;
    public static final int DEFAULT_INACTIVITY_TIME_SECONDS = 600;

    /**
     * Keys shared by getSaved, parseJson and save, so all three use the same name.
     */
    private static final String EXPIRE_PIN_AFTER = "expire_pin_after";
    private static final String DENY_REUSE_PIN_COUNT = "deny_reuse_pin_count";

    /**
     * inactivityTime and lockOutTime hold seconds after either loader; keepMessageFor, the pin
     * counts and the keep-alive interval are kept as received.
     */
    public int inactivityTime;
    public int maxLoginAttempts;
    public int lockOutTime;
    public int keepMessageFor;
    public boolean inactivityLock;
    public boolean enforcePin;
    public PasswordStrengthRequirements passwordStrengthRequirements;
    public boolean rememberPassword;
    public int expiryPinAfterDayCount;
    public int denyReuseOfLastPinsCount;
    /**
     * These initializers only matter for an instance built with new directly, since getSaved and
     * parseJson both assign all four again.
     */
    public boolean allowPersonalContacts = true;
    public boolean blockScreenshots = true;
    public boolean blockCallerId = false;
    public boolean blockCameraRoll = false;
    public int nonpushConnectionKaInterval;

    public static SecuritySettings getSaved(Context ctx){
        SecuritySettings settings = new SecuritySettings();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Each getter's second argument applies when the key was never saved; for example, a fresh
        // install gets 600 seconds of inactivity and 5 attempts.
        settings.inactivityTime = preferences.getInt("inactivity_time", DEFAULT_INACTIVITY_TIME_SECONDS);
        settings.enforcePin = preferences.getBoolean("enforce_pin", false);
        settings.maxLoginAttempts = preferences.getInt("login_failure_attempts", DEFAULT_MAX_PIN_ATTEMPTS);
        settings.lockOutTime = preferences.getInt("lock_out_time", DEFAULT_LOCKOUT_TIME_SECONDS);
        settings.keepMessageFor = preferences.getInt("keep_messages_for", 0);
        settings.rememberPassword = preferences.getBoolean("remember_password", false);
        // inactivityLock is derived, not read, so the inactivity_lock value that save writes is
        // never loaded back.
        settings.inactivityLock = !settings.rememberPassword;
        settings.passwordStrengthRequirements = PasswordStrengthRequirements.getSaved(ctx);
        settings.expiryPinAfterDayCount = preferences.getInt(EXPIRE_PIN_AFTER, 0);
        settings.denyReuseOfLastPinsCount = preferences.getInt(DENY_REUSE_PIN_COUNT, 0);
        settings.allowPersonalContacts = preferences.getBoolean("personal_contacts", true);
        settings.blockScreenshots = preferences.getBoolean("block_screenshots", true);
        settings.blockCallerId = preferences.getBoolean("block_callerid", false);
        settings.blockCameraRoll = preferences.getBoolean("block_camera_roll", false);
        // The stored keep-alive interval falls back to 30 here, while parseJson falls back to 0
        // when the server omits it.
        settings.nonpushConnectionKaInterval = preferences.getInt("nonpush_connection_ka_interval", 30);
        return settings;
    }

    public static SecuritySettings parseJson(JSONObject json) throws JSONException {
        SecuritySettings settings = new SecuritySettings();
        // The server value is in minutes; multiplying by 60 gives seconds, so 10 becomes 600, the
        // unit getSaved and the defaults use.
        settings.inactivityTime = json.getInt("inactivity_time") * 60; //In minutes
        settings.inactivityLock = json.getBoolean("inactivity_lock");
        settings.enforcePin = json.getBoolean("enforce_pin");
        settings.maxLoginAttempts = json.getInt("login_failure_attempts");
        settings.lockOutTime = json.getInt("lock_out_time") * 60; //In minutes
        settings.keepMessageFor = json.getInt("keep_messages_for");
        // Optional keys use opt* with fallbacks; every other key is required, and a missing one
        // throws JSONException and ends the whole parse.
        settings.rememberPassword = json.optBoolean("remember_password", false);
        // This replaces the inactivity_lock value read above, so that key only has to be present
        // and boolean.
        settings.inactivityLock = !settings.rememberPassword;
        // Password rules are read from this same flat object, so their keys sit beside the
        // settings keys.
        settings.passwordStrengthRequirements = PasswordStrengthRequirements.parseJson(json);
        settings.expiryPinAfterDayCount = json.getInt(EXPIRE_PIN_AFTER);
        settings.denyReuseOfLastPinsCount = json.getInt(DENY_REUSE_PIN_COUNT);
        settings.allowPersonalContacts = json.optBoolean("personal_contacts", true);
        settings.blockScreenshots = json.getBoolean("block_screenshots");
        settings.blockCallerId = json.getBoolean("block_callerid");
        settings.blockCameraRoll = json.getBoolean("block_camera_roll");
        settings.nonpushConnectionKaInterval = json.optInt("nonpush_connection_ka_interval",0);
        return settings;
    }

    /**
     * Writes every field in one synchronous commit, then the password rules in a second commit,
     * then calls LockerUtils.updateSettings. passwordStrengthRequirements must be non-null, or the
     * call throws after the first commit.
     */
    @SuppressLint("CommitPrefEdits")
    public void save(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("login_failure_attempts", this.maxLoginAttempts);
        editor.putInt("lock_out_time", this.lockOutTime);
        editor.putInt("inactivity_time", this.inactivityTime);
        editor.putBoolean("inactivity_lock", this.inactivityLock);
        editor.putInt("keep_messages_for", this.keepMessageFor);
        editor.putBoolean("enforce_pin", this.enforcePin);
        editor.putBoolean("remember_password", this.rememberPassword);
        editor.putInt(EXPIRE_PIN_AFTER, this.expiryPinAfterDayCount);
        editor.putInt(DENY_REUSE_PIN_COUNT, this.denyReuseOfLastPinsCount);
        editor.putBoolean("personal_contacts", this.allowPersonalContacts);
        editor.putBoolean("block_screenshots", this.blockScreenshots);
        editor.putBoolean("block_callerid", this.blockCallerId);
        editor.putBoolean("block_camera_roll", this.blockCameraRoll);
        editor.putInt("nonpush_connection_ka_interval", this.nonpushConnectionKaInterval);
        editor.commit();
        this.passwordStrengthRequirements.save(context);
        LockerUtils.updateSettings();
    }

    /**
     * With a device lock enabled, it returns true only when the pin is enforced and the password
     * is not remembered; without one, whenever the password is not remembered. For example,
     * enforcePin false and rememberPassword false gives false with a device lock and true without.
     */
    public boolean isNeedLock(Context mContext) {
        boolean isNeedLock ;
        if(DeviceInfo.isLockEnabled(mContext)){
            isNeedLock = this.enforcePin && !this.rememberPassword;
        } else {
            isNeedLock = !this.rememberPassword;
        }
        return isNeedLock;
    }

    /**
     * Password strength rules, read from JSON under bare keys and stored in preferences under
     * those keys prefixed with pwd_strength_.
     */
    public static class PasswordStrengthRequirements {
        private static String KEY_ENFORCE_PASSWORD_STRENGTH = "enforce_password_strength";
        private static String KEY_MIN_PASSWORD_CHARACTERS = "min_password_characters";

        private static String KEY_MIN_UPCASE_LETTERS = "min_upcase_letters";
        private static String KEY_MIN_NUMBERS = "min_numbers";
        private static String KEY_SPECIAL_CHARS = "min_special_chars";
        private static String PASSWORD_PREFIX = "pwd_strength_";

        public boolean enforce;
        public int minLength;
        public int minUppercaseLettersCount;
        public int minDigitCount;
        public int minSpecialCharsCount;

        /**
         * Every key is required; a missing one throws JSONException out through
         * SecuritySettings.parseJson.
         */
        public static PasswordStrengthRequirements parseJson(JSONObject json) throws JSONException {
            PasswordStrengthRequirements pwdStrength = new PasswordStrengthRequirements();
            pwdStrength.enforce = json.getBoolean(KEY_ENFORCE_PASSWORD_STRENGTH);
            pwdStrength.minLength = json.getInt(KEY_MIN_PASSWORD_CHARACTERS);
            pwdStrength.minUppercaseLettersCount = json.getInt(KEY_MIN_UPCASE_LETTERS);
            pwdStrength.minDigitCount = json.getInt(KEY_MIN_NUMBERS);
            pwdStrength.minSpecialCharsCount = json.getInt(KEY_SPECIAL_CHARS);
            return pwdStrength;
        }

        /**
         * Absent keys give enforce false and all minimums 0, meaning no requirement.
         */
        public static PasswordStrengthRequirements getSaved(Context ctx){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            PasswordStrengthRequirements strength = new PasswordStrengthRequirements();
            strength.enforce = preferences.getBoolean(PASSWORD_PREFIX + KEY_ENFORCE_PASSWORD_STRENGTH, false);
            strength.minLength = preferences.getInt(PASSWORD_PREFIX + KEY_MIN_PASSWORD_CHARACTERS, 0);

            strength.minUppercaseLettersCount = preferences.getInt(PASSWORD_PREFIX + KEY_MIN_UPCASE_LETTERS, 0);
            strength.minDigitCount = preferences.getInt(PASSWORD_PREFIX + KEY_MIN_NUMBERS, 0);
            strength.minSpecialCharsCount = preferences.getInt(PASSWORD_PREFIX + KEY_SPECIAL_CHARS, 0);
            return strength;
        }

        /**
         * Uses commit, which blocks until written, like the outer save.
         */
        @SuppressLint("CommitPrefEdits")
        public void save(Context context) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(PASSWORD_PREFIX + KEY_ENFORCE_PASSWORD_STRENGTH, enforce);
            editor.putInt(PASSWORD_PREFIX + KEY_MIN_PASSWORD_CHARACTERS, minLength);
            editor.putInt(PASSWORD_PREFIX + KEY_MIN_UPCASE_LETTERS, minUppercaseLettersCount);
            editor.putInt(PASSWORD_PREFIX + KEY_MIN_NUMBERS, minDigitCount);
            editor.putInt(PASSWORD_PREFIX + KEY_SPECIAL_CHARS, minSpecialCharsCount);
            editor.commit();
        }
    }

}
