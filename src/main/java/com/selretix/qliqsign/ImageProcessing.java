/*
 * The crop path runs through two methods. detectBestCorners finds a document outline on a scaled
 * copy and returns corners in that copy's coordinates. confirmedImage takes corners in view pixels
 * plus ratios back to the original's pixels and warps that region flat. Every Mat holds native
 * memory, so each method releases its Mats in finally blocks, on return and on exceptions alike.
 * Filter works on a whole bitmap independently of the other two.
 */
package com.selretix.qliqsign;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Document corner detection, perspective crop and the colour filter of the scan screens, on
 * OpenCV. OpenCVLoader.initDebug() must have succeeded first.
 */
public class ImageProcessing {

    /**
     * The corners of the largest four-sided outline in the bitmap, found on a copy scaled to
     * width x height and given in that copy's coordinates; null when there is none covering at
     * least a tenth of the picture.
     */
    public static List<Point> detectBestCorners(Bitmap bitmap, float width, float height) {
        Mat rgba = new Mat();
        Mat grey = new Mat();
        Mat edges = new Mat();
        // An empty kernel makes dilate use OpenCV's default 3x3 rectangle.
        Mat kernel = new Mat();
        Mat hierarchy = new Mat();
        List<MatOfPoint> contours = new ArrayList<>();
        try {
            Utils.bitmapToMat(bitmap, rgba);
            // Rounding could give 0 for a size under half a pixel, so each side is kept at least
            // 1.
            Imgproc.resize(rgba, rgba, new Size(Math.max(1, Math.round(width)), Math.max(1, Math.round(height))));
            Imgproc.cvtColor(rgba, grey, Imgproc.COLOR_RGBA2GRAY);
            // A 5x5 blur smooths out noise so Canny finds fewer tiny edges.
            Imgproc.GaussianBlur(grey, grey, new Size(5, 5), 0);
            // Gradients above 150 become edges; those between 50 and 150 count only when joined to
            // stronger ones.
            Imgproc.Canny(grey, edges, 50, 150);
            // Thickening the edges closes small gaps so a page border forms one closed contour.
            Imgproc.dilate(edges, edges, kernel);
            // RETR_LIST gives every contour without nesting; CHAIN_APPROX_SIMPLE keeps only the
            // ends of straight runs.
            Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
            // Largest first, so the first quadrilateral found is the largest one, and the loop can
            // stop at the first contour that is too small.
            contours.sort((a, b) -> Double.compare(Imgproc.contourArea(b), Imgproc.contourArea(a)));
            // total() is the pixel count of the scaled copy, e.g. 300x400 gives 120000 and a
            // minimum of 12000.
            double minArea = rgba.total() / 10.0;
            for (MatOfPoint contour : contours) {
                if (Imgproc.contourArea(contour) < minArea) {
                    // break rather than continue, since every later contour is smaller still.
                    break;
                }
                MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
                MatOfPoint2f approx = new MatOfPoint2f();
                try {
                    // The tolerance is 2% of the closed perimeter, e.g. 28px for a perimeter of
                    // 1400.
                    Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
                    // Only a convex outline with exactly four vertices passes. Its corners come in
                    // approxPolyDP's order, not keyed by place.
                    if (approx.total() == 4 && Imgproc.isContourConvex(new MatOfPoint(approx.toArray()))) {
                        // The points are copied out into a Java array, so they outlive approx,
                        // which the finally below releases.
                        return Arrays.asList(approx.toArray());
                    }
                } finally {
                    curve.release();
                    approx.release();
                }
            }
            return null;
        } finally {
            rgba.release();
            grey.release();
            edges.release();
            kernel.release();
            hierarchy.release();
            for (MatOfPoint contour : contours) {
                contour.release();
            }
        }
    }

    /**
     * The quadrilateral of points (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, in
     * view pixels, scaled to the original by xRatio and yRatio) straightened into a rectangle.
     */
    public static Bitmap confirmedImage(Bitmap original, Map<Integer, Point> points, float xRatio, float yRatio) {
        Point[] corners = new Point[4];
        for (int i = 0; i < 4; i++) {
            // points must hold keys 0 to 3. The ratios map view pixels to original pixels, e.g. x
            // 100 with xRatio 2.5 becomes 250.
            corners[i] = new Point(points.get(i).x * xRatio, points.get(i).y * yRatio);
        }
        // Taking the longer of each pair of opposite edges keeps the output from being squashed,
        // e.g. top 800 and bottom 760 give width 800.
        int width = (int) Math.max(distance(corners[0], corners[1]), distance(corners[2], corners[3]));
        int height = (int) Math.max(distance(corners[0], corners[2]), distance(corners[1], corners[3]));
        Mat source = new Mat();
        Mat result = new Mat();
        // The target corners follow the same 0, 1, 2, 3 order, so each source corner lands on the
        // matching corner of the rectangle.
        Mat transform = Imgproc.getPerspectiveTransform(
                new MatOfPoint2f(corners[0], corners[1], corners[2], corners[3]),
                new MatOfPoint2f(new Point(0, 0), new Point(width, 0), new Point(0, height), new Point(width, height)));
        try {
            Utils.bitmapToMat(original, source);
            Imgproc.warpPerspective(source, result, transform, new Size(width, height));
            // The bitmap has the same size as the warped Mat, as matToBitmap needs.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(result, bitmap);
            return bitmap;
        } finally {
            source.release();
            result.release();
            transform.release();
        }
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    public static class Filter {

        /** Brighter, stronger colours on a whiter page: contrast times 1.9, brightness -80. */
        public static Bitmap magicColorBitmap(Bitmap bitmap) {
            Mat rgba = new Mat();
            try {
                Utils.bitmapToMat(bitmap, rgba);
                // rtype -1 keeps the Mat type. Each channel becomes 1.9 × value − 80, saturated to
                // 0..255: 100 becomes 110, 200 becomes 255 and 40 becomes 0. Alpha 255 stays at
                // 255.
                rgba.convertTo(rgba, -1, 1.9, -80);
                Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(rgba, result);
                return result;
            } finally {
                rgba.release();
            }
        }
    }
}
