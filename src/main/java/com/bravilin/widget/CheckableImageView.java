package com.bravilin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * Image view with a checked state; while checked, its drawables see state_checked.
 */
public class CheckableImageView extends ImageView implements Checkable {
    private static final int[] CheckedStateSet = {
            android.R.attr.state_checked
    };

    private boolean mChecked = false;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private OnCheckedChangeListener mOnCheckedChangeWidgetListener;

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable so presses reach performClick(), which does the toggling.
        setClickable(true);
    }

    public CheckableImageView(Context context) {
        super(context);
        setClickable(true);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // Setting the current value again does nothing and calls no listener.
        if (checked != mChecked) {
            mChecked = checked;
            // The drawable state is refreshed before the listeners run, so they see the new look.
            refreshDrawableState();

            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
            }

            // The widget listener is always called after the public one.
            if (mOnCheckedChangeWidgetListener != null) {
                mOnCheckedChangeWidgetListener.onCheckedChanged(this, mChecked);
            }
        }
    }

    /**
     * Only moves from unchecked to checked. A checked view stays checked when clicked, so
     * unchecking must go through setChecked(false).
     */
    public void toggle() {
        if (!isChecked())
            setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved, because mergeDrawableStates needs room in the array for
        // state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
            mergeDrawableStates(drawableState, CheckedStateSet);

        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // invalidate to enforce redrawing
        invalidate();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeWidgetListener = listener;
    }

    @Override
    public boolean performClick() {
        // Toggles before super.performClick(), so a click listener already sees the new checked
        // state.
        toggle();
        final boolean handled = super.performClick();
        if (!handled) {
            // View only makes a sound effect if the onClickListener was
            // called, so we'll need to make one here instead.
            playSoundEffect(SoundEffectConstants.CLICK);
        }
        return handled;
    }

    //------------------------------------------------------------------
    // OnCheckedChangeListener
    //------------------------------------------------------------------

    /**
     * Interface definition for a callback to be invoked when the checked state
     * of the view changed.
     */
    public interface OnCheckedChangeListener {
        /**
         * Called when the checked state of the view has changed.
         *
         * @param v         The view whose state has changed.
         * @param isChecked The new checked state of v.
         */
        void onCheckedChanged(CheckableImageView v, boolean isChecked);
    }
}
