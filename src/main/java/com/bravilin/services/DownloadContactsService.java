/*
 * Schedules and cancels the contact download as one uniquely named WorkManager job that
 * DownloadContactsWorker runs. startDownLoad packs the username, password, restart flag and qliq
 * id into the work's input data under keys the worker reads back. Starting again replaces any job
 * queued or running under the same name, and cancelDownload cancels the job by that name.
 */
package com.bravilin.services;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class DownloadContactsService {

    /**
     * These keys are shared with DownloadContactsWorker. If one changes here but not there, the
     * worker reads null, or false for the flag.
     */
    static final String KS_KEY_USERNAME = "key_username";
    static final String KS_KEY_PASSWORD = "key_password";
    static final String KS_KEY_ALL_CONTACTS = "key_all_contacts";
    static final String KS_QLIQ_ID = "qliq_id";

    private static final String DS_WORK_NAME = "DOWNLOAD_SERVICE_WORK_NAME";

    public static void startDownLoad(String username, String password, boolean fromTheStart, String qliqId) {
        // The job runs only with a network connection, and each retry waits 10000 ms, growing
        // linearly with every further attempt.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(DownloadContactsWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(createInputData(username, password, fromTheStart, qliqId))
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .build();

        WorkManager.getInstance().beginUniqueWork(DS_WORK_NAME, ExistingWorkPolicy.REPLACE, work).enqueue();
    }

    private static Data createInputData(String username, String password, boolean fromTheStart, String qliqId) {
        Data.Builder builder = new Data.Builder()
                .putString(KS_KEY_USERNAME, username)
                .putString(KS_KEY_PASSWORD, password)
                .putBoolean(KS_KEY_ALL_CONTACTS, fromTheStart)
                .putString(KS_QLIQ_ID, qliqId);
        return builder.build();
    }

    public static void cancelDownload() {
        WorkManager.getInstance().cancelUniqueWork(DS_WORK_NAME);
    }
}
