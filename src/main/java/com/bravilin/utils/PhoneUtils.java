package com.bravilin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.widget.TextView;
import android.widget.Toast;

import com.bravilin.R;
import com.bravilin.ui.qliqconnect.QliqUrlSpan;

/**
 * Phone calls from contacts and from phone numbers in message text.
 */
public class PhoneUtils {

    /**
     * Asks for confirmation, then opens the dialer with the number.
     */
    public static void onCallPressed(final Activity activity, String name, final String number) {
        if (TextUtils.isEmpty(number)) {
            UIUtils.showMessage(activity, activity.getString(R.string.no_phone_title), activity.getString(R.string.no_phone_number));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(name);
        builder.setMessage(number);
        builder.setPositiveButton(R.string.alert_dialog_ok, (dialog, which) -> dial(activity, Uri.fromParts("tel", number, null)));
        builder.setNegativeButton(R.string.cancel, null);
        UIUtils.showDialog(activity, builder);
    }

    /**
     * Opens the dialer with the number of a tapped tel: link.
     */
    public static void onPhoneUrlPressed(Context context, Uri uri) {
        dial(context, uri);
    }

    /**
     * Makes the tel: links in the view's text call through onPhoneUrlPressed. Returns true when
     * the text holds at least one phone number. The links come from the view's autoLink.
     */
    public static boolean replaceTelSpans(Context context, TextView textView) {
        if (!(textView.getText() instanceof Spannable)) {
            return false;
        }
        Spannable text = (Spannable) textView.getText();
        boolean found = false;
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (!span.getURL().startsWith("tel:")) {
                continue;
            }
            found = true;
            if (!(span instanceof QliqUrlSpan)) {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                int flags = text.getSpanFlags(span);
                text.removeSpan(span);
                text.setSpan(new QliqUrlSpan(context, span.getURL()), start, end, flags);
            }
        }
        return found;
    }

    private static void dial(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.application_not_available, Toast.LENGTH_LONG).show();
        }
    }
}
