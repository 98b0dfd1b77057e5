package com.github.florent37.runtimepermission;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

/**
 * Part of the runtime-permission stand-in (see RuntimePermission): the answer handed to the
 * callbacks. askAgain() repeats the request; goToSettings() opens the app's system settings page.
 */
public class PermissionResult {

    private final RuntimePermission mRequest;
    private final FragmentActivity mActivity;

    PermissionResult(RuntimePermission request, FragmentActivity activity) {
        mRequest = request;
        mActivity = activity;
    }

    public void askAgain() {
        mRequest.ask();
    }

    public void goToSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", mActivity.getPackageName(), null));
        mActivity.startActivity(intent);
    }
}
