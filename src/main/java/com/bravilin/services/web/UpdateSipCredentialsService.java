/*
 * Asks the server to update SIP credentials, using the username and password stored in
 * QliqPreferences and the inherited get with the "update_sip_credentials" operation; no request
 * body is built here.
 */
package com.bravilin.services.web;

import android.content.Context;

import com.bravilin.QliqPreferences;
import com.bravilin.json.schema.QliqJsonSchemaHeader;

public class UpdateSipCredentialsService extends BaseService implements QliqJsonSchemaHeader{

    public UpdateSipCredentialsService(Context context) {
        mContext = context;
    }

    public boolean execute() throws Exception {
        String username = QliqPreferences.getUserName();
        String password = QliqPreferences.getPassword();
        return get(username, password, "update_sip_credentials");
    }
}
