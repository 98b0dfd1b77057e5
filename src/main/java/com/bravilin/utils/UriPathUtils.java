package com.bravilin.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * Maps a picked or captured Uri to the local file behind it, where there is one.
 */
public class UriPathUtils {

    /**
     * The extension with its dot, such as ".jpg", or "" when there is none.
     */
    public static String getExtension(String uri) {
        if (uri == null) {
            return "";
        }
        int dot = uri.lastIndexOf('.');
        return (dot >= 0 && dot > uri.lastIndexOf('/')) ? uri.substring(dot) : "";
    }

    /**
     * The local file for a file path, a file: Uri or a media store Uri (also through the
     * document picker), or null when the content has no readable local file; callers then copy
     * it (FileUtils.downloadFile).
     */
    public static File getFile(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = null;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else if ("content".equals(uri.getScheme())) {
            Uri mediaUri = uri;
            String selection = null;
            String[] selectionArgs = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
                // A media document id is "<type>:<row id>", for example "image:42".
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if (split.length < 2) {
                    return null;
                }
                if ("image".equals(split[0])) {
                    mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                selection = MediaStore.MediaColumns._ID + "=?";
                selectionArgs = new String[]{split[1]};
            }
            path = queryDataColumn(context, mediaUri, selection, selectionArgs);
        }
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        return file.canRead() ? file : null;
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.e("UriPathUtils", "Cannot read the path of " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
