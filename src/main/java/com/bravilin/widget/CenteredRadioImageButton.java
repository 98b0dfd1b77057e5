/*
 * A radio button that can show one drawable on its right side and can be locked so that toggling
 * does nothing. Loading and showing the image are separate steps: setRightImage, or the
 * constructor with imgRight true, only stores the drawable, and setImageSpinner must be called
 * afterwards to attach it, or to clear all compound drawables while none is stored.
 */
package com.bravilin.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import androidx.core.content.ContextCompat;

import com.bravilin.R;

public class CenteredRadioImageButton extends RadioButton {
    Drawable image = null;
    boolean mDisableToggle;
    public CenteredRadioImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteredRadioImageButton(Context context, AttributeSet attrs, boolean imgRight) {
        super(context, attrs);
        if(imgRight){
            setRightImage();
        }
    }

    public void setRightImage() {
        image = ContextCompat.getDrawable(getContext(), R.drawable.contacts_row_down);
    }

    public void setImageSpinner() {
        if (image != null) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, image, null);

        } else {
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    @Override
    public void toggle() {
        // While locked, the checked state is left unchanged.
        if(!mDisableToggle){
            super.toggle();
        }
    }

    public boolean isDisableToggle() {
        return mDisableToggle;
    }

    public void setDisableToggle(boolean mDisableToggle) {
        this.mDisableToggle = mDisableToggle;
    }

}
