/*
 * Makes each chip that ChipsInput builds show its label on one ellipsized line, capped in width
 * once this input has a measured width. The label is found as the second child of the first child
 * of the chip's first child.
 */
package com.bravilin.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pchmn.materialchips.ChipView;
import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.util.ViewUtil;

public class ChipsContactInput extends ChipsInput {
    public ChipsContactInput(Context context) {
        super(context);
    }

    public ChipsContactInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ChipView getChipView() {
        ChipView chip = super.getChipView();
        ViewGroup parent = (ViewGroup)chip.getChildAt(0);
        ViewGroup chipContent = (ViewGroup)parent.getChildAt(0);
        TextView name = (TextView)chipContent.getChildAt(1);
        if (name != null) {
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            int w = getWidth();
            // Width is 0 before layout, so no cap is set then; e.g. at 1000 px wide and density 2,
            // 80 dp is 160 px and the label caps at 840 px.
            if(w > 0){
                //max text width calculated as a ChipsInput width minus "+X" width and a small offset
                name.setMaxWidth(w - ViewUtil.dpToPx(80));
            }
        }
        return chip;
    }
}
