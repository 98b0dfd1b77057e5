/*
 * Fetches one on-call group from the server and merges it into the locally stored on-call group
 * list. enqueue builds a JSON body shaped as {"Message":{"Data":{...}}} and posts it
 * asynchronously through the shared OkHttp client. A successful reply is parsed with Gson into an
 * OnCallGroupEnvelop and handed to processOnCallGroupResponse. That method reads the stored list
 * from QliqGroupDAO, replaces or appends the group (or removes it on error code 103), and saves
 * the list back. Failures set the QliqPreferences reload flag.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.models.qliqconnect.OnCallGroupEnvelop;
import com.bravilin.models.qliqconnect.OnCallGroups;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.utils.Log;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONObject;

public class GetOnCallGroupService extends BaseService implements QliqJsonSchemaHeader {
    private static final String TAG = "GetOnCallGroupService";

    /**
     * Selects the "reason" value sent with the request: ViewRequestReason becomes "view-oncall"
     * and ChangeNotificationRequestReason becomes "change-notification".
     */
    public static enum OnCallGroupRequestReason {
        ViewRequestReason,
        ChangeNotificationRequestReason
    }

    public GetOnCallGroupService(Context context) {
        mContext = context;
    }

    /**
     * Returns as soon as the call is queued; the result reaches callback later on an OkHttp
     * thread. JSON errors while building the body propagate to the caller before any request is
     * made.
     */
    public void enqueue(String currentUserName, String currentPassword, final String groupQliqId, OnCallGroupRequestReason reason, final ResultCallback callback) throws Exception {
        Log.i(TAG, "GetOnCallGroupService for " + groupQliqId);

        JSONObject contentDict = new JSONObject();
        contentDict.put("password", currentPassword);
        contentDict.put("username", currentUserName);
        contentDict.put("group_qliq_id", groupQliqId);
        contentDict.put("device_uuid", Device.getUuid(mContext));
        String reasonStr = "";
        // Both constants set a value, so the empty default is only sent if a constant is added
        // without a case here. A null reason throws at the switch.
        switch (reason) {
            case ViewRequestReason:
                reasonStr = "view-oncall";
                break;
            case ChangeNotificationRequestReason:
                reasonStr = "change-notification";
                break;
        }
        contentDict.put("reason", reasonStr);
        // Sends the epoch stored locally for this group, as read from QliqGroupDAO, with the
        // request.
        contentDict.put("last_updated_epoch", QliqGroupDAO.lastUpdatedOnCallGroup(groupQliqId));

        JSONObject jsonData = new JSONObject();
        jsonData.put("Data", contentDict);
        JSONObject jsonDict = new JSONObject();
        jsonDict.put("Message", jsonData);

        Request request = RestClient.newRequestBuilderWithApiKey()
                .url(ServerApi.getOnCallGroupUrl(currentUserName))
                .post(RequestBody.create(MEDIA_TYPE_JSON, jsonDict.toString()))
                .build();

        QliqApplication.getApp().getOkHttpClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.e(TAG, "Network Error while processing OnCallGroupService CN: " + e.toString());

                        // A network failure sets the reload flag before delegating to the shared
                        // BaseService failure handling.
                        handleResponseError();
                        BaseService.onFailure(request, e, callback);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        final BaseService.Result callResult = new BaseService.Result();
                        // The HTTP status is recorded first, so the callback sees it on both the
                        // success and the error branches.
                        callResult.networkErrorOrHttpStatus = response.code();

                        if (response.isSuccessful()) {

                            //Read data onto a string
                            String responseData;
                            // If reading the body fails, the exception is kept in the result and
                            // responseData becomes null. Parsing is then skipped, but the callback
                            // is still invoked.
                            try {
                                responseData = response.body().string();
                            } catch (IOException e) {
                                Log.e(TAG, "Cannot read OnCallGroup response body", e);
                                callResult.setResponseException(e);
                                responseData = null;
                            }

                            // A null or empty body stores nothing and sends no broadcast; the
                            // result carries only the status code.
                            if(!TextUtils.isEmpty(responseData)) {
                                try {
                                    Gson gson = new Gson();
                                    OnCallGroupEnvelop envelope = gson.fromJson(responseData, OnCallGroupEnvelop.class);

                                    // Process the data from the Envelop
                                    GetOnCallGroupService.processOnCallGroupResponse(envelope, groupQliqId, responseData);

                                    // The group-changed broadcast is sent only after processing
                                    // returns without throwing.
                                    Intent intent = new Intent("com.bravilin.ACTION_CONTACT_GROUP_CHANGED");
                                    intent.putExtra("oncall", true);
                                    QliqApplication.sendLocalBroadcast(intent);
                                } catch (Throwable e) {
                                    Log.e(TAG, "Cannot parse OnCallGroup from the server", e);

                                    callResult.setResponseException(e);
                                }
                            }
                        } else {
                            Log.e(TAG, "Failed OnCallGroupService response: " + response.toString());
                            // The body is closed on a non-success status because it is never read
                            // on this branch.
                            response.body().close();
                            handleResponseError();
                        }

                        // The callback is reached once per response from both branches, and may be
                        // null.
                        if(callback != null) {
                            callback.onResponse(callResult);
                        }
                    }
                });
    }

    /**
     * Marks the on-call groups as needing a reload, using a flag kept in QliqPreferences.
     */
    private void handleResponseError() {
        QliqPreferences.setReloadOnCallGroups(true);
    }

    /**
     * Static synchronized, so calls from concurrent responses of this class run one at a time over
     * the stored list's read, modify and save steps. An error envelope never changes the stored
     * list except through the 103 branch.
     */
    synchronized private static void processOnCallGroupResponse(OnCallGroupEnvelop envelope, String groupQliqId, String response) {
        Log.i(TAG, "processOnCallGroupResponse [in] " + groupQliqId);
        if (envelope.message.error != null) {
            Log.e(TAG, " Error Message: " + response);
            // Only error code 103 removes the group locally; any other error is just logged.
            if (envelope.message.error.code == 103) {
                // Kill the frickin group...
                deleteGroup(groupQliqId);
            }
        } else {
            OnCallGroups qliqGroups = QliqGroupDAO.getOnCallGroups();
            if (qliqGroups == null || qliqGroups.message == null || qliqGroups.message.groups == null) {
                Log.e(TAG, "Cannot get all OnCallGroups");
            } else {
                boolean found = false;
                // Replaces the first stored entry with a matching qliqId, or appends when none
                // matches. For example, stored [A, B] with incoming B' becomes [A, B'], and
                // incoming C becomes [A, B, C].
                for (int i = 0; i < qliqGroups.message.groups.size(); ++i) {
                    QliqGroup group = qliqGroups.message.groups.get(i);
                    if (group.qliqId != null && group.qliqId.equals(envelope.message.group.qliqId)) {
                        found = true;
                        qliqGroups.message.groups.set(i, envelope.message.group);
                        break;
                    }
                }
                if (!found) {
                    qliqGroups.message.groups.add(envelope.message.group);
                }
                // The list is sorted by the groups' natural ordering before saving, so an appended
                // group does not stay at the end.
                Collections.sort(qliqGroups.message.groups);
                QliqGroupDAO.saveOnCallGroups(qliqGroups);
                Log.i(TAG, "Successfully parsed OnCallGroup from the server");
            }
        }
        Log.i(TAG, "processOnCallGroupResponse [out]" + groupQliqId);
    }

    /**
     * Re-reads the stored list, removes only the first entry whose qliqId matches, and saves at
     * once. If nothing matches, or no list is stored, nothing is saved.
     */
    private static void deleteGroup(String groupId) {
        Log.e(TAG, "Deleting group: "+ groupId);
        OnCallGroups qliqGroups = QliqGroupDAO.getOnCallGroups();
        if (qliqGroups == null || qliqGroups.message == null || qliqGroups.message.groups == null) {
            return;
        }
        for(int i=0; i<qliqGroups.message.groups.size() ; ++i) {
            QliqGroup group = qliqGroups.message.groups.get(i);
            if (group.qliqId != null && group.qliqId.equals(groupId)) {
                qliqGroups.message.groups.remove(i);
                QliqGroupDAO.saveOnCallGroups(qliqGroups);
                return;
            }
        }
    }

}
