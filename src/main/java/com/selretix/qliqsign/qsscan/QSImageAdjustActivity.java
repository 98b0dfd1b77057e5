/*
 * Lets the user place four crop corners over a picked photo, then crops the full-resolution photo
 * to that outline and saves it. Once the source frame is laid out, LoadImageTask does the loading
 * off the UI thread. It decodes and rotates the image from the "selectedImageUri" extra into the
 * shared field original, shows a copy scaled to the frame, and seeds polygonView with detected
 * corners or an inset rectangle. The confirm button runs ScanAsyncTask, which crops original with
 * those corners, saves the result and passes its URI to gotoFiltersView. A RESULT_OK reply with
 * data from a started activity is forwarded to this screen's caller.
 */
package com.selretix.qliqsign.qsscan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.selretix.qliqsign.ImageProcessing;
import com.selretix.qliqsign.R;
import com.bravilin.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Point;

public class QSImageAdjustActivity extends BaseActivity implements View.OnClickListener {
    private ImageView sourceImageView;
    private PolygonView polygonView;
    private ImageView cropBtn;
    private ImageView closeBtn;
    private ImageView confirmBtn;
    /**
     * Full-resolution, upright image. It is written on LoadImageTask's background thread and read
     * by ScanAsyncTask. It is recycled and cleared before a fallback reload, and stays null if
     * decoding failed.
     */
    private Bitmap original;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qsimage_adjust);

        // Corner detection and cropping call OpenCV-based ImageProcessing, so a failed native load
        // closes the screen.
        if (!OpenCVLoader.initDebug()) {
            Log.i("QSImageAdjust", "loading opencv error, exit");
            finish();
        }
        initProgressDialog();
        sourceImageView = findViewById(R.id.sourceImageView);
        closeBtn = findViewById(R.id.closeBtn);
        cropBtn = findViewById(R.id.cropBtn);
        confirmBtn = findViewById(R.id.confirmBtn);
        polygonView = findViewById(R.id.polygonView);
        closeBtn.setOnClickListener(this);
        cropBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        final View view = findViewById(R.id.sourceFrame);
        // Before layout the frame measures 0x0, so the image is sized only after the first layout
        // pass. Removing the listener inside the callback keeps the load from running again on
        // later layouts.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ViewTreeObserver observer = view.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    observer.removeOnGlobalLayoutListener(this);
                } else {
                    observer.removeGlobalOnLayoutListener(this);
                }
                // Load the image once the frame has its final size
                view.postDelayed(() -> {
                    // The frame size read here is the box the displayed bitmap is fitted into.
                    // fallback is false, so the first attempt uses the Activity-based decode path.
                    new LoadImageTask(view.getWidth(), view.getHeight(), false).execute();
                }, 300);
            }
        });
    }

    /**
     * Decodes, scales and analyses the image off the UI thread. width and height are the fit box,
     * and fallback chooses the ContentResolver decode path. pointFs holds the detected corners, or
     * stays null when detection found none or threw.
     */
    class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        int width;
        int height;
        Map<Integer, Point> pointFs;
        boolean fallback;

        LoadImageTask(int w, int h, boolean fb) {
            width = w;
            height = h;
            fallback = fb;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            original = getBitmap(fallback);
            if (original == null) {
                return null;
            }
            Bitmap scaledBitmap = null;
            try {
                // A failure while scaling leaves scaledBitmap null and brings up the retry dialog.
                // A failure only in getEdgePoints still returns the bitmap with pointFs null,
                // which onPostExecute replaces with the inset outline.
                scaledBitmap = scaledBitmap(original, width, height);
                if (scaledBitmap != null) {
                    pointFs = getEdgePoints(scaledBitmap);
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            return scaledBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The screen may have been closed during the load; its views are then left untouched.
            if (isFinishing()) {
                return;
            }
            if (bitmap != null) {
                sourceImageView.setImageBitmap(bitmap);
                if (pointFs == null) {
                    pointFs = getOutlinePoints(bitmap);
                }
                polygonView.setPoints(pointFs);
                polygonView.setVisibility(View.VISIBLE);
                // The polygon overlay gets the scaled bitmap's exact size and is centered, so its
                // corner coordinates are in the scaled bitmap's pixels.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        bitmap.getWidth(), bitmap.getHeight());
                layoutParams.gravity = Gravity.CENTER;
                polygonView.setLayoutParams(layoutParams);
            } else {
                // A null bitmap means decoding, rotation or scaling failed. Yes recycles any
                // original and retries with the ContentResolver path; No closes the screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(QSImageAdjustActivity.this);
                builder.setMessage("System is running out of memory which may affect the resolution of the image processing. Would you like to continue?")
                        .setPositiveButton(R.string.yes, (DialogInterface dialog, int which) ->
                        {
                            dialog.dismiss();
                            if (original != null) {
                                original.recycle();
                                original = null;
                            }
                            new LoadImageTask(width, height, true).execute();

                        }).setNegativeButton(R.string.no, (DialogInterface dialog, int which) ->
                        {
                            dialog.dismiss();
                            finish();
                        }).show();
            }
            UIUtils.hideProgress(progressDialog);
        }
    }

    /**
     * Decodes the intent's URI with one of two Utils paths and turns it upright from its EXIF
     * orientation. Any Throwable, such as running out of memory, yields null, which LoadImageTask
     * treats as a failed load.
     */
    private Bitmap getBitmap(boolean forcePickResolver) {
        Uri uri = getIntent().getParcelableExtra("selectedImageUri");
        try {
            Bitmap bitmap;
            if (forcePickResolver) {
                bitmap = Utils.getBitmap(getContentResolver(), uri);
            } else {
                bitmap = Utils.getBitmap(this, uri);
            }

            int angle = 0;
            try {
                // If the EXIF data can't be read, angle stays 0 and the image is used as decoded.
                // Only the three pure rotations are handled; mirrored orientations leave the image
                // unchanged.
                ExifInterface ei =
                        new ExifInterface(Utils.getRealPathFromURI(getContentResolver(), uri));
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                switch (orientation) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        angle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        angle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        angle = 270;
                        break;
                }
            } catch (Exception e1) {
            }
            if (angle > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                // For ORIENTATION_ROTATE_90, a 4000x3000 decode becomes 3000x4000. createBitmap
                // can return its input unchanged, so the source is recycled only when a different
                // bitmap came back.
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                if (rotated != bitmap) {
                    bitmap.recycle();
                }
                return rotated;
            } else {
                return bitmap;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Puts the polygon back on the inset outline of the displayed bitmap, and does nothing before
     * an image is shown. The cast holds because the image is set with setImageBitmap.
     */
    private void resetPoints() {
        if (sourceImageView == null || sourceImageView.getDrawable() == null) {
            return;
        }
        android.graphics.drawable.Drawable drawable = sourceImageView.getDrawable();
        Map<Integer, Point> pointFMap = getOutlinePoints(((BitmapDrawable) drawable).getBitmap());
        polygonView.setPoints(pointFMap);
    }

    /**
     * Null means detection found no corners, so the caller falls back to the outline. Otherwise
     * the corners are ordered and checked for shape.
     */
    private Map<Integer, Point> getEdgePoints(Bitmap tempBitmap) {
        List<Point> pointFs = getContourEdgePoints(tempBitmap);
        if (pointFs == null) {
            return null;
        }
        return orderedValidEdgePoints(tempBitmap, pointFs);
    }

    private List<Point> getContourEdgePoints(Bitmap tempBitmap) {
        // The bitmap's size goes through Utils.convertPxToDP and each detected corner comes back
        // through Utils.dpToPx. The corners are therefore returned in the same units as the
        // bitmap's width and height.
        List<Point> cornerPts = ImageProcessing.detectBestCorners(tempBitmap,
                Utils.convertPxToDP(this, tempBitmap.getWidth()),
                Utils.convertPxToDP(this, tempBitmap.getHeight()));
        if (cornerPts == null) {
            return null;
        }
        List<Point> pts = new ArrayList<>();
        for (Point pt : cornerPts) {
            Point pf = new Point(Utils.dpToPx(this, pt.x), Utils.dpToPx(this, pt.y));
            pts.add(pf);
        }
        return pts;
    }

    /**
     * Keys 0 to 3 are top-left, top-right, bottom-left and bottom-right, each inset by
     * outlinePadding truncated to whole pixels. For an 800x600 bitmap and a 20 px inset: (20,20),
     * (780,20), (20,580), (780,580).
     */
    private Map<Integer, Point> getOutlinePoints(Bitmap tempBitmap) {
        Map<Integer, Point> outlinePoints = new HashMap<>();
        int inset = (int) getResources().getDimension(R.dimen.outlinePadding);
        outlinePoints.put(0, new Point(inset, inset));
        outlinePoints.put(1, new Point(tempBitmap.getWidth() - inset, inset));
        outlinePoints.put(2, new Point(inset, tempBitmap.getHeight() - inset));
        outlinePoints.put(3, new Point(tempBitmap.getWidth() - inset, tempBitmap.getHeight() - inset));
        return outlinePoints;
    }

    private Map<Integer, Point> orderedValidEdgePoints(Bitmap tempBitmap, List<Point> pointFs) {
        Map<Integer, Point> pointFMap = polygonView.getOrderedPoints(pointFs);
        // A shape polygonView rejects is replaced by the four default outline corners.
        if (!polygonView.isValidShape(pointFMap)) {
            pointFMap = getOutlinePoints(tempBitmap);
        }
        return pointFMap;
    }

    private boolean isScanPointsValid(Map<Integer, Point> points) {
        // Only the number of corners is checked, not where they lie.
        return points.size() == 4;
    }

    /**
     * CENTER keeps the aspect ratio with one scale factor, the smaller of width/bitmapWidth and
     * height/bitmapHeight, and can enlarge small images. A 3000x4000 image in a 1080x1500 frame
     * scales by 0.36 to 1080x1440. A 500x400 image in a 1000x1000 frame scales by 2 to 1000x800.
     */
    private Bitmap scaledBitmap(Bitmap bitmap, int width, int height) {
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, width, height),
                Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    private Bitmap getScannedBitmap(Bitmap original, Map<Integer, Point> points) {
        // The ratios are the original's size over the image view's size. With original 3000 px
        // wide and the view 1080 px wide, xRatio is about 2.78, so a corner at x=540 lands near
        // x=1500.
        float xRatio = (float) original.getWidth() / sourceImageView.getWidth();
        float yRatio = (float) original.getHeight() / sourceImageView.getHeight();

        return ImageProcessing.confirmedImage(original, points, xRatio, yRatio);
    }

    @Override
    public void onClick(View v) {
        // Close cancels and the crop button resets the corners. Confirm needs four corners, then
        // starts the crop inside the askStoragePermission callback, which ignores the result value
        // it receives.
        if (v == closeBtn) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == cropBtn) {
            resetPoints();
        } else if (v == confirmBtn) {
            Map<Integer, Point> points = polygonView.getPoints();
            if (isScanPointsValid(points)) {
                askStoragePermission(this, result -> {
                    new ScanAsyncTask(points).execute();
                });
            } else {
                showErrorDialog();
            }
        }
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error)
                .setMessage(R.string.cantCrop)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK reply with data is passed on; any other reply leaves this screen open for
        // another adjustment.
        if (resultCode == RESULT_OK && data != null) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Crops original with the corners captured at click time. If cropping throws, the uncropped
     * original is saved instead.
     */
    private class ScanAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        private Map<Integer, Point> points;

        ScanAsyncTask(Map<Integer, Point> points) {
            this.points = points;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bm = null;
            try {
                bm = getScannedBitmap(original, points);
            } catch (Throwable tr) {
                tr.printStackTrace();
                bm = original;
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Saving runs on the UI thread, before the finishing check. A null URI means the save
            // failed, and the screen then closes with RESULT_CANCELED.
            Uri uri = Utils.saveBitmap(QSImageAdjustActivity.this, bitmap);
            if (isFinishing()) {
                return;
            }
            UIUtils.hideProgress(progressDialog);
            if (uri != null) {
                gotoFiltersView(uri);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }
}
