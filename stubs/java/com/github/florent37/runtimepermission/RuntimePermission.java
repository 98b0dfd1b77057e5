/*
 * Collects permissions and callbacks through the builder calls, then ask() keeps only the
 * permissions not yet granted and calls back accepted at once when none remain; otherwise it adds
 * a headless PermissionFragment that requests them in onCreate. The fragment counts each refusal
 * as forever denied when no rationale would be shown, removes itself, then calls back, with
 * forever denied taking priority over denied. PermissionResult.askAgain runs ask() again on the
 * same list.
 */
package com.github.florent37.runtimepermission;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.florent37.runtimepermission.callbacks.AcceptedCallback;
import com.github.florent37.runtimepermission.callbacks.DeniedCallback;
import com.github.florent37.runtimepermission.callbacks.ForeverDeniedCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for florent37's runtime-permission library (com.github.florent37.runtimepermission),
 * which no registry serves. It asks the platform for the permissions not yet granted through a
 * headless fragment, then calls back accepted (all granted), forever denied (some denied with
 * "don't ask again", so only the settings screen can grant them) or denied.
 */
public class RuntimePermission {

    private static final String FRAGMENT_TAG = "runtime_permission";
    private static final int REQUEST_CODE = 23000;

    private final FragmentActivity mActivity;
    private final List<String> mPermissions = new ArrayList<>();
    private AcceptedCallback mAccepted;
    private DeniedCallback mDenied;
    private ForeverDeniedCallback mForeverDenied;

    private RuntimePermission(FragmentActivity activity) {
        mActivity = activity;
    }

    public static RuntimePermission askPermission(FragmentActivity activity) {
        return new RuntimePermission(activity);
    }

    public RuntimePermission request(String... permissions) {
        mPermissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public RuntimePermission onAccepted(AcceptedCallback callback) {
        mAccepted = callback;
        return this;
    }

    public RuntimePermission onDenied(DeniedCallback callback) {
        mDenied = callback;
        return this;
    }

    public RuntimePermission onForeverDenied(ForeverDeniedCallback callback) {
        mForeverDenied = callback;
        return this;
    }

    public void ask() {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            onResult(false, false);
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.mRequest = this;
        fragment.mPermissions = missing.toArray(new String[0]);
        mActivity.getSupportFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
    }

    private void onResult(boolean denied, boolean foreverDenied) {
        PermissionResult result = new PermissionResult(this, mActivity);
        if (!denied && !foreverDenied) {
            if (mAccepted != null) mAccepted.onAccepted(result);
        } else if (foreverDenied) {
            if (mForeverDenied != null) mForeverDenied.onForeverDenied(result);
        } else if (mDenied != null) {
            mDenied.onDenied(result);
        }
    }

    /** Headless fragment that makes the platform request and receives its answer. */
    public static class PermissionFragment extends Fragment {
        RuntimePermission mRequest;
        String[] mPermissions;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mRequest == null) {
                // recreated by the system without its request: nothing to answer
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(mPermissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE || mRequest == null) {
                return;
            }
            boolean denied = false;
            boolean foreverDenied = false;
            for (int i = 0; i < permissions.length; i++) {
                if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                if (shouldShowRequestPermissionRationale(permissions[i])) {
                    denied = true;
                } else {
                    foreverDenied = true;
                }
            }
            RuntimePermission request = mRequest;
            mRequest = null;
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            request.onResult(denied, foreverDenied);
        }
    }
}
