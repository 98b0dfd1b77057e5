/*
 * Drag state lives in the fields. onInterceptTouchEvent starts a drag on ACTION_DOWN over a grip
 * by taking a picture of the row into mDragBitmap. While that bitmap exists, onTouchEvent takes
 * every event, tracking the finger and scrolling. dispatchDraw paints the picture over the rows.
 * Up or cancel drops the picture, and only up reports a move.
 */
package com.bravilin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bravilin.R;

/**
 * A ListView whose rows can be dragged to a new place by their grip, the row's R.id.icon view,
 * while a DropListener is set. A picture of the dragged row follows the finger, the list scrolls
 * when the finger nears its top or bottom edge, and on release the listener gets the row's old
 * and new positions.
 */
public class SortableListView extends ListView {

    /**
     * from and to are adapter positions; the listener does the reordering itself and is called
     * only when they differ.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    private static final int SCROLL_STEP_DP = 16;
    private static final int SCROLL_DURATION_MS = 50;
    private static final int DRAG_ALPHA = 180;

    private DropListener mDropListener;
    private Bitmap mDragBitmap;
    private final Paint mDragPaint = new Paint();
    /**
     * Adapter position of the dragged row when the drag began.
     */
    private int mFromPosition;
    /**
     * Last valid adapter position under the finger; starts equal to mFromPosition.
     */
    private int mToPosition;
    /**
     * Finger y in this list's coordinates.
     */
    private int mDragY;
    /**
     * Distance from the row's top to the touch point, so the picture keeps the same spot under the
     * finger.
     */
    private int mDragOffset;

    public SortableListView(Context context) {
        super(context);
    }

    public SortableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SortableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mDropListener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                // Child views are indexed from the first visible row, e.g. position 12 with 10
                // first visible is child 2.
                View row = getChildAt(position - getFirstVisiblePosition());
                // The touch is shifted into row coordinates because isOnGrip measures the grip
                // inside the row.
                if (isOnGrip(row, x - row.getLeft(), y - row.getTop())) {
                    startDrag(row, position, y);
                    // Returning true takes the rest of the gesture away from the row, so it comes
                    // to onTouchEvent here.
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No drag in progress, so the list scrolls and clicks as usual.
        if (mDragBitmap == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDragY = (int) event.getY();
                int position = pointToPosition((int) event.getX(), mDragY);
                // Over a divider or below the last row the position is invalid, so the last valid
                // target is kept.
                if (position != INVALID_POSITION) {
                    mToPosition = position;
                }
                // 16dp in pixels, e.g. 32px at density 2, scrolled on each move event.
                int step = (int) (SCROLL_STEP_DP * getResources().getDisplayMetrics().density);
                // The top and bottom fifths scroll the list, e.g. with a height of 1000, y below
                // 200 scrolls up and y above 800 scrolls down.
                if (mDragY < getHeight() / 5) {
                    smoothScrollBy(-step, SCROLL_DURATION_MS);
                } else if (mDragY > getHeight() * 4 / 5) {
                    smoothScrollBy(step, SCROLL_DURATION_MS);
                }
                // Redraws so dispatchDraw moves the picture to the new mDragY.
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                // A cancel ends the drag without reporting a move.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && mToPosition != mFromPosition) {
                    mDropListener.drop(mFromPosition, mToPosition);
                }
                break;
            default:
                break;
        }
        // Every event is consumed during a drag, so the list itself never scrolls or clicks
        // meanwhile.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            // Drawn after the rows so it sits on top. DRAG_ALPHA, 180 of 255, lets the rows show
            // through.
            canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffset, mDragPaint);
        }
    }

    private static boolean isOnGrip(View row, int x, int y) {
        View grip = row.findViewById(R.id.icon);
        if (grip == null || grip.getVisibility() != VISIBLE || !(row instanceof ViewGroup)) {
            return false;
        }
        // The rect starts in the grip's own coordinates and is mapped into the row's. That mapping
        // needs a ViewGroup, hence the instanceof check above.
        Rect bounds = new Rect(0, 0, grip.getWidth(), grip.getHeight());
        ((ViewGroup) row).offsetDescendantRectToMyCoords(grip, bounds);
        return bounds.contains(x, y);
    }

    private void startDrag(View row, int position, int y) {
        // The bitmap is row-sized, and row.draw paints the row as it looks now.
        mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mDragBitmap));
        mDragPaint.setAlpha(DRAG_ALPHA);
        mFromPosition = position;
        mToPosition = position;
        mDragY = y;
        // E.g. a touch at 430 on a row whose top is 400 gives an offset of 30.
        mDragOffset = y - row.getTop();
        invalidate();
    }

    private void stopDrag() {
        // Frees the pixel memory. The null ends drag mode for both onTouchEvent and dispatchDraw.
        mDragBitmap.recycle();
        mDragBitmap = null;
        invalidate();
    }
}
