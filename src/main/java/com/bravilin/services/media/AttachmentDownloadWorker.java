/*
 * Background WorkManager job that downloads one stored attachment synchronously and records the
 * outcome in its database row. doWork loads the attachment by the id in the input data and picks a
 * fresh destination path when none is set. It then calls
 * AttachmentDownloadTask.getFileInBackground with no task, so no progress is published and no
 * cancellation check runs. The resulting status is written back through the DAO.
 */
package com.bravilin.services.media;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bravilin.QliqPreferences;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.services.db.ChatMessageAttachmentDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.utils.Log;

import java.io.File;
import java.util.UUID;

public class AttachmentDownloadWorker extends Worker {

    public static final String TAG = "AttachmentDownloadWorker";

    public static final String ATTACHMENT_ID = "attachmentId";
    public static final String DATA_USERNAME = "username";
    public static final String DATA_PASSWORD = "password";

    public AttachmentDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.i(TAG, "doWork");
        final Context context = getApplicationContext();

        // A missing id defaults to 0. If no attachment is found, the job ends as success, so
        // WorkManager does not retry it.
        final long attachmentId = getInputData().getLong(ATTACHMENT_ID, 0);
        final String userName = getInputData().getString(DATA_USERNAME);
        // The password is read from the app's store, so the persisted job data never holds it.
        final String password = QliqPreferences.getPassword();
        final ChatMessageAttachment attachment = ChatMessageAttachmentDAO.getAttachmentsWithId(attachmentId);

        if (attachment == null){
            return Result.success();
        }

        try {
            // This is set only on the in-memory object and reaches the database in the single
            // update below. It remains the stored status if no destination path can be formed.
            attachment.status = ChatMessageAttachment.DOWNLOADING;

            final String attachmentsDirectory = QliqConnect.getAttachmentsDirectory(context);

            if (TextUtils.isEmpty(attachment.encryptedPath) && attachmentsDirectory != null) {
                // For example, fileName "C:\docs\scan.pdf" becomes "<attachments dir>/<random
                // UUID>_scan.pdf". The UUID prefix keeps attachments with the same name from
                // overwriting each other.
                attachment.encryptedPath = attachmentsDirectory + File.separator + UUID.randomUUID().toString() + "_" + baseName(attachment.fileName);
            }

            if (attachment.encryptedPath != null){

                final File file = new File(attachment.encryptedPath);
                int code = AttachmentDownloadTask.getFileInBackground(userName, password, attachment.url, file, attachment, null);

                // DOWNLOADED only for HTTP 200 with a non-empty file. Other codes or an empty file give
                // TO_BE_DOWNLOADED, and a thrown exception gives DOWNLOAD_FAILED.
                if (code == 200 && file.exists()){
                    if(file.length() > 0){
                        attachment.status = ChatMessageAttachment.DOWNLOADED;
                    } else {
                        attachment.status = ChatMessageAttachment.TO_BE_DOWNLOADED;
                    }
                } else {
                    attachment.status = ChatMessageAttachment.TO_BE_DOWNLOADED;
                }
            }

        } catch (Throwable throwable) {
            Log.e(TAG, throwable.toString(), throwable);
            attachment.status = ChatMessageAttachment.DOWNLOAD_FAILED;
        }

        try {
            // The update runs whatever the download outcome was, and its own failure is only
            // logged.
            ChatMessageAttachmentDAO.updateAttachment(attachment);
        } catch (Throwable throwable) {
            Log.e(TAG, throwable.toString(), throwable);
        }

        // The job always reports success, so WorkManager never retries it; failures show only in
        // the stored status.
        return Result.success();
    }

    /**
     * Turns backslashes into slashes and keeps only the last path segment. A name of "." or ".."
     * becomes an empty string, and null stays null.
     */
    private static String baseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        final String name = new File(fileName.replace('\\', '/')).getName();
        if (name.equals("..") || name.equals(".")) {
            return "";
        }
        return name;
    }
}
