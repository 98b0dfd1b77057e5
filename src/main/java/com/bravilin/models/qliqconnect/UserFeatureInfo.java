/*
 * Holds per-user feature flags that are built from a server JSON object and written back to JSON.
 * They persist as one JSON string in a private SharedPreferences file named after the class. save
 * serializes through toJson and load parses through fromJson, so both rely on the same six keys.
 * load falls back to an all-false instance when nothing is stored or the text does not parse.
 */
package com.bravilin.models.qliqconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bravilin.utils.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFeatureInfo implements Serializable {

    private static final String TAG = UserFeatureInfo.class.getSimpleName();

    /**
     * Preference key holding the whole JSON text of the flags.
     */
    private static String KEY_JSON = "UserFeatureInfo";

    public boolean care_channels;
    public boolean fill_and_sign;
    public boolean emr_integration;
    public boolean fax_integration;
    public boolean oncall_groups;
    public boolean kiteworks_integration;

    public static UserFeatureInfo fromJson(JSONObject json) {
        UserFeatureInfo result = new UserFeatureInfo();
        // optBoolean yields false for any missing key, so an empty object gives all flags off.
        result.care_channels = json.optBoolean("care_channels");
        result.fill_and_sign = json.optBoolean("fill_and_sign");
        result.emr_integration = json.optBoolean("emr_integration");
        result.fax_integration = json.optBoolean("fax_integration");
        result.oncall_groups = json.optBoolean("oncall_groups");
        result.kiteworks_integration = json.optBoolean("kiteworks_integration");

        return result;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("care_channels", this.care_channels);
        result.put("fill_and_sign", this.fill_and_sign);
        result.put("emr_integration", this.emr_integration);
        result.put("fax_integration", this.fax_integration);
        result.put("oncall_groups", this.oncall_groups);
        result.put("kiteworks_integration", this.kiteworks_integration);

        return result;
    }

    /** Saves data to the persistent storage. */
    public void save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(UserFeatureInfo.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        try {
            editor.putString(KEY_JSON, toJson().toString());
            // apply queues the write without waiting; a JSONException from toJson is only logged,
            // and nothing is stored.
            editor.apply();
        }
        catch (JSONException jsonError) {
            Log.e(TAG, "Cannot save JSON", jsonError);
        }
    }

    /** Loads data from the persistent storage. */
    public static UserFeatureInfo load(Context context) {
        UserFeatureInfo result = new UserFeatureInfo();
        SharedPreferences prefs = context.getSharedPreferences(UserFeatureInfo.class.getSimpleName(), Context.MODE_PRIVATE);
        String rawJson = prefs.getString(KEY_JSON, null);
        // A missing entry comes back as null and, like an empty string, skips parsing and keeps
        // the default all-false instance.
        if (!TextUtils.isEmpty(rawJson)) {
            try {
                result = UserFeatureInfo.fromJson(new JSONObject(rawJson));
            }
            catch (JSONException jsonError) {
                Log.e(TAG, "Cannot parse JSON", jsonError);
            }
        }
        return result;
    }
}
