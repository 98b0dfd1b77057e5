/*
 * Holds an attachment's metadata, local file paths, transfer status and progress, and turns its
 * base64 thumbnail into a rounded bitmap. The bitmap is cached behind a WeakReference, so it can
 * be reclaimed and rebuilt on demand, and getChatMessage looks up the owning message by
 * messageUuid.
 */
package com.bravilin.models.qliqconnect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;

import java.lang.ref.WeakReference;

public class ChatMessageAttachment {


    // upload/download status
    public static final int TO_BE_UPLOADED = 1;
    public static final int UPLOADING = 2;
    public static final int UPLOAD_FAILED = 3;
    public static final int UPLOADED = 4;
    public static final int TO_BE_DOWNLOADED = 5;
    public static final int DOWNLOADING = 6;
    public static final int DOWNLOAD_FAILED = 7;
    public static final int DOWNLOADED = 8;

    /**
     * The garbage collector may clear this at any time, and the getters then rebuild the bitmap
     * from thumbnail. Both instance getters share it, so a cached bitmap is returned whatever
     * width is asked for.
     */
    private WeakReference<Bitmap> thumbnailBitmap;

    // data
    public long id;
    public String originalPath;
    public String decryptedPath;
    public String encryptedPath;
    public String url;
    public String key;
    public String fileName;
    public String mime;
    public String checksum;
    public String messageUuid; // chat message uuid this attachment belongs to
    public int encryptionMethod;
    public long size;
    public int status;
    public int progress;
    public String thumbnail; // base64 encoded thumbnail image
    public MediaFile mediaFile;

    public Bitmap getThumbnailBitmap()
    {
        Bitmap bitmap = null;
        if (null != thumbnailBitmap) {
            bitmap = thumbnailBitmap.get();
        }

        // Decodes when nothing is cached or the cached bitmap was collected; an empty thumbnail
        // returns null without touching the cache.
        if (null == bitmap) {
            if (!TextUtils.isEmpty(thumbnail)) {

                bitmap = getThumbnailBitmap(thumbnail);
                thumbnailBitmap = new WeakReference<Bitmap>(bitmap);
            }
        }
        return bitmap;
    }

    public Bitmap getThumbnailBitmap(float bitmapWidthInDp)
    {
        Bitmap bitmap = null;
        if (null != thumbnailBitmap) {
            bitmap = thumbnailBitmap.get();
        }

        if (null == bitmap) {
            if (!TextUtils.isEmpty(thumbnail)) {
                bitmap = getThumbnailBitmap(thumbnail, bitmapWidthInDp);

                // Caching a null result leaves get() returning null, so the next call tries to
                // decode again.
                thumbnailBitmap = new WeakReference<Bitmap>(bitmap);

                if (null == bitmap) {
                    Log.e(ChatMessageAttachment.class.getSimpleName(), "Cannot decode bitmap thumbnail for id: " + id);
                }
            }
        }
        return bitmap;
    }

    public static Bitmap getThumbnailBitmap(String base64imageString)
    {
        // Base64.decode throws IllegalArgumentException on malformed input, and
        // BitmapFactory.decodeByteArray returns null for bytes that are not an image.
        byte[] imageBytes = Base64.decode(base64imageString, Base64.DEFAULT);

        // decode to bitmap and return
        return MediaUtils.getRoundedCornerBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
    }

    public static Bitmap getThumbnailBitmap(String base64imageString, float bitmapWidthInDp)
    {
        byte[] imageBytes = Base64.decode(base64imageString, Base64.DEFAULT);

        // decode to bitmap and return
        return MediaUtils.getRoundedCornerBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), bitmapWidthInDp);
    }

    public ChatMessage getChatMessage()
    {
        // Queries the database on every call; the result is not kept on this object.
        return ChatMessageDAO.getMessageWithUuid(messageUuid);
    }

}
