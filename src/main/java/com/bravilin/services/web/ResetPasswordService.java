/*
 * Sends a password-reset request and reports whether the server accepted it. resetPassword
 * requires an email and adds the qliq id when one is given. It wraps them as
 * {"Message":{"Data":{...}}} and posts to a URL built from the user id or phone number. It returns
 * true only when the response is non-empty, has no "Error" object and passes the response schema.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;

import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.utils.Log;

import org.json.JSONObject;

public class ResetPasswordService extends BaseService
{
    private static final String TAG = "ResetPasswordService";

    public ResetPasswordService(final Context context)
    {
        mContext = context;
    }

    public boolean resetPassword(
            final String userIdOrPhoneNumber,
            final String email, final String qliqId) throws Exception
    {
        Log.i(TAG, "Sending reset password request");
        // An empty or null email fails fast, before any network call.
        if (TextUtils.isEmpty(email))
            throw new IllegalArgumentException("Email is required to reset password");
        // Build data
        final JSONObject dataJSON = new JSONObject();
        dataJSON.put("email", email);
        if (!TextUtils.isEmpty(qliqId))
            dataJSON.put("qliq_id", qliqId);
        // Build Message
        final JSONObject messageJSON = new JSONObject();
        messageJSON.put("Data", dataJSON);
        // Build finalJSON
        final JSONObject finalJSON = new JSONObject();
        finalJSON.put("Message", messageJSON);
        // A request that fails its schema is logged as invalid but still sent.
        if (JSONSchemaValidator.validate(finalJSON.toString(), "reset_password_request.schema", mContext))
            Log.v(TAG, "json request: " + finalJSON.toString());
        else Log.e(TAG, "json request: " + finalJSON.toString() + " is invalid");

        String resTxt = null;
        if (!TextUtils.isEmpty(resTxt = new RestClient(ServerApi.getResetPasswordUrl(userIdOrPhoneNumber)).execute(finalJSON.toString()))) {
            final JSONObject jsonObj = new JSONObject(resTxt);
            final JSONObject messageJSONObj = jsonObj.getJSONObject("Message");
            // An "Error" object makes the method return false after logging its code and message.
            // Malformed JSON in the reply is thrown instead.
            if (messageJSONObj.has("Error")) {
                final JSONObject jsonObjError = messageJSONObj.getJSONObject("Error");
                Log.e(TAG, "Error #" + jsonObjError.getString("error_code") + ": "+ jsonObjError.getString("error_msg"));
            } else if (JSONSchemaValidator.validate(resTxt, "reset_password_response.schema", mContext)) {
                return true;
            }
            else {
                // invalid json schema
                Log.e(TAG, "Invalid JSON message received for reset password service");
            }
        }
        return false;
    }
}
