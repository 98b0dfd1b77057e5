/*
 * Tracks which CheckableImageView child is checked, as a radio group does. When another child
 * becomes checked, the previously checked one is unchecked and OnCheckedChangeListener gets the
 * new id. init installs a pass-through hierarchy listener, and it hooks every directly added
 * CheckableImageView to the shared CheckedStateTracker. While the group itself changes child
 * states, mProtectFromCheckedChange is set, so the tracker skips those callbacks if they reach it.
 * Child layout params default to wrap_content in both directions.
 */
package com.bravilin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ImageRadioGroup extends LinearLayout {
    /**
     * View.NO_ID means nothing is checked, and getCheckedRadioButtonId returns it as is.
     */
    private int mCheckedId = View.NO_ID;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private PassThroughHierarchyChangeListener mPassThroughListener;
    private CheckableImageView.OnCheckedChangeListener mChildOnCheckedChangeListener;
    /**
     * While true, CheckedStateTracker returns at once, so checked-state changes made by the group
     * are not handled as fresh user selections.
     */
    private boolean mProtectFromCheckedChange = false;

    public ImageRadioGroup(Context context) {
        super(context);
        // The code-only constructor stacks children vertically, while the XML constructor below
        // lays them out horizontally.
        this.setOrientation(LinearLayout.VERTICAL);
        init();
    }

    public ImageRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.HORIZONTAL);
        init();
    }

    private void init() {
        mChildOnCheckedChangeListener = new CheckedStateTracker();
        mPassThroughListener = new PassThroughHierarchyChangeListener();
        // The super call is the only real registration. The overridden setter below just stores
        // the caller's listener inside the pass-through, so both keep working.
        super.setOnHierarchyChangeListener(mPassThroughListener);
    }

    /**
     * Replacing the pass-through here would stop new children from being wired to the tracker, so
     * the client listener is chained instead.
     */
    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        mPassThroughListener.mOnHierarchyChangeListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // addView may record a checked child's id during inflation. That check is applied once
        // inflation ends, with the tracker muted, and then the listener is notified.
        if (mCheckedId != View.NO_ID) {
            mProtectFromCheckedChange = true;
            setCheckedStateForView(mCheckedId, true);
            mProtectFromCheckedChange = false;
            setCheckedId(mCheckedId);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A child that arrives already checked becomes the new selection. The old one is unchecked
        // under the protect flag, and its id is recorded before the child is attached.
        if (child instanceof CheckableImageView) {
            final CheckableImageView button = (CheckableImageView) child;
            if (button.isChecked()) {
                mProtectFromCheckedChange = true;
                if (mCheckedId != View.NO_ID) {
                    setCheckedStateForView(mCheckedId, false);
                }
                mProtectFromCheckedChange = false;
                setCheckedId(button.getId());
            }
        }

        super.addView(child, index, params);
    }

    public void check(int id) {
        // Re-checking the current id does nothing. NO_ID always passes, so clearCheck notifies the
        // listener even when nothing was checked.
        if (id != View.NO_ID && (id == mCheckedId)) {
            return;
        }

        if (mCheckedId != View.NO_ID) {
            setCheckedStateForView(mCheckedId, false);
        }

        if (id != View.NO_ID) {
            setCheckedStateForView(id, true);
        }

        setCheckedId(id);
    }

    /**
     * Every path that changes the selection goes through here, so the listener hears each change,
     * including a change to NO_ID.
     */
    private void setCheckedId(int id) {
        mCheckedId = id;
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mCheckedId);
        }
    }

    private void setCheckedStateForView(int viewId, boolean checked) {
        // findViewById also searches descendants. An id that is missing or isn't a
        // CheckableImageView is ignored without error.
        View checkedView = findViewById(viewId);
        if (checkedView != null && checkedView instanceof CheckableImageView) {
            ((CheckableImageView) checkedView).setChecked(checked);
        }
    }

    public int getCheckedRadioButtonId() {
        return mCheckedId;
    }

    public void clearCheck() {
        check(View.NO_ID);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        // Children added without params get wrap_content width and height.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new com.bravilin.widget.ImageRadioGroup.LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only the nested LayoutParams type is accepted as is; other types are regenerated.
        return p instanceof com.bravilin.widget.ImageRadioGroup.LayoutParams;
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return ImageRadioGroup.class.getName();
    }

    public interface OnCheckedChangeListener {
        public void onCheckedChanged(ImageRadioGroup group, int checkedId);
    }

    private class CheckedStateTracker implements CheckableImageView.OnCheckedChangeListener {
        /**
         * For a change the group didn't start, it unchecks the previous child and then records the
         * sender's id, whatever isChecked is.
         */
        public void onCheckedChanged(CheckableImageView buttonView, boolean isChecked) {
            if (mProtectFromCheckedChange) {
                return;
            }

            mProtectFromCheckedChange = true;
            if (mCheckedId != View.NO_ID) {
                setCheckedStateForView(mCheckedId, false);
            }
            mProtectFromCheckedChange = false;

            int id = buttonView.getId();
            setCheckedId(id);
        }
    }

    private class PassThroughHierarchyChangeListener implements ViewGroup.OnHierarchyChangeListener {
        private ViewGroup.OnHierarchyChangeListener mOnHierarchyChangeListener;

        public void onChildViewAdded(View parent, View child) {
            // A direct child without an id gets a generated one, so findViewById can locate it
            // later and the listener gets a usable id.
            if (parent == ImageRadioGroup.this && child instanceof CheckableImageView) {
                int id = child.getId();

                if (id == View.NO_ID) {
                    child.setId(View.generateViewId());
                }
                ((CheckableImageView) child).setOnCheckedChangeWidgetListener(mChildOnCheckedChangeListener);
            }

            // The client listener runs after the group's own handling, for every child, not only
            // checkable ones.
            if (mOnHierarchyChangeListener != null) {
                mOnHierarchyChangeListener.onChildViewAdded(parent, child);
            }
        }

        public void onChildViewRemoved(View parent, View child) {
            // Removing a child detaches the tracker, so a removed view no longer changes the
            // group's selection.
            if (parent == ImageRadioGroup.this && child instanceof CheckableImageView) {
                ((CheckableImageView) child).setOnCheckedChangeWidgetListener(null);
            }

            if (mOnHierarchyChangeListener != null) {
                mOnHierarchyChangeListener.onChildViewRemoved(parent, child);
            }
        }
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(int w, int h, float initWeight) {
            super(w, h, initWeight);
        }

        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        /**
         * A missing layout_width or layout_height falls back to WRAP_CONTENT, so XML children may
         * omit them.
         */
        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            if (a.hasValue(widthAttr)) {
                width = a.getLayoutDimension(widthAttr, "layout_width");
            } else {
                width = WRAP_CONTENT;
            }

            if (a.hasValue(heightAttr)) {
                height = a.getLayoutDimension(heightAttr, "layout_height");
            } else {
                height = WRAP_CONTENT;
            }
        }
    }

}
