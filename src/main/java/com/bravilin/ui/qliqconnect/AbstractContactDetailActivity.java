package com.bravilin.ui.qliqconnect;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.utils.PhoneUtils;

import java.util.ArrayList;

/**
 * Base of the screens about one contact or group. The subclass sets contactDetail; the handlers
 * below e-mail, chat with, call the contact and show its conversations, and layouts or
 * subclasses call them by name.
 */
public abstract class AbstractContactDetailActivity extends BaseActivity {

    /**
     * The key ContactDetailsConversationActivity reads the contact back from after recreation.
     */
    private static final String KEY_CONTACT = "contact";

    protected Contact contactDetail;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_CONTACT, contactDetail);
    }

    public void onEmailBtPressed(View view) {
        if (contactDetail == null || TextUtils.isEmpty(contactDetail.email)) {
            return;
        }
        startOrToast(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contactDetail.email, null)));
    }

    /**
     * Starts a chat with the qliq user behind the contact. Other contacts cannot be messaged.
     */
    public void onTextBtPressed(View view) {
        if (contactDetail == null) {
            return;
        }
        QliqUser user = (contactDetail instanceof QliqUser) ? (QliqUser) contactDetail : QliqUserDAO.getUserWithContactId(contactDetail.contactId);
        if (user == null) {
            Toast.makeText(this, R.string.cannot_send_text_message_to_this_contact, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<QliqUser> recipients = new ArrayList<>();
        recipients.add(user);
        startActivity(ChatActivity.createChatActivityIntent(this, recipients));
    }

    /**
     * Opens the device's call log, where the calls with the contact are.
     */
    public void onCallsRecentBtPressed(View view) {
        startOrToast(new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI));
    }

    /**
     * Calls the mobile number, or the phone number when there is no mobile.
     */
    public void onCallBtPressed(View view) {
        if (contactDetail == null) {
            return;
        }
        String number = !TextUtils.isEmpty(contactDetail.mobile) ? contactDetail.mobile : contactDetail.phone;
        PhoneUtils.onCallPressed(this, contactDetail.getDisplayName(), number);
    }

    public void onConversationRecentBtPressed(View view) {
        if (contactDetail == null) {
            Toast.makeText(this, R.string.no_recent_messages_for_this_contact, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(ContactDetailsConversationActivity.createStartActivityIntent(this, contactDetail));
    }

    private void startOrToast(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.application_not_available, Toast.LENGTH_LONG).show();
        }
    }
}
