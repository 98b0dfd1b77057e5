/*
 * Draws one filled circle with an outline, centred in the view, with colours, stroke width and
 * radius taken from constructor arguments or XML attributes. Each constructor sets the fields
 * first and then calls init, which builds both paints from them, so the fields must be set before
 * init runs. Only the fill colour can be changed afterwards.
 */
package com.selretix.qliqsign.qsscan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selretix.qliqsign.R;

@SuppressWarnings("unused")
public class CircleView extends View {

    /**
     * Defaults in pixels, used when no argument or attribute gives a value.
     */
    private int circleRadius = 50;

    private int strokeColor = Color.BLACK;
    private Paint strokePaint;
    private int strokeWidth = 5;

    private int fillColor = Color.BLACK;
    private Paint fillPaint;

    public CircleView(Context context) {
        super(context);
        init();
    }

    public CircleView(Context context, int strokeColor, int strokeWidth, int fillColor, int circleRadius) {
        super(context);

        this.strokeColor     = strokeColor;
        this.strokeWidth     = strokeWidth;
        this.fillColor       = fillColor;
        this.circleRadius    = circleRadius;

        init();
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a=context.obtainStyledAttributes(
                attrs,
                R.styleable.CircleView,
                defStyle, 0);

        // Missing attributes fall back to the field defaults; dimensions are converted to whole
        // pixels.
        strokeColor     = a.getColor(R.styleable.CircleView_strokeColor,    strokeColor);
        strokeWidth     = a.getDimensionPixelSize(R.styleable.CircleView_strokeWidth,   strokeWidth);
        fillColor       = a.getColor(R.styleable.CircleView_fillColor,      fillColor);
        circleRadius    = a.getDimensionPixelSize(R.styleable.CircleView_circleRadius,  circleRadius);
        a.recycle();

        init();
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);

        setSaveEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width   = getWidth();
        int height  = getHeight();

        int centerX = width / 2;
        int centerY = height / 2;

        // The radius does not scale with the view size. Fill is drawn first and the stroke over
        // it, so the outline stays visible; the stroke is centred on the radius, half inside and
        // half outside.
        canvas.drawCircle(centerX, centerY, circleRadius, fillPaint);
        canvas.drawCircle(centerX, centerY, circleRadius, strokePaint);
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        // The paint must be updated as well, since onDraw reads only the paints; invalidate then
        // schedules a redraw.
        fillPaint.setColor(fillColor);
        invalidate();
    }
}
