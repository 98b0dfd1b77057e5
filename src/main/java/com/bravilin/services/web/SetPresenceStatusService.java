/*
 * Sends a user's presence status and status message to the server in the usual Message/Data
 * envelope, passing the request to the inherited execute with the "set_presence_status" operation.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;

import com.bravilin.utils.Log;

import org.json.JSONObject;

public class SetPresenceStatusService extends BaseService {
    private static final String TAG = SetPresenceStatusService.class.getSimpleName();

    public SetPresenceStatusService(Context context) {
        mContext = context;
    }

    public boolean setPresenceStatus(String username, String password, String presenceStatus, String statusMessage, String forwardingQliqId)
            throws Exception {

        Log.i(TAG, "Set presence status for " + username);
        JSONObject dataJson = new JSONObject();
        dataJson.put("password", password);
        dataJson.put("username", username);
        dataJson.put("status", presenceStatus);
        dataJson.put("message", statusMessage);
        // A null or empty forwarding id leaves the key out of the payload instead of sending it
        // blank.
        if(!TextUtils.isEmpty(forwardingQliqId)) {
            dataJson.put("forwarding_qliq_id", forwardingQliqId);
        }

        JSONObject messageJson = new JSONObject();
        messageJson.put("Data", dataJson);

        JSONObject params = new JSONObject();
        params.put("Message", messageJson);

        logJson(params, password);

        // The boolean result and any thrown exception come from BaseService.execute.
        return execute(username, "set_presence_status", params);
    }
}
