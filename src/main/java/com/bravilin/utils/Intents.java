/*
 * Opens the system sound settings screen, and shows a toast instead when no app on the device
 * handles that intent.
 */
package com.bravilin.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.bravilin.R;

/**
 * Starts screens of the system settings.
 */
public class Intents {

    private static final String TAG = "Intents";

    public static void openDeviceSoundsSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No sound settings screen: " + e);
            Toast.makeText(activity, R.string.application_not_available, Toast.LENGTH_LONG).show();
        }
    }
}
