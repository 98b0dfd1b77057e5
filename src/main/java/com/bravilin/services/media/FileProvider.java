/*
 * Two-level thumbnail cache keyed by URL: an in-memory LruCache backed by PNG files in the app's
 * external media cache directory. Files are named by a hash of the sanitized URL from
 * getLocalFilename. The directory is resolved lazily by getExternalCacheDir, which calls init on
 * first use. getThumbnail checks memory, then disk, and promotes disk hits into memory;
 * setThumbnail writes the disk copy once and caches the image in memory. A storage-mounted check
 * and a plain file-copy helper sit alongside.
 */
package com.bravilin.services.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileProvider {

    private static final String TAG = "FileProvider";

    private static LruCache<String, Bitmap> mMemoryCache = new LruCache<>(20L);

    private static File mExternalStorageCacheDir;


    public static Bitmap getThumbnail(Context context, String url) {
        Bitmap bitmap = mMemoryCache.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        // A memory miss falls back to the disk copy; a missing or undecodable file yields null.
        File cachedFile = new File(getExternalCacheDir(context), getLocalFilename(url));
        if (!cachedFile.exists()) {
            return null;
        }

        bitmap = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
        if (bitmap != null) {
            mMemoryCache.put(url, bitmap);
        }

        return bitmap;

    }

    public static void clearCache() {
        mMemoryCache.clear();
    }

    public static void setThumbnail(Context context, String url, Bitmap image) {
        String localFilename = getLocalFilename(url);
        String cacheDirName = getExternalCacheDir(context);
        File file = new File(cacheDirName, localFilename);
        // An existing disk copy wins: nothing is rewritten, and the memory cache is not updated by
        // this call. The memory entry is added only after the PNG bytes have been written.
        if (file.exists()) {
            return;
        }

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(file);
            fos.write(bitmapToBytes(image));
            fos.close();

            mMemoryCache.put(url, image);

        } catch (IOException e) {
            e.printStackTrace();
            String format = String.format("setThumbnail: Failed to save photo to file because of %s", e.getMessage());
            Log.e(TAG, format);

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    private static byte[] bitmapToBytes(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A null image produces an empty array, so setThumbnail writes a zero-byte file, which
        // later decodes to null.
        if (image != null) {
            image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        }

        return baos.toByteArray();
    }

    public static void init(Context context) {
        mExternalStorageCacheDir = MediaUtils.getExternalMediaCacheDir(context);
        // mkdir creates only the last directory level.
        if (!mExternalStorageCacheDir.exists()) {
            mExternalStorageCacheDir.mkdir();
        }

    }

    public synchronized static String getExternalCacheDir(Context context) {
        if (mExternalStorageCacheDir == null) {
            init(context);
        }
        return mExternalStorageCacheDir.getAbsolutePath();
    }

    public static String getLocalFilename(String uri) {
        String filename = uri.replaceAll(":", "");
        filename = filename.replace("/", "");
        filename = filename.replace("?", "_");
        return hashCode(filename);

    }

    private static String hashCode(String key) {
        char c[] = key.toCharArray();
        int h = 0;
        // Uses the same 31-multiplier polynomial as String.hashCode, with int overflow, so the
        // name may be negative. For example, "ab" gives 31*97+98 = 3105.
        for (int i = 0, length = c.length; i < length; i++) {
            h = 31 * h + c[i];
        }
        return "" + h;
    }

    public static boolean hasStorage() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * The source must exist, be a regular file and be readable; otherwise an IOException names it.
     * The destination is created or truncated and filled in 4 KB chunks, and both streams are
     * closed with close errors ignored.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!sourceFile.exists()) {
            throw new IOException("FileCopy: " + "no such source file: " + sourceFile.getName());
        }
        if (!sourceFile.isFile()) {
            throw new IOException("FileCopy: " + "can't copy directory: " + sourceFile.getName());
        }
        if (!sourceFile.canRead()) {
            throw new IOException("FileCopy: " + "source file is unreadable: " + sourceFile.getName());
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(destFile);

            byte buf[] = new byte[4096];
            int i = 0;
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignore) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
