/*
 * Shared base for services that talk to the web server through a {"Message":{"Data":{...}}} JSON
 * envelope. createBody builds the request and can check it against a schema, and each get overload
 * assembles that request for a request type. execute posts it and turns an "Error" reply into
 * mResult and a false return. Otherwise it validates the reply against the matching response
 * schema and hands its Data object to processData, which subclasses override. Schema file names
 * derive from the request type, per-class flags in the default shared preferences record whether a
 * resource was fetched, and Result and ResultCallback carry outcomes of asynchronous calls.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.utils.Log;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseService implements QliqJsonSchemaHeader {

    /**
     * Content type for the JSON POST bodies built by subclasses.
     */
    public static final MediaType MEDIA_TYPE_JSON =
            MediaType.parse("application/json; charset=utf-8");
    public static final int INVALID_CREDENTIALS_ERROR = 100;
    private static final String TAG = "BaseService";
    protected Context mContext;
    /**
     * Assigned only when execute receives an Error reply and not cleared after a success, so it
     * can hold the outcome of an earlier call.
     */
    public Result mResult;

    /**
     * The key joins the resource and the runtime class's simple name, so resource "users" on an
     * AllContactsService reads "users_AllContactsService" and each subclass keeps its own flag; an
     * unset key means false.
     */
    public boolean isDataRetrieved(String resource) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean(resource + "_" + getClass().getSimpleName(), false);
    }

    public void setDataRetrieved(String resource) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(resource + "_" + getClass().getSimpleName(), true);
        // commit writes synchronously, so a later isDataRetrieved call sees true.
        editor.commit();
    }

    public JSONObject createBody(String userId, String password, String requestSchema)
            throws Exception {
        return createBody(userId, password, null, requestSchema);
    }

    /**
     * qliq_id is added only when qliqId is non-null; with a non-null schema an invalid body raises
     * IOException from validateBody instead of being returned.
     */
    public JSONObject createBody(String userId, String password, String qliqId, String requestSchema)
            throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("username", userId);
        jo.put("password", password);
        jo.put("device_uuid", Device.getUuid(mContext));
        if (qliqId != null) {
            jo.put("qliq_id", qliqId);
        }
        JSONObject jdata = new JSONObject();
        jdata.put("Data", jo);
        JSONObject jMessage = new JSONObject();
        jMessage.put("Message", jdata);
        // Logged before validation, so a rejected body still appears in the verbose log with its
        // password masked.
        logJson(jMessage, password);
        if (requestSchema != null) {
            validateBody(requestSchema, jMessage);
        }
        return jMessage;
    }

    protected void logJson(JSONObject json, String password) {
        String jsonString = json.toString();
        // Every occurrence of the quoted password is masked, so with password "secret" any field
        // whose value is exactly "secret" shows as "[blocked]".
        jsonString = jsonString.replace(JSONObject.quote(password), "\"[blocked]\"");
        Log.v(TAG, "json request: " + jsonString);
    }

    private boolean validateBody(String requestSchema, JSONObject jMessage) throws IOException {
        if (!JSONSchemaValidator.validate(jMessage.toString(), requestSchema, mContext)) {
            Log.e(TAG, "Invalid JSON: " + requestSchema);
            throw new IOException("Invalid JSON: " + requestSchema);
        }
        return true;
    }

    /**
     * The reason is added after createBody has already validated the body, so it is not covered by
     * the request schema; the schema name is the request type plus "_request.schema", e.g.
     * "get_user" gives "get_user_request.schema".
     */
    public boolean get(String userId, String password, String qliqId, String reason,
            String requestType) throws Exception {
        Log.i(TAG, requestType + " for:" + qliqId);
        JSONObject requestBody = createBody(userId, password, qliqId,
                requestType + "_request.schema");
        JSONObject data = requestBody.getJSONObject("Message").getJSONObject("Data");
        data.put("reason", reason);
        return execute(userId, requestType, requestBody);
    }

    public boolean get(String userId, String password, String qliqId, String requestType)
            throws Exception {
        Log.i(TAG, requestType + " for:" + qliqId);
        return execute(userId, requestType, createBody(userId, password, qliqId, requestType
                + "_request.schema"));
    }

    public boolean get(String userId, String password, String requestType) throws Exception {
        Log.i(TAG, requestType);
        return execute(userId, requestType,
                createBody(userId, password, null, requestType + "_request.schema"));
    }

    /**
     * Returns true for an empty reply, without calling processData, or for a reply that passes its
     * response schema and whose Data is processed; returns false for an Error reply, a schema
     * mismatch or a JSONException from reading Data or from processData. Exceptions from
     * RestClient or from parsing the outer reply propagate.
     */
    public boolean execute(String userId, String requestType, JSONObject requestBody)
            throws Exception {
        RestClient restClient = new RestClient(ServerApi.geUrl(userId, requestType));
        String json = restClient.execute(requestBody.toString());

        if (!TextUtils.isEmpty(json)) {
            JSONObject jMain = new JSONObject(json);
            JSONObject jMessage = jMain.getJSONObject("Message");
            if (jMessage.has("Error")) {
                Log.e(TAG, " Error Message: " + json);
                JSONObject jError = jMessage.getJSONObject("Error");
                mResult = new Result();
                // Both error fields are required; if either is missing, getInt or getString throws
                // out of execute with mResult only partly filled.
                mResult.errorCode = jError.getInt("error_code");
                mResult.errorMessage = jError.getString("error_msg");
                return false;
            } else {
                boolean validResponse = true;
                // With a null request type the response schema check is skipped and the reply is
                // accepted as is.
                if (requestType != null) {
                    validResponse = JSONSchemaValidator.validate(json, requestType
                            + "_response.schema", mContext);
                }
                if (!validResponse) {
                    Log.e(TAG, "Invalid JSON " + requestType + "response message received");
                    return false;
                }
                try {
                    JSONObject jData = jMessage.getJSONObject("Data");
                    processData(jData);
                } catch (JSONException e) {
                    Log.e(TAG, "Cannot parse " + requestType + " response from the server", e);
                    return false;
                }

                Log.i(TAG, "Successfully parsed " + requestType + " response from the server");
            }

        }
        return true;
    }

    /**
     * Does nothing by default; subclasses override it to store the Data object, and a
     * JSONException thrown here makes execute return false.
     */
    protected void processData(JSONObject jData) throws JSONException {

    }

    public Result getRequestResult() {
        return mResult;
    }

    /**
     * Maps a transport failure into a Result through setResponseException, so a socket timeout
     * arrives as TIMEOUT_ERROR; with a null callback nothing happens.
     */
    protected static void onFailure(Request request, IOException e, ResultCallback callback) {
        if (callback != null) {
            Result result = new Result();
            result.setResponseException(e);
            callback.onResponse(result);
        }
    }

    public interface ResultCallback {
        void onResponse(Result result);
    }

    /**
     * Outcome of a request: networkErrorOrHttpStatus holds a transport status, where 0 means none
     * recorded and 200 means delivered, and errorCode holds a server or parsing error.
     */
    public static class Result {
        /**
         * Error code for unknown network exceptions
         */
        public static final int UNKNOWN_NETWORK_ERROR = -99;
        public static final int TIMEOUT_ERROR = -4;
        /**
         * Error code for request sending issues
         */
        public static final int REQUEST_SENDING_ERROR = -100;
        public static final int JSON_PARSING_ERROR = 10000;
        public static final int JSON_SCHEMA_VALIDATION_FAILED = 10001;

        /**
         * Contains network or HTTP error.
         */
        public int networkErrorOrHttpStatus = 0;
        /**
         * Contains QliqWeb error code
         */
        public int errorCode = 0;
        public String errorMessage;

        /**
         * && binds tighter than ||, so this is true when a status other than 0 or 200 is set or
         * errorCode is non-zero; status 200 with errorCode 0 gives false, while TIMEOUT_ERROR
         * gives true.
         */
        public boolean isError() {
            return networkErrorOrHttpStatus != 0 && networkErrorOrHttpStatus != 200
                    || errorCode != 0;
        }

        public boolean isNetworkOrHttpError() {
            return networkErrorOrHttpStatus != 0 && networkErrorOrHttpStatus != 200;
        }

        public void populateFromJsonMessage(JSONObject message) {
            // Meant for the Message object of a delivered reply, so the status is set to 200
            // first; without an Error key the result stays error-free.
            networkErrorOrHttpStatus = 200;
            if (message.has("Error")) {
                try {
                    JSONObject jError = message.getJSONObject("Error");
                    errorCode = jError.getInt("error_code");
                    errorMessage = jError.getString("error_msg");
                } catch (JSONException e) {
                    setErrorCode(JSON_PARSING_ERROR);
                    e.printStackTrace();
                }
            }
        }

        /**
         * Only the two JSON codes get a built-in message; any other code leaves errorMessage as it
         * was.
         */
        void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            switch (errorCode) {
            case JSON_PARSING_ERROR:
                errorMessage = "Cannot parse JSON Error object";
                break;
            case JSON_SCHEMA_VALIDATION_FAILED:
                errorMessage = "JSON schema validation failed";
                break;
            }
        }

        public void setRequestException(Throwable t) {
            networkErrorOrHttpStatus = REQUEST_SENDING_ERROR;
            errorMessage = t.getLocalizedMessage();
        }

        /**
         * A JSONException sets errorCode directly, a socket timeout sets the network status to
         * TIMEOUT_ERROR, and anything else sets errorCode -1. In every case errorMessage ends as
         * the throwable's localized message.
         */
        void setResponseException(Throwable t) {
            if (t instanceof JSONException) {
                errorCode = JSON_PARSING_ERROR;
            } else if (t instanceof SocketTimeoutException) {
                networkErrorOrHttpStatus = TIMEOUT_ERROR;
            } else {
                setErrorCode(-1);
            }
            errorMessage = t.getLocalizedMessage();
        }
    }
}
