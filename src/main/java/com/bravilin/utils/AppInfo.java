package com.bravilin.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravilin.services.UpdateService;

import java.util.Date;

/**
 * The installed version and the update offer. The newest version code comes from the server
 * (login and the application change notification) as the "current_version" preference.
 */
public class AppInfo {
    private static final String TAG = AppInfo.class.getSimpleName();

    /** Read back by MainActivity.getUpdateRemindMeLaterDate. */
    public static final String UPGRADE_REMIND_ME_LATER_DATE = "upgrade_remind_me_later_date";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private static AppInfo instance;

    public static synchronized AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }

    /**
     * The manifest's versionCode, or 0 when the package cannot be read.
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot read the version code", e);
            return 0;
        }
    }

    public String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot read the version name", e);
            return "";
        }
    }

    /**
     * True when the server's current version is newer than the installed one.
     */
    public boolean isUpdateAvailable(Context context) {
        int currentVersion = PreferenceManager.getDefaultSharedPreferences(context).getInt("current_version", 0);
        return currentVersion > getAppVersionCode(context);
    }

    /**
     * Installed by anything but the Play Store, for example from the installer link the server
     * gives at login.
     */
    public boolean isNotFromPlayStore(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return !PLAY_STORE_PACKAGE.equals(installer);
    }

    /**
     * The app's store page, or the server's redirect page for a copy not installed from the store.
     */
    public Intent getAppPageIntent(Context context) {
        String url = "market://details?id=" + context.getPackageName();
        String redirectUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("redirect_url", "");
        if (isNotFromPlayStore(context) && !TextUtils.isEmpty(redirectUrl)) {
            url = redirectUrl;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * A copy not installed from the store downloads and installs the server's installer package
     * when there is one; otherwise the app page opens.
     */
    public void openAppPageInStore(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (isNotFromPlayStore(context) && !TextUtils.isEmpty(prefs.getString("installer_url", ""))) {
            UpdateService.enqueueWork(context, new Intent(context, UpdateService.class));
            return;
        }
        try {
            context.startActivity(getAppPageIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app can open the app page", e);
        }
    }

    public void saveUpgradeRemindMeLaterDate(Context context, Date date) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(UPGRADE_REMIND_ME_LATER_DATE, date.getTime())
                .apply();
    }
}
