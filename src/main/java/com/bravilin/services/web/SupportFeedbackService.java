/*
 * Sends a support feedback message (subject and body, with the user's credentials and device uuid)
 * to the server. It builds the Message/Data envelope, posts it, and reports success only when the
 * reply has no Error and matches the response schema. Server errors are logged with their code and
 * message, and false is returned.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;

import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.utils.Log;

import org.json.JSONObject;

public class SupportFeedbackService extends BaseService {
    private static final String TAG = SupportFeedbackService.class.getSimpleName();

    public SupportFeedbackService(Context context) {
        this.mContext = context;
    }

    public boolean sendFeedback(String username, String password, String deviceUuid, String subject, String feedbackMessage) throws Exception {
        // Stays false unless the response is non-empty, has no Error, and passes the response
        // schema.
        boolean result = false;
        Log.i(TAG, "Start sending feedback");
        JSONObject dataJson = new JSONObject();
        dataJson.put("username", username);
        dataJson.put("password", password);
        dataJson.put("device_uuid", deviceUuid);
        dataJson.put("subject", subject);
        dataJson.put("message", feedbackMessage);

        JSONObject messageJson = new JSONObject();
        messageJson.put("Data", dataJson);

        JSONObject params = new JSONObject();
        params.put("Message", messageJson);

        // The outcome of this request check is not used, so the request is sent whatever it
        // returns.
        JSONSchemaValidator.validate(params.toString(), "send_feedback_request.schema", mContext);
        logJson(params, password);

        RestClient request = new RestClient(ServerApi.getSendFeedbackUrl(username));
        String response = request.execute(params.toString());

        // An empty body returns false whatever the HTTP status is, unlike SetDeviceStatusService,
        // which goes by the status code.
        if (!TextUtils.isEmpty(response)) {
            // parse message
            JSONObject jsonobj = new JSONObject(response);
            JSONObject messageObj = jsonobj.getJSONObject("Message");
            if (messageObj.has("Error")) {
                JSONObject error = messageObj.getJSONObject("Error");
                // getString throws if error_code or error_msg is missing, and that exception
                // leaves sendFeedback instead of returning false.
                Log.e(TAG, "Error #" + error.getString("error_code") + ": " + error.getString("error_msg"));
            } else if(!JSONSchemaValidator.validate(response, "send_feedback_response.schema", mContext)){
                Log.e(TAG, "Invalid JSON message received for send feedback service");
            } else{
                result = true;
            }
        }
        return result;
    }
}
