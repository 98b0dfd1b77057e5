package com.selretix.qliqsign.qsscan;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * A new empty JPEG file in the app's pictures folder, named by the time, or null when it can't
     * be made. The folder is one FileProvider shares, so a camera app may write into it.
     */
    public static File createImageFile(Context context) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            return File.createTempFile("QS_" + timeStamp + "_", ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The file path behind a file:// Uri, or the one the media store gives for a content:// Uri;
     * the Uri's own path when the store has none.
     */
    public static String getRealPathFromURI(ContentResolver contentResolver, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = contentResolver.query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (index >= 0 && cursor.getString(index) != null) {
                        return cursor.getString(index);
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return uri.getPath();
    }

    /** The screen size in pixels. */
    public static Point getSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** Writes the bitmap as a JPEG into a new file and returns its Uri, or null on failure. */
    public static Uri saveBitmap(Context context, Bitmap bitmap) {
        File file = createImageFile(context);
        if (file == null || bitmap == null) {
            return null;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                file.delete();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return null;
        }
        return Uri.fromFile(file);
    }

    /** A grey copy of the bitmap. */
    public static Bitmap toGrayscale(Bitmap original) {
        Bitmap grey = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        new Canvas(grey).drawBitmap(original, 0, 0, paint);
        return grey;
    }

    /** The image at uri at full size. */
    public static Bitmap getBitmap(Context context, Uri uri) throws IOException {
        return decode(context.getContentResolver(), uri, 1);
    }

    /** The image at uri at half its width and height, for when memory is short. */
    public static Bitmap getBitmap(ContentResolver contentResolver, Uri uri) throws IOException {
        return decode(contentResolver, uri, 2);
    }

    private static Bitmap decode(ContentResolver contentResolver, Uri uri, int sampleSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try (InputStream in = contentResolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    public static float convertPxToDP(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static double dpToPx(Context context, double dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Clipping to a path needs a software layer before Android 4.3. */
    public static boolean isNeededLayerTypeSoftware() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
