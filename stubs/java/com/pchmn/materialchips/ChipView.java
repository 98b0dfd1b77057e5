package com.pchmn.materialchips;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pchmn.materialchips.model.ChipInterface;
import com.pchmn.materialchips.util.ViewUtil;

/**
 * Part of the MaterialChipsInput stand-in (see ChipsInput): one chip, a rounded grey box holding
 * the avatar, the label and a delete button. Its first child is the box, whose first child is
 * the row; the label is the row's child 1.
 */
public class ChipView extends FrameLayout {

    private final ImageView mAvatar;
    private final TextView mLabel;
    private final ImageButton mDelete;

    public ChipView(Context context) {
        super(context);
        FrameLayout box = new FrameLayout(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFE0E0E0);
        background.setCornerRadius(ViewUtil.dpToPx(16));
        box.setBackground(background);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int size = ViewUtil.dpToPx(32);
        mAvatar = new ImageView(context);
        mAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(mAvatar, new LinearLayout.LayoutParams(size, size));
        mLabel = new TextView(context);
        mLabel.setTextColor(0xDE000000);
        mLabel.setPadding(ViewUtil.dpToPx(12), 0, ViewUtil.dpToPx(4), 0);
        mLabel.setSingleLine(true);
        mLabel.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(mLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mDelete = new ImageButton(context);
        mDelete.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        mDelete.setBackground(null);
        mDelete.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mDelete.setPadding(ViewUtil.dpToPx(6), ViewUtil.dpToPx(6), ViewUtil.dpToPx(6), ViewUtil.dpToPx(6));
        row.addView(mDelete, new LinearLayout.LayoutParams(size, size));
        box.addView(row, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, size));
        addView(box, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows chip: its avatar drawable, else its avatar uri, else no avatar; and its label. */
    void bind(ChipInterface chip, View.OnClickListener onDelete) {
        if (chip.getAvatarDrawable() != null) {
            mAvatar.setImageDrawable(chip.getAvatarDrawable());
        } else if (chip.getAvatarUri() != null) {
            mAvatar.setImageURI(chip.getAvatarUri());
        } else {
            mAvatar.setVisibility(View.GONE);
        }
        mLabel.setText(chip.getLabel());
        mDelete.setOnClickListener(onDelete);
    }
}
