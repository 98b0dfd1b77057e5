package com.bravilin.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of avatar bitmaps by key, sized in kilobytes.
 */
public class AvatarCache extends LruCache<String, Bitmap> {

    public AvatarCache(int maxSizeKilobytes) {
        super(maxSizeKilobytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }
}
