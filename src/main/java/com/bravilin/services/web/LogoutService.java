/*
 * Clears the saved contact page number and the last network login time, then posts a logout
 * request and reports through a boolean whether the request and reply passed their checks. Unlike
 * login, most failures are logged instead of thrown, but errors from RestClient and a reply that
 * is not JSON still propagate.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;

import com.bravilin.QliqPreferences;
import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.utils.Log;
import com.bravilin.utils.UnixTimestamp;

import org.json.JSONException;
import org.json.JSONObject;

/** Logs out from the server. */
public class LogoutService extends BaseService {
    private static final String TAG = LogoutService.class.getSimpleName();

    public LogoutService(Context context) {
        mContext = context;
    }

    /**
     * Sends a logout request for the user to the server.
     * 
     * @param username
     * @param password
     * @param qliqId
     * @return false if the request or response is invalid, true otherwise
     * @throws Exception
     */
    public boolean logout(String username, String password, String qliqId) throws Exception {
        // invalidate paged contacts so data will be requested again
        GetPagedContactsService.saveNextPageNumber(mContext, username, 0);
        // reset flag
        QliqPreferences.remove("lastNetworkLoginTime");

        // The local reset above happens before any network step, so it takes effect even if the
        // request later fails.
        Log.i(TAG, "Logout for the user" + username);

        // Starts true, so an empty reply and an Error reply both end as true.
        boolean success = true;

         JSONObject data = new JSONObject();
        data.put("password", password);
        data.put("username", username);
        data.put("qliq_id", qliqId);
        data.put("uuid",Device.getUuid(mContext));
        // Uses getUnixTimestamp(), while login sends getTimeInMillis().
        data.put("timestamp", UnixTimestamp.now().getUnixTimestamp());

         JSONObject wrapper = new JSONObject();
        wrapper.put("Data", data);

         JSONObject obj = new JSONObject();
        obj.put("Message", wrapper);

        logJson(obj, password);

        // validate request
        if (!JSONSchemaValidator.validate(obj.toString(), "logout_request.schema", mContext)) {
            // The outgoing message is checked against logout_request.schema first; on failure no
            // request is sent.
            success = false;
            Log.e(TAG, "Invalid JSON message received");
        } else {
            // execute rest request
            RestClient rest = new RestClient(ServerApi.getLogoutUrl(username));
            String response = rest.execute(obj.toString());

            if (!TextUtils.isEmpty(response)) {
                // Parsed before schema validation, so a body that is not JSON throws JSONException
                // out of logout instead of returning false.
                JSONObject jso = new JSONObject(response);
                JSONObject jsonMsg = jso.getJSONObject("Message");

                // An Error reply is only logged and leaves success unchanged.
                if (jsonMsg.has("Error")) {
                    Log.e(TAG, " Error Message: " + response);
                } else if (!JSONSchemaValidator.validate(response, "logout_response.schema", mContext)) {
                    success = false;
                    Log.e(TAG, "Invalid JSON message received");
                } else {
                    try {
                        // Only checks that Data exists; its contents are not used.
                        jsonMsg.getJSONObject("Data");
                        Log.i(TAG, "Successfully logged out from the server");
                    } catch (JSONException e) {
                        Log.e(TAG, "Cannot log out from the server", e);
                        success = false;
                    }
                }
            }
        }

        return success;
    }
}
