/*
 * Wraps one drawable as a single layer that drops to alpha 70 while its view is both enabled and
 * pressed, and returns to full alpha 255 otherwise. isStateful returns true, so the framework
 * hands each new state set to onStateChange.
 */
package com.bravilin.widget;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class AlphaDrawable extends LayerDrawable {
    public AlphaDrawable(Drawable drawable) {
        super(new Drawable[] { drawable });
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

        // mutate gives this drawable its own state, so the alpha change does not carry over to
        // other drawables loaded from the same resource.
        mutate();
        if (stateEnabled && statePressed) {
            setAlpha(70);
        } else {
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
