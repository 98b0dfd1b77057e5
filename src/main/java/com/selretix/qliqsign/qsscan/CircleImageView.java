/*
 * Image view that lays itself out as a square and is clipped to a circle. onMeasure makes the
 * height equal the measured width, and onDraw clips the canvas to a circle before the image is
 * drawn.
 */
package com.selretix.qliqsign.qsscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class CircleImageView extends ImageView
{
    private Path clipPath;

    public CircleImageView(Context context)
    {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleRes)
    {
        super(context, attrs, defStyleRes);
        init();
    }
    
    private void init()
    {
        // The clipping in onDraw then renders on a software layer when the helper asks for it.
        if (Utils.isNeededLayerTypeSoftware())
        {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        clipPath = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        clipPath.reset();
        // Width 100 gives a centre of 49.5 and a radius of 50; the width serves for both axes
        // because onMeasure keeps the view square.
        clipPath.addCircle((getWidth() - 1) / 2f, (getWidth() - 1) / 2f, getWidth() / 2f, Path.Direction.CCW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
