/*
 * Draws a list of strings as a vertical wheel and turns finger drags into a change of the selected
 * index. selectedPosition is the state everything shares: onDraw places each item by its distance
 * from it, and touch moves only shift the drawing through dragOffset. The release commits the drag
 * as a whole number of rows through setSelectedPosition, which clamps it. Subclasses supply the
 * items with setItems and receive the user's changes through onItemSelected.
 */
package com.selretix.qliqsign.qsscan.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items with the selected one in the middle. Dragging turns it; on
 * release it stops on the nearest item and, if that changed, reports it. Setting the selection
 * from code reports nothing.
 */
abstract class WheelPicker extends View {
    private final List<String> items = new ArrayList<>();
    private int selectedPosition;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Row height in pixels: 36 dp, which is 72 px at a density of 2. Both the item spacing in
     * onDraw and the row count of a drag depend on it.
     */
    private final float itemHeight;
    private float downY;
    /**
     * Pixels the finger has moved upward since ACTION_DOWN. It shifts the drawing only while the
     * finger is down and is reset to 0 on release.
     */
    private float dragOffset;

    WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Replaces the items, keeping the selected position within them. */
    void setItems(List<String> newItems) {
        items.clear();
        items.addAll(newItems);
        // Re-applies the clamp to the old index against the new size, because the new list may be
        // shorter than the old one.
        setSelectedPosition(selectedPosition);
    }

    int getSelectedPosition() {
        return selectedPosition;
    }

    void setSelectedPosition(int position) {
        // Clamps the position into 0..size-1. With 31 items, 40 gives 30 and -3 gives 0. With no
        // items, min gives -1 and max then gives 0.
        selectedPosition = Math.max(0, Math.min(position, items.size() - 1));
        invalidate();
    }

    abstract void onItemSelected(int position, String text);

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, middle - itemHeight / 2, getWidth(), middle - itemHeight / 2, paint);
        canvas.drawLine(0, middle + itemHeight / 2, getWidth(), middle + itemHeight / 2, paint);
        // Centres the text on the middle line. Ascent is negative, so subtracting half of ascent
        // plus descent lowers the baseline: with ascent -20 and descent 5, the baseline is middle
        // + 7.5.
        float baseline = middle - (paint.ascent() + paint.descent()) / 2;
        for (int i = 0; i < items.size(); i++) {
            // Each item sits a whole number of rows from the selected one and moves against the
            // drag. With 36 px rows, a 36 px upward drag shows the next item where the selected
            // one was.
            float y = baseline + (i - selectedPosition) * itemHeight - dragOffset;
            // Only items within one row of the visible area are drawn, so a list of 201 years
            // paints just a few rows.
            if (y > -itemHeight && y < getHeight() + itemHeight) {
                paint.setColor(i == selectedPosition ? Color.BLACK : Color.GRAY);
                canvas.drawText(items.get(i), getWidth() / 2f, y, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                dragOffset = downY - event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int oldPosition = selectedPosition;
                // Rounds the whole drag to rows. With 72 px rows, a 100 px upward drag gives
                // round(1.39) = 1 and selects the next item, while 30 px rounds to 0 and keeps the
                // same one. A downward drag gives a negative count.
                setSelectedPosition(selectedPosition + Math.round((downY - event.getY()) / itemHeight));
                dragOffset = 0;
                // Only a changed position is reported. A tap, or a drag past an end that clamps
                // back to the same item, reports nothing.
                if (selectedPosition != oldPosition) {
                    onItemSelected(selectedPosition, items.get(selectedPosition));
                }
                break;
        }
        // Claiming every event, ACTION_DOWN included, keeps the later MOVE and UP events coming to
        // this view.
        return true;
    }
}
