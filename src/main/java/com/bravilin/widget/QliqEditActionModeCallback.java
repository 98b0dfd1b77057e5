/*
 * Builds the text action-mode menu for an EditText and carries out its paste, cut and copy
 * actions. For QliqEditText targets, onCreateActionMode adds a paste item whose visibility follows
 * canPasteText. Clicks go to onTextContextMenuItem, which works out the affected range, makes the
 * edit and finishes the action mode. QliqEditText also calls that method directly, passing a null
 * mode.
 */
package com.bravilin.widget;

import android.text.Selection;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.bravilin.R;
import com.bravilin.content.ClipboardManager;

/**
 * Routes paste, cut and copy through the com.bravilin.content ClipboardManager singleton.
 */
public class QliqEditActionModeCallback implements ActionMode.Callback {
    private EditText mTextView;

    public QliqEditActionModeCallback(EditText textView) {
        setTarget(textView);
    }

    /**
     * Every operation reads mTextView when it runs, so swapping the target takes effect for the
     * next action.
     */
    public void setTarget(EditText textView) {
        this.mTextView = textView;
    }

 /*
 * Start of text action mode
 */

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The paste item is added only if the menu lacks one with that id, but its visibility is
        // refreshed each time the mode is created.
        if (mTextView instanceof QliqEditText) {
            MenuItem muItemPaste = menu.findItem(ID_PASTE);
            if (muItemPaste == null) {
                muItemPaste = menu.add(Menu.NONE, ID_PASTE, 1, mTextView.getContext().getString(R.string.menu_item_paste_title));

            }
            muItemPaste.setVisible(((QliqEditText) mTextView).canPasteText());
        }

        // Returning true lets the action mode start, for any target type.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return onTextContextMenuItem(item.getItemId(), mode);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    public static final int ID_COPY = android.R.id.copy;
    static final int ID_UNDO = android.R.id.undo;
    static final int ID_REDO = android.R.id.redo;
    public static final int ID_PASTE = android.R.id.paste;
    static final int ID_SELECT_ALL = android.R.id.selectAll;
    public static final int ID_CUT = android.R.id.cut;
    static final int ID_REPLACE = android.R.id.replaceText;
    static final int ID_SHARE = android.R.id.shareText;
    static final int ID_PASTE_AS_PLAIN_TEXT = android.R.id.pasteAsPlainText;

    public boolean onTextContextMenuItem(int id, ActionMode mUiTextActionMode) {
        // When unfocused, the range is the whole text, so copy takes all of it. When focused, the
        // ends are ordered and clamped at 0; for example, a selection of (5, 2) gives 2..5, and -1
        // becomes 0.
        int min = 0;
        int max = mTextView.getText().length();


        if (mTextView.isFocused()) {
            final int selStart = mTextView.getSelectionStart();
            final int selEnd = mTextView.getSelectionEnd();

            min = Math.max(0, Math.min(selStart, selEnd));
            max = Math.max(0, Math.max(selStart, selEnd));
        }

        // Select-all, share and unknown ids return false, reporting them as not handled here.
        switch (id) {
            case ID_SELECT_ALL:
                break;
            case ID_PASTE:
                paste(min, max);
                stopTextActionMode(mUiTextActionMode);
                return true;
            case ID_CUT:
                // The range is copied before it is deleted, so cut keeps the removed text on the
                // clipboard.
                setPrimaryClip(min, max);
                deleteText_internal(min, max);
                stopTextActionMode(mUiTextActionMode);
                return true;
            case ID_COPY:
                setPrimaryClip(min, max);
                stopTextActionMode(mUiTextActionMode);
                return true;
            case ID_SHARE:
                break;
        }
        return false;
    }

    protected void deleteText_internal(int start, int end) {
        mTextView.getText().delete(start, end);
    }

    private void paste(int min, int max) {
        ClipboardManager clipboard = ClipboardManager.getInstance();
        CharSequence paste = clipboard.getText();

        // The cursor is moved to the end of the range, then min..max is replaced by the clipboard
        // text; an empty range simply inserts it.
        Selection.setSelection(mTextView.getText(), max);

        mTextView.getText().replace(min, max, paste);
    }

    private void setPrimaryClip(int min, int max) {
        CharSequence content = mTextView.getText().subSequence(min, max);
        ClipboardManager clipboard = ClipboardManager.getInstance();
        clipboard.setText(content);
    }

    /**
     * mode is null when the call comes from QliqEditText.onTextContextMenuItem.
     */
    protected void stopTextActionMode(ActionMode mUiTextActionMode) {
        if (mUiTextActionMode != null) {
            mUiTextActionMode.finish();
        }
    }
}
