/*
 * An edit text that reports three events to one optional listener: a delete key pressed with the
 * selection starting at position 0, the Back key seen before the input method handles it, and each
 * focus gain or loss. The delete check lives in a wrapper placed around the input connection the
 * superclass creates, so key events sent through the connection pass through it before reaching
 * the wrapped one.
 */
package com.bravilin.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

public class EditTextBspace extends QliqEditText {

    /**
     * May stay null; every callback is checked against null first, so without a listener the
     * events are simply not reported.
     */
    private OnRemoveAttachmentListener listener;

    public void setOnRemoveAttachmentListener(OnRemoveAttachmentListener listener) {
        this.listener = listener;
    }

    public interface OnRemoveAttachmentListener {
        void onRemoveAttachment();
        void onBackPressed();
        void onFocused(boolean focused);
    }
    public EditTextBspace(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextBspace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBspace(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new BspaceInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Checking before the IME lets the listener see Back even while the keyboard is open. It
        // fires for both key down and key up.
        if(keyCode == KeyEvent.KEYCODE_BACK && listener != null){
            listener.onBackPressed();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if(listener != null){
            listener.onFocused(focused);
        }
    }

    private class BspaceInputConnection extends InputConnectionWrapper {

        public BspaceInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only key down counts, so one press fires once; the event still goes on to super, so
            // an ordinary deletion runs as well, and text removed through other input connection
            // calls never reaches this check.
            if(event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_DEL
                    && getSelectionStart() == 0
                    && listener != null){
                listener.onRemoveAttachment();
            }
            return super.sendKeyEvent(event);
        }
    }
}
