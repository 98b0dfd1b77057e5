package com.bravilin.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard. An instance, set as a field's focus listener, shows the
 * keyboard when the field gains focus and hides it when the field loses focus.
 */
public class KeyboardListener implements View.OnFocusChangeListener {

    private static final long HIDE_DELAY_MS = 100;

    private final Activity mActivity;

    public KeyboardListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            showSoftInput(mActivity, view);
        } else {
            hideSoftInput(mActivity, view);
        }
    }

    private static InputMethodManager getInputMethodManager(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Hides the keyboard of whatever view has the focus, or of the window when none has.
     */
    public static void hideSoftInput(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideSoftInput(activity, view);
    }

    public static void hideSoftInput(Activity activity, View view) {
        if (activity == null || view == null) return;
        getInputMethodManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInput(Activity activity, View view) {
        if (activity == null || view == null) return;
        view.requestFocus();
        getInputMethodManager(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void toggleSoftInput(Activity activity) {
        if (activity == null) return;
        getInputMethodManager(activity).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Asks the window to show the keyboard whenever it gets the focus.
     */
    public static void showVirtualKeyboard(Activity activity) {
        if (activity == null) return;
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Asks the window to keep the keyboard hidden when it gets the focus.
     */
    public static void hideVirtualKeyboard(Activity activity) {
        if (activity == null) return;
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Hides the keyboard after the view has had time to take the focus, which would show it
     * again.
     */
    public static void delayedHideVirtualKeyboard(final Activity activity, final View view) {
        if (activity == null || view == null) return;
        hideVirtualKeyboard(activity);
        view.postDelayed(() -> hideSoftInput(activity, view), HIDE_DELAY_MS);
    }
}
