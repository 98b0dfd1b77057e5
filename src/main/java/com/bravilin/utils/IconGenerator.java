/*
 * Builds the badge bitmap from two paints and a padding that the constructor sets up once from the
 * screen density. Each makeIcon call measures the text, sizes a bitmap, draws the pill and then
 * draws the text centred on it.
 */
package com.bravilin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Draws the unread badge shown beside a conversation name: white text on a red pill.
 */
public class IconGenerator {

    private static final float TEXT_SIZE_SP = 12f;
    private static final float PADDING_DP = 4f;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mPadding;

    public IconGenerator(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        mTextPaint.setColor(Color.WHITE);
        // The text is scaled by scaledDensity so that it follows the user's font size, while the
        // padding uses density only.
        mTextPaint.setTextSize(TEXT_SIZE_SP * scaledDensity);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mBackgroundPaint.setColor(Color.RED);
        mPadding = PADDING_DP * density;
    }

    /**
     * The badge is at least as wide as it is high, so one digit gives a circle.
     */
    public Bitmap makeIcon(String text) {
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        int height = (int) Math.ceil(textHeight + 2 * mPadding);
        // For example, a text height of 16 px and a padding of 8 px give a height of 32; a text 10
        // px wide gives a width of max(32, 26) = 32, which draws a circle.
        int width = Math.max(height, (int) Math.ceil(mTextPaint.measureText(text) + 2 * mPadding));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float radius = height / 2f;
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, mBackgroundPaint);
        // The baseline sits at mPadding minus ascent, and ascent is negative, so the glyphs start
        // just below the top padding.
        canvas.drawText(text, width / 2f, mPadding - metrics.ascent, mTextPaint);
        return bitmap;
    }
}
