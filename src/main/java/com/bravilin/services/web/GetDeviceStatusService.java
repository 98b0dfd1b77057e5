/*
 * Fetches this device's lock and wipe state from the server and applies it locally.
 * getDeviceStatus builds a request with createBody and posts it through RestClient. It hands the
 * reply's Data object to processJson only when there is no Error and the reply passes the response
 * schema. processJson stores the new states in QliqPreferences and, for the transitional states,
 * calls SetDeviceStatusService to report back to the server. getDeviceStatusAsFlowable wraps the
 * same call for RxJava subscribers.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Flowable;

import com.bravilin.QliqPreferences;
import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.utils.Log;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceStatusService extends BaseService implements QliqJsonSchemaHeader
{
    public static final String INTENT_EXTRA_LOCK_STATE = "lock_state";
    public static final String INTENT_EXTRA_WIPE_STATE = "wipe_state";
    public static final String INTENT_EXTRA_FORCE_LOCK = "force_lock";
    public static final String INTENT_EXTRA_FORCE_WIPE = "force_wipe";

    private static final String TAG = "GetDeviceStatusService";

    public static final String ACTION_DEVICE_STATUS_CHANGED = "com.bravilin.services.web.DEVICE_STATUS_CHANGED";

    /**
     * Result of one status check. The defaults (false, false, 0, false) are what the caller gets
     * when there is no device UUID, the reply is empty or invalid, or parsing fails.
     * receivedDataFromServer tells a parsed reply apart from those cases, and webServiceErrorCode
     * is set only from a server Error object.
     */
    public static class DeviceStatus {
        public boolean lock = false;
        public boolean wipe = false;
        public int webServiceErrorCode = 0;
        public boolean receivedDataFromServer = false;
    }

    public GetDeviceStatusService(Context context) {
        mContext = context;
    }

    /**
     * Network failures and a reply without a top-level Message object throw to the caller; a
     * missing Data object is logged and the defaults are returned.
     */
    public DeviceStatus getDeviceStatus(String userName, String password) throws Exception
    {
        DeviceStatus ds = new DeviceStatus();
        String device_uuid = Device.getUuid(mContext);

        // Without a device UUID no request is sent, and the caller gets the all-default status.
        if (TextUtils.isEmpty(device_uuid))
        {
            return ds;
        }

        Log.i(TAG, "Get device status for " + device_uuid, new Object[0]);

        JSONObject boddy = createBody(userName, password, "get_device_status_request.schema");
        RestClient client = new RestClient(ServerApi.getDeviceStatusUrl(userName));

        String result = client.execute(boddy.toString());

        if (!TextUtils.isEmpty(result)) {
            JSONObject jo = new JSONObject(result);
            JSONObject resp = jo.getJSONObject("Message");

            // An Error object short-circuits: only its error_code is kept (optInt gives 0 if it is
            // absent), and Data is not read.
            if (resp.has("Error")) {
                ds.webServiceErrorCode = resp.getJSONObject("Error").optInt("error_code");
                Log.e(TAG, " Error Message: " + result, new Object[0]);
            } else if (!JSONSchemaValidator.validate(result, "get_device_status_response.schema", mContext)) {
                Log.e(TAG, "Invalid JSON get_device_status_response message received", new Object[0]);
            } else {
                try {
                    JSONObject data = resp.getJSONObject("Data");
                    ds = processJson(mContext, userName, password, data);
                } catch (JSONException ex) {
                    Log.e(TAG, "Cannot parse device status from the server", ex);
                }
            }
        }

        return ds;
    }

    /**
     * Checks in priority order: a lock state of locking or locked wins, then unlocking, then a
     * wipe state of wiping. Any other combination changes no preferences but still counts as
     * received. For example, lock_state locked with wipe_state wiping yields lock=true and
     * wipe=false, and stores wiping as the wipe state. Any exception, including a missing key, is
     * logged and the defaults are returned.
     */
    public static DeviceStatus processJson(Context context, String userName, String password, JSONObject data)
    {
        DeviceStatus ds = new DeviceStatus();

        try {
            String lockStateFromServer = data.getString("lock_state");
            String wipeStateFromServer = data.getString("wipe_state");

            // A lock from the server takes precedence; unlock and wipe are handled only otherwise
            if (lockStateFromServer.equals("locking") ||
                    lockStateFromServer.equals("locked"))
            {
                ds.lock = true;
                QliqPreferences.setLockState("locked");
                QliqPreferences.setWipeState(wipeStateFromServer);
                // Only the transitional locking state is acknowledged to the server, after the
                // preferences are written; an already locked device sends nothing.
                if (lockStateFromServer.equals("locking")) {
                    SetDeviceStatusService setDeviceStatusService = new SetDeviceStatusService(context);
                    boolean success = setDeviceStatusService.setDeviceStatus(userName, password);
                    // A failed acknowledgment is only logged; the returned status still reflects
                    // what the server sent.
                    if(!success)
                    {
                        Log.e(TAG, "Error setting up the lock and wipe status back to web server", new Object[0]);
                    }
                }
            }
            else if (lockStateFromServer.equals("unlocking"))
            {
                // Unlocking is stored as unlocked and acknowledged, and lock stays false in the
                // result.
                QliqPreferences.setLockState("unlocked");
                QliqPreferences.setWipeState(wipeStateFromServer);
                SetDeviceStatusService setDeviceStatusService = new SetDeviceStatusService(context);
                boolean success = setDeviceStatusService.setDeviceStatus(userName, password);
                if(!success)
                {
                    Log.e(TAG, "Error setting up the lock and wipe status back to web server", new Object[0]);
                }
            } else if (wipeStateFromServer.equals("wiping")) {
                // Wiping is recorded locally as wiped before it is acknowledged; the lock state is
                // stored exactly as received.
                ds.wipe = true;
                QliqPreferences.setLockState(lockStateFromServer);
                QliqPreferences.setWipeState("wiped");
                SetDeviceStatusService setDeviceStatusService = new SetDeviceStatusService(context);
                boolean success = setDeviceStatusService.setDeviceStatus(userName, password);
                if(!success)
                {
                    Log.e(TAG, "Error setting up the lock and wipe status back to web server", new Object[0]);
                }
            }

            // Reached for every combination that parsed, including ones that matched no branch.
            ds.receivedDataFromServer = true;
            Log.i(TAG, "Successfully parsed device status from the server: " + lockStateFromServer, new Object[0]);

        } catch (Throwable tr) {
            Log.e(TAG, "Cannot parse device status from the server", tr);
        }

        return ds;
    }

    /**
     * getDeviceStatus runs only when the Callable is invoked. Anything it throws goes to Flowable.error
     * instead of propagating.
     */
    public Flowable<DeviceStatus> getDeviceStatusAsFlowable(final String userName, final String password) {
        return Flowable.defer(new Callable<Flowable<DeviceStatus>>() {
            @Override
            public Flowable<DeviceStatus> call() {
                try {
                    return Flowable.just(getDeviceStatus(userName, password));
                } catch (Throwable e) {
                    return Flowable.error(e);
                }
            }
        });
    }
}
