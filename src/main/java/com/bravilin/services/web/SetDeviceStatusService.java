/*
 * Reports this device's state to the server: lock and wipe state, whether the app is in the
 * background or was terminated, whether push notifications are on, and any push receipts not yet
 * reported. The request goes in a Message/Data envelope, is checked against a schema before
 * sending, and the pending receipts are marked as sent only after a reply without an Error. Lock
 * and wipe state travel through QliqPreferences: setDeviceLockStatus stores them through the
 * private overload, and the public method reads them back from there, so the stored values decide
 * what is reported.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;

import com.bravilin.QliqPreferences;
import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.common.ReceivedPushNotification;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.ReceivedPushNotificationDao;
import com.bravilin.ui.common.main.Session;
import com.bravilin.utils.Log;
import com.bravilin.utils.ThreadUtil;
import com.bravilin.utils.UserNotifications;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetDeviceStatusService extends BaseService implements QliqJsonSchemaHeader{
    private static final String TAG = SetDeviceStatusService.class.getSimpleName();
    private static final String INTENT_EXTRA_LOCK_STATE = "lock_state";
    private static final String INTENT_EXTRA_WIPE_STATE = "wipe_state";

    private static final String INTENT_EXTRA_GCM_STATE = "push_notifications_enabled";

    public SetDeviceStatusService(Context context) {
        mContext = context;
    }

    /**
     * The states must be stored before the call below, because the three-argument method takes
     * lock and wipe state only from preferences, not from its parameters.
     */
    private boolean setDeviceStatus(String username, String password, String lockState, String wipeState) throws Exception{
        QliqPreferences.setLockState(lockState);
        QliqPreferences.setWipeState(wipeState);
        return setDeviceStatus(username, password, false);
    }

    public boolean setDeviceStatus(String username, String password) throws Exception {
        return setDeviceStatus(username, password, false);
    }

    public boolean setDeviceStatus(String username, String password, boolean appTerminated) throws Exception {
        // Read even when appTerminated is true, but sent only in the non-terminated case; a
        // terminated report carries app_terminated instead.
        boolean appInBackground = !Session.getInstance().isRunningInForeground();
        String uuid = Device.getUuid( mContext);
        // Without a device uuid the report could not name a device, so it returns false before any
        // network call or preference read.
        if(TextUtils.isEmpty(uuid)){
            return false;
        }

        Log.i(TAG, "Set device status for " + uuid);
        JSONObject dataJson = new JSONObject();
        dataJson.put("password", password);
        dataJson.put("username", username);
        dataJson.put("device_uuid", uuid);

        String lockState = QliqPreferences.getLockState();
        String wipeState = QliqPreferences.getWipeState();
        // When nothing is stored, the defaults "unlocked" and "none" are reported.
        if(TextUtils.isEmpty(lockState)){
            lockState = "unlocked";
        }

        if(TextUtils.isEmpty(wipeState)){
            wipeState = "none";
        }

        dataJson.put(INTENT_EXTRA_LOCK_STATE, lockState);
        dataJson.put(INTENT_EXTRA_WIPE_STATE, wipeState);

        if (appTerminated) {
            dataJson.put("app_terminated", true);
        } else {
            dataJson.put("app_in_background", appInBackground);
        }

        dataJson.put(INTENT_EXTRA_GCM_STATE, !UserNotifications.isNonGcmMode(mContext));

        // Pending receipts go in this same request; if the list is empty, the
        // received_push_notifies key is left out entirely.
        List<ReceivedPushNotification> receivedPushNotifications = ReceivedPushNotificationDao.selectNotSentToServer();
        if(receivedPushNotifications.size() > 0){
            JSONArray notifiesJsons = new JSONArray();
            for (ReceivedPushNotification receivedPushNotification : receivedPushNotifications) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("call_id", receivedPushNotification.callId);
                jsonObject.put("received_at", receivedPushNotification.receivedAt);
                notifiesJsons.put(jsonObject);
            }
            dataJson.put("received_push_notifies", notifiesJsons);
        }

        JSONObject messageJson = new JSONObject();
        messageJson.put("Data", dataJson);

        JSONObject parameters = new JSONObject();
        parameters.put("Message", messageJson);

        logJson(parameters, password);

        // A payload that fails the schema returns false without contacting the server, and the
        // pending receipts stay unsent for a later call.
        if(!JSONSchemaValidator.validate(parameters.toString(), "set_device_status_request.schema", mContext)){
            Log.e(TAG, "Invalid JSON set_device_status_request");
            return false;
        }

        RestClient request = new RestClient(ServerApi.setDeviceStatusUrl(username));
        String response = request.execute(parameters.toString());
        // An empty body skips parsing and marks no receipts, yet the result still comes from the
        // HTTP status below.
        if (!TextUtils.isEmpty(response)) {
            // parse message
            JSONObject jsonobj = new JSONObject(response);
            JSONObject messageObj = jsonobj.getJSONObject("Message");
            if (messageObj.has("Error")) {
                Log.e(TAG, " Error Message: " + response);
                return false;
            } else {
                // Only the receipts in the list that was sent are marked, so any that arrive
                // during the request remain pending for the next report.
                for(ReceivedPushNotification receivedPushNotification : receivedPushNotifications) {
                    ReceivedPushNotificationDao.saveAsSentToServer(receivedPushNotification.callId);
                }
            }
        }

        // Integer division keeps the hundreds digit, so 204 / 100 = 2 gives true, while 404 / 100
        // = 4 and 302 / 100 = 3 give false.
        return request.getResponseCode()/100 == 2;
    }

    public static void setDeviceLockStatus(final Context context, final boolean isLocked) {
        ThreadUtil.executeNowOrAsyncIfUiThread(new Runnable() {
            @Override
            public void run() {
                // Exceptions are caught and logged inside the runnable, so callers learn nothing
                // of success or failure.
                SetDeviceStatusService setDeviceStatusService = new SetDeviceStatusService(context);
                try {
                    String username = QliqPreferences.getUserName();
                    String password = QliqPreferences.getPassword();
                    // Without stored credentials nothing is sent and the lock state is not stored
                    // either.
                    if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                        // Each lock report also resets the stored wipe state to "none".
                        setDeviceStatusService.setDeviceStatus(username, password, isLocked ? "locked" : "unlocked", "none");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Cannot set device status: " + e.getClass().getCanonicalName() + ": " + e.getMessage());
                }
            }
        });
    }
}
