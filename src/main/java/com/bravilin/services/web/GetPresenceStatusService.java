/*
 * Fetches a contact's presence and copies it onto the locally stored user, broadcasting the
 * change. Both public methods delegate to BaseService.get with the "get_presence_status" command,
 * and processData routes the reply data to storePresenceStatusData. The user is loaded by the
 * reply's qliq_id and saved through QliqUserDAO, and the broadcast is sent only when the save
 * succeeds.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.content.Intent;

import com.bravilin.QliqApplication;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPresenceStatusService extends BaseService {
    private static final String TAG = "GetPresenceStatusService";

    public GetPresenceStatusService(Context context) {
        mContext = context;
    }

    public boolean getPresenceStatus(String currentUserName, String currentPassword, String qliqId) throws Exception {
        return get(currentUserName, currentPassword, qliqId, "get_presence_status");
    }

    /**
     * Also passes the custom argument on to the BaseService get overload.
     */
    public boolean getPresenceStatus(String currentUserName, String currentPassword, String groupId, String custom)  throws Exception {
        return get(currentUserName, currentPassword, groupId, custom, "get_presence_status");
    }

    @Override
    protected void processData(JSONObject jsonData) throws JSONException {
        storePresenceStatusData(jsonData);
    }

    public void storePresenceStatusData(JSONObject response) throws JSONException {

        // ACTION_PRESENCE_CHANGED is broadcast only if the user existed locally and was saved.
        if(storePresenceStatusDataForUser(response)) {
            broadcastPresenceChange(response.getString("qliq_id"));
        }

    }

    /**
     * Returns false, without changing anything, when no local user has the reply's qliq_id.
     */
    private static boolean storePresenceStatusDataForUser(JSONObject response) throws JSONException{
        boolean result = false;
        try {
            QliqUser user = QliqUserDAO.getUserWithId(response.getString("qliq_id"));
            if (user != null) {
                // presence_status is required and throws JSONException when missing. The message
                // and forwarding id default to an empty string when absent.
                String presenceStatus = response.getString("presence_status");
                String PresenceMessage = response.optString("presence_message");
                String ForwardingId = response.optString("forwarding_qliq_id");

                user.establishedPresenceStatus = QliqUser.EstablishedPresenceStatus.getFromString(presenceStatus);
                user.establishedPresenceMessage = PresenceMessage;
                user.establishedForwardingQliqId = ForwardingId;

                Log.i("storePresenceStatusData", "qliqId: " + user.qliqId + " status=" + presenceStatus);

                if (!QliqUserDAO.saveUser(user)) {
                    Log.e(TAG, String.format("Cant save presence status for user: %s", user));
                } else {
                    result = true;
                }

            }

            return result;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            throw e;
        }
    }

    private static void broadcastPresenceChange(String qliqId){
        Intent intent = new Intent("com.bravilin.ACTION_PRESENCE_CHANGED");
        intent.putExtra("qliqId", qliqId);
        QliqApplication.sendLocalBroadcast(intent);
    }

}
