/*
 * Shows the username and password login form, with up to three recent-user panels above it.
 * setUsername, setPassword and disableUsernameEdit hold their values in fields when the views
 * don't exist yet, and initMembersViews applies them once the activity is created; after that they
 * go straight to the EditTexts. Selecting a panel fills the username with that user's email,
 * clears the password and draws a form background that matches the panel's position. Sign-in, from
 * the button or the keyboard's Done action, validates the input, turns a phone number into an
 * address, lowercases it and passes both values to the host Listener.
 */
package com.bravilin.ui.common.login.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.network.ServerApi;
import com.bravilin.ui.common.login.LoginActivity;
import com.bravilin.ui.qliqconnect.QliqWebActivity;
import com.bravilin.utils.AvatarLetterUtils;
import com.bravilin.utils.Helper;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.Log;
import com.bravilin.utils.SecurityUtils;
import com.bravilin.utils.SecurityUtils.LoggedUserProfile;
import com.bravilin.utils.StringValidator;

import java.util.ArrayList;

public class LoginPasswordFragment extends Fragment {
    private static final String TAG = LoginPasswordFragment.class.getSimpleName();

    /**
     * Pending values, used only when the setters run before initMembersViews has bound the
     * EditTexts.
     */
    private String mUserNameValue;
    private String mPasswordValue;
    private boolean mDisableUserNameEdit;
    private EditText mUsername;
    private EditText mPassword;
    private LinearLayout mSwitchUserSelectedLoginPass;
    /**
     * Holds the current view's panels in user_1, user_2, user_3 order; indexes match the
     * saved-user list.
     */
    private ArrayList<View> mUserPanels = new ArrayList<>();


