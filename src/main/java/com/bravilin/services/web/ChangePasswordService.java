/*
 * Sends a password change request for a user and reports whether the server accepted it. The body
 * carries the current and new password plus the device id in the usual Message/Data envelope. An
 * Error reply is thrown as a QliqWebError, and otherwise success depends on the reply passing the
 * update_password_response schema.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;

import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.utils.Log;

import org.json.JSONObject;

public class ChangePasswordService extends BaseService {
    private static final String TAG = "ChangePasswordService";

    public ChangePasswordService(Context context) {
        mContext = context;
    }

    /**
     * Returns true only for a non-empty, schema-valid reply without Error; an empty or invalid
     * reply gives false. An empty newPassword throws IllegalArgumentException before anything is
     * sent.
     */
    public boolean changePassword(String userId, String password, String newPassword)
            throws Exception {
        Log.i(TAG, "Sending change password request");
        boolean result = false;

        if (TextUtils.isEmpty(newPassword)) {
            throw new IllegalArgumentException("Password is required");
        }

        // process json
        JSONObject jo = new JSONObject();
        jo.put("password", password);
        jo.put("username", userId);
        jo.put("device_uuid", Device.getUuid(mContext));
        jo.put("new_password", newPassword);

        JSONObject jdata = new JSONObject();
        jdata.put("Data", jo);
        JSONObject jMessage = new JSONObject();
        jMessage.put("Message", jdata);
        // both the old and the new password are masked in the log
        Log.v(TAG, "json request: " + jMessage.toString()
                .replace(JSONObject.quote(password), "\"[blocked]\"")
                .replace(JSONObject.quote(newPassword), "\"[blocked]\""));
        Log.v(TAG, "URL : " + ServerApi.getChangePasswordUrl(userId));
        RestClient restClient = new RestClient(ServerApi.getChangePasswordUrl(userId));
        String json = restClient.execute(jMessage.toString());

        if (!TextUtils.isEmpty(json)) {
            JSONObject jMain = new JSONObject(json);
            Log.e(TAG, "json Reply: " + json);
            JSONObject responseMessage = jMain.getJSONObject("Message");
            if (responseMessage.has("Error")) {
                JSONObject error = responseMessage.getJSONObject("Error");
                final QliqWebError webError = new QliqWebError(error.getString("error_msg"));
                // error_msg is required, but optString gives an empty string when error_code is
                // missing, so the thrown error always carries a message but not always a code.
                webError.setErrorCode(error.optString("error_code"));
                throw webError;
            } else {
                boolean isResponseValid = JSONSchemaValidator.validate(json,
                        "update_password_response.schema", mContext);
                if (!isResponseValid) {
                    Log.e(TAG, "Invalid JSON message received for change password service");
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

}
