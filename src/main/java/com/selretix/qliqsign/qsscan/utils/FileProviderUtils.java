/*
 * Helpers for sharing a file with other apps through FileProvider: build a content URI, then grant
 * access to it to each app that can handle a given intent.
 */
package com.selretix.qliqsign.qsscan.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public class FileProviderUtils {

    public static Uri getUriForFile(Context ctx, File file) {
        // The authority is the package name plus ".fileprovider" and must match a provider
        // declared for this app; FileProvider throws if the file lies outside its configured
        // paths.
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
    }

    public static void grantWritePermission(Context ctx, Intent intent, Uri uri) {
        // Only activities that resolve with MATCH_DEFAULT_ONLY get a grant, and an empty list
        // grants nothing; despite the method name, each gets read as well as write access.
        List<ResolveInfo> resInfoList = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            ctx.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
