package com.bravilin.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.bravilin.R;

/**
 * Hands an invitation to the device's own e-mail or SMS app.
 */
public class SmsEmailUtils {

    private final Context mContext;

    public SmsEmailUtils(Context context) {
        mContext = context;
    }

    /**
     * True when some app on the device can send e-mail.
     */
    public static boolean canSendEmail(Context context) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Opens an e-mail to one recipient whose body is the invitation text followed by the url.
     */
    public void sendEmail(String url, String to, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.text_email_invite_create) + "\n" + url);
        start(Intent.createChooser(intent, mContext.getString(R.string.email_selector)));
    }

    /**
     * Opens an SMS with the text to one phone number.
     */
    public void sendSms(String text, String to) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", to, null));
        intent.putExtra("sms_body", text);
        start(intent);
    }

    private void start(Intent intent) {
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, R.string.application_not_available, Toast.LENGTH_SHORT).show();
        }
    }
}
