package com.bravilin.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravilin.QliqApplication;

/**
 * The store behind QliqPreferences: the app's default shared preferences, where QliqGroupDAO
 * also keeps the on-call groups that QliqPreferences migrates. Missing values read as null,
 * false or 0.
 */
public class KeychainUtils {

    public static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(QliqApplication.getApp());
    }

    public static String getStringValue(String key) {
        return getSharedPreferences().getString(key, null);
    }

    public static void setStringValue(String key, String value) {
        getSharedPreferences().edit().putString(key, value).commit();
    }

    public static boolean getBooleanValue(String key) {
        return getBooleanValue(key, false);
    }

    public static boolean getBooleanValue(String key, boolean defaultValue) {
        return getSharedPreferences().getBoolean(key, defaultValue);
    }

    public static void setBooleanValue(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).commit();
    }

    public static long getLongValue(String key) {
        return getSharedPreferences().getLong(key, 0);
    }

    public static void setLongValue(String key, long value) {
        getSharedPreferences().edit().putLong(key, value).commit();
    }

    public static boolean contains(String key) {
        return getSharedPreferences().contains(key);
    }

    public static void remove(String key) {
        getSharedPreferences().edit().remove(key).commit();
    }

    /**
     * A secret item of the user qliqId, such as the database key. The key already names the
     * user, so the item is kept like the other values.
     */
    public static String getItemForKey(String key, String qliqId) {
        return getStringValue(key);
    }

    public static void storeItemForKey(String key, String value, String qliqId) {
        setStringValue(key, value);
    }
}
