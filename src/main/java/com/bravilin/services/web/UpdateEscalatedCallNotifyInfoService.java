/*
 * Sends escalated-call notification settings to the server. It starts from the info object's own
 * JSON, adds the credentials and device uuid, wraps it in the Message/Data envelope and posts it,
 * and treats any non-empty reply without an Error as success.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bravilin.models.qliqconnect.Device;
import com.bravilin.models.qliqconnect.EscalatedCallInfo;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;

import org.json.JSONObject;

public class UpdateEscalatedCallNotifyInfoService extends BaseService {
    private static final String TAG = UpdateEscalatedCallNotifyInfoService.class.getSimpleName();
    public UpdateEscalatedCallNotifyInfoService(Context context) {
        mContext = context;
    }

    public boolean update(String username, String password, EscalatedCallInfo info) throws Exception {
        // The credential and uuid keys are put onto the JSON from toJson, so any same-named keys
        // it holds are replaced.
        JSONObject dataJson = info.toJson();
        dataJson.put("password", password);
        dataJson.put("username", username);
        dataJson.put("device_uuid", Device.getUuid(mContext));
        JSONObject messageJson = new JSONObject();

        messageJson.put("Data", dataJson);

        JSONObject parameters = new JSONObject();
        parameters.put("Message", messageJson);
        logJson(parameters, password);

        RestClient request = new RestClient(ServerApi.getUpdateEscalatedCallNotifyInfoUrl(username));
        String response = request.execute(parameters.toString());
        boolean result = false;
        // Success needs a non-empty body with no Error; neither the HTTP status nor a response
        // schema is checked, and an empty body gives false.
        if (!TextUtils.isEmpty(response)) {
            // parse message
            JSONObject jsonobj = new JSONObject(response);
            JSONObject messageObj = jsonobj.getJSONObject("Message");
            if (messageObj.has("Error")) {
                Log.e(TAG, " Error Message: " + response);
            } else {
                result = true;
            }
        }
        return result;
    }
}
