/*
 * Collects a four-digit PIN from an on-screen keypad and hands it to the host activity. Each key's
 * view tag supplies its digit, with "-1" marking delete; digits build up in mPin, and four
 * indicator images show how many have been entered. When the fourth digit arrives, mValidating
 * freezes input and the PIN is delivered 200 ms later. The host can call clearDigits to restart
 * entry, or runWrongAnimation to shake the indicators and be told when the shake ends.
 */
package com.bravilin.ui.common.login.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bravilin.R;
import com.bravilin.utils.Log;
import com.bravilin.widget.AlphaDrawable;

public class PinFragment extends Fragment {
    private static final String TAG = PinFragment.class.getSimpleName();

    /**
     * Digits entered so far, from zero to four characters; the click listener never lets it grow
     * past four.
     */
    private String mPin = "";
    /**
     * True from the fourth digit until handleEnteredPin runs; while it is set, key presses are
     * ignored.
     */
    private boolean mValidating = false;


    public PinFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pinView = inflater.inflate(R.layout.pin_fragment, container, false);
        initPinUi( pinView, pinDigitClickListener );
        // Draws the indicators from mPin, which is kept when a new view is created for the same
        // instance.
        updatePinUi( pinView, mPin );

        return pinView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reset so that a newly created view starts with no digits and accepts key presses.
        mValidating = false;
        clearDigits();
    }

    /**
     * Checks the first n indicators, where n is the PIN length; null or empty clears all four, and
     * more than four fills all four. For example, "12" checks indicators 1 and 2 and leaves 3 and
     * 4 normal.
     */
    private void updatePinUi(View pinView, String pin) {
        //check if clear pin digits
        int n = 0;
        if (!TextUtils.isEmpty( pin )) {
            n = pin.length();
        }
        ((ImageView)pinView.findViewById( R.id.pin_digit1)).setImageResource( ( n >= 1 ) ? R.drawable.pin_item_checked : R.drawable.pin_item_normal);
        ((ImageView)pinView.findViewById( R.id.pin_digit2)).setImageResource( ( n >= 2 ) ? R.drawable.pin_item_checked : R.drawable.pin_item_normal);
        ((ImageView)pinView.findViewById( R.id.pin_digit3)).setImageResource( ( n >= 3 ) ? R.drawable.pin_item_checked : R.drawable.pin_item_normal);
        ((ImageView)pinView.findViewById( R.id.pin_digit4)).setImageResource( ( n >= 4 ) ? R.drawable.pin_item_checked : R.drawable.pin_item_normal);

    }

    /**
     * Gives the ten digit keys and the delete key AlphaDrawable-wrapped images and the same
     * listener, which tells the keys apart by tag.
     */
    private void initPinUi( View pinView , View.OnClickListener listener) {
        ImageView pinDigitView = pinView.findViewById(R.id.digit0);
        pinDigitView.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(pinView.getContext(), R.drawable.login_keyboard_0_normal)));
        pinDigitView.setOnClickListener(listener);
        pinDigitView = pinView.findViewById(R.id.digit1);
        pinDigitView.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(pinView.getContext(), R.drawable.login_keyboard_1_normal)));
        pinDigitView.setOnClickListener(listener);
        pinDigitView = pinView.findViewById(R.id.digit2);
        pinDigitView.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(pinView.getContext(), R.drawable.login_keyboard_2_normal)));
        pinDigitView.setOnClickListener(listener);
        pinDigitView = pinView.findViewById(R.id.digit3);
        pinDigitView.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(pinView.getContext(), R.drawable.login_keyboard_3_normal)));
        pinDigitView.setOnClickListener(listener);
        pinDigitView = pinView.findViewById(R.id.digit4);
        pinDigitView.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(pinView.getContext(), R.drawable.login_keyboard_4_normal)));
        pinDigitView.setOnClickListener(listener);
        pinDigitView = pinView.findViewById(R.id.digit5);
        pinDigitView.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(pinView.getContext(), R.drawable.login_keyboard_5_normal)));
        pinDigitView.setOnClickListener(listener);
        pinDigitView = pinView.findViewById(R.id.digit6);
        pinDigitView.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(pinView.getContext(), R.drawable.login_keyboard_6_normal)));
        pinDigitView.setOnClickListener(listener);
        pinDigitView = pinView.findViewById(R.id.digit7);
        pinDigitView.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(pinView.getContext(), R.drawable.login_keyboard_7_normal)));
        pinDigitView.setOnClickListener(listener);
        pinDigitView = pinView.findViewById(R.id.digit8);
        pinDigitView.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(pinView.getContext(), R.drawable.login_keyboard_8_normal)));
        pinDigitView.setOnClickListener(listener);
        pinDigitView = pinView.findViewById(R.id.digit9);
        pinDigitView.setImageDrawable(new AlphaDrawable(ContextCompat.getDrawable(pinView.getContext(), R.drawable.login_keyboard_9_normal)));
        pinDigitView.setOnClickListener(listener);
        pinDigitView = pinView.findViewById(R.id.digit_del);
        Drawable db = ContextCompat.getDrawable(pinView.getContext(), R.drawable.icon_removecharacter);
        // The delete icon is tinted white with SRC_ATOP before it is wrapped.
        db.setColorFilter(ContextCompat.getColor(pinView.getContext(),R.color.white), PorterDuff.Mode.SRC_ATOP );
        pinDigitView.setImageDrawable(new AlphaDrawable(db));
        pinDigitView.setOnClickListener(listener);
    }



    private View.OnClickListener pinDigitClickListener = v -> {
        if (mValidating) {
            return;
        }
        // Delete removes the last digit and does nothing on an empty PIN.
        if ("-1".equals( (String) v.getTag())) {
            if (!TextUtils.isEmpty(mPin)) {
                mPin = mPin.substring(0, mPin.length() - 1 );
            }
        } else {
            // A fifth digit is ignored.
            if (mPin.length() >= 4) {
                return;
            }
            // The tag is appended as text, so each digit key's tag must be its own digit.
            mPin = mPin + v.getTag();
        }
        updatePinUi( getView(), mPin);
        // The PIN is copied so the delayed call submits these four digits even if mPin is cleared
        // meanwhile; the fourth indicator is already drawn checked during the 200 ms wait.
        if (mPin.length() == 4) {
            mValidating = true;
            String pin = mPin;
            v.postDelayed(() -> handleEnteredPin(pin), 200);
        }
    };


    /**
     * Clears mValidating first, so keys work again even when no Listener takes the PIN; anything
     * shorter than four characters is dropped.
     */
    private void handleEnteredPin(String pin) {
        mValidating = false;
        if (pin.length() < 4) {
            return;
        }


        if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).onPinEntered( pin );
        } else {
            Log.w(TAG, "activity is not instance of Listener class, cannot pass pin to callback");
        }
    }


    /**
     * mPin is emptied before the redraw, so it stays cleared even if getView() is null and
     * updatePinUi throws.
     */
    public void clearDigits() {
        try {
            mPin = "";
            updatePinUi( getView(), mPin);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Moves the view 25, then 15, then 6 pixels to each side and back to 0 over 500 ms, so the
     * shake dies down.
     */
    private Animator shakeAnimator(View view) {

        Animator animator = ObjectAnimator.ofFloat( view, "translationX", 0f, 25f, -25f, 25f, -25f,
                15f, -15f, 6f, -6f, 0f ).setDuration( 500 );

        return animator;
    }


    /**
     * Shakes the pin_digits row and calls onFail once the animation ends; a null listener only
     * gets the shake. Needs a current view.
     */
    public void runWrongAnimation(final PassViewListener listener) {
        View pinView = getView();
        Animator animation = shakeAnimator( pinView.findViewById( R.id.pin_digits ) );
        animation.addListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd( animation );
                if (listener != null) {
                    listener.onFail();
                }
            }
        } );
        animation.start();
    }


    public interface PassViewListener {
        void onFail();
    }



    /**
     * Receives each complete four-character PIN.
     */
    public interface Listener {
        void onPinEntered(String pin);
    }


}
