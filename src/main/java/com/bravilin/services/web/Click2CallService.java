/*
 * Asks the server to connect a caller and a callee and reports the outcome through a
 * ResultCallback. enqueue builds the credential envelope, posts it with OkHttp's asynchronous
 * enqueue and returns at once. The callback later receives a Result for an error reply, a
 * transport failure or a normal reply. If building the request throws, the callback is called at
 * once on the calling thread instead.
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

import org.json.JSONObject;

public class Click2CallService extends BaseService implements QliqJsonSchemaHeader {

    private static final String TAG = "Click2CallService";

    public Click2CallService(Context context) {
        this.mContext = context;
    }

    /**
     * The callback may be null, and then outcomes are discarded; a Result with errorCode 0 and no
     * errorMessage means the server accepted the request.
     */
    public void enqueue(final String username, final String password, String caller, String callee,
            final ResultCallback callback) {

        try {
            JSONObject data = new JSONObject();
            data.put("username", username);
            data.put("password", password);
            data.put("device_uuid", Device.getUuid(mContext));
            data.put("caller", caller);
            data.put("callee", callee);
            JSONObject payload = new JSONObject();
            payload.put("Data", data);
            JSONObject message = new JSONObject();
            message.put("Message", payload);

            String requestPayload = message.toString();
            logJson(message, password);
            Request request = RestClient.newRequestBuilderWithApiKey()
                    .url(ServerApi.getClick2CallUrl(username))
                    .post(RequestBody.create(MEDIA_TYPE_JSON, requestPayload)).build();

            // These callbacks run on OkHttp's worker threads rather than the caller's, so a
            // ResultCallback that updates UI has to switch threads itself.
            QliqApplication.getApp().getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // Only errorMessage is filled here; unlike BaseService.onFailure, no timeout
                    // or network status is set.
                    Result result = new Result();
                    result.errorMessage = e.getMessage();
                    if (callback != null) {
                        callback.onResponse(result);
                    }
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    Result result = new Result();
                    try {
                        // Any failure reading or parsing the body is caught below and reported
                        // through errorMessage, with errorCode left at 0.
                        String json = response.body().string();

                        JSONObject jMain = new JSONObject(json);
                        JSONObject jMessage = jMain.getJSONObject("Message");

                        if (jMessage.has("Error")) {
                            Log.e(TAG, " Error Message: " + json);
                            JSONObject jError = jMessage.getJSONObject("Error");
                            result.errorCode = jError.getInt("error_code");
                            result.errorMessage = jError.getString("error_msg");
                            if (callback != null) {
                                callback.onResponse(result);
                            }
                            // Returning here keeps the callback below from firing a second time,
                            // so each reply produces exactly one callback.
                            return;
                        }
                    } catch (Throwable t) {
                        result.errorMessage = t.getMessage();
                    }
                    if (callback != null) {
                        callback.onResponse(result);
                    }
                }
            });
        } catch (Throwable t) {
            // Failures while building the JSON or the request are reported synchronously through
            // the same callback, with only errorMessage set.
            if (callback != null) {
                Result result = new Result();
                result.errorMessage = t.getMessage();
                callback.onResponse(result);
            }
        }
    }
}
