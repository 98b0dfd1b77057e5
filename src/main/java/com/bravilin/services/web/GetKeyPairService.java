/*
 * Fetches the current user's own key pair from the server in a blocking call and hands it to
 * Crypto for storage. getKeyPair builds the request, checks the reply for errors and schema, then
 * calls storeKayPair, which decodes the Base64 password and saves both keys for the user. The
 * password reaches storeKayPair through mBase64Pwd.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.utils.Crypto;
import com.bravilin.utils.Log;

import org.json.JSONObject;

public class GetKeyPairService extends BaseService {

    private static final String TAG = GetKeyPairService.class.getSimpleName();
    String mBase64Pwd; //password encoded in Base64

    public GetKeyPairService(Context context) {
        super();
        this.mContext = context;
    }

    /**
     * Returns true only when a Data reply was stored; false for an empty reply, an Error reply, a
     * schema failure or a storing failure. Network and JSON exceptions outside the storing step
     * propagate to the caller.
     */
    public boolean getKeyPair(final String userName, final String password, String qliqId) throws Exception {
        this.mBase64Pwd = password;

        Log.i(TAG, "Getting the key pair from the server for " + userName);

        // Unlike the other services here, createBody gets a request schema name,
        // get_key_pair_request.schema.
        JSONObject jsonBody = createBody(userName, password, qliqId, "get_key_pair_request.schema");
        String bodyString = jsonBody.toString();

        String url = ServerApi.getKeyPairUrl(userName);

        RestClient client = new RestClient(url);

        // RestClient.execute returns the reply body as a String; an empty or null reply means
        // failure.
        String jsonResult = client.execute(bodyString);

        boolean result = true;
        if (TextUtils.isEmpty(jsonResult)) {
            result = false;
        } else {
            JSONObject keyJson = new JSONObject(jsonResult);
            JSONObject curMessageJson = keyJson.getJSONObject("Message");

            if (curMessageJson.has("Error")) {
                Log.e(TAG, " Error Message: " + jsonResult);
                result = false;

                JSONObject errorObj = curMessageJson.getJSONObject("Error");
                String errCode = errorObj.optString("error_code");
                // optString turns a numeric 100 into "100", so both forms match; the user is
                // logged out, saved credentials are erased, and a RuntimeException with error_msg
                // is thrown instead of returning false.
                if (TextUtils.equals(errCode, "100")) {
                    QliqConnect.logoutAndEraseSavedCredentials(mContext, null, "Logging out due to 'invalid credentials' error for get_key_pair");
                    throw new RuntimeException(errorObj.optString("error_msg"));
                }
            } else if (!JSONSchemaValidator.validate(jsonResult, "get_key_pair_response.schema", mContext)) {
                Log.e(TAG, "Invalid JSON message received");
                result = false;
            } else {
                try {
                    JSONObject dataJson = curMessageJson.getJSONObject("Data");
                    // Any exception while storing, including a missing key field, turns into a
                    // false return.
                    storeKayPair(userName, dataJson);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot parse key pair from the server", e);
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Reads private_key and public_key, decodes the Base64 password set by getKeyPair and passes
     * all of them to Crypto.saveKeysForUser; any failure is logged and rethrown.
     */
    public void storeKayPair(String userName, JSONObject data) throws Exception {

        try {
            Log.i(TAG, "storeKayPair");

            String privateKey = data.getString("private_key");
            String publicKey = data.getString("public_key");

            byte[] decodedPass = Base64.decode(mBase64Pwd, Base64.NO_WRAP);
            String password = new String(decodedPass);

            Crypto.getInstance().saveKeysForUser(userName, password, privateKey, publicKey);

            Log.i(TAG, "Stored a new key pair from web server");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            ex.printStackTrace();
            throw ex;
        } finally {
            Log.i("storeKeyPair", "data end");
        }

    }
}