    public LoginPasswordFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu( true );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_layout, container, false);
        view.findViewById(R.id.login_sign_in).setOnClickListener(v -> handleEnteredLoginPassword());
        // Cleared first because onCreateView can run again for the same instance, which would
        // otherwise leave the old view's panels in the list.
        mUserPanels.clear();
        mUserPanels.add(view.findViewById(R.id.user_1));
        mUserPanels.add(view.findViewById(R.id.user_2));
        mUserPanels.add(view.findViewById(R.id.user_3));
        mSwitchUserSelectedLoginPass = view.findViewById(R.id.switch_user_selected_login_pass);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before the check below reads mUsername.isEnabled().
        initMembersViews();


        for (View userView : mUserPanels) {
            userView.setOnClickListener(v -> selectUser(userView));
        }
        ArrayList<LoggedUserProfile> users = SecurityUtils.getLastUsers(getActivity());
        // History is hidden and the logo shown when there are no saved users, or when the username
        // is locked, because selecting a panel would overwrite the locked text.
        if ((users == null) || (users.size() == 0) || !mUsername.isEnabled()) {
            if (getView() != null && getView().findViewById(R.id.users_history_panel ) != null) {
                getView().findViewById(R.id.users_history_panel).setVisibility(View.GONE);
            }
            if (getView() != null && getView().findViewById(R.id.image_logo ) != null) {
                getView().findViewById(R.id.image_logo).setVisibility(View.VISIBLE);
            }
            // Dropping the background removes any highlight drawn by an earlier selection.
            mSwitchUserSelectedLoginPass.setBackgroundDrawable(null);
        } else {
            if (getView() != null && getView().findViewById(R.id.users_history_panel ) != null) {
                getView().findViewById(R.id.users_history_panel).setVisibility(View.VISIBLE);
            }
            if (getView() != null && getView().findViewById(R.id.image_logo ) != null) {
                getView().findViewById(R.id.image_logo).setVisibility(View.GONE);
            }
            // Each saved user is tagged onto the panel at the same index, and panels beyond
            // users.size() keep a null tag; the list must not hold more than three users, or
            // get(i) throws.
            for (int i = 0; i < users.size(); i++) {
                mUserPanels.get(i).setTag(users.get(i));
            }
            // Selecting the first panel fills the username from the first saved user and replaces
            // any value initMembersViews applied.
            selectUser(mUserPanels.get(0));
        }

    }

    /**
     * Redraws every panel so that exactly one is active; choosing a panel without a user still
     * clears both fields.
     */
    private void selectUser(View userView) {
        for (View view : mUserPanels) {
            setUserUi(view, userView == view);
        }
    }

    /**
     * Draws one panel with a light-blue border when active and a white one otherwise, plus name
     * and avatar when it carries a LoggedUserProfile tag. For the active panel it also loads the
     * email and picks the form background by id, so user_2 gives switch_user_selected_login_pass2,
     * and then pads the form.
     */
    private void setUserUi(View root, boolean active) {
        root.setBackgroundDrawable( ContextCompat.getDrawable(getActivity(),
                active ? R.drawable.border_light_blue : R.drawable.border_white) );
        LoggedUserProfile personData = (LoggedUserProfile) root.getTag();
        if (personData != null) {
            ((TextView)root.findViewById(R.id.user_name)).setText(personData.name);
            ImageView avatarView = root.findViewById(R.id.header_avatar);
            avatarView.setVisibility( View.VISIBLE);
            AvatarLetterUtils.setQliqUserAvatar( avatarView, personData.avatarUrl, personData.displayName );
        } else {
            root.findViewById(R.id.header_avatar).setVisibility( View.INVISIBLE);
        }
        if (active) {
            mUsername.setText(personData == null ? null : personData.email);
            mPassword.setText(null);
            Drawable drawable = null;
            if (root.getId() == R.id.user_1) {
                drawable =  ContextCompat.getDrawable(getActivity(), R.drawable.switch_user_selected_login_pass1);
            } else if (root.getId() == R.id.user_2) {
                drawable =  ContextCompat.getDrawable(getActivity(), R.drawable.switch_user_selected_login_pass2);
            } else if (root.getId() == R.id.user_3) {
                drawable =  ContextCompat.getDrawable(getActivity(), R.drawable.switch_user_selected_login_pass3);
            } else {
                // A view that is none of the three panels gets no background or padding change.
                return;
            }

            mSwitchUserSelectedLoginPass.setBackgroundDrawable( drawable);
            int padding = Helper.convertDpToPixel( 10, getResources());
            mSwitchUserSelectedLoginPass.setPadding( padding, padding, padding, padding);
        }
    }


    /**
     * Needs getView() non-null, so it runs from onActivityCreated. Focus and the soft keyboard go
     * to the password when a username was preset, otherwise to the username.
     */
    protected void initMembersViews() {
        View v = getView();
        mUsername = v.findViewById( R.id.login_username);
        mPassword = v.findViewById( R.id.login_password);
        mUsername.setText(mUserNameValue);
        mPassword.setText(mPasswordValue);
        if (mDisableUserNameEdit) {
            mUsername.setEnabled(false);
            mUsername.setTextColor( ContextCompat.getColor(getActivity(),R.color.whiteA));
            mUsername.setBackgroundResource(R.drawable.splashtheme_textfield);
        }
        if (!TextUtils.isEmpty(mUserNameValue)) {
            mPassword.requestFocus();
            KeyboardListener.showSoftInput(getActivity(), mPassword);
        } else {
            mUsername.requestFocus();
            KeyboardListener.showSoftInput(getActivity(), mUsername);
        }
        // Hints are removed while a field has focus and restored from resources when it loses
        // focus.
        mUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mUsername.setHint("");

                } else {
                    mUsername.setHint(getResources().getString(R.string.username));
                }
            }
        });
        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mPassword.setHint("");

                } else {
                    mPassword.setHint(getResources().getString(R.string.password));
                }
            }
        });

        // Done submits the form; returning true for every action consumes all editor actions, not
        // only Done.
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                if (EditorInfo.IME_ACTION_DONE == i) {
                    handleEnteredLoginPassword();
                    return true;
                }
                return true;
            }
        });

        v.findViewById( R.id.create_account ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(QliqWebActivity.createStartActivityIntent(getActivity(),
                        "https://vendor.example/get-started", null));
            }
        });
        // Builds the reset page from the user name saved in QliqPreferences, not from the text
        // currently typed.
        v.findViewById( R.id.forgot_password ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = QliqPreferences.getUserName();
                String forgotPasswordUrl = ServerApi.getForgotPasswordUrl(email);
                startActivity(QliqWebActivity.createStartActivityIntent(getActivity(), forgotPasswordUrl, null));

            }
        });
    }


    /**
     * Both fields are trimmed, and empty fields are reported before any format check, username
     * first.
     */
    protected void handleEnteredLoginPassword() {
        String email = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString().trim();
        if (email.length() == 0) {
            LoginActivity.showError( getActivity(), getResources().getString(R.string.err_empty_username));
            return;
        }
        if (password.length() == 0) {
            LoginActivity.showError( getActivity(), getResources().getString(R.string.err_empty_password));
            return;
        }
        if (!StringValidator.validateEmail(email)) {
            // Text that isn't an email but passes the phone check and has at least 10 characters
            // gets the messaging domain appended, so a 10-digit number passes and a 9-character
            // one is rejected as invalid.
            if (StringValidator.validatePhone(email) && (email.length() >= 10)) {
                email = email + "@messaging.example";
            } else {
                LoginActivity.showError( getActivity(), getResources().getString(R.string.err_email_invalid));
                return;
            }
        }
        // Lowercasing after the suffix covers the whole address; the password keeps its case.
        email = email.toLowerCase();
        if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).onLoginPasswordEntered( email, password );
        } else {
            Log.w(TAG, "activity is not instance of Listener class, cannot pass password to callback");
        }
    }

    /**
     * Needs bound views, since mPassword is used without a null check; when the password is
     * revealed, the cursor is moved after the last character.
     */
    public void showPassword(boolean show) {
        if (show) {
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mPassword.setSelection(mPassword.getText().length());
        } else {
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * Before the views are bound, the value is kept for initMembersViews; after that it goes
     * straight to the field.
     */
    public void setPassword(String password){
        if (mPassword != null) {
            mPassword.setText(password);
        } else {
            mPasswordValue = password;
        }
    }

    /**
     * Defers the same way as setPassword; a non-empty name given after binding also moves focus to
     * the username field.
     */
    public void setUsername(String usename){
        if (mUsername != null) {
            mUsername.setText(usename);
            if (!TextUtils.isEmpty(usename)) {
                mUsername.requestFocus();
            }
        } else {
            mUserNameValue = usename;
        }
    }

    /**
     * Locks and restyles the username field, or records the request for initMembersViews; when the
     * lock is recorded before onActivityCreated, it also hides the recent-user panels.
     */
    public void disableUsernameEdit() {
        if (mUsername != null) {
            mUsername.setEnabled(false);
            mUsername.setTextColor( ContextCompat.getColor(getActivity(), R.color.whiteA));
            mUsername.setBackgroundResource(R.drawable.splashtheme_textfield);
        } else {
            mDisableUserNameEdit = true;
        }
    }



    /**
     * Receives the lowercased, possibly phone-expanded email and the trimmed password.
     */
    public interface Listener {
        void onLoginPasswordEntered(String userName, String userPass);
    }
}
