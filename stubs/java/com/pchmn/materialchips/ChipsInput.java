package com.pchmn.materialchips;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import com.pchmn.materialchips.model.ChipInterface;
import com.pchmn.materialchips.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for MaterialChipsInput's ChipsInput (com.pchmn.materialchips), which no registry
 * serves. The selected items are chips laid out in wrapping lines, followed by a text field.
 * Typing tells the listeners and, when a filterable list is set, offers the items whose label or
 * info contains the text; picking one adds it as a chip. A chip's delete button removes it.
 * The text field's hint is the android:hint of the layout.
 */
public class ChipsInput extends ViewGroup {

    public interface ChipsListener {
        void onChipAdded(ChipInterface chip, int newSize);

        void onChipRemoved(ChipInterface chip, int newSize);

        void onTextChanged(CharSequence text);
    }

    private final List<ChipInterface> mSelected = new ArrayList<>();
    private final List<ChipsListener> mListeners = new ArrayList<>();
    private List<? extends ChipInterface> mFilterableList;
    private EditText mEditText;
    private ListPopupWindow mPopup;
    private final int mSpacing = ViewUtil.dpToPx(4);
    private final int mMinEditWidth = ViewUtil.dpToPx(80);

    public ChipsInput(Context context) {
        this(context, null);
    }

    public ChipsInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        mEditText.setBackground(null);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
            mEditText.setHint(a.getText(0));
            a.recycle();
        }
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                for (ChipsListener listener : new ArrayList<>(mListeners)) {
                    listener.onTextChanged(s);
                }
                showSuggestions(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addView(mEditText);
    }

    /** A new, empty chip; the label and avatar are set after. Subclasses may adjust it. */
    public ChipView getChipView() {
        return new ChipView(getContext());
    }

    public void addChipsListener(ChipsListener listener) {
        mListeners.add(listener);
    }

    /** A copy of the chips' items, in the order they were added. */
    public List<? extends ChipInterface> getSelectedChipList() {
        return new ArrayList<>(mSelected);
    }

    public void setFilterableList(List<? extends ChipInterface> list) {
        mFilterableList = list;
    }

    public void addChip(ChipInterface chip) {
        ChipView chipView = getChipView();
        chipView.bind(chip, v -> removeChip(chip));
        mSelected.add(chip);
        addView(chipView, getChildCount() - 1);
        for (ChipsListener listener : new ArrayList<>(mListeners)) {
            listener.onChipAdded(chip, mSelected.size());
        }
    }

    public void removeChip(ChipInterface chip) {
        int index = mSelected.indexOf(chip);
        if (index < 0) {
            return;
        }
        ChipInterface removed = mSelected.remove(index);
        removeViewAt(index);
        for (ChipsListener listener : new ArrayList<>(mListeners)) {
            listener.onChipRemoved(removed, mSelected.size());
        }
    }

    private void showSuggestions(String text) {
        if (mFilterableList == null) {
            return;
        }
        String query = text.trim().toLowerCase(Locale.getDefault());
        List<ChipInterface> matches = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (!query.isEmpty()) {
            for (ChipInterface item : mFilterableList) {
                if (!mSelected.contains(item) && (contains(item.getLabel(), query) || contains(item.getInfo(), query))) {
                    matches.add(item);
                    labels.add(item.getLabel());
                }
            }
        }
        if (matches.isEmpty()) {
            if (mPopup != null) mPopup.dismiss();
            return;
        }
        if (mPopup == null) {
            mPopup = new ListPopupWindow(getContext());
            mPopup.setAnchorView(this);
        }
        mPopup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels));
        mPopup.setOnItemClickListener((parent, view, position, id) -> {
            mPopup.dismiss();
            mEditText.setText("");
            addChip(matches.get(position));
        });
        mPopup.show();
    }

    private static boolean contains(String value, String query) {
        return value != null && value.toLowerCase(Locale.getDefault()).contains(query);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(arrange(width, false), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        arrange(r - l, true);
    }

    /**
     * Places the chips left to right, wrapping to a new line when one doesn't fit; the text field
     * takes the rest of the last line, or a line of its own when less than 80dp is left. Measures
     * the children, or lays them out, and returns the height taken.
     */
    private int arrange(int width, boolean layout) {
        int available = Math.max(width - getPaddingLeft() - getPaddingRight(), 0);
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean editor = child == mEditText;
            if (!layout && !editor) {
                child.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            int w = editor ? available - x : child.getMeasuredWidth();
            if (x > 0 && (editor ? w < mMinEditWidth : x + w > available)) {
                x = 0;
                y += lineHeight + mSpacing;
                lineHeight = 0;
                w = editor ? available : w;
            }
            if (!layout && editor) {
                child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            if (layout) {
                int top = getPaddingTop() + y;
                child.layout(getPaddingLeft() + x, top, getPaddingLeft() + x + w, top + child.getMeasuredHeight());
            }
            x += w + mSpacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        return getPaddingTop() + y + lineHeight + getPaddingBottom();
    }
}
