/*
 * Hands out FileProvider content URIs for app files and grants apps that can handle an intent
 * access to such a URI.
 */
package com.bravilin.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public class FileProviderUtils {

    /**
     * The authority must match the provider declared in the manifest; FileProvider throws
     * IllegalArgumentException for a file outside its configured paths.
     */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(
                context,
                "com.bravilin.fileprovider",
                file);
    }

    public static void grantWritePermission(Context context, Intent intent, Uri uri) {
        final PackageManager pm = context.getPackageManager();
        // Each package whose activity can handle the intent gets both read and write access to the
        // URI.
        final List<ResolveInfo> resList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resInfo : resList) {
            context.grantUriPermission(
                    resInfo.activityInfo.packageName,
                    uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
