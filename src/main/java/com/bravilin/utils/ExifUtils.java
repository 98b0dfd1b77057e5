/*
 * Reads a photo's EXIF orientation tag, from a file path or from a content Uri opened through the
 * content resolver, and maps it to degrees of clockwise rotation.
 */
package com.bravilin.utils;

import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * The clockwise rotation in degrees (0, 90, 180 or 270) that a photo's EXIF orientation asks for.
 */
public class ExifUtils {

    public static int getExifOrientation(String path) throws IOException {
        return toDegrees(new ExifInterface(path));
    }

    public static int getExifOrientation(Context context, Uri uri) throws IOException {
        // A Uri with no scheme or with the file scheme names a plain file, so its path is read
        // directly.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return getExifOrientation(uri.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return toDegrees(new ExifInterface(in));
        } finally {
            in.close();
        }
    }

    private static int toDegrees(ExifInterface exif) {
        // A missing tag reads as normal, and flipped or transposed orientations also fall through
        // to 0.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
