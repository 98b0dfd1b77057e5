/*
 * Wraps one drawable as a single layer whose look follows its view's state: darkened by a color
 * filter when enabled and pressed, faded to alpha 100 when disabled, and unchanged otherwise.
 * onStateChange applies the choice on each state update, which the framework sends because
 * isStateful returns true.
 */
package com.bravilin.widget;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class AutoBackgroundDrawable extends LayerDrawable {
    private final ColorFilter mFilterPressed;
    public AutoBackgroundDrawable(Drawable drawable) {
        super(new Drawable[] { drawable });
        // Multiplies each color channel by 0xCC/0xFF and adds 1 to blue, so white 255,255,255
        // becomes 204,204,205.
        mFilterPressed = new LightingColorFilter(0xFFCCCCCC, 0x000001);
    }


    @Override
    protected boolean onStateChange(int[] states)
    {
        boolean stateEnabled = false;
        boolean statePressed = false;

        for (int state : states) {
            if (state == android.R.attr.state_enabled)
                stateEnabled = true;
            else if (state == android.R.attr.state_pressed) {
                statePressed = true;
            }
        }

        mutate();
        if (stateEnabled && statePressed) {
            setColorFilter(mFilterPressed);
            setAlpha(255);
        } else if (stateEnabled == false) {
            setColorFilter(null);
            setAlpha(100);
        } else {
            setColorFilter(null);
            setAlpha(255);
        }

        invalidateSelf();

        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
