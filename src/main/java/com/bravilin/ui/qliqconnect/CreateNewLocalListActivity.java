/*
 * Lets the user name a new local contact list, optionally pick, crop or clear an avatar, choose
 * members, and then stores the list and its avatar. The avatar dialog sets mActionAvatar to
 * DELETE_AVATAR directly. Through the camera or picker and UCrop results in onActivityResult, it
 * becomes CHANGE_AVATAR, and the cropped image waits in the unnamed group avatar file until
 * saveAvatar moves it under the list's name. Tapping Next sends the typed name to
 * ContactsSelectedListActivity, and its OK result drives saveLocalList, which creates the list,
 * applies the avatar action, adds members in the background and finishes. Per-list avatar state
 * lives in default shared preferences keyed by a hash of the list name, read back by isAvatarSet
 * and getMyGroupOwnImage.
 */
package com.bravilin.ui.qliqconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.LocalListDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.utils.AvatarManager;
import com.bravilin.utils.BaseActivityUtils;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.Log;
import com.bravilin.utils.UIUtils;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.List;

/**
 * Screen for naming a new local list and choosing its avatar. Next opens contact selection
 * (request ContactsSelectedListActivity.REQ_CODE_SELECTED_CONTACTS); the returned recipients
 * trigger saving the list and then applying the pending avatar action.
 */
