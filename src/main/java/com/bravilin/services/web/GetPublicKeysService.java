/*
 * Fetches a contact's public key with the "get_contact_pubkey" command through BaseService.get and
 * stores it as a Device record. getPublicKeys saves the qliqId in a field before the call, and
 * processData reads it from there when the reply data arrives.
 */
package com.bravilin.services.web;

import android.content.Context;

import com.bravilin.models.qliqconnect.Device;
import com.bravilin.services.db.DeviceDAO;
import com.bravilin.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPublicKeysService extends BaseService {

    private static final String TAG = "GetPublicKeysService";
    /**
     * Set by getPublicKeys before each request so processData can pair the reply with the contact
     * it was requested for.
     */
    String qliqId;

    public GetPublicKeysService(Context context) {
        mContext = context;
    }

    public boolean getPublicKeys(String currentUserName, String currentPassword, String qliqId) throws Exception {
        this.qliqId = qliqId;
        return get(currentUserName, currentPassword, qliqId, "get_contact_pubkey");
    }

    @Override
    protected void processData(JSONObject jsonData) throws JSONException {
        storePublicKeysData(qliqId, jsonData);
    }

    /**
     * The reply must hold a "devices" array and a "public_key" string; either missing throws
     * JSONException after logging.
     */
    public void storePublicKeysData(String qliqId, JSONObject response) throws JSONException {
        try {
            Log.i("process all public keys", "data");

            JSONArray devices = response.getJSONArray("devices");
            int numDevices = 0;
            if (devices != null) {
                numDevices = devices.length();
            }

                String deviceUuid = Device.getUuid(mContext);

                // The record combines this device's own uuid, from Device.getUuid, with the
                // contact's qliqId and the returned key. A failed save is only logged.
                Device device = new Device();
                device.uuid = deviceUuid;
                device.qliqId = qliqId;
                device.platform = "Android";
                device.publicKey = response.getString("public_key");

                if (!DeviceDAO.saveDevice(device)) {
                    Log.e(TAG, String.format("Cant save device: %s", device));
                }
            } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            throw e;
        }finally {
            Log.i("process device info","data end");
        }
    }

}
