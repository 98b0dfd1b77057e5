/*
 * Lets the user start a conversation with someone known only by an email address or phone number.
 * Text watchers on the address and message fields call checkUserInput, which colours the fields,
 * sets type (email or SMS) from the address format and enables the send button. The shared type
 * and contact fields then steer doProcessingInBackground. That method first looks for a local
 * contact linked to a QliqUser, then asks GetContactInfoService for a user, and only if both fail
 * sends the message through SendMessageToNonqliqUserService. A user found or returned opens
 * ChatActivity; otherwise the error text is shown.
 */
package com.bravilin.ui.qliqconnect;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.ContactDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.GetContactInfoService;
import com.bravilin.services.web.SendMessageToNonqliqUserService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.utils.Log;
import com.bravilin.utils.UIUtils;

import java.util.ArrayList;

public class SendToNonQliqContactActivity extends BaseActivity {
    /**
     * The two values held in type; callers pass one of them as the invitation_type extra.
     */
    public static final int SEND_EMAIL = 0;
    public static final int SEND_SMS = 1;
    private EditText mEmailMobile;
    private EditText mMessageEditText;
    private EditText mSubjectEditText;
    private ProgressDialog progressDialog;
    private View mSend;
    /**
     * Contact passed in through the invitation_contact extra. It is dropped when the typed address
     * no longer matches it, and it is replaced by any contact found locally during the lookup.
     */
    private Contact contact;
    /**
     * Defaults to email, but onCreate and every checkUserInput call may overwrite it, so the last
     * validation decides which channel a send uses.
     */
    private Integer type = SEND_EMAIL;