public class CreateNewLocalListActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Prefix of the preference key holding the stored avatar file path; the suffix is
     * AvatarManager.getGroupNameHash of the list name.
     */
    public static final String GROUP_AVATAR_FILENAME_SET = "avatar_group_file_";
    /**
     * Prefix of the preference key holding the last avatar action saved for a list (CHANGE_AVATAR
     * or DELETE_AVATAR), suffixed with the same name hash.
     */
    public static final String KEY_AVATAR_GROUP_SET = "avatar_group_set_";
    /**
     * Pending avatar action: VIEW_AVATAR means untouched, so saveAvatar writes nothing;
     * CHANGE_AVATAR is set by a successful crop and DELETE_AVATAR by removeAvatar.
     */
    public static final int VIEW_AVATAR = 1, CHANGE_AVATAR = 2, DELETE_AVATAR = 4;
    private static final String EXTRA_TYPE_AVATAR = "mTypeAvatar";
    private static final String ITEM_EXTRA = "GroupItem";

    public static final int AVATAR_SIDE_DP = 55;

    private EditText mGroupName;
    private ImageView mGroupIcon;
    private ContactGroup mContactGroup;
    /**
     * Survives recreation through onSaveInstanceState and is read by saveAvatar when the list is
     * saved.
     */
    private int mActionAvatar = VIEW_AVATAR;

    public static Intent createStartActivityIntent(Context context) {
        return new Intent(context, CreateNewLocalListActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        // These defaults are overwritten on restore; Bundle.get returns null for a missing key, so
        // mContactGroup can be null afterwards, a case that setTitle and the avatar dialog check
        // for.
        mContactGroup = new ContactGroup();
        mActionAvatar = VIEW_AVATAR;
        if (savedInstanceState != null) {
            mActionAvatar = savedInstanceState.getInt(EXTRA_TYPE_AVATAR, VIEW_AVATAR);
            mContactGroup = (ContactGroup) savedInstanceState.get(ITEM_EXTRA);
        }
        setContentView(R.layout.create_local_list);
        BaseActivityUtils.setTitleText(this, R.string.create_list);
        CreateNewLocalListActivity activity = this;
        mGroupIcon = findViewById(R.id.icon);
        mGroupIcon.setOnClickListener(view -> {
            KeyboardListener.hideVirtualKeyboard((Activity) activity.getActivity());
            AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
            builder.setTitle(R.string.change_avatar);

            // The create-only action set is shown when the avatar was just removed, or when it is
            // untouched and no saved avatar exists for the group's name; otherwise the set that
            // includes removal is offered. Only item 0 (capture or pick) and item 1 (remove) do
            // anything.
            builder.setItems(
                    activity.mActionAvatar == DELETE_AVATAR ||
                            (activity.mContactGroup == null && activity.mActionAvatar == VIEW_AVATAR) ||
                            (activity.mContactGroup != null && activity.mActionAvatar == VIEW_AVATAR &&
                                    !isAvatarSet(activity.getActivity(), activity.mContactGroup.name)) ?
                            R.array.avatar_actions_only_create : R.array.avatar_actions_remove, (dialog, item) -> {
                switch (item) {
                    case 0:
                        // The image request runs only from the camera permission callback; the
                        // returned URI is kept in photoFileUriHolder, which onActivityResult uses
                        // when the pick result carries no data URI.
                        activity.askCameraPermission(result -> {
                            activity.photoFileUriHolder = AvatarManager.requestAvatar(activity, null);
                        });
                        break;
                    case 1:
                        activity.removeAvatar();
                        break;
                    default:
                        break;
                }
            });
            activity.showDialog(builder);
        });

        mGroupName = findViewById(R.id.local_list_text);
        // Delayed by 200 ms so focus and the soft keyboard are requested after onCreate has
        // returned, not during it.
        mGroupName.postDelayed(() -> {
            activity.mGroupName.requestFocus();
            KeyboardListener.showVirtualKeyboard(activity);
        }, 200);
        if (mGroupName != null) {
            mGroupName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each edit rebuilds the menu so onPrepareOptionsMenu re-evaluates the Next
                    // button and the title.
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        } else {
            Log.e(TAG, "mGroupName is null");
            finish();
        }
        // The title is refreshed here only on restore or when started with extras; otherwise the
        // create_list title set above stays until the menu is prepared.
        if (savedInstanceState != null || (getIntent() != null && getIntent().getExtras() != null)) {
            setTitle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.next_button) {
            KeyboardListener.hideVirtualKeyboard(this);
            KeyboardListener.hideSoftInput(this, findViewById(R.id.local_list_text));
            // The name is taken from the field at tap time. Request code REQ_CODE_SELECTED_CONTACTS
            // is matched in onActivityResult.
            mContactGroup.name = mGroupName.getText().toString();
            // The type is fixed to LocalList before the group is handed to the selection screen,
            // which gets Save as its action label.
            mContactGroup.type = ContactGroup.ContactGroupType.LocalList;
            Intent nextIntent = ContactsSelectedListActivity.createStartActivityIntent(getActivity(),
                    mContactGroup, null, null, getString(R.string.chat_message_action_save), "");
            startActivityForResult(nextIntent, ContactsSelectedListActivity.REQ_CODE_SELECTED_CONTACTS);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setTitle();
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.next_button);
            if (item != null) {
                // Next is enabled only for a non-empty name: "" disables it, while "A" or even a
                // single space enables it, since TextUtils.isEmpty checks only length.
                item.setEnabled(mGroupName.getText() != null && !TextUtils.isEmpty(mGroupName.getText().toString()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_group_menu, menu);
        return true;
    }

    @Override
    protected void setActionBar() {
        // Any failure while styling the action bar is printed and ignored so the screen still
        // opens.
        try {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setNavigationMode(0);
                // DISPLAY_SHOW_HOME | DISPLAY_SHOW_CUSTOM
                ab.setDisplayOptions(18);
                ab.setDisplayShowTitleEnabled(false);
                // The back arrow is tinted text_main_blue before becoming the up indicator; a
                // missing drawable is passed on as null without tinting.
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_ab_back);
                if (drawable != null) {
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
                }
                ab.setHomeAsUpIndicator(drawable);
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setCustomView(R.layout.action_bar_white_header);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // No popup item is handled; returning false for every item leaves the click unconsumed.
        switch (menuItem.getItemId()) {
            default:
                return false;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both the pending avatar action and the serialized group are kept, so recreation during
        // camera, crop or contact selection does not lose them.
        outState.putInt(EXTRA_TYPE_AVATAR, mActionAvatar);
        outState.putSerializable(ITEM_EXTRA, mContactGroup);
    }

    private void setTitle() {
        // Falls back to the generic create_list title when there is no group or the field is
        // empty; otherwise view_group is formatted with the typed name.
        if (mContactGroup == null || TextUtils.isEmpty(mGroupName.getText().toString())) {
            BaseActivityUtils.setTitleText(this, R.string.create_list);
        } else {
            BaseActivityUtils.setTitleText(this, getString(R.string.view_group, mGroupName.getText().toString()));
        }

    }

    private void saveAvatar(String groupLocalListName) {
        // Nothing is written when the avatar was never touched, so any state stored earlier for
        // that name stays as it was.
        if (mActionAvatar == VIEW_AVATAR) return;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        String keyTypeGroup = KEY_AVATAR_GROUP_SET + AvatarManager.getGroupNameHash(groupLocalListName);
        String keyFileGroup = GROUP_AVATAR_FILENAME_SET + AvatarManager.getGroupNameHash(groupLocalListName);
        File oldFile, newFile;
        // onActivityResult sends the crop output to the file for the empty name, so oldFile is
        // that temporary crop and newFile the per-list location.
        oldFile = AvatarManager.getGroupAvatarFile("", getActivity().getFilesDir());
        newFile = AvatarManager.getGroupAvatarFile(groupLocalListName, getActivity().getFilesDir());
        if (mActionAvatar == DELETE_AVATAR) {
            // Deletion records DELETE_AVATAR and an empty path, so isAvatarSet then reports false
            // and getMyGroupOwnImage returns "" for this name; a failed file delete only shows a
            // toast.
            editor.putInt(keyTypeGroup, mActionAvatar);
            editor.putString(keyFileGroup, "");
            if (newFile.exists()) {
                if (!newFile.delete()) {
                    Toast.makeText(this, getString(R.string.cannot_remove_file_avatar), Toast.LENGTH_LONG).show();
                }
            }
        } else if (mActionAvatar == CHANGE_AVATAR) {
            // Preferences record the change and the new path even if the rename below fails; that
            // failure is reported only by a toast.
            editor.putInt(keyTypeGroup, mActionAvatar);
            editor.putString(keyFileGroup, newFile.getAbsolutePath());
            if (!oldFile.renameTo(newFile)) {
                Toast.makeText(this, getString(R.string.cannot_rename_file_avatar), Toast.LENGTH_LONG).show();
            }
        }
        // apply stores the edits asynchronously after the file work above has run.
        editor.apply();
    }

    private void saveLocalList(final List<IRecipient> selectRecipients) {
        showLoading();
        // The list name is the field's text at save time, not mContactGroup.name.
        final String groupName = mGroupName.getText().toString();
        // A name already used by a local list stops the save with list_already_exists, and nothing
        // is created.
        ContactGroup localListWithName = LocalListDAO.getLocalListByName(groupName);
        if (localListWithName == null) {
            ContactGroup groupNew = new ContactGroup();
            groupNew.type = ContactGroup.ContactGroupType.LocalList;
            groupNew.name = groupName;
            // createLocalList returns the new id, and a value of 0 or less counts as failure;
            // saveAvatar runs before that check, so avatar preferences are written even when
            // creation fails.
            long nIdNewList = LocalListDAO.createLocalList(groupNew);
            saveAvatar(groupNew.name);
            if (nIdNewList > 0) {
                new AsyncTask<Void, Void, Contact>() {
                    @Override
                    protected Contact doInBackground(Void... params) {
                        try {
                            // Only QliqUser recipients are added, by contactId; other recipient
                            // types are skipped.
                            for (IRecipient recipient : selectRecipients) {
                                if (recipient instanceof QliqUser) {
                                    LocalListDAO.addContactToList(((QliqUser) recipient).contactId, groupNew);
                                }
                            }
                        } catch (Throwable th) {
                            // An exception stops adding the remaining members but is only logged,
                            // so onPostExecute still shows the success toast.
                            Log.e(TAG, th.toString());
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Contact contacts) {
                        Toast.makeText(CreateNewLocalListActivity.this, getString(R.string.list_successfully_created, groupName), Toast.LENGTH_LONG).show();
                        // Broadcast so that screens showing contact groups can reload; the
                        // progress dialog is hidden before the activity finishes.
                        QliqApplication.sendLocalBroadcast(new Intent("com.bravilin.ACTION_LOCAL_CONTACT_GROUP_CHANGED"));
                        hideLoading();
                        finish();
                    }

                }.execute(null, null, null);
            } else {
                hideLoading();
                Toast.makeText(this, R.string.unknown_error_occured, Toast.LENGTH_LONG).show();
            }
        } else {
            hideLoading();
            Toast.makeText(this, R.string.list_already_exists, Toast.LENGTH_LONG).show();
        }
    }

    private void hideLoading() {
        UIUtils.hideProgress(mProgressDialog);
    }

    private void showLoading() {
        // A new dialog replaces mProgressDialog on each call; it is not cancelable, so the user
        // cannot dismiss it while the list is stored.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private Context getActivity() {
        // Returns this activity as the Context used inside the lambdas in onCreate.
        return this;
    }

    private void removeAvatar() {
        // Only marks the deletion and shows the default thumbnail; files and preferences change
        // later, in saveAvatar, when the list is saved.
        mActionAvatar = DELETE_AVATAR;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_group_thumb);
        mGroupIcon.setImageBitmap(bitmap);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == ContactsSelectedListActivity.REQ_CODE_SELECTED_CONTACTS) {
            if (resultCode == Activity.RESULT_OK) {
                // Recipients come from the "ItemsSelected" extra; a cancelled selection leaves
                // this screen open with its state intact.
                saveLocalList(BaseActivityUtils.getRecipientsFromIntent(result, "ItemsSelected"));
            }
        } else if (requestCode == REQ_CODE_PICK_IMAGE) {
            // Image picked or captured: crop it next

            if (resultCode == Activity.RESULT_OK) {
                Uri openImageUri = null;
                try {
                    if (result != null) {
                        openImageUri = result.getData();
                    }
                    if (openImageUri == null) {
                        // When the result has no data URI, the URI stored by the avatar request in
                        // the icon click handler is used.
                        openImageUri = photoFileUriHolder;
                    }
                    if (openImageUri != null) {
                        // The crop is written to the group avatar file for an empty name;
                        // saveAvatar later renames it to the chosen list name.
                        File outputFile = AvatarManager.getGroupAvatarFile("", getFilesDir());
                        Uri openOutputUri = Uri.fromFile(outputFile);
                        UCrop.of(openImageUri, openOutputUri).start(this);
                    } else {
                        Log.e(TAG, "Invalid uri");
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Unable to pick an image", e);
                }
            }

        } else if (requestCode == UCrop.REQUEST_CROP) {
            // Cropped image is ready
            try {
                Log.i(TAG, "received UCrop result");
                // The crop is applied only on RESULT_OK with a current user present: the icon
                // shows the cropped image and the pending action becomes CHANGE_AVATAR.
                if (resultCode == Activity.RESULT_OK && QliqUserDAO.getMyUser() != null) {
                    final Uri uri = UCrop.getOutput(result);
                    Picasso.with(this).load(uri).into(mGroupIcon);
                    mActionAvatar = CHANGE_AVATAR;
                }
            } catch (Throwable e) {
                Log.e("UCrop error: ", e.toString());
            }
            // The crop result returns here without reaching super.onActivityResult; every other
            // request code falls through to it.
            return;
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * A stored action decides first: CHANGE_AVATAR yields true and DELETE_AVATAR false; with no
     * stored key, the result is whether an avatar file exists for that name.
     */
    public static boolean isAvatarSet(Context context, String groupLocalListName) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String keyTypeGroup = KEY_AVATAR_GROUP_SET + AvatarManager.getGroupNameHash(groupLocalListName);
        if (sharedPref.contains(keyTypeGroup)) {
            int mTypeHash = sharedPref.getInt(keyTypeGroup, VIEW_AVATAR);
            return (mTypeHash == CHANGE_AVATAR);
        } else {
            File file = AvatarManager.getGroupAvatarFile(groupLocalListName, context.getFilesDir());
            return file.exists();
        }
    }

    /**
     * Returns the stored path, "" after a deletion, or null when the group is null or nothing is
     * stored under its name hash.
     */
    public static String getMyGroupOwnImage(Context context, final ContactGroup groupContact) {
        if (groupContact != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String keyGroup = GROUP_AVATAR_FILENAME_SET + AvatarManager.getGroupNameHash(groupContact.name);
            if (sharedPref.contains(keyGroup)) {
                return sharedPref.getString(keyGroup, null);
            }
        }
        return null;
    }
}
