package com.bravilin.services.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravilin.utils.AppInfo;

/**
 * Keeps the push registration id together with the app version it was issued for. An update
 * of the app invalidates the id, so the next registration asks for a new one.
 */
public class GcmMessagingUtil {
    private static final String PREFS_NAME = "GcmMessagingUtil";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "app_version";

    /**
     * The stored id, or "" when there is none or it was issued for another app version; such a
     * stale id is dropped.
     */
    public static String getRegistrationId(Context context) {
        if (isVersionChanged(context)) {
            getPreferences(context).edit().clear().commit();
            return "";
        }
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void storeRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit()
                .putString(PROPERTY_REG_ID, registrationId)
                .putInt(PROPERTY_APP_VERSION, AppInfo.getAppVersionCode(context))
                .commit();
    }

    /**
     * True when an id is stored for another app version than the installed one.
     */
    public static boolean isVersionChanged(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.contains(PROPERTY_APP_VERSION)
                && prefs.getInt(PROPERTY_APP_VERSION, 0) != AppInfo.getAppVersionCode(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
