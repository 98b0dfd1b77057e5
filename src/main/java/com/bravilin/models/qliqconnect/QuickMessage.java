/*
 * Holds one quick message's text with its category, display order and ids; toString returns only
 * the text.
 */
package com.bravilin.models.qliqconnect;

import java.io.Serializable;

public class QuickMessage implements Serializable {
    public int quickMessageId;
    public String category;
    public String message;
    public int displayOrder;
    public String uuid;

    @Override
    public String toString() {
        return message;
    }
}
