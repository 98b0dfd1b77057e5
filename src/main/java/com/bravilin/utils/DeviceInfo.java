/*
 * Reports whether the device has a secure lock screen, asking the keyguard service on Jelly Bean
 * and later and reading lock settings directly on older releases.
 */
package com.bravilin.utils;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/*
 * Device Information
 */
public class DeviceInfo {
	private static final String TAG = DeviceInfo.class.getSimpleName();

    /**
     * Any Throwable is printed and the method falls through to false.
     */
    public static boolean isLockEnabled(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                return km.isKeyguardSecure();
            } else {
                boolean result = isLockPatternEnabled(context);
                // The pattern check already returns false when a PIN or password exists, so the OR
                // counts each kind of lock once.
                result = isLockPasswordOrPinEnabled(context) || result;
                return result;
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }

        return false;
    }

	private static boolean isLockPatternEnabled(Context context) {
        boolean lockPatternEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCK_PATTERN_ENABLED, 0) == 1;
        return lockPatternEnabled && !isLockPasswordOrPinEnabled(context);
	}
	
	private static boolean isLockPasswordOrPinEnabled(Context context) {
        // A missing value defaults to 0, which equals PASSWORD_QUALITY_UNSPECIFIED and so means no
        // lock; the SOMETHING quality also counts as false, leaving only higher qualities as true.
        long passwordStrength = Settings.Secure.getLong(context.getContentResolver(), PASSWORD_TYPE_KEY, 0);
        boolean result = passwordStrength != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED && passwordStrength != DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;

        if (result) {
            Log.i(TAG, "Device pin/password detected, value: " + passwordStrength);
        } else {
            Log.i(TAG, "No device pin/password detected, value: " + passwordStrength);
        }
        return result;
	}

    private static final String PASSWORD_TYPE_KEY = "lockscreen.password_type";
}
