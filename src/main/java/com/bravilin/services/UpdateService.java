/*
 * Downloads an installer package from a URL kept in the default shared preferences and hands it to
 * the system installer. enqueueWork schedules onHandleWork, which reads the URL, creates the
 * download channel, builds an ongoing notification and streams the file into the app's external
 * downloads folder, calling progressChange after each chunk and downloadCompleted once the stream
 * ends. The notification builder, manager and target file are fields set in onHandleWork, so
 * progressChange and downloadCompleted depend on that setup having run first. Every update is
 * posted under one notification id, so each replaces the last, and a failure cancels it.
 */
package com.bravilin.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.bravilin.MainActivity;
import com.bravilin.R;
import com.bravilin.utils.ChannelBuilder;
import com.bravilin.utils.FileProviderUtils;
import com.bravilin.utils.Log;
import com.bravilin.utils.NotificationHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.acra.util.IOUtils;

public class UpdateService extends JobIntentService {

    private static final String TAG = UpdateService.class.getSimpleName();

    /**
     * The same job id must be passed each time work is enqueued for this class.
     */
    static final int JOB_ID = 7001;

    /**
     * Shared by every notify and cancel call, so each progress or completion update replaces the
     * same notification.
     */
    static final int NOTIFICATION_ID = 12;

    private NotificationCompat.Builder mBuilder;
    /**
     * Starts at -1 so that the first computed percentage (normally 0) counts as a change and is
     * posted.
     */
    private int mLastUpdate = -1;
    private NotificationManager nm;
    private File mApkFile;

    /**
     * Entry point for callers; the intent is not read by onHandleWork, which takes the URL from
     * preferences instead.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, UpdateService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        try {

            Log.i(UpdateService.class.getSimpleName(), "Qliq update service started");

            int count;

            // An empty default means a URL that was never stored ends the job at the check below
            // with only a log entry.
            String url = PreferenceManager.getDefaultSharedPreferences(UpdateService.this).getString("installer_url", "");

            if (TextUtils.isEmpty(url)) {
                Log.e(UpdateService.class.getSimpleName(), "Qliq update failed: invalid url supplied");
                return;
            }

            // For links containing dropbox.com, the host is swapped and the dl=1 parameter
            // appended, asking for the file itself rather than a web page.
            if (url.contains("dropbox.com")) {
                url = url.replace("www.dropbox.com", "dl.dropbox.com");
                url = url + "?dl=1";
            }

            new ChannelBuilder(UpdateService.this).createDownloadChannel();

            nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(UpdateService.this, "com.bravilin.download");

            mBuilder
                    .setContentTitle(getString(R.string.qliq_update))
                    .setContentText( getString(R.string.download_in_progress))
                    .setSmallIcon(NotificationHelper.getServiceNotificationIcon())
                    .setContentInfo("0%");

            mBuilder.setOngoing(true);

            File path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // Stops quietly if external storage is unavailable or the folder cannot be created; no
            // notification has been posted yet at this point.
            if (path == null || !path.exists() && !path.mkdirs()) {
                return;
            }

            // A fixed file name means each run overwrites the previous download.
            mApkFile = new File(path,"qliq_update.apk");

            OutputStream output = null;
            InputStream input = null;

            try {

                URL loc = new URL(url);

                // This connection is used only to read the content length; the bytes come through
                // a second stream opened by openStream below.
                URLConnection con = loc.openConnection();
                con.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = con.getContentLength();

                // download the file
                input = new BufferedInputStream(loc.openStream());
                output = new FileOutputStream(mApkFile);

                byte data[] = new byte[1024];

                long total = 0;

                // Reads up to 1024 bytes per pass, and the percentage is recomputed each time; for
                // a 2048-byte file the first pass gives 1024*100/2048 = 50. When the length is
                // unknown (-1), the result is negative and progressChange shows an indeterminate
                // bar instead.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // write data to file
                    output.write(data, 0, count);
                    // publishing the progress....
                    progressChange((int) (total * 100 / lenghtOfFile));
                }

                // flushing output
                output.flush();

                downloadCompleted();

            } catch (IOException e) {
                Log.e(TAG, e.toString(), e);
                nm.cancel(NOTIFICATION_ID);

            } finally {

                // Closed in finally so both streams are released whether the copy finished or
                // threw.
                IOUtils.safeClose(output);

                IOUtils.safeClose(input);

            }

        } catch (Throwable t) {
            // Catches anything thrown outside the inner download block, including failures while
            // building the notification, and removes the notification.
            Log.e(TAG, t.toString(), t);

            nm.cancel(NOTIFICATION_ID);

        }

    }

    @Override
    public void onDestroy() {

        Log.i(TAG, "Qliq update service finished");

        super.onDestroy();
    }

    void downloadCompleted() {
        Intent installIntent;
        // From Android N on, the package is passed as a content URI through FileProviderUtils;
        // older versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProviderUtils.getUriForFile(UpdateService.this, mApkFile);
            installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(apkUri, "application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            FileProviderUtils.grantWritePermission(UpdateService.this, installIntent, apkUri);
        } else {
            Uri fileUri = Uri.fromFile(mApkFile);
            installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // The same install intent backs the notification, so tapping it later reopens the
        // installer.
        PendingIntent contentIntent = PendingIntent.getActivity(UpdateService.this, 0, installIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The second setContentText replaces the first, so the visible text is the
        // click-to-install prompt; clearing progress and ongoing lets the user dismiss it.
        mBuilder.setContentText(getString(R.string.download_complete))
                .setProgress(0,0,false)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentText(getString(R.string.lbl_click_to_install))
                .setContentInfo("")
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_ALL);

        try {
            // NEW_TASK is required because the activity is started from a service context; a
            // missing installer is only logged and the notification is still posted.
            startActivity(installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

        nm.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Called once per read chunk, so updates are posted only when the integer percentage changes,
     * e.g. many chunks landing on 37% produce one notify.
     */
    void progressChange(int progress) {
        if(mLastUpdate != progress) {
            mLastUpdate = progress;

            // At 100 the builder is left unchanged and the notification is simply reposted;
            // downloadCompleted then replaces it.
            if (progress < 100) {

                Intent notificationIntent = new Intent(UpdateService.this, MainActivity.class);
                // Tapping the notification while the download runs opens MainActivity.
                PendingIntent contentIntent = PendingIntent.getActivity(UpdateService.this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // A negative value comes from an unknown content length and switches to an
                // indeterminate bar with no percentage text.
                if (progress < 0) {
                    mBuilder.setProgress(0, 0, true)
                            .setContentInfo("")
                            .setContentIntent(contentIntent)
                    ;

                } else {

                    mBuilder.setProgress(100, progress, false)
                            .setContentInfo(progress + "%")
                            .setContentIntent(contentIntent)
                    ;
                }
            }

            nm.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }
}
