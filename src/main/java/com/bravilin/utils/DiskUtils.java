package com.bravilin.utils;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.bravilin.R;

import java.io.File;

/**
 * Free space checks for the storage that holds media files.
 */
public class DiskUtils {

    /**
     * Below this many bytes, media files can no longer be decrypted or written safely.
     */
    public static final long MIN_FREE_SPACE = 10L * 1024 * 1024;

    /**
     * Media goes to external storage when it is mounted and to the data partition otherwise.
     */
    public static boolean hasFreeSpace() {
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        return dir.getUsableSpace() >= MIN_FREE_SPACE;
    }

    /**
     * Tells the user that the storage is full. A null context, as from a detached fragment,
     * shows nothing.
     */
    public static void showStorageHint(Context context) {
        if (context != null) {
            Toast.makeText(context, R.string.no_storage, Toast.LENGTH_LONG).show();
        }
    }
}
