package com.github.florent37.runtimepermission.callbacks;

import com.github.florent37.runtimepermission.PermissionResult;

/** Part of the runtime-permission stand-in (see RuntimePermission). */
public interface ForeverDeniedCallback {
    void onForeverDenied(PermissionResult result);
}
