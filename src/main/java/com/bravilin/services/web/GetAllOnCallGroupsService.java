/*
 * Fetches every on-call group from the server, sorts the groups, saves them through QliqGroupDAO
 * and sends a local contact-group-changed intent flagged "oncall". get is a synchronous call that
 * skips the network when this user's data was already retrieved, unless it is forced or nothing is
 * stored. enqueue runs get on a new thread with the session credentials and force set, and reports
 * each outcome to the callback. Any failure reaching enqueue sets the preference that asks for the
 * on-call groups to be reloaded.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.qliqconnect.OnCallGroups;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.sip.service.Credentials;
import com.bravilin.ui.common.main.Session;
import com.bravilin.utils.Log;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONObject;

public class GetAllOnCallGroupsService extends BaseService implements QliqJsonSchemaHeader {
    private static final String TAG = GetAllOnCallGroupsService.class.getSimpleName();

    public GetAllOnCallGroupsService(Context context) {
        mContext = context;
    }

    /**
     * The request is sent when any of three holds: this user's data has not been marked retrieved,
     * force is true, or no on-call groups are stored. Otherwise an empty Result is returned at
     * once.
     */
    public Result get(String username, String base64Password, boolean force) throws Exception {
        Result result = new Result();
        if (!isDataRetrieved(username) || force || QliqGroupDAO.getOnCallGroups() == null) {
            Log.i(TAG, "Get GetAllOnCallGroupsService", new Object[0]);
            JSONObject json = createBody(username, base64Password, null);
            Request request = RestClient.newRequestBuilderWithApiKey()
                    .url(ServerApi.getAllOnCallGroupsUrl(username))
                    .post(RequestBody.create(BaseService.MEDIA_TYPE_JSON, json.toString()))
                    .build();
            Response response = QliqApplication.getApp().getOkHttpClient().newCall(request).execute();
            // A non-2xx status closes the body and throws IOException, so callers see HTTP
            // failures as exceptions rather than in the Result.
            if (response.isSuccessful()) {
                String out = response.body().string();
                // Stays true for an empty body, so an empty reply still marks the data retrieved
                // without saving anything.
                boolean success = true;
                if (!TextUtils.isEmpty(out)) {
                    try {
                        OnCallGroups oncallGroups = new Gson().fromJson(out, OnCallGroups.class);
                        // A server error is copied into result and blocks the retrieved mark, so
                        // the next unforced call tries again.
                        if (oncallGroups.message.error != null) {
                            Log.e(TAG, " Error Message: " + out, new Object[0]);
                            result.errorCode = oncallGroups.message.error.code;
                            result.errorMessage = oncallGroups.message.error.message;
                            success = false;
                        } else {
                            // Groups are sorted by their natural ordering before saving, so they
                            // are stored in that order.
                            Collections.sort(oncallGroups.message.groups);
                            QliqGroupDAO.saveOnCallGroups(oncallGroups);
                            Intent getAllContactsIntent= new Intent("com.bravilin.ACTION_CONTACT_GROUP_CHANGED");
                            getAllContactsIntent.putExtra("oncall", true);
                            QliqApplication.sendLocalBroadcast(getAllContactsIntent);
                            Log.i(TAG, "Successfully parsed OnCallGroups from the server", new Object[0]);
                        }
                    } catch (Throwable ex) {
                        success = false;
                        Log.e(TAG, "Cannot parse OnCallGroups from the server", ex);
                        result.setResponseException(ex);
                    }
                }
                if (success) {
                    setDataRetrieved(username);
                }
            } else {
                response.body().close();
                throw new IOException("Connection error " + response);
            }
        }

        return result;
    }


    /**
     * Returns at once. Without session credentials the callback gets a Result whose exception is
     * null.
     */
    public void enqueue(final ResultCallback callback) {
        final Credentials credentials = Session.getInstance().getCredentials();
        if (credentials != null) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // force is true, so the retrieved-data check in get never skips the fetch
                        // here.
                        Result result = get(credentials.getEmail(), credentials.getPasswordBase64(), true);
                        if (callback != null) {
                            callback.onResponse(result);
                        }
                    } catch (Throwable e) {
                        // Catches the IOException that get throws for HTTP failures as well as any
                        // parse or network error, and turns it into a callback Result.
                        handleResponseError(callback, e);
                        Log.e(TAG, "Failed GetAllOnCallGroupsService response: " + e.toString(), new Object[0]);
                    }
                }
            }).start();
        } else {
            Log.e(TAG, "Invalid credentials", new Object[0]);
            handleResponseError(callback, null);
        }
    }

    /**
     * Marks on-call groups for reload even when callback is null, so the flag is set whether or
     * not anyone is listening.
     */
    private void handleResponseError(ResultCallback callback, Throwable e) {
        QliqPreferences.setReloadOnCallGroups(true);
        if (callback != null) {
            Result result = new Result();
            result.setResponseException(e);
            callback.onResponse(result);
        }
    }

}
