/*
 * points holds this view's own Point copies in view pixels, keyed 0 to 3. setPoints and getPoints
 * copy at both ends, so drags never change a caller's Points. getOrderedPoints keys a plain list
 * of corners, and isValidShape checks a keyed map. onDraw draws only a full set of four corners.
 * onTouchEvent picks the nearest corner on down and moves it in place on each move.
 */
package com.selretix.qliqsign.qsscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.opencv.core.Point;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The crop outline over the picture: four corners (0 top-left, 1 top-right, 2 bottom-left,
 * 3 bottom-right, in this view's pixels) joined by lines, each corner dragged by a round handle.
 */
public class PolygonView extends View {
    /**
     * Corners are mutated in place while dragged, which is why they are copied on the way in and
     * out.
     */
    private final Map<Integer, Point> points = new HashMap<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 12dp; the touch reach for grabbing a corner is twice this.
     */
    private final float handleRadius;
    /**
     * -1 means no corner is being dragged.
     */
    private int draggedCorner = -1;

    public PolygonView(Context context) {
        this(context, null);
    }

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleRadius = (float) Utils.dpToPx(context, 12);
        linePaint.setColor(Color.parseColor("#3f51b5"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth((float) Utils.dpToPx(context, 2));
        // The line colour with alpha 0x80, so the handles are about half see-through.
        handlePaint.setColor(Color.parseColor("#803f51b5"));
    }

    public void setPoints(Map<Integer, Point> pointFMap) {
        points.clear();
        for (Map.Entry<Integer, Point> entry : pointFMap.entrySet()) {
            points.put(entry.getKey(), entry.getValue().clone());
        }
        invalidate();
    }

    public Map<Integer, Point> getPoints() {
        Map<Integer, Point> copy = new HashMap<>();
        for (Map.Entry<Integer, Point> entry : points.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().clone());
        }
        return copy;
    }

    /**
     * Keys the points by their place around their centre: above it and left of it is 0, above
     * and right 1, below and left 2, below and right 3. Points sharing a place keep only the last.
     */
    public Map<Integer, Point> getOrderedPoints(List<Point> pointFs) {
        double centerX = 0;
        double centerY = 0;
        for (Point point : pointFs) {
            // Dividing each term by the size sums to the mean. An empty list leaves the centre at
            // 0,0 and returns an empty map.
            centerX += point.x / pointFs.size();
            centerY += point.y / pointFs.size();
        }
        Map<Integer, Point> orderedPoints = new HashMap<>();
        for (Point point : pointFs) {
            // Rows give 0 or 2 and columns 0 or 1. E.g. with centre (200,300), point (50,100) gets
            // 0 and point (350,500) gets 3. A skewed shape can put two points in one place,
            // leaving fewer than four keys, which isValidShape rejects.
            int key = (point.y < centerY ? 0 : 2) + (point.x < centerX ? 0 : 1);
            orderedPoints.put(key, point);
        }
        return orderedPoints;
    }

    /** Four corners that make a convex outline in the order 0, 1, 3, 2. */
    public boolean isValidShape(Map<Integer, Point> pointFMap) {
        if (pointFMap.size() != 4) {
            return false;
        }
        // The order 0, 1, 3, 2 walks top-left, top-right, bottom-right, bottom-left around the
        // edge.
        Point[] outline = {pointFMap.get(0), pointFMap.get(1), pointFMap.get(3), pointFMap.get(2)};
        for (int i = 0; i < 4; i++) {
            Point a = outline[i];
            Point b = outline[(i + 1) % 4];
            Point c = outline[(i + 2) % 4];
            // Cross product of edges a→b and b→c. With y pointing down, a clockwise turn is
            // positive, e.g. (0,0), (10,0), (10,10) gives 100. A zero or negative value marks a
            // straight, dented or crossed outline.
            if ((b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x) <= 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until all four corners are set.
        if (points.size() != 4) {
            return;
        }
        // Same walk as isValidShape, so the lines follow the edges rather than the diagonals.
        int[] outline = {0, 1, 3, 2};
        for (int i = 0; i < 4; i++) {
            Point from = points.get(outline[i]);
            Point to = points.get(outline[(i + 1) % 4]);
            canvas.drawLine((float) from.x, (float) from.y, (float) to.x, (float) to.y, linePaint);
        }
        // Handles are drawn after the lines, so they sit on top.
        for (Point point : points.values()) {
            canvas.drawCircle((float) point.x, (float) point.y, handleRadius, handlePaint);
        }
    }

    /** A touch near a corner drags it, kept inside the view. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamping keeps a dragged corner inside the view, e.g. x −15 becomes 0.
        float x = Math.max(0, Math.min(event.getX(), getWidth()));
        float y = Math.max(0, Math.min(event.getY(), getHeight()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedCorner = -1;
                // Only touches within twice the handle radius grab a corner, and where handles
                // overlap the nearest wins.
                double nearest = 2 * handleRadius;
                for (Map.Entry<Integer, Point> entry : points.entrySet()) {
                    double distance = Math.hypot(entry.getValue().x - x, entry.getValue().y - y);
                    if (distance < nearest) {
                        nearest = distance;
                        draggedCorner = entry.getKey();
                    }
                }
                // Returning false on a down outside any handle means this view receives none of
                // that gesture's later events.
                return draggedCorner >= 0;
            case MotionEvent.ACTION_MOVE:
                if (draggedCorner >= 0) {
                    // Writes x and y into the stored Point itself, so the map needs no new entry.
                    points.get(draggedCorner).set(new double[]{x, y});
                    invalidate();
                }
                return true;
            default:
                // Up, cancel and any other action end the drag.
                draggedCorner = -1;
                return true;
        }
    }
}
