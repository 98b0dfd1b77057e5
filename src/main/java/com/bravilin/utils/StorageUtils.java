package com.bravilin.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties kept in a hidden file on the shared storage, outside the app's own folders, so that
 * they outlive a reinstall (the device id, the device lock).
 */
public class StorageUtils {
    private static final String TAG = StorageUtils.class.getSimpleName();

    /**
     * The stored value, or null when there is none or the storage cannot be read.
     */
    public static String readPropertyFromStorage(Context context, String key) {
        return load(context).getProperty(key);
    }

    public static synchronized void savePropertyOnStorage(Context context, String key, String value) {
        Properties properties = load(context);
        properties.setProperty(key, value);
        try {
            OutputStream out = new FileOutputStream(getFile(context));
            try {
                properties.store(out, null);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot save " + key, e);
        }
    }

    private static synchronized Properties load(Context context) {
        Properties properties = new Properties();
        File file = getFile(context);
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot read " + file, e);
            }
        }
        return properties;
    }

    private static File getFile(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "." + context.getPackageName() + ".properties");
    }
}
