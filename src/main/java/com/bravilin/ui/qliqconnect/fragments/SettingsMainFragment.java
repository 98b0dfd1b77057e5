/*
 * Shows the signed-in user's settings screen: name, email, avatar and presence status at the top,
 * then rows that open the presence, security, sound, support and general settings, plus sync and
 * logout actions. Views are bound in onCreateView and refreshed in onResume, and again whenever a
 * local "USER_MODIFIED_BROADCAST" names the current user; that receiver is registered only between
 * onStart and onStop. Sub-settings fragments replace this one in R.id.fragment_container and are
 * pushed on the back stack, so Back returns here and onResume refreshes the header. Tapping the
 * avatar or the user panel leads through onActivityResult to a UCrop crop and then
 * AvatarManager.saveAvatar. Contact sync runs on an AsyncTask behind a non-cancelable progress
 * dialog.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.DownloadContactsService;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.LoginService;
import com.bravilin.services.web.UserConfigService;
import com.bravilin.sip.api.SipProfile;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.login.LoginActivity;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.SettingsPresenceActivity;
import com.bravilin.utils.AvatarLetterUtils;
import com.bravilin.utils.AvatarManager;
import com.bravilin.utils.BaseActivityUtils;
import com.bravilin.utils.Log;
import com.bravilin.utils.NetworkUtils;
import com.bravilin.utils.StatusUtils;
import com.bravilin.utils.UIUtils;
import com.yalantis.ucrop.UCrop;

/**
 * One OnClickListener serves every row and button; onClick tells them apart by view identity, or
 * by view id for views not kept in fields.
 */
