/*
 * Lets the signed-in user view and edit their own profile and avatar. onCreate binds the views and
 * fills them from the stored user record through setContactDetail, which runs again on restore so
 * the two spinners can be rebuilt from values kept in the saved-state bundle. The toolbar save
 * button runs sendUpdateProfile, which copies the form into the user record on the UI thread, then
 * saves it and posts it to the server on a background thread. Avatar changes take two activity
 * results: a picked or captured image comes back first and is sent to UCrop, and the cropped image
 * is then stored through AvatarManager.
 */
package com.bravilin.ui.qliqconnect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.UpdateProfileService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.ui.common.login.LoginActivity;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.utils.AvatarLetterUtils;
import com.bravilin.utils.AvatarManager;
import com.bravilin.utils.BaseActivityUtils;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.Log;
import com.bravilin.utils.NetworkUtils;
import com.bravilin.utils.StatusUtils;
import com.yalantis.ucrop.UCrop;

import fr.ganfra.materialspinner.MaterialSpinner;

/**
 * Profile editing screen. The avatar opens a pick-or-remove dialog, and the toolbar save button
 * stores the edited fields locally, sends them to the server and closes the screen once the server
 * accepts them, or shows an error and stays open otherwise.
 */
public class UserProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag, also passed to AvatarManager when an avatar is saved or removed.
     */
    public static final String TAG = UserProfileActivity.class.getSimpleName();

    /**
     * Bundle keys for the selected title and state spinner values; the text fields are not saved
     * here because EditText views keep their own state across recreation.
     */
    private static final String EXTRA_PROFESSION = "userProfileProfession";
    private static final String EXTRA_STATE = "userProfileState";

    // request code of the avatar picture picked or taken by AvatarManager
    private static final int REQUEST_TAKE_PICTURE = 103;

    private ImageView mAvatarIcon;
    private ImageView mStatus;
    private TextView mUsername;
    private TextView mUsernameStatus;
    private TextView mEmail;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mCity;
    private EditText mZip;
    private EditText mMobile;

    private Spinner mTitle;
    private Spinner mState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops when the activity is already finishing, leaving the views unbound.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.user_profile);
        setToolbar();
        setTitleText(getString(R.string.user_profile));

        mUsername = findViewById(R.id.settings_username);
        mUsernameStatus = findViewById(R.id.settings_status);
        mEmail = findViewById(R.id.settings_email);
        mAvatarIcon = findViewById(R.id.settings_avatar);
        mStatus = findViewById(R.id.icon_status);
        mFirstName = findViewById(R.id.settings_first_name);
        mLastName = findViewById(R.id.settings_last_name);
        mCity = findViewById(R.id.settings_city);
        mZip = findViewById(R.id.settings_zip);
        mMobile = findViewById(R.id.settings_mobile);
        // Both spinners are MaterialSpinner widgets, but only the plain Spinner API is used
        // afterwards.
        mTitle = (MaterialSpinner) findViewById(R.id.settings_title);
        mState = (MaterialSpinner) findViewById(R.id.settings_state);
        mAvatarIcon.setOnClickListener(this);
        findViewById(R.id.user_profile_panel).setOnClickListener(this);

        setContactDetail(savedInstanceState);
    }

    /**
     * Fills the spinner from a string-array resource and selects the given value. The selection is
     * the adapter index plus one, matching getSpinnerValue, which reads position 0 as no choice.
     * Example: a value at index 2 selects position 3, while a value missing from the array gives
     * getPosition -1 and so position 0, meaning nothing is chosen.
     */
    private void setSpinnerValue(Spinner spinner, int resourcesId, String value){

        String[] array = getResources().getStringArray(resourcesId);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, array);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        if (!TextUtils.isEmpty(value)) {
            int position = adapter.getPosition(value);
            spinner.setSelection(position + 1 );
        }
    }

    /**
     * Returns the selected item's text, or null when position 0 (no choice) is selected; that null
     * goes both into the saved-state bundle and into the user record.
     */
    private String getSpinnerValue(Spinner spinner) {
        if (spinner.getSelectedItemPosition() > 0) {
            Object selectedItem = spinner.getSelectedItem();
            return selectedItem.toString();
        }
        return null;
    }

    /**
     * Shows the current user's name, email, avatar and status. With a saved bundle only the
     * spinners are filled, since their adapters are rebuilt here and their selections would
     * otherwise be lost; the text fields are filled from the stored user only on a fresh start, so
     * restored edits are not overwritten. With no current user it only hides the keyboard.
     */
    private void setContactDetail(Bundle savedInstanceState) {

        if (QliqUserDAO.getMyUser() != null) {
            // The record is reloaded by id rather than used as returned by getMyUser.
            QliqUser user = QliqUserDAO.getUserWithId(QliqUserDAO.getMyUser().qliqId);
            mUsername.setText(user.getDisplayName());
            mEmail.setText(user.email);
            AvatarLetterUtils.setQliqUserAvatar(mAvatarIcon, user);
            BaseActivityUtils.updateStatus(this, user, mStatus);
            StatusUtils.setActionForStatusText(mUsernameStatus, user,this, false);

            if (savedInstanceState != null) {
                // Bundle.getString with a default also falls back when the stored value is null,
                // so a spinner that had no choice is reset to the user's saved profession or
                // state.
                setSpinnerValue(mTitle, R.array.user_profile_title, savedInstanceState.getString(EXTRA_PROFESSION, user.profession));
                setSpinnerValue(mState, R.array.user_profile_state, savedInstanceState.getString(EXTRA_STATE, user.state));
            } else {
                mFirstName.setText(user.firstName);
                mLastName.setText(user.lastName);
                setSpinnerValue(mTitle, R.array.user_profile_title, user.profession);
                mCity.setText(user.city);
                setSpinnerValue(mState, R.array.user_profile_state, user.state);
                mZip.setText(user.zip);
                mMobile.setText(user.mobile);
            }
        }

        // Focus moves to the panel and the keyboard is hidden, so no text field is focused when
        // the screen opens.
        KeyboardListener.hideSoftInput(this);
        findViewById(R.id.user_profile_panel).requestFocus();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has already applied the same bundle, so the header and spinners are
        // filled a second time from it.
        setContactDetail(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_STATE, getSpinnerValue(mState));
        outState.putString(EXTRA_PROFESSION, getSpinnerValue(mTitle));
    }

    @Override
    public void onClick(View v) {
        // The avatar and the whole panel open the same dialog; without a network connection only
        // an error is shown.
        if (v == mAvatarIcon || v.getId() == R.id.user_profile_panel) {
            if (!NetworkUtils.hasInternetConnection(this)) {
                LoginActivity.showError(this, getString(R.string.no_internet));

                return;
            }

            QliqUser user = QliqUserDAO.getMyUser();

            // The remove option is offered only when the user already has an avatar URL.
            int resId =  R.array.avatar_actions_only_create;
            if (user != null && !TextUtils.isEmpty(user.avatarUrl)) {
                resId = R.array.avatar_actions_remove;
            }

            // shows what actions can be done with avatar
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(resId, (dialog, item) -> {
                // The URI returned by requestAvatar is kept in photoFileUriHolder, where
                // onActivityResult uses it both as a fallback source and as the crop output.
                if (item == 0) {
                    // requests a new avatar picture
                    askCameraPermission(result ->
                            photoFileUriHolder = AvatarManager.requestAvatar(UserProfileActivity.this, null)
                    );
                } else if (item == 1) {
                    // removes a picture
                    AvatarManager.removeAvatar(UserProfileActivity.this, mAvatarIcon, TAG);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            BaseActivityUtils.showDialog(this, builder);
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        // setToolbar made the save button visible; it is hidden again here once the screen is
        // destroyed.
        Toolbar tb = getToolBar();
        if (tb != null) {
            Button btnSave = tb.findViewById(R.id.report_save_button);
            btnSave.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setToolbar() {
        // Any failure while setting up the toolbar is only printed, so the screen still opens,
        // possibly without a working save button. A layout without toolbar_top gets neither back
        // arrow nor save button.
        try {
            Toolbar toolbar = findViewById(R.id.toolbar_top);
            if (toolbar == null) {
                return;
            }
            setToolBar(toolbar);
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_ab_back);
            if (upArrow != null) {
                // The back arrow is tinted with the main text colour before being set.
                upArrow.setColorFilter(
                        ContextCompat.getColor(this, R.color.text_main_blue),
                        PorterDuff.Mode.SRC_ATOP);
            }
            toolbar.setNavigationIcon(upArrow);
            toolbar.setNavigationOnClickListener(view -> onBackPressed());

            Button btnSave = toolbar.findViewById(R.id.report_save_button);
            btnSave.setVisibility(View.VISIBLE);
            btnSave.setOnClickListener(v -> sendUpdateProfile());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the form values straight into the object returned by QliqUserDAO.getMyUser and
     * returns it; empty text fields become empty strings and unchosen spinners become null.
     * Expects a current user to exist.
     */
    public QliqUser getQliqUser() {

        QliqUser updated = QliqUserDAO.getMyUser();
        updated.firstName = mFirstName.getText().toString();
        updated.lastName = mLastName.getText().toString();
        updated.city = mCity.getText().toString();
        updated.zip = mZip.getText().toString();
        updated.mobile = mMobile.getText().toString();
        updated.state = getSpinnerValue(mState);
        updated.profession = getSpinnerValue(mTitle);

        return updated;
    }

    @SuppressLint("StaticFieldLeak")
    public void sendUpdateProfile() {

        // Without a connection only an error is shown and nothing is saved locally.
        if (!NetworkUtils.hasInternetConnection(this)) {
            LoginActivity.showError(this, getString(R.string.no_internet));

            return;
        }

        // The screen closes only when the server accepted the update; otherwise an error is shown.
        new AsyncTask<Void, Void, Boolean>() {

            // Non-cancelable progress dialog, kept so onPostExecute can dismiss it.
            private ProgressDialog mProgress;

            private QliqUser mQliqUser;

            @Override
            protected void onPreExecute() {

                mProgress = new ProgressDialog(UserProfileActivity.this);
                mProgress.setMessage(getString(R.string.please_wait));
                mProgress.setCancelable(false);
                mProgress.show();

                // The form is read here because onPreExecute runs on the UI thread, where the
                // views may be touched; doInBackground only uses this copied record.
                mQliqUser = getQliqUser();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {

                    // The local save happens before the server call, so the edits stay stored on
                    // the device even when the server rejects them or the call throws.
                    QliqUserDAO.saveUser(mQliqUser);
                    Session session = Session.getInstance();
                    Credentials creds = session.getCredentials();

                    UpdateProfileService service = new UpdateProfileService(UserProfileActivity.this);
                    // The request authenticates with the session's email and Base64 password; its
                    // Boolean result is passed unchanged to onPostExecute.
                    return service.updateProfile(creds.getEmail(), creds.getPasswordBase64(), mQliqUser);

                } catch (Throwable e) {
                    Log.w(TAG, "Error update profile", e);
                }
                // Null means an exception occurred; onPostExecute treats it as a failure.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean x) {
                // Errors while dismissing are swallowed so that the result below is always handled.
                try {
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }

                // Both false (rejected) and null (exception) take this branch; the isFinishing
                // check keeps the error from appearing on a closing screen.
                if (!Boolean.TRUE.equals(x)) {
                    if (!isFinishing()) {
                        LoginActivity.showError(UserProfileActivity.this, "Unable to update profile on the server");
                    }
                    return;
                }

                finish();
            }
        }.execute(null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult", new Object[0]);

        // Second step of the avatar flow: the cropped image is saved only on RESULT_OK and when a
        // current user exists. Any error is logged, and the method returns without calling super.
        if (requestCode == UCrop.REQUEST_CROP) {
            try {
                Log.i(TAG, "received UCrop result", new Object[0]);

                if (resultCode == Activity.RESULT_OK && QliqUserDAO.getMyUser() != null) {
                    final Uri resultUri = UCrop.getOutput(data);
                    AvatarManager.saveAvatar(this, mAvatarIcon, TAG, QliqUserDAO.getMyUser().qliqId, resultUri);
                }
            } catch (Throwable e) {
                Log.e("UCrop error: ", e.toString(), new Object[0]);
            }
            return;
        }

        // First step: a gallery pick returns its URI in data, while a camera capture may return
        // none, in which case the file URI kept from requestAvatar is used. The crop writes back
        // to that same file URI and comes back with UCrop.REQUEST_CROP.
        if (requestCode == REQUEST_TAKE_PICTURE) {

            if (resultCode == Activity.RESULT_OK) {
                Uri result = null;
                try {
                    if (data != null) {
                        result = data.getData();
                    }

                    if (result == null) {
                        result = photoFileUriHolder;
                    }

                    if (result != null) {
                        // crop the image before showing it
                        UCrop.of(result, photoFileUriHolder).start(this);
                    } else {

                        Log.e(TAG,"Invalid uri", new Object[0]);
                    }
                } catch (Throwable e) {
                    Log.e(TAG,"Unable to pick an image", e);
                }
            }
        }
        // Reached for every request code except the crop result.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
