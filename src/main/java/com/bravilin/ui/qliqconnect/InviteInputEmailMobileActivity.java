/*
 * Lets the user type an email address or phone number, decides as they type whether the invitation
 * goes by email or SMS, and then invites that person. Pressing send, or opening with a prefilled
 * contact, starts a background lookup. It checks local contacts by email and then by mobile, then
 * any existing invitation or user, and otherwise asks a web service. Any hit becomes an alert
 * instead of an invitation. With no alert, checkUserInfoAndSendInvite asks for missing names and
 * sendInvite starts SendInvitationTask. The fields contact and type are shared by all these steps
 * and rewritten by the input watcher and the lookup.
 */
package com.bravilin.ui.qliqconnect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.Invitation;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.ContactDAO;
import com.bravilin.services.db.InvitationDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.GetContactInfoService;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.asynctasks.SendInvitationTask;
import com.bravilin.utils.Log;
import com.bravilin.utils.SmsEmailUtils;
import com.bravilin.utils.UIUtils;

import java.util.regex.Matcher;

public class InviteInputEmailMobileActivity extends BaseActivity {

    /**
     * Channel codes stored in type; the SEND_EMAIL test decides the boolean given to
     * SendInvitationTask, and any other value is treated as SMS there.
     */
    public static final int SEND_EMAIL = 0;
    public static final int SEND_SMS = 1;
    private Contact contact;
    /**
     * Only a starting value: checkUserInput resets it on each valid text change, so the channel at
     * send time follows what is currently typed.
     */
    private Integer type = SEND_EMAIL;
    private EditText mEmailMobile;
    private Button mSend;
    private ProgressDialog progressDialog;
    /**
     * Set in onCreate; when the chosen channel's flag is false, sendInvite asks the task to notify
     * the recipient instead of handing the link to the device.
     */
    private boolean canSendSms  = true;
    private boolean canSendEmail = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have finished the activity, in which case no layout or
        // listeners are set up.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.invite_to_qliq);

        setToolbar();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Bundle params = getIntent().getExtras();
        if (params != null) {
            contact = (Contact) params.getSerializable("invitation_contact");
            type = params.getInt("invitation_type", SEND_EMAIL);
            if (contact != null) {
                // A contact that has a mobile number is invited by SMS even when email was
                // requested; e.g. an extra type of 0 with a mobile set gives type 1, and the field
                // is filled with the mobile.
                if (type == SEND_EMAIL && !TextUtils.isEmpty(contact.mobile)) {
                    type = SEND_SMS;
                }
            }
        }

        PackageManager pm = getPackageManager();
        // SMS ability is judged only by the telephony hardware feature.
        canSendSms = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        canSendEmail = SmsEmailUtils.canSendEmail(this);

        TextView infoTv = findViewById(R.id.info_email_mobile);
        infoTv.setText(R.string.invite_to_qliq_message);
        mEmailMobile = findViewById(R.id.email_mobile);
        mEmailMobile.setHint(R.string.invite_to_qliq_text_hint);

        mEmailMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkUserInput(s);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // mSend must be looked up before the setText calls below, because each text change runs
        // checkUserInput, which enables or disables this button.
        mSend = findViewById(R.id.btn_send_invite);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkIfContactCanBeInvited();
            }
        });

        if (contact != null) {
            if (type == SEND_EMAIL) {
                mEmailMobile.setText(contact.email == null ? "" : contact.email);
            } else if (type == SEND_SMS) {
                mEmailMobile.setText(contact.mobile == null ? "" : contact.mobile);
            }
            // A prefilled, non-empty value starts the lookup at once, without waiting for a button
            // press.
            if (!TextUtils.isEmpty(mEmailMobile.getText().toString())) {
                checkIfContactCanBeInvited();
            }
        }
        // Sets the button and text colour for the starting text; empty text matches neither
        // pattern, so send starts disabled and red.
        checkUserInput(mEmailMobile.getText().toString());
    }

    /**
     * Shows a progress dialog, then runs the lookup off the main thread; onPostExecute either
     * alerts with the reason the input can't be invited or goes on to checkUserInfoAndSendInvite.
     */
    public void checkIfContactCanBeInvited() {
        final String userInput = mEmailMobile.getText().toString();
        // The field is overwritten on each call, so onPostExecute dismisses only the most recent
        // dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.searching));
        progressDialog.show();

        // Drops a passed-in contact whose email or mobile, for the current type, no longer equals
        // the typed text, so a placeholder contact is built later instead.
        if (contact != null) {
            if (type == SEND_EMAIL) {
                if (!userInput.equals(contact.email)) {
                    contact = null;
                }
            } else if (type == SEND_SMS) {
                if (!userInput.equals(contact.mobile)) {
                    contact = null;
                }
            }
        }

        new AsyncTask<Void, Void, Contact>() {
            private String error = null;

            @Override
            protected Contact doInBackground(Void... params) {
                try {
                    // The input is tried as an email and then as a mobile, whatever the current
                    // type is.
                    Contact targetContact = ContactDAO.getContactByEmail(userInput);
                    if (targetContact == null) {
                        targetContact = ContactDAO.getContactByMobile(userInput);
                    }

                    if (targetContact != null) {
                        // A local match replaces the shared contact even when an error follows, so
                        // a later send without error uses this record.
                        contact = targetContact;
                        Invitation dbInvitation = InvitationDAO.getInvitationForContact(targetContact);
                        if (dbInvitation != null) {
                            // An invitation already stored for the contact takes precedence over
                            // the existing-user check below.
                            error = getString(R.string.contact_already_invited, dbInvitation.contact.getDisplayName());
                        } else {
                            QliqUser dbUser = QliqUserDAO.getUserWithContactId(contact.contactId);
                            if (dbUser != null) {
                                // The prefix and value shown follow the current type, e.g. the
                                // user's email for SEND_EMAIL, their mobile otherwise.
                                String prefix = getString(type == SEND_EMAIL ? R.string.prefix_email : R.string.prefix_mobile);
                                String value = type == SEND_EMAIL ? dbUser.email : dbUser.mobile;
                                error = getString(R.string.contact_already_contact, prefix, value);
                            }
                        }

                        // Local matches are always returned; if error is still null, onPostExecute
                        // proceeds to invite this contact.
                        return targetContact;
                    } else {
                        try {
                            QliqUser user = null;
                            // With no local match, the web service is asked by email or by phone
                            // according to type.
                            if (type == SEND_EMAIL) {
                                user = new GetContactInfoService(InviteInputEmailMobileActivity.this).getContactByEmail(userInput);
                            } else {
                                user = new GetContactInfoService(InviteInputEmailMobileActivity.this).getContactByPhone(userInput);
                            }
                            if (user != null) {
                                String prefix = getString(type == SEND_EMAIL ? R.string.prefix_email : R.string.prefix_mobile);
                                String value = type == SEND_EMAIL ? user.email : user.mobile;
                                error = getString(R.string.contact_already_contact, prefix, value);

                                // A remote user found means they can't be invited; the returned
                                // user lets the alert offer a contact-info button.
                                return user;
                            }
                        } catch (Throwable t) {
                            // The exception message, or the exception itself when it has none,
                            // becomes the alert text and no contact is offered.
                            error = t.getMessage() != null ? t.getMessage() : t.toString();
                            return null;
                        }
                    }
                } catch (Throwable t) {
                    // A failure here is only logged; unless error was set earlier, onPostExecute
                    // treats the result as no match and goes on to invite.
                    Log.e(TAG, t.toString());
                }

                return null;
            }

            @Override
            protected void onPostExecute(final Contact c) {
                try {
                    // Dismissal is guarded in a try block.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // No dialog or invitation step runs once the activity is finishing.
                if (!isFinishing()) {
                    if (error != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(InviteInputEmailMobileActivity.this);
                        builder.setMessage(error);
                        // The contact-info button appears only when a contact or user came back;
                        // for a service failure only cancel is offered.
                        if (c != null) {
                            builder.setPositiveButton(R.string.contact_info, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    startActivity(ContactDetailsActivity.createStartActivityIntent(InviteInputEmailMobileActivity.this, c, getString(R.string.back)));
                                }
                            });
                        }
                        builder.setNegativeButton(R.string.cancel, null);
                        showDialog(builder);
                    } else {
                        checkUserInfoAndSendInvite(userInput);
                    }
                }
            }
        }.execute(null, null, null);
    }

    /**
     * mobileEmail is used only in the name dialog's title; the contact's email or mobile is taken
     * from the input field.
     */
    public void checkUserInfoAndSendInvite(String mobileEmail) {
        if (contact == null) {
            // Placeholder contact with id -1, holding only the typed value under the current
            // channel.
            contact = new Contact();
            contact.contactId = -1L;
            if (type == SEND_EMAIL) {
                contact.email = mEmailMobile.getText().toString();
            } else {
                contact.mobile = mEmailMobile.getText().toString();
            }
        }

        // A dialog asks for names when either is empty; otherwise the invitation is sent straight
        // away.
        if (TextUtils.isEmpty(contact.firstName) || TextUtils.isEmpty(contact.lastName)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(InviteInputEmailMobileActivity.this);
            LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.input_contact, null);
            final EditText edFirstName = dialogLayout.findViewById(R.id.new_contact_first_name);
            edFirstName.setText(contact.firstName);
            final EditText edLastName = dialogLayout.findViewById(R.id.new_contact_last_name);
            edLastName.setText(contact.lastName);

            TextView dialogTitle = dialogLayout.findViewById(R.id.tv_dialog_title);
            dialogTitle.setText(getString(R.string.dialog_title, mobileEmail));

            builder.setView(dialogLayout);
            // The invite action sits on the negative button and cancel on the positive one.
            builder.setNegativeButton(R.string.invitations_invite, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Names are trimmed; blank names are still accepted and sent.
                    contact.firstName = edFirstName.getText().toString().trim();
                    contact.lastName = edLastName.getText().toString().trim();
                    sendInvite();
                }
            });
            builder.setPositiveButton(android.R.string.cancel, null);
            UIUtils.showDialog(this, builder);
        } else {
            sendInvite();
        }
    }

    /**
     * Hands the contact to SendInvitationTask; when it reports the invite URL, either only a toast
     * is shown or the URL goes to the device's SMS or email and the activity closes.
     */
    public void sendInvite() {
        if (type == SEND_EMAIL) {
            // The typed value overwrites the contact's email or mobile, so it matches the text at
            // send time.
            contact.email = mEmailMobile.getText().toString();
        } else if (type == SEND_SMS) {
            contact.mobile = mEmailMobile.getText().toString();
        }

        // True when the device can't use the chosen channel; e.g. SMS on a device without
        // telephony gives canSendSms false, so notifyUser is true.
        final boolean notifyUser = (type == SEND_EMAIL) ? !canSendEmail : !canSendSms;

        SendInvitationTask t = new SendInvitationTask(InviteInputEmailMobileActivity.this, QliqUserDAO.getMyUser(), contact, type == SEND_EMAIL, notifyUser);
        t.setOnReceiveListener(new SendInvitationTask.OnReceiveListener() {
            @Override
            public void onReceivedUrl(String url) {
                // In notify mode only a toast is shown and the activity stays open; otherwise the
                // URL is handed on and the activity finishes.
                if (notifyUser) {
                    Toast.makeText(InviteInputEmailMobileActivity.this, getString(R.string.invitation_sent), Toast.LENGTH_SHORT).show();
                } else {
                    if (type == SEND_SMS) {
                        SmsEmailUtils smsEmailUtils = new SmsEmailUtils(InviteInputEmailMobileActivity.this);
                        // The SMS body is the invitation text, a newline, then the URL.
                        smsEmailUtils.sendSms(getString(R.string.text_sms_invite_create) + "\n" + url, contact.mobile);
                    } else {
                        SmsEmailUtils smsEmailUtils = new SmsEmailUtils(InviteInputEmailMobileActivity.this);
                        smsEmailUtils.sendEmail(url, contact.email, getString(R.string.invite_subject));
                    }
                    finish();
                }
            }
        });
        t.execute(null, null, null);
    }

    /**
     * Email is tried first, so text matching both patterns counts as email; invalid text leaves
     * type unchanged but disables send and turns the text red.
     */
    private void checkUserInput(CharSequence s) {
        boolean isInputValid = false;
        if (isEmailValid(s)) {
            type = SEND_EMAIL;
            isInputValid = true;
        } else if (isPhoneValid(s)) {
            type = SEND_SMS;
            isInputValid = true;
        }

        if (isInputValid) {
            mSend.setEnabled(true);
            mEmailMobile.setTextColor(ContextCompat.getColor(this, R.color.text_light_blue));
        } else {
            mEmailMobile.setTextColor(ContextCompat.getColor(this, R.color.red));
            mSend.setEnabled(false);
        }
    }

    private boolean isEmailValid(CharSequence email) {
        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email);
        // matches() requires the whole input to fit the pattern, so surrounding text or spaces
        // make it invalid.
        return matcher.matches();
    }

    private boolean isPhoneValid(CharSequence phone) {
        Matcher matcher = Patterns.PHONE.matcher(phone);
        return matcher.matches();
    }

    /**
     * Sets up the toolbar with a tinted back arrow that calls onBackPressed and a title; with no
     * toolbar in the layout, only setToolBar is called, and any failure is caught and printed.
     */
    @Override
    protected void setToolbar() {
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setToolBar(toolbar);

            if (toolbar != null) {
                Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.ic_ab_back);
                backArrow.setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
                toolbar.setNavigationIcon(backArrow);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });

                toolbar.setTitle(R.string.invite_to_qliq);
                toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.text_main_blue));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
