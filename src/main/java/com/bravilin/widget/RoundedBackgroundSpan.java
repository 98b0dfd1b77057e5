/*
 * getSize and draw share one width rule. draw asks getSize for the width, so the pill fills
 * exactly the space reserved for it. draw borrows the caller's paint and puts its colour back
 * before returning.
 */
package com.bravilin.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws the spanned text, an unread count, as a badge: white text on a red pill that is at least
 * as wide as the line is high.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {

    private static final int BACKGROUND_COLOR = Color.RED;
    private static final int TEXT_COLOR = Color.WHITE;

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Padding on each side is a third of the text size, e.g. 10px for a 30px text size.
        float padding = paint.getTextSize() / 3;
        float height = paint.descent() - paint.ascent();
        // The max turns short counts into circles. With a line height of 36 and a "3" measuring
        // 15, the result is 15 + 20 = 35, below 36, so the width is 36.
        return Math.round(Math.max(height, paint.measureText(text, start, end) + 2 * padding));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // getSize never reads its font metrics argument, so null only skips filling them in.
        float width = getSize(paint, text, start, end, null);
        float textTop = y + paint.ascent();
        float textBottom = y + paint.descent();
        // A radius of half the text height gives the pill semicircular ends.
        float radius = (textBottom - textTop) / 2;
        // The paint is shared with the rest of the line's text, so its colour is saved here and
        // restored at the end.
        int color = paint.getColor();
        paint.setColor(BACKGROUND_COLOR);
        canvas.drawRoundRect(new RectF(x, textTop, x + width, textBottom), radius, radius, paint);
        paint.setColor(TEXT_COLOR);
        float textWidth = paint.measureText(text, start, end);
        // Centres the text in the pill, e.g. width 36 and text width 15 start the text 10.5px in.
        canvas.drawText(text, start, end, x + (width - textWidth) / 2, y, paint);
        paint.setColor(color);
    }
}
