/*
 * Requests security settings for a login through BaseService.get under the get_security_settings
 * action name. processData overrides a BaseService hook: it parses the Data object into
 * SecuritySettings and saves it with the service's Context.
 */
package com.bravilin.services.web;

import android.content.Context;

import com.bravilin.models.common.SecuritySettings;
import com.bravilin.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSecuritySettingsService extends BaseService {
    private static final String TAG = "GetSecuritySettingsService";

    public GetSecuritySettingsService(Context context) {
        super();
        this.mContext = context;
    }

    /**
     * Returns whatever BaseService.get reports; any exception from it reaches the caller.
     */
    public boolean getSecuritySettings(String login, String password) throws Exception {
        return get(
                login, password,
                "get_security_settings");
    }

    @Override
    protected void processData(JSONObject data) throws JSONException {
    	try {
    		Log.i("get_security_settings", "data");
    		SecuritySettings model = SecuritySettings.parseJson(data);
            model.save(mContext);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
			// Rethrown after logging so the parse failure propagates instead of being swallowed;
			// the finally log runs on both paths.
			throw e;
        } finally {
        	Log.i("get_security_settings", "data end");
        }
    }
}