public class SettingsMainFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used as the log tag and also passed to AvatarManager when saving or removing the avatar.
     */
    private static final String TAG = "SettingsMainFrt";

    private View mPresenceSettings;
    private View mSecuritySettings;
    private View mSoundSettings;
    private View mSupportSettings;
    private View mGeneralSettings;
    private Button mLogOutButton;
    private TextView mUsername;
    private TextView mUsernameStatus;
    private TextView mEmail;
    private ImageView mAvatarIcon;
    private ImageView mStatus;

    /**
     * Holds the URI returned by AvatarManager.requestAvatar. onActivityResult uses it as the image
     * source when the result intent has no data URI, and always as the UCrop output URI.
     */
    private Uri mPhotoFileUriHolder;

    public static SettingsMainFragment newInstance() {
        return new SettingsMainFragment();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.settings_fragment_main, container, false);
        mSecuritySettings = rootView.findViewById(R.id.settings_security_row);
        mPresenceSettings = rootView.findViewById(R.id.settings_presence_row);
        mSoundSettings = rootView.findViewById(R.id.settings_sounds_row);
        mSupportSettings = rootView.findViewById(R.id.settings_support_row);
        mGeneralSettings = rootView.findViewById(R.id.settings_general_row);
        mAvatarIcon = rootView.findViewById(R.id.settings_avatar);
        mLogOutButton = rootView.findViewById(R.id.settings_logout_button);
        mUsername = rootView.findViewById(R.id.settings_username);
        mUsernameStatus = rootView.findViewById(R.id.settings_status);
        mEmail = rootView.findViewById(R.id.settings_email);
        Button syncButton = rootView.findViewById(R.id.settings_sync_row);
        Button disconnectButton = rootView.findViewById(R.id.settings_disconnect_button);

        disconnectButton.setVisibility(View.GONE); // we disable it now

        mStatus = rootView.findViewById(R.id.icon_status);

        // The whole user panel and the avatar image open the same avatar dialog; the panel is not
        // stored in a field, so onClick matches it by id.
        rootView.findViewById(R.id.settings_user_panel).setOnClickListener(this);
        mAvatarIcon.setOnClickListener(this);
        mSecuritySettings.setOnClickListener(this);
        mPresenceSettings.setOnClickListener(this);
        mSoundSettings.setOnClickListener(this);
        mSupportSettings.setOnClickListener(this);
        mGeneralSettings.setOnClickListener(this);
        mLogOutButton.setOnClickListener(this);
        syncButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);

        ((TextView) mPresenceSettings.findViewById(R.id.settings_group_name)).setText(R.string.presence);
        ((TextView) mSecuritySettings.findViewById(R.id.settings_group_name)).setText(R.string.settings_security);
        ((TextView) mSoundSettings.findViewById(R.id.settings_group_name)).setText(R.string.settings_sounds);
        ((TextView) mSupportSettings.findViewById(R.id.settings_group_name)).setText(R.string.settings_support);
        ((TextView) mGeneralSettings.findViewById(R.id.settings_group_name)).setText(R.string.settings_general);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so header refreshes from broadcasts only happen
        // while the fragment is started.
        QliqApplication.registerLocalReceiver(mContactUpdateReceiver, new IntentFilter("USER_MODIFIED_BROADCAST"));
    }

    @Override
    public void onStop() {
        super.onStop();
        QliqApplication.unregisterLocalReceiver(mContactUpdateReceiver);
    }

    private final BroadcastReceiver mContactUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String qliqUserId = "";
            // The id is read from the "qliqUserId" extra only when extras exist and contain that
            // key.
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("qliqUserId")) {
                qliqUserId = intent.getExtras().getString("qliqUserId");
            }
            // Broadcasts about other users are ignored; the header is refreshed only when the
            // extra equals the signed-in user's qliqId, and each getMyUser() result is
            // null-checked first.
            if (QliqUserDAO.getMyUser() != null && QliqUserDAO.getMyUser().qliqId != null && QliqUserDAO.getMyUser().qliqId.equals(qliqUserId)) {
                setContactDetail();
            }
        }

    };

    /**
     * Looks the current user up again by qliqId rather than using the getMyUser() object, then
     * fills the name, email, avatar, status icon and status text from it. With no signed-in user,
     * the host activity is finished, but only while the fragment is still attached.
     */
    private void setContactDetail() {
        if (QliqUserDAO.getMyUser() != null) {
            QliqUser mMyUser = QliqUserDAO.getUserWithId(QliqUserDAO.getMyUser().qliqId);
            mUsername.setText(mMyUser.getDisplayName());
            mEmail.setText(mMyUser.email);
            AvatarLetterUtils.setQliqUserAvatar(mAvatarIcon, mMyUser);
            BaseActivityUtils.updateStatus((AppCompatActivity) getActivity(), mMyUser, mStatus);
            StatusUtils.setActionForStatusText(mUsernameStatus, mMyUser, getActivity(), false);
        } else {
            if(getActivity() != null && isAdded()){
                getActivity().finish();
            }
        }
    }


    /**
     * The bottom toolbar belongs to the host activity and may hold items from another screen, so
     * its menu is cleared before this screen's menu is inflated. Item clicks go to
     * onOptionsItemSelected.
     */
    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init the bottom toolbar
        Toolbar toolbarBot = getActivity() == null ? null : (Toolbar) getActivity().findViewById(R.id.toolbar_bottom);
        if (toolbarBot != null) {
            toolbarBot.setOnMenuItemClickListener(this::onOptionsItemSelected);

            Menu menu = toolbarBot.getMenu();
            menu.clear();
            toolbarBot.inflateMenu(R.menu.menu_setings_main);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes made in a sub-settings screen when the user
        // comes back with Back.
        setTitleText(R.string.settings);
        setContactDetail();

        // proceed to the sound settings if have a parameters for it
        if (getActivity() == null) {
            return;
        }
        // The host activity's intent is checked, so the redirect depends on how the activity was
        // launched, not on this fragment's arguments.
        Intent intent = getActivity().getIntent();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // && binds tighter than ||, so this opens the sound settings when the intent has any
        // category, or when the "show_sound_settings" flag is true even if the intent is null.
        if (intent != null && intent.getCategories() != null
                || preferences.getBoolean("show_sound_settings", false)) {

            // reset it
            SharedPreferences.Editor editor = preferences.edit();
            // The flag is cleared before navigating, so it does not reopen the sound settings on a
            // later resume.
            editor.putBoolean("show_sound_settings", false);
            editor.apply();

            // show the sound settings frg
            onClick(mSoundSettings);
        }
    }

    @Override
    public void onClick(View v) {
        // Returns early while detached, because the fragment manager, dialogs and activity
        // launches all need the host activity.
        if (getActivity() == null) {
            return;
        }
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // Presence opens a separate activity; the other rows swap a fragment into
        // R.id.fragment_container and add the swap to the back stack.
        if (v == mPresenceSettings) {
            Intent i = new Intent(getActivity(), SettingsPresenceActivity.class);
            startActivity(i);
        } else if (v == mSecuritySettings) {
            Fragment settingsFragment = new SettingsSecurityFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, settingsFragment)
                    .addToBackStack(null)
                    .commit();
        } else if (v == mSupportSettings) {
            Fragment supportFragment = SettingsSupportFragment.newInstance();
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, supportFragment)
                    .addToBackStack(null)
                    .commit();
        }  else if (v == mSoundSettings) {
            Fragment fragmentSettings = SettingsSoundsFragment.newInstance();
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragmentSettings)
                    .addToBackStack(null)
                    .commit();
        } else if (v == mGeneralSettings) {
            Fragment generalFragment = SettingsGeneralFragment.newInstance();
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, generalFragment)
                    .addToBackStack(null)
                    .commit();
        } else if (v == mLogOutButton) {
            // The logout button only asks for confirmation here; the logout itself runs in
            // doLogout's dialog callback.
            doLogout();
        } else if (v.getId() == R.id.settings_sync_row) {
            // The sync button is a local variable in onCreateView, so it is matched by id; the
            // bottom-toolbar sync item reaches the same method through onOptionsItemSelected.
            syncContacts();
        } else if (v == mAvatarIcon || v.getId() == R.id.settings_user_panel) {
            // Avatar changes need the network; without it an error is shown and no dialog opens.
            if (!NetworkUtils.hasInternetConnection(getActivity())) {
                LoginActivity.showError(getActivity(), getString(R.string.no_internet));
                return;
            }

            QliqUser mine = QliqUserDAO.getMyUser();
            // The "only create" list is used when there is no user or no avatar URL; otherwise the
            // list with a remove action is used. Index 0 captures a new avatar and index 1 removes
            // the current one.
            int actionsResId = mine == null || TextUtils.isEmpty(mine.avatarUrl) ?
                    R.array.avatar_actions_only_create : R.array.avatar_actions_remove;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The host activity and the fragment are captured while the dialog is built, and the
            // item lambdas use them later when an item is tapped.
            Activity host = getActivity();
            final SettingsMainFragment me = this;
            builder.setItems(actionsResId, (dialog, which) -> {
                if (which == 0) {
                    ((BaseActivity) me.getActivity()).askCameraPermission( result -> {
                        // Runs only after camera permission is granted. The returned URI is stored
                        // so onActivityResult can use it when the pick result comes back.
                        me.mPhotoFileUriHolder = AvatarManager.requestAvatar(host, me);
                    });
                } else if (which == 1) {
                    AvatarManager.removeAvatar(host, me.mAvatarIcon, TAG);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            BaseActivityUtils.showDialog(getActivity(), builder);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Avatar selection has two stages: a REQ_CODE_PICK_IMAGE result starts UCrop, and the
        // later REQUEST_CROP result saves the cropped image. Any Throwable in the crop stage is
        // logged instead of crashing the screen.
        if (requestCode == UCrop.REQUEST_CROP) {
            try {
                Log.i(TAG, "received UCrop result");
                if (resultCode == Activity.RESULT_OK) {
                    Uri resultUri = UCrop.getOutput(data);
                    // Saving needs both the crop output and the signed-in user's qliqId; if either
                    // is missing the result is dropped.
                    if(resultUri != null && QliqUserDAO.getMyUser() != null) {
                        AvatarManager.saveAvatar(getActivity(), mAvatarIcon, TAG, QliqUserDAO.getMyUser().qliqId, resultUri);
                    }
                }
            } catch (Throwable th) {
                Log.e("UCrop error: ", th.toString());
            }
        } else {
            // avatar picked from the camera or the gallery
            if (requestCode == BaseActivity.REQ_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
                try {
                    // The result intent may be null or carry no data URI; in that case the stored
                    // request URI is used instead.
                    Uri photoFileUri = data != null ? data.getData() : null;
                    if (photoFileUri == null && mPhotoFileUriHolder != null) {
                        photoFileUri = mPhotoFileUriHolder;
                    }

                    // If neither source gave a URI, nothing is cropped and no message is shown.
                    // UCrop.start with this fragment sends the crop result back to this
                    // onActivityResult as REQUEST_CROP.
                    if (photoFileUri != null) {
                        // crop the newly selected avatar
                        UCrop.of(photoFileUri, mPhotoFileUriHolder).start(getActivity(), this);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, "Unable to pick an image", e);
                }
            }
        }
    }

    /**
     * The anonymous AsyncTask holds a reference to this fragment to reach its activity and strings
     * while it runs.
     */
    @SuppressLint("StaticFieldLeak")
	private void syncContacts() {
        new AsyncTask<Void, Void, Void>() {
            // Created and shown on the UI thread in onPreExecute and hidden in onPostExecute.
            private ProgressDialog mProgress;
            // Written in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute
            // after doInBackground returns.
            private Exception mError;

            @Override
            protected void onPreExecute() {
                mProgress = new ProgressDialog(SettingsMainFragment.this.getActivity());
                mProgress.setMessage(SettingsMainFragment.this.getString(R.string.progress_title));
                // Not cancelable, so the user cannot dismiss the dialog while the sync is still
                // running.
                mProgress.setCancelable(false);
                mProgress.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                Log.i(TAG, "syncContacts");

                // Uses the saved credentials rather than asking the user again.
                String username = QliqPreferences.getUserName();
                String password = QliqPreferences.getPassword();

                // Only spaces are escaped, so "a b" becomes "a%20b"; the password is passed
                // unchanged.
                String correctedUsername = username.replace(" ", "%20");

                // The steps run in order: login, config fetch, contact download, SIP
                // re-registration, then conversation repair. The first exception skips all later
                // steps, is logged and is shown to the user after onPostExecute hides the progress
                // dialog.
                try {
                    LoginService loginService = new LoginService(getActivity());
                    loginService.login(correctedUsername, password);

                    UserConfigService.Result fetchResult = new UserConfigService(getActivity()).getUserConfig(correctedUsername, password, false, false);

                    // Starts the contact download for the signed-in user's qliqId with the same
                    // corrected username and password used for login.
                    DownloadContactsService.startDownLoad(correctedUsername, password, true,
                            QliqUserDAO.getMyUser().qliqId);

                    // reregister SIP credentials at the server if the SIP server config changed
                    if (fetchResult.sipServerConfigChanged) {
                        // The new profile is built from the current user after the config fetch,
                        // so the SIP account is switched only when the fetch reported a changed
                        // server config.
                        SipProfile newProfile = new SipProfile(getActivity(), QliqUserDAO.getMyUser());
                        QliqService.getInstance().getSip().changeAccount(newProfile);
                    }

                    // Runs after the download, so conversations can be matched against the
                    // refreshed contact list.
                    QliqService.getInstance().getConnect().fixConversationsWithMissingContacts();
                } catch (Exception e) {
                    Log.w(TAG, "Unable to sync contacts", e);
                    mError = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The dialog is hidden whether or not the sync failed.
                UIUtils.hideProgress(mProgress);
                // The error is shown only if the fragment is still attached. An exception with an
                // empty or null message is shown through toString() instead, for example its class
                // name.
                if (mError != null && getActivity() != null) {
                    LoginActivity.showError(getActivity(), TextUtils.isEmpty(mError.getMessage()) ? mError.toString() : mError.getMessage());
                }
            }
        }.execute((Void)null, (Void)null, (Void)null);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Bottom-toolbar items use the same ids as the on-screen sync and logout buttons.
        int id = item.getItemId();

        if (id == R.id.settings_sync_row) {
            syncContacts();
            // Sync and disconnect report the item as handled; other ids go on to the superclass.
            return true;
        } else if (id == R.id.settings_logout_button) {
            doLogout();
        }  else if (id == R.id.settings_disconnect_button) {
            Log.d(TAG, "Disconnecting from SIP server upon user's request");
            // Disconnect asks the SIP layer to unregister, and only when a SIP instance exists.
            if (QliqService.getInstance().getSip() != null) {
                QliqService.getInstance().getSip().setRegistered(false, false);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a yes/no confirmation; only "yes" calls QliqApplication.doLogout with true and the
     * fragment's current activity, so "no" leaves the session untouched.
     */
    private void doLogout() {
        final SettingsMainFragment me = this;

        UIUtils.showMessage(getActivity(), getString(R.string.warning), getString(R.string.logout_confirm),
                R.string.alert_dialog_yes, R.string.alert_dialog_no, (dialog, which) -> {
                    Log.i(TAG, "[logOut] confirm logout from settings");

                    QliqApplication.getApp().doLogout(true, me.getActivity());
                });
    }
}
