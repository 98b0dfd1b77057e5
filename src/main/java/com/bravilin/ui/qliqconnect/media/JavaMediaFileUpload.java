package com.bravilin.ui.qliqconnect.media;

import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import com.bravilin.qx.web.MediaFileUpload;

/***
 * A UI object representing a MediaFileUpload, the equivalent to a CPP MediaFileUpload object
 */
public class JavaMediaFileUpload {

    public String displayName;
    public int databaseId;
    public String uuid;
    public String url;
    public String statusMessage;
    public String thumbnail;
    // a label with the time, to be shown to the user.
    public String timeLabel;
    // should the checkmark icons be hidden, for both cloud and qliq stor
    public boolean checkMarkQliqCloudHidden;
    public boolean checkMarkQliqStorHidden;
    // is in failed status
    public boolean isFailed;

    /**
     * Builds the list-row model from a native upload. Both check marks start hidden and isFailed
     * starts false. The branches below only change these for the statuses they name.
     */
    public static JavaMediaFileUpload fromCpp(MediaFileUpload cppFile) {
        JavaMediaFileUpload file = new JavaMediaFileUpload();
        file.displayName = cppFile.getMediaFile().getFileName();
        file.databaseId = cppFile.getDatabaseId();
        file.uuid = cppFile.getUploadUuid();
        file.url = cppFile.getMediaFile().getUrl();
        file.statusMessage = cppFile.statusToUiText();
        file.thumbnail = cppFile.getMediaFile().getThumbnail();
        file.timeLabel = cppFile.getMediaFile().timestampToUiText();
        // As default, we hide the icons
        file.checkMarkQliqCloudHidden = true;
        file.checkMarkQliqStorHidden = true;
        file.isFailed = false;
        // Any other status keeps the defaults and the unprefixed message. The four failure
        // statuses prefix it, so "Failed" becomes "x Failed".
        MediaFileUpload.OnClientStatus status = cppFile.getStatus();
        // Custom error status treatment...
        if (status == MediaFileUpload.OnClientStatus.UploadToCloudFailedStatus ||
                status == MediaFileUpload.OnClientStatus.TemporaryQliqStorFailureErrorStatus ||
                status == MediaFileUpload.OnClientStatus.PermanentQliqStorFailureErrorStatus ||
                status == MediaFileUpload.OnClientStatus.ThirdPartyFailureStatus) {
            // Show the message with an "X" prepended
            file.statusMessage = String.format("x %s", file.statusMessage);
            file.isFailed = true;
        } else if (status == MediaFileUpload.OnClientStatus.UploadedToCloudStatus) {
            // Media file is up in cloud, qliq stor update is still to come
            file.checkMarkQliqCloudHidden = false; // icon is shown
            file.checkMarkQliqStorHidden = true; // icon is hidden
        } else if (status == MediaFileUpload.OnClientStatus.FinalProcessingSuccesfulStatus ||
                status == MediaFileUpload.OnClientStatus.ThirdPartySuccessStatus) {
            // Media file update in qliq stor, now we can show the icons on UI
            file.checkMarkQliqCloudHidden = false; // icon is shown
            file.checkMarkQliqStorHidden = false; // icon is shown
        }
        // Handle also the generic case of a failed status, unless a branch above marked it already
        if (cppFile.isFailed() && !file.isFailed) {
            // Sync status does not count then...
            file.checkMarkQliqCloudHidden = true; // icon is hidden
            // This check runs after the status branches, so a failed upload hides both marks even
            // if a success status had shown them.
            file.checkMarkQliqStorHidden = true; // icon is hidden
            // Show the message with an "X" prepended
            file.statusMessage = String.format("x %s", file.statusMessage);
            file.isFailed = true;
        }
        return file;
    }

    // diff callback: items match by database id, contents by the displayed fields
    public static final DiffUtil.ItemCallback<JavaMediaFileUpload> DIFF_CALLBACK = new DiffUtil.ItemCallback<JavaMediaFileUpload>() {
        // Only databaseId decides identity, so a changed uuid or url counts as a content change of
        // the same row.
        @Override
        public boolean areItemsTheSame(JavaMediaFileUpload oldUser, JavaMediaFileUpload newUser) {
            // Properties may change, but the database ID is fixed
            return oldUser.databaseId == newUser.databaseId;
        }

        // The thumbnail is not compared, so a change to it alone does not rebind the row.
        @Override
        public boolean areContentsTheSame(JavaMediaFileUpload oldUser, JavaMediaFileUpload newUser) {
            // Incorrectly returning false here will result in too many animations.
            return TextUtils.equals(oldUser.displayName, newUser.displayName) &&
                    TextUtils.equals(oldUser.statusMessage, newUser.statusMessage) &&
                    TextUtils.equals(oldUser.url, newUser.url) &&
                    TextUtils.equals(oldUser.uuid, newUser.uuid) &&
                    TextUtils.equals(oldUser.timeLabel, newUser.timeLabel) &&
                    oldUser.isFailed == newUser.isFailed &&
                    oldUser.checkMarkQliqCloudHidden == newUser.checkMarkQliqCloudHidden &&
                    oldUser.checkMarkQliqStorHidden == newUser.checkMarkQliqStorHidden;
        }

    };

}
