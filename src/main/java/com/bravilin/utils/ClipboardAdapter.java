/*
 * Reads and writes plain text on the system clipboard through the clipboard service fetched once
 * at construction; reading looks only at the first item of the primary clip.
 */
package com.bravilin.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * IClipboardManager over the system clipboard service.
 */
public class ClipboardAdapter implements IClipboardManager {

    private final Context mContext;
    private final ClipboardManager mClipboardManager;

    public ClipboardAdapter(Context context) {
        mContext = context;
        mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public String getText() {
        ClipData clip = mClipboardManager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // coerceToText also turns a Uri or intent item into text, and it needs a Context, which is
        // why the constructor keeps one.
        CharSequence text = clip.getItemAt(0).coerceToText(mContext);
        return text != null ? text.toString() : null;
    }

    @Override
    public void pasteText(String text) {
        mClipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
