/*
 * Lets a user set a new password: the intent supplies the user name and current password, and the
 * screen checks the typed password against saved strength rules before sending it. A button click
 * runs the checks, shows a progress dialog and starts ChangePasswordTask. That task calls the
 * change-password service in the background and records any error code and message in activity
 * fields. onPostExecute then hides the dialog and hands the result to handleConfirmPassword. On
 * success the new password goes back to the caller and the activity finishes; on failure a dialog
 * is chosen by error code.
 */
package com.bravilin.ui.common.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.bravilin.R;
import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.common.SecuritySettings;
import com.bravilin.services.web.ChangePasswordService;
import com.bravilin.services.web.QliqWebError;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.utils.AppInfo;
import com.bravilin.utils.Log;
import com.bravilin.utils.NetworkUtils;

public class SetPasswordActivity extends BaseActivity
{
    /**
     * Only these eleven characters count as special characters; the same string is shown to the
     * user inside the special-character requirement label.
     */
    private final String SPECIAL_CHARACTERS = "!@#$%^&*?><";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If the base class already decided to finish during its onCreate, the rest of the setup
        // is skipped.
        if (isFinishing())
            return;

        setContentView(R.layout.set_password);

        mDialog= new ProgressDialog(this);

        setTitleText(getString(R.string.settings_set_password));

        // Both extras are passed unchanged to the service together with the new password.
        mUserName = getIntent().getStringExtra("userName");
        mPassword = getIntent().getStringExtra("password");

        mPasswordEditText = findViewById(R.id.login_password);

