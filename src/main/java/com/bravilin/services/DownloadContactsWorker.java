/*
 * Downloads contacts page by page in the background, starting from the page number
 * GetPagedContactsService returns for the username. doWork reads the job input, stores page 0 when
 * a full download was asked, and hands over to run. run loops over pages until it reaches the last
 * page, finds no qliq id, or finds the database no longer initialized for that id. An error reply,
 * or anything thrown while a page is fetched, makes the job retry; anything thrown outside that
 * loop fails it.
 */
package com.bravilin.services;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bravilin.services.db.DbUtil;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.GetPagedContactsService;
import com.bravilin.utils.Log;

public class DownloadContactsWorker extends Worker {

    private static final String TAG = "DownloadContactsWorker";

    public DownloadContactsWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.i(TAG, "doWork");
        ListenableWorker.Result result;
        Context context = getApplicationContext();
        try {
            // Extract input parameters.
            String username = getInputData().getString(DownloadContactsService.KS_KEY_USERNAME);
            boolean allContacts = getInputData().getBoolean(DownloadContactsService.KS_KEY_ALL_CONTACTS, false);
            // Resetting before run reads the page number makes the download start at page 0.
            if (allContacts) GetPagedContactsService.saveNextPageNumber(context, username, 0);

            String password = getInputData().getString(DownloadContactsService.KS_KEY_PASSWORD);
            String qliqId = getInputData().getString(DownloadContactsService.KS_QLIQ_ID);
            result = run(context, username, password, qliqId);
        } catch (Throwable t) {
            Log.e(TAG, "doWork Error ", t);
            result = ListenableWorker.Result.failure();
        }
        return result;
    }

    private ListenableWorker.Result run(Context context, String username, String password, String qliqId) {
        GetPagedContactsService getPagedContactsService = new GetPagedContactsService(context, username, password);
        int nextPage = GetPagedContactsService.getNextPageNumber(context, username);
        // A negative page number skips the download, and the job reports success.
        if (nextPage > -1) {
            // Sync status is set to 1 only when starting at page 0 or 1; any later start page
            // leaves it unchanged.
            if (nextPage == 0 || nextPage == 1) {
                QliqUserDAO.setSyncStatus(1);
            }
            final long start = SystemClock.uptimeMillis();
            while (true) {
                try {
                    // These checks run before every page, so a missing qliq id or a lost session
                    // stops the loop with a break, after which the job still reports success.
                    if (TextUtils.isEmpty(qliqId)) {
                        Log.i(TAG, "User is not logged in.");
                        break;
                    }
                    if (!DbUtil.isInitializedForUserSession(qliqId)) {
                        Log.e(TAG, "DownloadContactsService cancelled. Logout detected.");
                        break;
                    }

                    GetPagedContactsService.Result result = getPagedContactsService.getPagedContacts(nextPage);
                    // An Error reply carries no page numbers (0 of 0); it must not count as the last page.
                    if (result.errorCode != 0) {
                        return ListenableWorker.Result.retry();
                    }

                    // Only reaching the last page calls setAllOtherUserStatusAsDeleted and resets
                    // sync status. A retry on error or a break on logout leaves both untouched.
                    if (result.currentPage >= result.totalPages) {
                        QliqUserDAO.setAllOtherUserStatusAsDeleted();
                        QliqUserDAO.setSyncStatus(0);
                        break;
                    }
                } catch (Throwable t) {
                    // Any throwable during a page request ends in retry, with the sync status and
                    // user statuses left as they were.
                    String errorMessage = t.getMessage();
                    Log.e(TAG, "Cannot get paged contacts: " + t.getClass().getSimpleName() + ": " + errorMessage);

                    // Retry on protocol failures.
                    if (errorMessage != null && errorMessage.contains("ProtocolException:")) {
                        Log.e(TAG, "retrying after ProtocolException");
                        return ListenableWorker.Result.retry();
                    }
                    return ListenableWorker.Result.retry();
                }

                nextPage++;
            }
            // Elapsed time is logged only when the loop ends by break; a retry return skips it.
            long time = SystemClock.uptimeMillis() - start;
            Log.i(TAG, "Total get_paged_contacts time: " + (time / 1000.0) + " sec");
        }

        return ListenableWorker.Result.success();
    }
}
