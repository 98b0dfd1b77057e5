/*
 * Sends the user's editable profile fields (name, title, location and mobile) with the credentials
 * in the Message/Data envelope, and leaves the request and its result to the inherited execute
 * under "update_profile".
 */
package com.bravilin.services.web;

import android.content.Context;

import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.utils.Log;

import org.json.JSONObject;

public class UpdateProfileService extends BaseService implements QliqJsonSchemaHeader{
    private static final String TAG = UpdateProfileService.class.getSimpleName();
    public UpdateProfileService(Context context) {
        mContext = context;
    }

    public boolean updateProfile(String username, String password, QliqUser user) throws Exception {
        Log.i(TAG, "Sending update profile to the server");

        JSONObject dataJson = new JSONObject();
        dataJson.put("password", password);
        dataJson.put("username", username);
        // The profession field is sent under the key "title".
        dataJson.put("title", user.profession);
        dataJson.put("city", user.city);
        dataJson.put("state", user.state);
        dataJson.put("mobile", user.mobile);
        dataJson.put("first_name", user.firstName);
        dataJson.put("last_name", user.lastName);
        dataJson.put("zip", user.zip);

        JSONObject messageJson = new JSONObject();
        messageJson.put("Data", dataJson);

        JSONObject parameters = new JSONObject();
        parameters.put("Message", messageJson);

        logJson(parameters, password);
        // The outcome and any exception come from BaseService.execute, not from parsing done here.
        return execute(username, "update_profile", parameters);
    }
}
