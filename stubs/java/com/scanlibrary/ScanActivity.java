package com.scanlibrary;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Stand-in for the scan library's ScanActivity (com.scanlibrary), whose image filters are native
 * code for Android. Only the black-and-white document filter is used, and it is computed here with
 * OpenCV (org.openpnp:opencv): grey, then an adaptive threshold, so text stays black on white under
 * uneven light. OpenCVLoader.initDebug() must have run first.
 */
public class ScanActivity {

    private static final ScanActivity sInstance = new ScanActivity();

    public static ScanActivity getInstance() {
        return sInstance;
    }

    /** Returns a new ARGB_8888 bitmap holding the black-and-white version of bitmap. */
    public Bitmap getBWBitmap(Bitmap bitmap) {
        Mat rgba = new Mat();
        Mat grey = new Mat();
        Mat bw = new Mat();
        try {
            Utils.bitmapToMat(bitmap, rgba);
            Imgproc.cvtColor(rgba, grey, Imgproc.COLOR_RGBA2GRAY);
            Imgproc.adaptiveThreshold(grey, bw, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 15, 15);
            Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(bw, result);
            return result;
        } finally {
            rgba.release();
            grey.release();
            bw.release();
        }
    }
}
