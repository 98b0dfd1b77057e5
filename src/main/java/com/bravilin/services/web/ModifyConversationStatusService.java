/*
 * Sends a mute or unmute change for one conversation asynchronously through the application's
 * shared OkHttp client, and reports the outcome to an optional ResultCallback. The request uses
 * the Message/Data envelope with a one-entry conversations array. On failure the callback receives
 * a Result with errorMessage set, and errorCode too for server errors; a Result with no error
 * fields means success. Each path calls the callback at most once.
 */
package com.bravilin.services.web;

import android.content.Context;

import com.bravilin.QliqApplication;
import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.utils.Log;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyConversationStatusService extends BaseService implements QliqJsonSchemaHeader {
    private static final String TAG = ModifyConversationStatusService.class.getSimpleName();

    public ModifyConversationStatusService(Context context) {
        mContext = context;
    }

    /*
    {
   	 "Message" : {
              "Data" : {
                    "username" : "user1",
                    "password" : "<password>",
                    "device_uuid":"12345678",
                    "conversations" : [{
                          "conversation_uuid" : "feb6da04fbb442e2a5542f229f5a70ef",
                          "muted" : true
                      }
                    ]
              }
         }
    }
     */
    public void enqueue(String username, String password, String conversationUuid, boolean muteValue, final ResultCallback callback){
        // Any exception while building or enqueuing the request is caught below and reported
        // synchronously on the caller's thread.
        try {
            JSONObject data = new JSONObject();
            data.put("username",username);
            data.put("password",password);
            data.put("device_uuid", Device.getUuid(mContext));

            // The conversations array can carry several entries, but this method always sends
            // exactly one.
            JSONArray conversations = new JSONArray();
            JSONObject conversation = new JSONObject();
            conversation.put("conversation_uuid",conversationUuid);
            conversation.put("muted",muteValue);
            conversations.put(conversation);

            data.put("conversations",conversations);

            JSONObject wrapper = new JSONObject();
            wrapper.put("Data", data);

            JSONObject obj = new JSONObject();
            obj.put("Message", wrapper);


            final String body = obj.toString();

            logJson(obj, password);

            Request request = RestClient.newRequestBuilderWithApiKey()
                    .url(ServerApi.geModifyConversationStatusUrl(username))
                    .post(RequestBody.create(MEDIA_TYPE_JSON, body))
                    .build();

            // enqueue returns at once and OkHttp runs the callbacks on its own worker thread, so
            // callers that update UI must switch threads themselves.
            QliqApplication.getApp().getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // Network failures are reported with only the IOException message.
                    Result result = new Result();
                    result.errorMessage = e.getMessage();
                    if(callback!=null)
                        callback.onResponse(result);

                }

                @Override
                public void onResponse(Response response) throws IOException {

                    Result result = new Result();

                    try {
                        // The HTTP status is not checked. Any body is parsed as JSON, and a body
                        // that is not JSON lands in the catch, with its exception message as
                        // errorMessage.
                        String body = response.body().string();

                        JSONObject jso = new JSONObject(body);
                        JSONObject jsonMsg = jso.getJSONObject("Message");

                        if (jsonMsg.has("Error")) {
                            Log.e(TAG, " Error Message: " + body);

                            JSONObject jsonError = jsonMsg.getJSONObject("Error");
                            // getInt requires error_code; when it is missing or not numeric, the
                            // catch reports the exception message instead of error_msg.
                            result.errorCode = jsonError.getInt("error_code");
                            result.errorMessage = jsonError.getString("error_msg");

                            if(callback!=null)
                                callback.onResponse(result);
                            // Returns here so the callback is not called a second time below.
                            return;
                        }
                    }catch (Throwable e){
                        result.errorMessage = e.getMessage();
                    }

                    // Reached after success with an empty Result, or after the catch with
                    // errorMessage set.
                    if(callback!=null)
                        callback.onResponse(result);
                }
            });



        } catch(Throwable e) {
            if(callback!=null){
                Result result = new Result();
                result.errorMessage = e.getMessage();
                callback.onResponse(result);
            }
        }
    }

}
