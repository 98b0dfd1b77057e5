package com.pchmn.materialchips.model;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Part of the MaterialChipsInput stand-in (see com.pchmn.materialchips.ChipsInput): an item that
 * can be shown as a chip.
 */
public interface ChipInterface {
    Object getId();

    Uri getAvatarUri();

    Drawable getAvatarDrawable();

    String getLabel();

    String getInfo();
}
