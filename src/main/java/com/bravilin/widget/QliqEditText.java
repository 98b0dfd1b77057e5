/*
 * An EditText whose selection menus, and from API 23 its insertion menus, use
 * QliqEditActionModeCallback. Every context-menu item id is sent to that callback, so paste
 * availability and clipboard actions follow the com.bravilin.content ClipboardManager.
 */
package com.bravilin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.bravilin.content.ClipboardManager;
import com.bravilin.utils.Compatibility;

public class QliqEditText extends EditText {
    QliqEditActionModeCallback actionModeCallback;

    public QliqEditText(Context context) {
        super(context, null);
        init();
    }

    public QliqEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QliqEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        actionModeCallback = new QliqEditActionModeCallback(this);
        setCustomSelectionActionModeCallback(actionModeCallback);
        // The insertion-mode callback setter exists only from API 23, so it is set only when
        // Compatibility.isCompatible(23) holds.
        if (Compatibility.isCompatible(23)) {
            setCustomInsertionActionModeCallback(actionModeCallback);
        }
    }

    boolean canPaste() {
        // Paste is offered only with a valid cursor (both selection ends non-negative) and text on
        // the shared clipboard.
        boolean canPast = (getSelectionStart() >= 0) && (getSelectionEnd() >= 0) &&
                ClipboardManager.getInstance().hasText();
        return canPast;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // EditText's own handling is bypassed entirely. No action mode exists here, so null is
        // passed.
        return actionModeCallback.onTextContextMenuItem(id, null);
    }

    public boolean canPasteText() {
        return canPaste();
    }
}
