/*
 * Fetches the text of a message announced by a push notification and hands it to the SIP layer.
 * enqueue reads credentials from the Session singleton, and call_id, fuser and xheaders from the
 * push Bundle. It wraps them in a Message/Data JSON envelope and posts it asynchronously with
 * OkHttp. The callback parses the reply; on success it writes msg and xhash back into the same
 * Bundle and passes that Bundle on only when the service is running and the session is started.
 * Failures are logged, never thrown: the outer catch covers building the request and the inner
 * catch covers parsing the response.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.os.Bundle;

import com.bravilin.QliqApplication;
import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.sip.SipService;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.main.Session;
import com.bravilin.utils.Log;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GetQliqMessageForPushService extends BaseService implements QliqJsonSchemaHeader {
    private static final String TAG = "GetQliqMessageForPushService";

    public GetQliqMessageForPushService(Context context) {
        super();
        this.mContext = context;
    }

    /**
     * Returns before any network work finishes. The Bundle is captured by the callback and
     * modified later on OkHttp's thread, so msg and xhash appear in it only after a successful
     * reply.
     */
    public void enqueue(final Bundle bundleData) {

        try {
            final String userName = Session.getInstance().getCredentials().getEmail();
            final String password = Session.getInstance().getCredentials().getPasswordBase64();
            // Absent keys give null here, and Android's JSONObject.put with a null value leaves
            // the key out of the request rather than sending null.
            final String callId = bundleData.getString("call_id");
            final String fromUser = bundleData.getString("fuser");
            Log.i(TAG, "Get message for push:" + callId);
            final JSONObject dataJson = new JSONObject();
            dataJson.put("password", password);
            dataJson.put("username", userName);
            dataJson.put("device_uuid", Device.getUuid(mContext));
            dataJson.put("callid", callId);
            dataJson.put("fromuser", fromUser);
            // X-server-context
            final String xServerContext = getXServerContext(bundleData);
            // getXServerContext never returns null, so this key is always sent, as an empty string
            // when the push carried no such header.
            dataJson.put("X-server-context", xServerContext);
            final JSONObject envelopeJson = new JSONObject();
            envelopeJson.put("Data", dataJson);
            final JSONObject json = new JSONObject();
            json.put("Message", envelopeJson);
            String jsonString = json.toString();
            logJson(json, password);

            final Request request = RestClient
                    .newRequestBuilderWithApiKey()
                    .url(ServerApi.getMessageForPushUrl(userName))
                    .post(RequestBody.create(MEDIA_TYPE_JSON, jsonString))
                    .build();
            // Neither callback rethrows, so the caller never learns the outcome except through
            // side effects on the Bundle and the SIP service.
            QliqApplication.getApp().getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // Transport failure is only logged; there is no retry, and the Bundle is left
                    // without msg or xhash.
                    Log.e(TAG, "Get message for push request failed: " + e.toString());
                }

                @Override
                public void onResponse(Response response) {
                    String responseString = null;
                    Result result = new Result();
                    try {
                        // A non-JSON body or a reply without a Message object throws here and
                        // lands in the catch below, so nothing is dispatched.
                        responseString = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseString);
                        JSONObject messageJson = jsonObject.getJSONObject("Message");
                        // The server reports failure as Message.Error with an integer error_code
                        // and an error_msg. Codes 103, 104 and 105 get their own log line; any
                        // other code is visible only in the raw response logged above.
                        if (messageJson.has("Error")) {
                            Log.e(TAG, "Error Message: " + responseString);
                            JSONObject errorJson = messageJson.getJSONObject("Error");
                            result.errorCode = errorJson.getInt("error_code");
                            result.errorMessage = errorJson.getString("error_msg");
                            if (result.errorCode == 103) {
                                Log.e(TAG, "The message is not found");
                            } else if (result.errorCode == 104) {
                                Log.e(TAG, "The fromuser in the request is not a contact of the user");
                            } else if (result.errorCode == 105) {
                                Log.e(TAG, "The fromuser is not a qliq user");
                            }
                        } else {
                            // The success path needs both Data.message and Data.xhash; if either
                            // is missing, getString throws before the Bundle is touched.
                            JSONObject data = messageJson.getJSONObject("Data");
                            String msg = data.getString("message");
                            String xhash = data.getString("xhash");
                            bundleData.putString("msg", msg);
                            bundleData.putString("xhash", xhash);
                            boolean isServiceRunning = Session.getInstance().isServiceRunning();
                            boolean isSessionStarted = Session.getInstance().isSessionStarted();
                            // Both session flags must be true and a SIP instance must exist;
                            // otherwise the message is stored in the Bundle but not processed
                            // here.
                            if (isServiceRunning && isSessionStarted) {
                                SipService sip = QliqService.getInstance().getSip();
                                if (sip != null) {
                                    sip.processRemoteNotificationWithQliqMessage(bundleData);
                                }
                            }
                            Log.e(TAG, "get_qliq_message_for_push finished successfully");
                        }
                    } catch (Exception e) {
                        result.errorMessage = e.getMessage();
                        Log.e(TAG, "Get message for push request failed: " + e.toString());
                    }
                }
            });

        } catch (Throwable e) {
            Log.e(TAG, "Get message for push request failed: " + e.toString());
        }
    }

    /**
     * Parses the xheaders string, with "{}" when the key is absent, and returns the value of the
     * exact, case-sensitive key X-server-context. For example,
     * {"X-server-context":"abc","Other":"x"} yields "abc"; a missing key or malformed JSON yields
     * "".
     */
    private String getXServerContext(Bundle bundleData) {
        String xServerContext = null;
        try {
            JSONObject jsonObj = new JSONObject(bundleData.getString("xheaders", "{}"));
            Iterator<?> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = jsonObj.getString(key);
                if ("X-server-context".equals(key)) {
                    xServerContext = value;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (xServerContext == null) {
            xServerContext = "";
        }

        return xServerContext;
    }
}
