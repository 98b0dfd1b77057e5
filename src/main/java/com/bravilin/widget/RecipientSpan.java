/*
 * Shows a recipient as a chip-like image span. fromRecipient renders the display name into a
 * centred TextView with blue text and a blue border, draws that view into a BitmapDrawable and
 * wraps it with the recipient. toSpannableString then lays the span over the name's characters, so
 * the text underneath stays the plain name while the chip image is displayed.
 */
package com.bravilin.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.IRecipient;

public class RecipientSpan extends ImageSpan {
    /**
     * Kept so code that finds this span in text can recover the recipient.
     */
    final IRecipient recipient;

    private RecipientSpan(BitmapDrawable b, IRecipient recipient) {
        super(b);
        this.recipient = recipient;
    }

    public IRecipient getRecipient() {
        return recipient;
    }

    public static RecipientSpan fromRecipient(Context context, IRecipient recipient, int maxWidth) {
        String displayName = recipient.getDisplayName();
        final SpannableString text = new SpannableString(displayName);

        // An empty display name yields null, and callers must handle it.
        if(text.length() > 0){
            BitmapDrawable bmpDrawable = convertViewToDrawable(context, createContactTextView(context,
                    displayName, maxWidth, ContextCompat.getColor(context,
                            R.color.text_main_blue), R.drawable.border_blue));
            // ImageSpan sizes itself from the drawable's bounds, so they are set to the bitmap's
            // own pixel size.
            bmpDrawable.setBounds(0, 0, bmpDrawable.getIntrinsicWidth(), bmpDrawable.getIntrinsicHeight());
            return new RecipientSpan(bmpDrawable, recipient);
        }

        return null;
    }

    public SpannableString toSpannableString() {
        CharSequence displayName = recipient.getDisplayName();
        SpannableString spannable = new SpannableString(displayName);

        int length = spannable.length();
        // An empty name returns a plain spannable with no span attached.
        if (length > 0) {
            spannable.setSpan(this, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public static BitmapDrawable convertViewToDrawable(Context context, View view) {
        // An unspecified spec lets the TextView take its natural size, limited only by any max
        // width set in createContactTextView.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b);
        c.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(c);
        view.setDrawingCacheEnabled(true);
        Bitmap cacheBmp = view.getDrawingCache();
        // A mutable ARGB_8888 copy is taken so the drawable doesn't depend on the drawing cache
        // destroyed on the next line.
        Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
        view.destroyDrawingCache();

        return new BitmapDrawable(context.getResources(), viewBmp);
    }

    public static TextView createContactTextView(Context context, String _text, int maxWidth, int textColor, int bg) {
        TextView contactView = new TextView(context);
        contactView.setText(_text);
        contactView.setTextColor(textColor);
        contactView.setGravity(Gravity.CENTER);
        // 10 px is reserved. For example, maxWidth 300 allows 290 px with an end ellipsis, and
        // maxWidth 10 or less leaves the width unbounded.
        maxWidth = maxWidth - 10;
        if (maxWidth > 0) {
            contactView.setMaxWidth(maxWidth);
            contactView.setEllipsize(TextUtils.TruncateAt.END);
        }
        contactView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Resources resources = context.getResources();
        // The pixel dimen is divided by the density scale because setTextSize(float) takes sp. For
        // example, 42 px at 480 dpi gives 42 / 3 = 14.
        float textSize = resources.getDimensionPixelSize(R.dimen.conversation_chat_to_text) / (resources.getDisplayMetrics().densityDpi / 160f);
        contactView.setTextSize(textSize);
        contactView.setBackgroundResource(bg);
        // 6 dp is converted to pixels for horizontal padding only, such as 18 px at 480 dpi.
        int pad = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6,
                context.getResources().getDisplayMetrics()
        );
        contactView.setPadding(pad, 0, pad, 0);

        return contactView;
    }
}
