/*
 * Asks the server, on behalf of the signed-in user, whether a recipient identified by email or,
 * failing that, by verified mobile is a qliq member.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;

import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class qliqMemberService extends BaseService{
    private static final String TAG = qliqMemberService.class.getSimpleName();

    public qliqMemberService(Context appContext) {
        mContext = appContext;
    }

    /**
     * Returns true only when the response has no Error, passes the response schema and contains a
     * Data object. An invalid request, an empty response or any other outcome gives false. Email
     * wins when both are given; with neither, only the credentials are sent. JSON parse errors in
     * the response propagate to the caller.
     */
    public boolean isQliqMember(final String userName, final String password, final String email, final String mobile) throws Exception {
        JSONObject json;

        JSONObject data = new JSONObject();
        data.put("password", password);
        data.put("username", userName);

        if (email != null)
            data.put("recipient_email", email);
        else if (mobile != null)
            data.put("recipient_verified_mobile", mobile);


        JSONObject messageJson = new JSONObject();
        messageJson.put("Data", data);
        json = new JSONObject();
        json.put("Message", messageJson);

        logJson(json, password);

        // An invalid request returns false without any network call.
        boolean validJSON = JSONSchemaValidator.validate(json.toString(), "is_qliq_member_request.schema", mContext);
        if (!validJSON) {
            Log.e(TAG, "Invalid JSON is_qliq_member_request");
            return false;
        }

        boolean isMember = false;
        RestClient client = new RestClient(ServerApi.isQliqMemberUrl(userName));
        String responseText = client.execute(json.toString());
        if (!TextUtils.isEmpty(responseText)) {
            json = new JSONObject(responseText);
            messageJson = json.getJSONObject("Message");

            if (messageJson.has("Error")) {
                Log.e(TAG, " Error Message: " + responseText);
            } else {
                validJSON = JSONSchemaValidator.validate(responseText, "is_qliq_member_response.schema", mContext);
                if (!validJSON){
                    Log.e(TAG, "Invalid JSON message received");
                } else {
                    try {
                        // Only the presence of Data decides membership; its contents are not read.
                        messageJson.getJSONObject("Data");
                        isMember = true;
                        Log.i(TAG, "Successfully parsed is_qliq_member from the server");
                    } catch (JSONException e) {
                        Log.e(TAG, "Cannot parse all contacts from the server", e);
                    }
                }
            }
        }

        return isMember;
    }
}
