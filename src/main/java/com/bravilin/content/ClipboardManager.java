/*
 * Singleton that keeps the last text set through it, plus a snapshot of the system clipboard taken
 * right after setting. getText returns the system clipboard once it differs from that snapshot,
 * otherwise the stored text. If nothing was ever set, the snapshot is null and the system
 * clipboard is returned.
 */
package com.bravilin.content;

import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.utils.ClipboardAdapter;
import com.bravilin.utils.IClipboardManager;

public class ClipboardManager {
    private CharSequence mTextClip;
    private String mSystemClip;
    private static ClipboardManager ourInstance = new ClipboardManager();

    public static ClipboardManager getInstance() {
        return ourInstance;
    }

    private ClipboardManager() {
    }

    public CharSequence getText() {
        IClipboardManager clipboardManager = new ClipboardAdapter(QliqApplication.getApp());
        String currentClip = clipboardManager.getText();
        // The system clipboard changed since our own text was stored
        if (currentClip != null &&
                mSystemClip != null &&
                !currentClip.equals(mSystemClip)) {
            return currentClip;
        }
        if (!TextUtils.isEmpty(mTextClip)) {
            return mTextClip;
        }
        return currentClip;
    }

    public void setText(CharSequence text) {
        IClipboardManager clipboardManager = new ClipboardAdapter(QliqApplication.getApp());
        mTextClip = text;
        // The system clipboard receives a fixed marker string, not the text; reading it back gives
        // the snapshot getText compares against.
        clipboardManager.pasteText("qliq");
        mSystemClip = clipboardManager.getText();
    }

    public boolean hasText() {
        try {
            return !TextUtils.isEmpty(getText());
        } catch (Throwable e) {
            return false;
        }
    }
}
