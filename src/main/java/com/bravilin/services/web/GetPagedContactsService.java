/*
 * Downloads contacts page by page with blocking calls and keeps, per user, the next page to fetch
 * in default SharedPreferences. The constructor prepares one request body, and getPagedContacts
 * updates its page number, posts it, and validates the reply against a schema. The data is then
 * stored through AllContactsService.storeAllContactsData. After each stored page the saved
 * next-page number advances, or becomes -1 when the last page is reached. cancel makes later
 * checks return an empty Result.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.bravilin.QliqApplication;
import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPagedContactsService extends BaseService {

    private static final String TAG = "GetPagedContactsService";
    /**
     * Sent as per_page in every request.
     */
    static final int PAGE_SIZE = 200;

    private final OkHttpClient client;
    /**
     * Volatile so that a cancel from another thread is seen by a fetch already running.
     */
    private volatile boolean mCanceled = false;
    private String apiUrl, mCurrentUserName;
    /**
     * jsonDict wraps contentDict, so the page number put into contentDict later changes the
     * serialized body of each request.
     */
    private JSONObject jsonDict;
    private JSONObject contentDict;

    public GetPagedContactsService(Context context, String currentUserName, String currentPassword) {
        mContext = context;
        mCurrentUserName = currentUserName;
        client = QliqApplication.getApp().getOkHttpClient();

        //Prepare dict
        try {
            contentDict = new JSONObject();
            contentDict.put("password", currentPassword);
            contentDict.put("username", currentUserName);
            contentDict.put("device_uuid", Device.getUuid(mContext));
            contentDict.put("per_page", PAGE_SIZE);
            JSONObject jsonData = new JSONObject();
            jsonData.put("Data", contentDict);
            jsonDict = new JSONObject();
            jsonDict.put("Message", jsonData);

        } catch (Throwable error) {
            error.printStackTrace();
        }
        apiUrl = ServerApi.getPagedContactsUrl(mCurrentUserName);
    }

    /**
     * Returns 0 when nothing has been saved for this user, and -1 once fetching is complete.
     */
    public static int getNextPageNumber(Context context, String currentUserName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(getPreferenceKey(currentUserName), 0);
    }

    /**
     * True for 0 as well, so a user who has never fetched counts as in progress until -1 has been
     * saved.
     */
    public static boolean isInProgress(Context context, String currentUserName) {
        return getNextPageNumber(context, currentUserName) >= 0;
    }

    public static void saveNextPageNumber(Context context, String currentUserName, int nextPageNumber) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(getPreferenceKey(currentUserName), nextPageNumber).apply();
    }

    private static String getPreferenceKey(String currentUserName) {
        return "GetPagedContactsService_lastPage_" + currentUserName;
    }

    public void cancel() {
        mCanceled = true;
    }

    // Fetches and stores one page of contacts
    public Result getPagedContacts(int pageNum) throws Exception {
        Result result = new Result();
        // Cancellation is checked before the request, after the download and before storing. A
        // canceled call returns a Result with all fields 0, so isError() is false.
        if(mCanceled) {
            return result;
        }

        Log.i(TAG, "Get paged contacts for the user: " + mCurrentUserName + " page: " + pageNum + " pagesize: " + PAGE_SIZE);
        // Overwrites the previous page number in the shared body, so calls on one instance must
        // not overlap.
        contentDict.put("page", pageNum);

        //Call api
        Request request = RestClient.newRequestBuilderWithApiKey()
                .url(apiUrl)
                .addHeader("User-Agent", "qliq 2.0.0")
                .addHeader("Connection", "close")
                .post(RequestBody.create(MEDIA_TYPE_JSON, jsonDict.toString()))
                .build();

        long tS1 = SystemClock.uptimeMillis();

        Response response = client.newCall(request).execute();
        // The body is closed before throwing because it will not be read.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Connection error " + response);
        }

        String responseData = response.body().string();

        //fail if there's no data
        if(TextUtils.isEmpty(responseData)) {
            Log.e(TAG, "Request failed with http status: " + response.code());
            Exception ex = new Exception("Connection error");
            throw ex;
        }

        if(mCanceled) {
            return result;
        }

        long tS2 = SystemClock.uptimeMillis();
        Log.i(TAG, "Request time: " + ((tS2 - tS1) / 1000.0) + " sec");

        JSONObject resp = new JSONObject(responseData);
        JSONObject jsonMessage = resp.getJSONObject("Message");
        if (jsonMessage.has("Error")) {
            Log.e(TAG, " Error Message: " + responseData);
            JSONObject error = jsonMessage.getJSONObject("Error");
            // Only error_code is taken from the Error object; a missing error_code throws
            // JSONException.
            result.errorCode = error.getInt("error_code");
        } else if (!JSONSchemaValidator.validate(responseData, "get_all_contacts_response.schema", mContext)) {
            Log.e(TAG, "Invalid response message for get_paged_contacts");
            throw new Exception("Invalid response message for get_paged_contacts");
        } else {
            if(mCanceled) {
                return result;
            }

            // Process the data from the response
            try {
                JSONObject jsonData = jsonMessage.getJSONObject("Data");

                 tS1 = SystemClock.uptimeMillis();

                AllContactsService.storeAllContactsData(jsonData, mCurrentUserName);

                 tS2 = SystemClock.uptimeMillis();
                Log.i(TAG, "Storing time: " + ((tS2 - tS1) / 1000.0) + " sec");

                // total_pages is required; its absence throws after the contacts have already been
                // stored.
                int totalPages = jsonData.getInt("total_pages");

                result.errorCode = 0; // no error

                result.currentPage = pageNum;
                result.totalPages = totalPages;
                // For example, with 3 total pages, page 2 saves 3 as the next page and page 3
                // saves -1, marking the download complete.
                if(pageNum < totalPages) {
                    saveNextPageNumber(mContext, mCurrentUserName, pageNum + 1);
                }else {
                    // fetching is complete!
                    saveNextPageNumber(mContext, mCurrentUserName, -1);
                }

                Log.i(TAG, "Successfully parsed all contacts from the server");

            } catch (JSONException e) {
                Log.e(TAG, "Cannot parse all contacts from the server", e);
                throw e;
            }
        }

        return result;
    }

    /**
     * currentPage and totalPages are set only after a page is stored. errorCode 0 means no error,
     * which is also its value when a call returns early on cancel.
     */
    public static class Result {
        public int currentPage;
        public int totalPages;
        public int errorCode;

        public boolean isError() {
            return errorCode != 0;
        }
    }

}