        findViewById(R.id.change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is trimmed, so leading and trailing spaces are dropped from the
                // password that is sent and later returned as "Pin".
                mNewPassword = mPasswordEditText.getText().toString().trim();
                final String mConfirmPassword = ((EditText)findViewById(R.id.confirm_password)).getText().toString().trim();
                // The checkbox field is assigned further down in onCreate, which runs before any
                // click can reach this listener.
                final boolean isChecked = mShowPasswordCheckBox.isChecked();

                if (TextUtils.isEmpty(mNewPassword)) {
                    LoginActivity.showError(SetPasswordActivity.this, getString(R.string.err_empty_password));
                } else if (!isChecked && !mNewPassword.equals(mConfirmPassword)) {
                    LoginActivity.showError(SetPasswordActivity.this, getString(R.string.err_passwords_not_match));
                } else if (!updatePasswordRequirementLabels()) {
                    LoginActivity.showError(SetPasswordActivity.this, getString(R.string.err_passwords_not_match_criteria));
                } else {

                    mDialog.setIndeterminate(true);
                    mDialog.setMessage(getResources().getString(R.string.please_wait));
                    mDialog.setCancelable(true);
                    mDialog.setOnCancelListener(SetPasswordActivity.this);
                    mDialog.show();

                    // The task handle is kept so that onDestroy can cancel a request that is still
                    // running; the null parameters are not read by doInBackground.
                    mTask = new ChangePasswordTask().execute(null, null, null);
                }
            }
        });

        mShowPasswordCheckBox = findViewById(R.id.show_password_checkbox);

        mShowPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                EditText mConfirmPassword = findViewById(R.id.confirm_password);

                int inputType = InputType.TYPE_CLASS_TEXT;
                // Example: checked leaves TYPE_CLASS_TEXT alone, so the text is visible; unchecked
                // adds the password variation, so the text is masked.
                inputType |= isChecked ? 0 : InputType.TYPE_TEXT_VARIATION_PASSWORD;

                mPasswordEditText.setInputType(inputType);
                mConfirmPassword.setInputType(inputType);

                // After the input type changes, the caret is moved to the end of each field so
                // that typing continues after the existing text.
                mPasswordEditText.setSelection(mPasswordEditText.getText().length());
                mConfirmPassword.setSelection(mConfirmPassword.getText().length());

                mConfirmPassword.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });

        mPasswordLengthTextView = findViewById(R.id.password_length_text_view);
        mCapitalLetterCountTextView = findViewById(R.id.password_capital_letter_count_text_view);
        mDigitCountTextView = findViewById(R.id.password_digit_count_text_view);
        mSpecialCountTextView = findViewById(R.id.password_special_count_text_view);

        // The requirements are loaded once here and read by every later label update and by the
        // click check.
        mPasswordStrengthRequirements = SecuritySettings.PasswordStrengthRequirements.getSaved(this);
        // Sets the labels up for the starting (usually empty) text before any typing.
        updatePasswordRequirementLabels();
        // The watcher is added only when enforcement is on, so with enforcement off the labels
        // stay hidden for the life of the screen.
        if (mPasswordStrengthRequirements.enforce) {
            mPasswordEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    updatePasswordRequirementLabels();
                }
            });
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Only a running task is cancelled; a cancelled AsyncTask does not call onPostExecute, so
        // no result dialog is shown on a destroyed activity.
        if(mTask!=null && mTask.getStatus()==AsyncTask.Status.RUNNING)
        {
            mTask.cancel(true);
        }

        // Dismisses the progress dialog so that it does not stay tied to the closing activity.
        hideLoading();
    }

    /**
     * Receives the task result on the UI thread and reads the errCode and message fields written
     * by the task.
     */
    protected void handleConfirmPassword(boolean result)
    {
        if(result)
        {
            Intent intent = new Intent();
            // The caller gets the trimmed new password under the "Pin" key.
            intent.putExtra("Pin", mNewPassword);
            setResult(RESULT_OK, intent);
            finish();
        }
        else
        {
            // Code "99" shows an upgrade prompt; both of its buttons finish this activity, and the
            // positive one first opens the app's store page.
            if (errCode!=null && errCode.equals("99"))
            {
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setMessage(R.string.version_incompatibility);
                dlg.setPositiveButton(getString(R.string.upgrade_now), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AppInfo.getInstance().openAppPageInStore(SetPasswordActivity.this);
                        dialog.dismiss();
                        SetPasswordActivity.this.finish();
                    }
                });
                dlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        SetPasswordActivity.this.finish();
                    }
                });
                showDialog(dlg);
            } 
            else if (errCode!=null && errCode.equals("102")) 
            {
                // For code "102" the server's message is shown if there is one, otherwise a
                // generic contact-support text; the activity stays open for another try.
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setMessage( (message != null) ? message : getString(R.string.server_error_contact_suppport));
                dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                dlg.setNegativeButton(getString(R.string.send_log), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        LoginActivity.sendErrorLog(SetPasswordActivity.this);
                    }
                });
                showDialog(dlg);
            }
            else
            {
                // Any other failure lands here, including a false result with no exception or a
                // non-web exception (errCode stays null). The text starts as no-internet and is
                // replaced by the unknown-error text, with the message appended, only when a
                // connection is present.
                String errStr = getString(R.string.no_internet);
                boolean hasInternet = NetworkUtils.hasInternetConnection(getApplicationContext());
                if (hasInternet)
                {
                    errStr = getString(R.string.err_uknown);
                    if (message != null)
                        errStr += "\n" + message;
                }
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setMessage(errStr);
                dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                // Connectivity is checked again here; the send-log button is added only when
                // online.
                if (NetworkUtils.hasInternetConnection(getApplicationContext()))
                {
                    dlg.setNegativeButton(getString(R.string.send_log), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            LoginActivity.sendErrorLog(SetPasswordActivity.this);
                        }
                    });
                }
                showDialog(dlg);
            }
        }
    }

    /**
     * Returns true only if every requirement with a minimum above zero is met, and sets each
     * label's visibility, text and color as it checks. The click handler uses the result to block
     * submission, and the text watcher uses it only to repaint the labels.
     */
    private boolean updatePasswordRequirementLabels() {
        if (mPasswordStrengthRequirements.enforce) {
            // The first color is applied to labels whose requirement is not yet met, and the
            // second to labels whose requirement is met.
            int passwordIsSupportedLabelTextColor = Color.parseColor("#ff9600");
            int passwordIsNotSupportedLabelTextColor = Color.parseColor("#5dff00");
            // These two labels are shown first and hidden again below when their minimum is zero.
            mDigitCountTextView.setVisibility(View.VISIBLE);
            mSpecialCountTextView.setVisibility(View.VISIBLE);
            boolean allRequirementsAreMet = true;
            if (mPasswordStrengthRequirements.minLength > 0) {
                mPasswordLengthTextView.setVisibility(View.VISIBLE);
                // A minimum of 1 uses a label text without a number; larger minimums format the
                // count into the text. Example: minLength 8 gives the label with "8", and a
                // 7-character password marks it unmet.
                if (mPasswordStrengthRequirements.minLength > 1) {
                    mPasswordLengthTextView.setText(
                            getString(
                                    R.string.password_requirement_label_length,
                                    Integer.toString(mPasswordStrengthRequirements.minLength)
                            )
                    );
                } else {
                    mPasswordLengthTextView.setText(R.string.password_requirement_label_length_0);
                }
                // The trimmed length is compared, which matches the value the click handler sends.
                if (getPasswordLength() < mPasswordStrengthRequirements.minLength) {
                    allRequirementsAreMet = false;
                    mPasswordLengthTextView.setTextColor(passwordIsSupportedLabelTextColor);
                } else {
                    mPasswordLengthTextView.setTextColor(passwordIsNotSupportedLabelTextColor);
                }
            } else {
                mPasswordLengthTextView.setVisibility(View.GONE);
            }
            if (mPasswordStrengthRequirements.minUppercaseLettersCount > 0) {
                mCapitalLetterCountTextView.setVisibility(View.VISIBLE);
                if (mPasswordStrengthRequirements.minUppercaseLettersCount > 1) {
                    mCapitalLetterCountTextView.setText(
                            getString(
                                    R.string.capital_letter_label_length,
                                    Integer.toString(mPasswordStrengthRequirements.minUppercaseLettersCount)
                            )
                    );
                } else {
                    mCapitalLetterCountTextView.setText(R.string.capital_letter_label_length_0);
                }
                if (
                        getPasswordCapitalLetterCount()
                                < mPasswordStrengthRequirements.minUppercaseLettersCount
                ) {
                    allRequirementsAreMet = false;
                    mCapitalLetterCountTextView.setTextColor(passwordIsSupportedLabelTextColor);
                } else {
                    mCapitalLetterCountTextView.setTextColor(passwordIsNotSupportedLabelTextColor);
                }
            } else {
                mCapitalLetterCountTextView.setVisibility(View.GONE);
            }
            if (mPasswordStrengthRequirements.minDigitCount > 0) {
                mDigitCountTextView.setVisibility(View.VISIBLE);
                if (mPasswordStrengthRequirements.minDigitCount > 1) {
                    mDigitCountTextView.setText(
                            getString(
                                    R.string.digit_count_label_length,
                                    Integer.toString(mPasswordStrengthRequirements.minDigitCount)
                            )
                    );
                } else {
                    mDigitCountTextView.setText(R.string.digit_count_label_length_0);
                }
                if (getPasswordDigitCount() < mPasswordStrengthRequirements.minDigitCount) {
                    allRequirementsAreMet = false;
                    mDigitCountTextView.setTextColor(passwordIsSupportedLabelTextColor);
                } else {
                    mDigitCountTextView.setTextColor(passwordIsNotSupportedLabelTextColor);
                }
            } else {
                mDigitCountTextView.setVisibility(View.GONE);
            }
            if (mPasswordStrengthRequirements.minSpecialCharsCount > 0) {
                mSpecialCountTextView.setVisibility(View.VISIBLE);
                if (mPasswordStrengthRequirements.minSpecialCharsCount > 1) {
                    // This label format takes both the count and the list of accepted special
                    // characters.
                    mSpecialCountTextView.setText(
                            getString(
                                    R.string.special_count_label_length,
                                    Integer.toString(mPasswordStrengthRequirements.minSpecialCharsCount),
                                    SPECIAL_CHARACTERS
                            )
                    );
                } else {
                    mSpecialCountTextView.setText(
                            getString(
                                    R.string.special_count_label_length_0,
                                    SPECIAL_CHARACTERS
                            )
                    );
                }
                if (getPasswordSpecialCharCount() < mPasswordStrengthRequirements.minSpecialCharsCount) {
                    allRequirementsAreMet = false;
                    mSpecialCountTextView.setTextColor(passwordIsSupportedLabelTextColor);
                } else {
                    mSpecialCountTextView.setTextColor(passwordIsNotSupportedLabelTextColor);
                }
            } else {
                mSpecialCountTextView.setVisibility(View.GONE);
            }
            // A single unmet requirement above makes the result false.
            return allRequirementsAreMet;
        } else {
            // With enforcement off, all four labels are hidden and the method falls through to
            // return true.
            mPasswordLengthTextView.setVisibility(View.GONE);
            mCapitalLetterCountTextView.setVisibility(View.GONE);
            mDigitCountTextView.setVisibility(View.GONE);
            mSpecialCountTextView.setVisibility(View.GONE);
        }

        return true;
    }

    /**
     * Trimmed so that the counts agree with the value that is actually submitted.
     */
    private int getPasswordLength() {
        return mPasswordEditText.getText().toString().trim().length();
    }

    private int getPasswordCapitalLetterCount() {
        String password = mPasswordEditText.getText().toString().trim();
        int i = 0;
        int capitalLetterCount = 0;
        for (i = 0; i < password.length(); i++) {
            // Character.isUpperCase is used per char, so uppercase letters outside A–Z also count.
            if (Character.isUpperCase(password.charAt(i))) {
                capitalLetterCount++;
            }
        }
        return capitalLetterCount;
    }

    private int getPasswordDigitCount() {
        String password = mPasswordEditText.getText().toString().trim();
        int i = 0;
        int digitCount = 0;
        for (i = 0; i < password.length(); i++) {
            // Character.isDigit accepts any Unicode decimal digit, not only 0–9.
            if (Character.isDigit(password.charAt(i))) {
                digitCount++;
            }
        }
        return digitCount;
    }

    private int getPasswordSpecialCharCount() {
        String password = mPasswordEditText.getText().toString().trim();
        int i = 0;
        int specialCharacterCount = 0;
        for (i = 0; i < password.length(); i++) {
            // Each char is checked for membership in SPECIAL_CHARACTERS. Example: "Ab1!?" gives 2.
            if (SPECIAL_CHARACTERS.contains(String.valueOf(password.charAt(i)))) {
                specialCharacterCount++;
            }
        }
        return specialCharacterCount;
    }

    private void hideLoading()
    {
        // Any throwable from dismiss is printed and swallowed, so cleanup in onDestroy and
        // onPostExecute cannot crash.
        try
        {
            if(mDialog!=null)
            {
                mDialog.dismiss();
            }
        }
        catch(Throwable tr)
        {
            tr.printStackTrace();
        }
    }

    /**
     * Runs the service call off the UI thread and returns its Boolean result; error details travel
     * back through the activity's message and errCode fields, not through the result.
     */
    protected class ChangePasswordTask extends AsyncTask<String, Integer, Boolean> implements QliqJsonSchemaHeader
    {
        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                // Clearing both fields stops an error from an earlier attempt from showing for
                // this one.
                message = null;
                errCode = null;
                ChangePasswordService service = new ChangePasswordService(SetPasswordActivity.this);
                return service.changePassword(mUserName, mPassword, mNewPassword);
            }
            catch (QliqWebError e) {
                message = e.getMessage();
                errCode = e.getErrorCode();
            }
            catch(Throwable t)
            {
                Log.e(TAG, "ChangePasswordTask:doInBackground error: " + t.toString(), t);
                message = t.toString();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean password)
        {
            // onPostExecute runs on the UI thread, so the dialog is dismissed before any error
            // dialog appears.
            hideLoading();

            handleConfirmPassword(password);
        }
    }

    private TextView mPasswordLengthTextView;
    private TextView mCapitalLetterCountTextView;
    private TextView mDigitCountTextView;
    private TextView mSpecialCountTextView;
    private SecuritySettings.PasswordStrengthRequirements mPasswordStrengthRequirements;

    /**
     * The first two come from the intent; mNewPassword is set on each valid-looking click and read
     * by both the task and handleConfirmPassword.
     */
    private String mUserName, mPassword, mNewPassword;
    /**
     * Written on the background thread in doInBackground and read on the UI thread after
     * onPostExecute.
     */
    private String errCode, message;
    EditText mPasswordEditText;
    CheckBox mShowPasswordCheckBox;
    /**
     * Holds the last started task, or null if none has started; only onDestroy reads it.
     */
    private AsyncTask<?, ?, ?> mTask;
    private ProgressDialog mDialog;
}
