package com.bravilin.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bravilin.R;
import com.bravilin.models.common.SecuritySettings;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.AvatarService;
import com.bravilin.services.web.GetContactInfoService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.Session;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * The signed-in user's avatar (taking or picking a picture, uploading and removing it) and the
 * files of the pictures chosen for local lists.
 */
public class AvatarManager {

    private static final String AVATAR_FILE_NAME = "avatar.jpg";
    private static final String GROUP_AVATAR_FILE_PREFIX = "group_avatar_";

    /**
     * Offers the camera and the gallery, unless the administrator blocked the gallery. The result
     * comes back with BaseActivity.REQ_CODE_PICK_IMAGE to the fragment, when one is given, or
     * else to the activity. A camera picture is written to the returned file, which also serves
     * as the crop output.
     */
    public static Uri requestAvatar(Activity activity, Fragment fragment) {
        File photoFile = new File(activity.getCacheDir(), AVATAR_FILE_NAME);
        Uri contentUri = FileProviderUtils.getUriForFile(activity, photoFile);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        FileProviderUtils.grantWritePermission(activity, cameraIntent, contentUri);

        Intent intent = cameraIntent;
        if (!SecuritySettings.getSaved(activity).blockCameraRoll) {
            intent = Intent.createChooser(BaseActivity.getPhotoPickIntent(), activity.getString(R.string.change_avatar));
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        }
        if (fragment != null) {
            fragment.startActivityForResult(intent, BaseActivity.REQ_CODE_PICK_IMAGE);
        } else {
            activity.startActivityForResult(intent, BaseActivity.REQ_CODE_PICK_IMAGE);
        }
        return Uri.fromFile(photoFile);
    }

    /**
     * Uploads the cropped picture as the avatar of the user with qliqId, then reloads the user so
     * that the new avatar URL is stored, and shows it in avatarView.
     */
    @SuppressLint("StaticFieldLeak")
    public static void saveAvatar(final Activity activity, final ImageView avatarView, final String tag,
                                  final String qliqId, final Uri avatarUri) {
        final ProgressDialog progress = showProgress(activity);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    Credentials credentials = Session.getInstance().getCredentials();
                    if (!AvatarService.setAvatar(credentials.getEmail(), credentials.getPasswordBase64(), avatarUri.getPath())) {
                        return false;
                    }
                    forgetAvatar(activity, QliqUserDAO.getUserWithId(qliqId));
                    new GetContactInfoService(activity).getContactById(qliqId);
                    return true;
                } catch (Exception e) {
                    Log.e(tag, "Cannot save the avatar: " + e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                onAvatarChanged(activity, avatarView, progress, qliqId, saved);
            }
        }.execute();
    }

    /**
     * Removes the signed-in user's avatar on the server and shows the letter tile instead.
     */
    @SuppressLint("StaticFieldLeak")
    public static void removeAvatar(final Activity activity, final ImageView avatarView, final String tag) {
        final String qliqId = QliqUserDAO.getMyUserId();
        final ProgressDialog progress = showProgress(activity);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    Credentials credentials = Session.getInstance().getCredentials();
                    if (!AvatarService.removeAvatar(activity, credentials.getEmail(), credentials.getPasswordBase64())) {
                        return false;
                    }
                    QliqUser user = QliqUserDAO.getUserWithId(qliqId);
                    forgetAvatar(activity, user);
                    if (user != null) {
                        user.avatarUrl = null;
                        QliqUserDAO.saveUser(user);
                    }
                    return true;
                } catch (Exception e) {
                    Log.e(tag, "Cannot remove the avatar: " + e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean removed) {
                onAvatarChanged(activity, avatarView, progress, qliqId, removed);
            }
        }.execute();
    }

    /**
     * The key under which a local list's avatar settings are stored.
     */
    public static String getGroupNameHash(String groupName) {
        return MD5.md5(groupName);
    }

    /**
     * The file of a local list's avatar; the empty name gives the file a new picture is cropped
     * into before its list is saved.
     */
    public static File getGroupAvatarFile(String groupName, File filesDir) {
        return new File(filesDir, GROUP_AVATAR_FILE_PREFIX + getGroupNameHash(groupName) + ".png");
    }

    private static ProgressDialog showProgress(Activity activity) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(activity.getString(R.string.please_wait));
        progress.setCancelable(false);
        progress.show();
        return progress;
    }

    /**
     * Drops the cached picture, which the same URL would otherwise bring back.
     */
    private static void forgetAvatar(Activity activity, QliqUser user) {
        if (user != null && !TextUtils.isEmpty(user.avatarUrl)) {
            Picasso.with(activity).invalidate(user.avatarUrl);
        }
    }

    private static void onAvatarChanged(Activity activity, ImageView avatarView, ProgressDialog progress,
                                        String qliqId, boolean changed) {
        UIUtils.hideProgress(progress);
        if (activity.isFinishing()) {
            return;
        }
        if (changed) {
            QliqUser user = QliqUserDAO.getUserWithId(qliqId);
            forgetAvatar(activity, user);
            AvatarLetterUtils.setQliqUserAvatar(avatarView, user);
        } else {
            UIUtils.showMessage(activity, null, activity.getString(R.string.server_err_try_again));
        }
    }
}
