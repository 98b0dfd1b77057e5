package com.bravilin.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;

import java.io.File;

/**
 * Small helpers of the chat screens: sizes, attachment paths and removal of temporary media.
 */
public class Helper {
    private static final String TAG = Helper.class.getSimpleName();

    public static int convertDpToPixel(float dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The qliq id of the signed-in user, who sends the messages written here.
     */
    public static String getUsername(Context context) {
        return SecurityUtils.getLoggedUserId(context);
    }

    /**
     * The local path behind the Uri, or null when it has none.
     */
    public static String uriToPath(Context context, Uri uri) {
        File file = UriPathUtils.getFile(context, uri);
        return file != null ? file.getAbsolutePath() : null;
    }

    /**
     * Deletes a temporary attachment the app owns: a content Uri through its provider (which also
     * drops a media store row), a path or file Uri as a file. A photo the camera also put into
     * the gallery since dateTaken goes too.
     */
    public static void deleteUri(Context context, Uri uri, long dateTaken) {
        try {
            if ("content".equals(uri.getScheme())) {
                context.getContentResolver().delete(uri, null, null);
            } else if (!new File(uri.getPath()).delete()) {
                Log.w(TAG, "Cannot delete " + uri.getPath());
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot delete " + uri, e);
        }
        deleteLastPhoto(context, dateTaken);
    }

    /**
     * Deletes the newest gallery photo taken at or after dateTaken (ms); 0 means no photo was
     * taken and deletes nothing.
     */
    public static void deleteLastPhoto(Context context, long dateTaken) {
        if (dateTaken <= 0) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATE_TAKEN + " >= ?", new String[]{String.valueOf(dateTaken)},
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + " = ?", new String[]{String.valueOf(cursor.getLong(0))});
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot delete the last photo", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The media store id of the video at path, or -1 when it is not in the media store.
     */
    public static long getVideoIdByPath(Context context, String path) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media._ID},
                    MediaStore.Video.Media.DATA + " = ?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot find the video " + path, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }
}