    public static Intent createStartActivityIntent(Context context) {
        Intent intent = new Intent(context, SendToNonQliqContactActivity.class);
        // With NO_HISTORY the activity is not kept in the back stack once the user navigates away,
        // so returning from the opened chat does not land back on this form.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.send_to_nonqliq_user);
        setToolbar();
        // The keyboard is shown on open, since the screen exists only to type an address and a
        // message.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        Bundle args = getIntent().getExtras();
        if (args != null) {
            contact = (Contact) args.getSerializable("invitation_contact");
            type = args.getInt("invitation_type", SEND_EMAIL);
            // A contact with a mobile number is switched to SMS even when email was requested:
            // invitation_type 0 with mobile set yields type 1, so the mobile number is prefilled
            // below.
            if (contact != null&&type == SEND_EMAIL&&!TextUtils.isEmpty(contact.mobile)){
                //auto detect invite via email or phone
                type = SEND_SMS;
            }
        }

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkUserInput();
            }
            @Override
            public void afterTextChanged(Editable s) { }
        };

        mEmailMobile = findViewById(R.id.email_mobile);
        // The watcher is attached before the prefill below, so setText already runs
        // checkUserInput, which can change type again based on the text's format.
        mEmailMobile.addTextChangedListener(textWatcher);
        mSubjectEditText = findViewById(R.id.subject);
        mMessageEditText = findViewById(R.id.message);
        mMessageEditText.addTextChangedListener(textWatcher);
        mSend = findViewById(R.id.btn_send);
        mSend.setOnClickListener(v -> doProcessingInBackground());
        if (contact != null) {
            if (type == SEND_EMAIL){
                mEmailMobile.setText(contact.email==null?"":contact.email);
            }else if (type == SEND_SMS){
                mEmailMobile.setText(contact.mobile==null?"":contact.mobile);
            }
            // A non-empty prefilled address starts the lookup and send at once, without waiting
            // for the send button.
            if (!TextUtils.isEmpty(mEmailMobile.getText().toString())){
                doProcessingInBackground();
            }
        }
        // Runs once for the initial state, so the send button starts disabled when either field
        // fails validation.
        checkUserInput();

    }
    @SuppressLint("StaticFieldLeak")
    public void doProcessingInBackground(){
        // The three trimmed values are passed to the task in this order and read back as
        // strings[0], strings[1] and strings[2].
        final String userInput = mEmailMobile.getText().toString().trim();
        final String subject = mSubjectEditText.getText().toString().trim();
        final String message = mMessageEditText.getText().toString().trim();

        // Each call creates a new dialog and replaces the field; onPostExecute hides whichever
        // dialog the field holds at that time.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.searching));
        progressDialog.show();

        // If the user edited the address away from the passed contact's email or mobile, that
        // contact no longer applies and is cleared.
        if (contact != null){
            if (type == SEND_EMAIL){
                if (!userInput.equals(contact.email)){
                    contact = null;
                }
            }else if (type == SEND_SMS){
                if (!userInput.equals(contact.mobile)){
                    contact = null;
                }
            }
        }

        new AsyncTask<String, Void, QliqUser>() {
            private String error = null;
            private String mMessageUuid;
            private String mConversationUuid;

            @Override
            protected QliqUser doInBackground(String... strings) {
                try {
                    final String email = strings[0];
                    final String subject = strings[1];
                    final String message = strings[2];

                    // The input is tried as an email and then as a mobile number regardless of
                    // type. A local contact with a linked QliqUser ends the task with no network
                    // call, so nothing is sent and the chat opens with null conversation and
                    // message uuids.
                    Contact c = ContactDAO.getContactByEmail(userInput);
                    if (c == null){
                        c = ContactDAO.getContactByMobile(userInput);
                    }
                    if (c != null){
                        contact = c;
                        QliqUser u = QliqUserDAO.getUserWithContactId(contact.contactId);
                        if (u != null){
                            return u;
                        }
                    }

                    try {
                        QliqUser u;

                        // The remote lookup picks email or phone by type; strings[0] and userInput
                        // hold the same text.
                        if (type == SEND_EMAIL) {
                            u = new GetContactInfoService(SendToNonQliqContactActivity.this).getContactByEmail(email);
                        }else {
                            u = new GetContactInfoService(SendToNonQliqContactActivity.this).getContactByPhone(userInput);
                        }

                        if (u != null) {
                            return u;
                        }

                        Credentials credentials = Session.getInstance().getCredentials();
                        SendMessageToNonqliqUserService service = new SendMessageToNonqliqUserService(SendToNonQliqContactActivity.this,
                                credentials.getEmail(),
                                credentials.getPasswordBase64());

                        String sentTo = "";
                        String sentMobile = "";

                        // Exactly one target is filled and the other stays empty, so the typed
                        // address lands in the slot matching type: type 1 with input 5551234 gives
                        // sentTo empty and sentMobile 5551234.
                        if (type==SEND_EMAIL){
                            sentTo = email;
                        }else {
                            sentMobile = email;
                        }

                        SendMessageToNonqliqUserService.Result result = service.send(
                                sentTo,
                                sentMobile,
                                subject,
                                message);

                        // Only a send that returns a user counts as success, and its uuids are
                        // kept for the chat screen; otherwise the service's error message is kept
                        // for display.
                        if(result.qliqUser != null) {
                            mMessageUuid = result.messageUuid;
                            mConversationUuid = result.conversationUuid;
                            return result.qliqUser;
                        }else {
                            error = result.errorMessage;
                        }
                    } catch (Throwable t) {
                        // Errors in the lookup or send keep their message for display. Anything
                        // thrown outside this inner block is only logged and leaves error null,
                        // which onPostExecute replaces with the generic unknown-error text.
                        error = t.getMessage();
                    }
                } catch (Throwable e) {
                    Log.e(TAG, e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(QliqUser qliqUser) {
                UIUtils.hideProgress(progressDialog);
                // Once the activity is finishing, no UI is touched apart from hiding the dialog.
                if (!isFinishing()) {
                    if (qliqUser != null) {
                        // The chat receives the message and subject currently in the fields, read
                        // again on the main thread, not the values captured when the task started.
                        String messageText = mMessageEditText.getText().toString().trim();
                        String subjectText = mSubjectEditText.getText().toString().trim();
                        ArrayList<QliqUser> qliqUsers = new ArrayList<>();
                        qliqUsers.add(qliqUser);
                        final Intent start = ChatActivity.createStartActivityIntent(SendToNonQliqContactActivity.this, messageText,
                                subjectText, qliqUsers, mConversationUuid, mMessageUuid);
                        startActivity(start);
                    } else {
                        if(TextUtils.isEmpty(error)) {
                            error = getString(R.string.unknown_error_occured);
                        }
                        UIUtils.showMessage(SendToNonQliqContactActivity.this, null, error);
                    }
                }
            }
        }.execute(userInput, subject, message);
    }

    /**
     * Runs on each text change in the address or message field. The address passes if it matches
     * the email pattern, which is tested first and so wins, or else the phone pattern; the match
     * also sets type. The address is not trimmed here, so a trailing space fails both patterns.
     * The subject is never checked.
     */
    private void checkUserInput(){
        String emailMobile = mEmailMobile.getText().toString();
        String messageText  = mMessageEditText.getText().toString().trim();

        Boolean emailMobileOk = false;
        if (isEmailValid(emailMobile)){
            type = SEND_EMAIL;
            emailMobileOk = true;
        } else if (isPhoneValid(emailMobile)){
            type = SEND_SMS;
            emailMobileOk = true;
        }

        if (emailMobileOk){
            mEmailMobile.setTextColor(ContextCompat.getColor(this, R.color.text_light_blue));
        }else {
            mEmailMobile.setTextColor(ContextCompat.getColor(this, R.color.red));
        }

        boolean okMessage = true;
        if (TextUtils.isEmpty(messageText)){
            okMessage=false;
            mMessageEditText.setTextColor(ContextCompat.getColor(this, R.color.red));
        }else {
            mMessageEditText.setTextColor(ContextCompat.getColor(this, R.color.text_light_blue));
        }

        // Send is enabled only when the address is valid and the trimmed message is non-empty.
        if (okMessage&&emailMobileOk){
            mSend.setEnabled(true);
        }else {
            mSend.setEnabled(false);
        }

    }

    private boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPhoneValid(CharSequence phone) {
        return android.util.Patterns.PHONE.matcher(phone).matches();
    }

    @Override
    protected void setToolbar() {
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setToolBar(toolbar);
            if (toolbar != null) {
                Drawable dr = ContextCompat.getDrawable(this, R.drawable.ic_ab_back);
                if (dr != null) {
                    dr.setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
                }
                toolbar.setNavigationIcon(dr);
                toolbar.setNavigationOnClickListener(v -> SendToNonQliqContactActivity.this.onBackPressed());
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
