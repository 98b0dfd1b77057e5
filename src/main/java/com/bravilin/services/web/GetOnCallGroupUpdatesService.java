/*
 * Asks the server for changes to every locally stored on-call group in one call and applies them
 * to the local list. enqueue sends each known group's qliq_id and last_updated_epoch, taken from
 * QliqGroupDAO, and posts the request asynchronously. On success, processOnCallGroupResponse
 * applies each returned group according to its status: "unknown" deletes, "added" appends,
 * "updated" replaces. The list is then saved once. Non-success responses, and a missing local
 * list, set the QliqPreferences reload flag instead.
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
import com.bravilin.models.qliqconnect.OnCallGroup;
import com.bravilin.models.qliqconnect.OnCallGroupUpdatesEnvelop;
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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetOnCallGroupUpdatesService extends BaseService implements QliqJsonSchemaHeader {
    private static final String TAG = "GetOnCallGroupUpdatesService";

    public GetOnCallGroupUpdatesService(Context context) {
        mContext = context;
    }

    /**
     * Returns once the call is queued; results arrive later on an OkHttp thread through callback,
     * which may be null.
     */
    public void enqueue(String currentUserName, String currentPassword, final ResultCallback callback) throws Exception {
        Log.i(TAG, "GetOnCallGroupUpdatesService");

        JSONObject contentDict = new JSONObject();
        contentDict.put("password", currentPassword);
        contentDict.put("username", currentUserName);
        contentDict.put("device_uuid", Device.getUuid(mContext));

        JSONArray groupIds = new JSONArray();
        OnCallGroups localGroups = QliqGroupDAO.getOnCallGroups();

        // Sends each qliqId only once, with the lastUpdated of its first occurrence. For example,
        // stored [A(5), A(7), B(3)] sends [{A,5},{B,3}]. An empty or missing local list sends an
        // empty array.
        HashMap<String, OnCallGroup> addedGroups = new HashMap<>();
        if (localGroups != null && localGroups.message != null && localGroups.message.groups != null) {
            for (OnCallGroup group : localGroups.message.groups) {
                if (!addedGroups.containsKey(group.qliqId)) {
                    JSONObject oncallObj = new JSONObject();
                    oncallObj.put("qliq_id", group.qliqId);
                    oncallObj.put("last_updated_epoch", group.lastUpdated);
                    groupIds.put(oncallObj);
                    addedGroups.put(group.qliqId, group);
                }
            }
        }

        contentDict.put("oncall_groups", groupIds);
        // The reason is fixed to "view-oncall" here, unlike the single-group service, which lets
        // the caller choose it.
        contentDict.put("reason", "view-oncall");

        JSONObject jsonData = new JSONObject();
        jsonData.put("Data", contentDict);
        JSONObject jsonDict = new JSONObject();
        jsonDict.put("Message", jsonData);

        Request request = RestClient.newRequestBuilderWithApiKey()
                .url(ServerApi.getOnCallGroupUpdatesUrl(currentUserName))
                .post(RequestBody.create(MEDIA_TYPE_JSON, jsonDict.toString()))
                .build();

        QliqApplication
                .getApp().getOkHttpClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.e(TAG, "Network Error while processing GetOnCallGroupUpdatesService: " + e.toString());

                        // A network failure delivers a Result whose errorMessage holds the
                        // exception message; it does not set the reload flag.
                        final BaseService.Result callResult = new BaseService.Result();
                        callResult.errorMessage = e.getMessage();

                        if(callback != null) {
                            callback.onResponse(callResult);
                        }
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        final BaseService.Result callResult = new BaseService.Result();
                        // The body is read outside any try block here, so an IOException while
                        // reading leaves onResponse early and the callback below is not called.
                        if (response.isSuccessful()) {

                            //Read data onto a string
                            String responseData = response.body().string();

                            if(!TextUtils.isEmpty(responseData)) {
                                try {
                                    Gson gson = new Gson();
                                    OnCallGroupUpdatesEnvelop envelope = gson.fromJson(responseData, OnCallGroupUpdatesEnvelop.class);

                                    // Process the data from the Envelop
                                    GetOnCallGroupUpdatesService.processOnCallGroupResponse(envelope, responseData);

                                    Intent intent = new Intent("com.bravilin.ACTION_CONTACT_GROUP_CHANGED");
                                    intent.putExtra("oncall", true);
                                    QliqApplication.sendLocalBroadcast(intent);
                                } catch (Throwable e) {
                                    // Parse and processing errors are only logged; the callback
                                    // still receives a Result with no error set.
                                    Log.e(TAG, "Cannot parse OnCallGroup Updates from the server", e);
                                }
                            }
                        } else {
                            Log.e(TAG, "Failed GetOnCallGroupUpdatesService response: " + response.toString());
                            response.body().close();
                            // The body is closed because it is not read on this branch, and the
                            // reload flag asks for a full reload of the groups.
                            QliqPreferences.setReloadOnCallGroups(true);
                        }

                        if(callback != null) {
                            callback.onResponse(callResult);
                        }
                    }
                });
    }

    /**
     * Static synchronized, so concurrent update responses handled by this class apply their
     * changes to the stored list one at a time. An error envelope leaves the stored list
     * untouched.
     */
    synchronized private static void processOnCallGroupResponse(OnCallGroupUpdatesEnvelop envelop, String response) {
        Log.i(TAG, "processOnCallGroupUpdatesResponse [in]");
        if (envelop.message.error != null) {
            Log.e(TAG, " Error Message: " + response);
        } else {
            OnCallGroups localGroups = QliqGroupDAO.getOnCallGroups();
            if (localGroups == null || localGroups.message == null || localGroups.message.groups == null) {
                Log.e(TAG, "Cannot get all OnCallGroups Updates, requesting all groups...");
                // Without a stored list there is nothing to apply the updates to, so a full reload
                // is requested instead.
                QliqPreferences.setReloadOnCallGroups(true);
            } else {
                for (int i = 0; i < envelop.message.groups.size(); ++i) {
                    OnCallGroup group = envelop.message.groups.get(i);

                    // Statuses other than "unknown", "added" and "updated" are ignored. An "added"
                    // group is appended even if an entry with the same qliqId is already stored.
                    if("unknown".equals(group.status)) {
                        deleteGroup(group.qliqId, localGroups);
                    }else
                    if ("added".equals(group.status)) {
                        localGroups.message.groups.add(group);
                    }else
                    if("updated".equals(group.status)) {
                        // Replaces every stored entry whose qliqId matches, not just the first. An
                        // updated group with no stored match is dropped.
                        for (int k = 0; k < localGroups.message.groups.size(); ++k) {
                            if (group.qliqId != null && group.qliqId.equals(localGroups.message.groups.get(k).qliqId)) {
                                localGroups.message.groups.set(k, group);
                            }
                        }
                    }
                }

                // The list is sorted and saved once, after all statuses have been applied.
                Collections.sort(localGroups.message.groups);
                QliqGroupDAO.saveOnCallGroups(localGroups);

                Log.i(TAG, "Successfully parsed OnCallGroup Updates from the server");

            }
        }
        Log.i(TAG, "processOnCallGroupUpdatesResponse [out]");
    }

    /**
     * Removes every entry with the given qliqId from the passed list in place and does not save.
     * The caller saves after its loop.
     */
    private static void deleteGroup(String groupId, OnCallGroups qliqGroups) {
        Log.e(TAG, "Deleting group: "+ groupId);
        if (qliqGroups == null || qliqGroups.message == null || qliqGroups.message.groups == null) {
            return;
        }
        for (int i = 0; i < qliqGroups.message.groups.size(); ++i) {
            QliqGroup group = qliqGroups.message.groups.get(i);
            if (group.qliqId != null && group.qliqId.equals(groupId)) {
                qliqGroups.message.groups.remove(i);
                // Stepping the index back rechecks the element that shifted into slot i. For
                // example, removing A from [A, A, B] leaves [B], where without this step it would
                // leave [A, B].
                i--;
            }
        }
    }

}
