package com.bravilin.utils;

/**
 * Plain-text access to the system clipboard.
 */
public interface IClipboardManager {

    /**
     * Returns the clipboard text, or null when the clipboard holds none.
     */
    String getText();

    /**
     * Puts the text on the clipboard.
     */
    void pasteText(String text);
}
