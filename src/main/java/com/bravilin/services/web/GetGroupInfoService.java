/*
 * Fetches one group's details from the server, stores the group locally and, when the group is
 * stored for the first time, starts a paged download of its contacts. enqueue posts the request
 * through the shared OkHttp client and returns at once. The callback sorts the reply into a server
 * error, a schema failure or a data payload, and hands the payload to storeGroupInfoData. The user
 * name and password that enqueue saves in fields are read later by storeGroupInfoData, so they
 * must still belong to the request being answered. The callback gets a Result on the cached,
 * network-failure, answered and setup-exception paths.
 */
package com.bravilin.services.web;

import android.content.Context;

import com.bravilin.QliqApplication;
import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.utils.Log;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupInfoService extends BaseService implements QliqJsonSchemaHeader {

    private static final String TAG = GetGroupInfoService.class.getSimpleName();

    /**
     * Set by enqueue and read on the HTTP callback by storeGroupInfoData when it starts the
     * contacts download, so a second enqueue on the same instance before the first reply
     * overwrites the values that reply will use.
     */
    private String mUserName;
    private String mBase64Password;
    private String mQliqId;

    public GetGroupInfoService(Context context) {
        super();
        this.mContext = context;
    }


    public void enqueue(final String userName, final String password,
            final String qliqId, boolean forceRefresh, final ResultCallback callback) {

        try {
            final Result result = new Result();
            // A successful earlier fetch for this user name skips the network, and the callback
            // gets a fresh Result with nothing set; forceRefresh = true always posts the request.
            if (isDataRetrieved(userName) && !forceRefresh) {
                if (callback != null) {
                    callback.onResponse(result);
                }
                return;
            }

            // Saved before the request is sent because storeGroupInfoData runs later on the
            // response thread and needs them to start GetGroupContactsPagedService.
            this.mUserName = userName;
            this.mBase64Password = password;
            this.mQliqId = qliqId;

            Log.i(TAG, "Get group info request for:" + qliqId);

            JSONObject jsonBody = createBody(userName, password, qliqId, null);

            String bodyString = jsonBody.toString();
            logJson(jsonBody, password);
            
            
            String url = ServerApi.getGroupInfoUrl(userName);
            RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, bodyString);
            Request request = RestClient.newRequestBuilderWithApiKey()
                    .url(url)
                    .post(body)
                    .build();

            OkHttpClient okHttpClient = QliqApplication.getApp().getOkHttpClient();
            // Both callback methods run on OkHttp's dispatcher thread, not the caller's, so the
            // ResultCallback is called from that background thread.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Request request, final IOException e) {
                    final Result result = new Result();
                    result.errorMessage = e.getMessage();
                    if (callback != null) {
                        callback.onResponse(result);
                    }
                }

                @Override
                public void onResponse(final Response response) throws IOException {
                    final Result result = new Result();

                    try {

                        String jsonResponse = response.body().string();
                        
                        JSONObject groupJson = new JSONObject(jsonResponse);
                        JSONObject messJson = groupJson.getJSONObject("Message");

                        // The Error check comes before schema validation, so an error reply is
                        // reported with its code and message even if it would not match the
                        // response schema.
                        if (messJson.has("Error")) {
                            Log.e(TAG, " Error Message: " + jsonResponse);
                            JSONObject errorObj = messJson.getJSONObject("Error");
                            result.errorCode = errorObj.getInt("error_code");
                            result.errorMessage = errorObj.getString("error_msg");

                            // For error_code 103 the group is also removed from local contacts
                            // through QliqGroupDAO, besides being reported to the callback.
                            if (result.errorCode == 103){
                            	QliqGroupDAO.handleRemovalOfGroupFromContacts(mQliqId);
                            }
                            
                        } else if (!JSONSchemaValidator.validate(jsonResponse, "get_group_info_response.schema", mContext)) {
                            // -2 marks a reply that has no Error object but fails
                            // get_group_info_response.schema; nothing is stored.
                            result.errorCode = -2;
                            Log.e(TAG, "Invalid JSON group_info message received");
                        } else {
                            try {
                                JSONObject contactJson = messJson.getJSONObject("Data");
                                // A JSONException from storing becomes error code -3 here; any
                                // other exception from storeGroupInfoData escapes to the outer
                                // catch and only sets errorMessage.
                                storeGroupInfoData(contactJson);
                                result.errorCode = 0;
                                Log.i(TAG, "Successfully parsed group_info from the server");
                            } catch (JSONException e) {
                                Log.e(TAG, "Cannot parse group info config data from the server", e);
                                result.errorCode = -3;
                            }
                        }
                        
                        // Only a non-error result marks the user's data as retrieved, which lets
                        // the next enqueue without forceRefresh return early.
                        if (! result.isError()){
                        	setDataRetrieved(userName);
                        }
                        
                    } catch (Exception ex) {

                        // Covers a missing body, JSON that is not an object, or no Message key;
                        // errorCode keeps its default.
                        result.errorMessage = ex.getMessage();

                    }

                    if (callback != null) {
                        callback.onResponse(result);
                    }
                }
            });


        } catch (Throwable ex) {

            // Reached when building the body, URL or request throws before the call is queued; the
            // callback then gets a Result carrying only the exception message.
            if (callback != null) {
                final Result result = new Result();
                result.errorMessage = ex.getMessage();
                callback.onResponse(result);
            }

        }

    }

    /**
     * Parses and saves the group via QliqGroup.parseJsonAndSave and, only when the returned
     * SavingResult says the group is new, starts a contacts download for groupResult.group.qliqId
     * with the credentials saved by enqueue. A JSONException is logged and rethrown so enqueue can
     * map it to -3.
     */
    public void storeGroupInfoData(JSONObject data) throws Exception {

        try {
            Log.i("processGroupInfo", "data");
            QliqGroup.SavingResult groupResult = QliqGroup.parseJsonAndSave(data, null);
            if (groupResult.isNew){
            	//Get client's contacts, only during first connection
            	GetGroupContactsPagedService getContacts = new GetGroupContactsPagedService(mContext);
            	getContacts.getGroupContacts(mUserName, mBase64Password, groupResult.group.qliqId);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            throw e;
        } finally {
            Log.i("process group info", "data end");
        }

    }
}
