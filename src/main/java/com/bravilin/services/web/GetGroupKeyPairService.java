/*
 * Fetches a group's key pair from the server and stores it on the local group record, returning
 * the stored keys in a ContactKeyPair. getKeyPair posts the credentials and group id
 * asynchronously. Its callback validates the reply and, for a data reply, calls storeKayPair.
 * storeKayPair checks both keys, opens the private key with the account password, re-encodes it,
 * and saves both keys on the group. The Base64 password travels from getKeyPair to storeKayPair
 * through mBase64Password.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.bravilin.QliqApplication;
import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.utils.Crypto;
import com.bravilin.utils.Log;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupKeyPairService extends BaseService {

    private static final String TAG = GetGroupKeyPairService.class.getSimpleName();


    /**
     * Written by getKeyPair and decoded by storeKayPair to open the server's private key, so
     * storeKayPair called directly uses whatever the last getKeyPair stored here.
     */
    String mBase64Password;

    public GetGroupKeyPairService(Context context) {
        super();
        this.mContext = context;
    }


    public void getKeyPair(final String userName, final String password,
            final String qliqId,
            final ResultCallback resultCallback) {

        try {
            this.mBase64Password = password;

            Log.i(TAG, "Getting the group key pair from the server for " + userName);


            // Request shape is {"Message":{"Data":{"password","username","group_qliq_id"}}}, with
            // the password sent as passed in.
            JSONObject dataJson = new JSONObject();
            dataJson.put("password", password);
            dataJson.put("username", userName);
            dataJson.put("group_qliq_id", qliqId);

            JSONObject messageJson = new JSONObject();
            messageJson.put("Data", dataJson);

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("Message", messageJson);

            String bodyString = jsonBody.toString();
            logJson(jsonBody, password);
            
            
            String url = ServerApi.getGroupKeyPairUrl(userName);
            RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, bodyString);
            Request request = RestClient.newRequestBuilderWithApiKey()
                    .url(url)
                    .post(body)
                    .build();
            OkHttpClient okHttpClient = QliqApplication.getApp().getOkHttpClient();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Request request, final IOException e) {
                    final Result result = new Result();
                    result.errorMessage = e.getMessage();
                    if (resultCallback != null) {
                        resultCallback.onResponse(result);
                    }
                }

                @Override
                public void onResponse(final Response response) throws IOException {
                    // Starts as an empty ContactKeyPair; only a stored Data payload replaces it,
                    // so schema failures and JSON errors reach the callback with default fields.
                    ContactKeyPair result = new ContactKeyPair();
                    try {
                        String jsonResponse = response.body().string();

                        JSONObject keyJson = new JSONObject(jsonResponse);
                        // Here schema validation runs before the Error check, so an Error reply is
                        // read only if it also matches get_group_keypair_response.schema.
                        if (!JSONSchemaValidator.validate(jsonResponse, "json-schema/services/get_group_keypair_response.schema", mContext)) {
                            Log.e(TAG, "Invalid JSON message received");
                        } else {
                            JSONObject curMessageJson = keyJson.getJSONObject("Message");

                            if (curMessageJson.has("Error")) {
                                Log.e(TAG, " Error Message: " + jsonResponse);
                                JSONObject errorObj = curMessageJson.getJSONObject("Error");

                                // Only the numeric code is copied; error_msg from the reply is not
                                // put on the result.
                                result.errorCode = errorObj.getInt("error_code");

                            } else {
                                try {
                                    // The return value of storeKayPair replaces result; it is null
                                    // when the group is not in the database or the save fails.
                                    // Exceptions other than JSONException from storeKayPair go to
                                    // the outer catch.
                                    JSONObject dataJson = curMessageJson.getJSONObject("Data");
                                    //- get group from the database, store the keypair
                                    result = storeKayPair(qliqId, dataJson);


                                } catch (JSONException e) {
                                    Log.e(TAG, "Cannot parse group key pair from the server", e);

                                }
                            }
                        }

                    } catch (Exception ex) {

                        // Sets the message on whatever object result holds at that point.
                        result.errorMessage = ex.getMessage();

                    }

                    if (resultCallback != null) {
                        resultCallback.onResponse(result);
                    }
                }
            });


        } catch (Throwable ex) {

            if (resultCallback != null) {
                final Result result = new Result();
                result.errorMessage = ex.getMessage();
                resultCallback.onResponse(result);
            }

        }

    }

    /**
     * Replaces the group's keys only when the group already exists locally, both keys are
     * non-empty, the private key opens with the decoded password and the public key is valid. A
     * missing or invalid key throws; a missing group, a save failure or an exception while
     * converting returns null. Returns a ContactKeyPair with errorCode 0 only after
     * QliqGroupDAO.saveGroup succeeds.
     */
    public ContactKeyPair storeKayPair(String groupQliqId, JSONObject data) throws Exception {

        try {
            Log.i("storeKeyPair", "data");

            final QliqGroup group = QliqGroupDAO.getGroupWithQliqId(groupQliqId);
            if (group == null) {
                Log.e(TAG, "Cannot get group from database: " + groupQliqId);
                return null;
            }

            // getString throws JSONException when either key is absent, before any key checks run.
            String jsonPublicKey = data.getString("public_key");
            String jsonPrivateKey = data.getString("private_key");

            // mBase64Password holds the password Base64-encoded; decoding it gives the plain
            // password that unlocks the server's private key.
            byte[] decodedPass = Base64.decode(mBase64Password, Base64.NO_WRAP);
            String password = new String(decodedPass);

            // Emptiness is checked first so the Crypto validity checks below always get non-empty
            // strings.
            if (TextUtils.isEmpty(jsonPrivateKey) || TextUtils.isEmpty(jsonPublicKey)) {
                throw new Exception("There is no key pair on the web server");
            }

            if (!Crypto.isValidPrivateKey(jsonPrivateKey, password)){
                throw new Exception("Cannot open private key from the web server");
            }
            if (!Crypto.isValidPublicKey(jsonPublicKey)){
                throw new Exception("Cannot open public key from the web server");
            }

            ContactKeyPair result = null;
            try {

                // The opened key is re-encoded with Crypto.privateKeyToString and the "groupchat"
                // argument, and that form is stored on the group and returned, not the server's
                // string.
                final PrivateKey rsaPrivateKey = Crypto.getPrivateKeyFromString(jsonPrivateKey, password);
                final String privateKey = Crypto.privateKeyToString(rsaPrivateKey, "groupchat");
                group.privateKey = privateKey;
                group.publicKey = jsonPublicKey;
                if (QliqGroupDAO.saveGroup(group)){
                    result = new ContactKeyPair();
                    result.qliqId = groupQliqId;
                    result.privateKey = group.privateKey;
                    result.publicKey = group.publicKey;
                    result.errorCode = 0;
                }else{
                    Log.e(TAG, String.format("Cannot save group: %s", groupQliqId));
                }
            } catch (Exception ex) {
                // Conversion or save exceptions are logged and swallowed, leaving result null
                // instead of throwing.
                Logger.getLogger(GetMultiPartyService.class.getName()).log(Level.SEVERE, null, ex);
            }

            Log.i(TAG, "Stored a group key pair from web server");
            return result;
        } catch (Exception e) {
            // Logs, prints the stack trace and rethrows, so a caller sees the original exception.
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            throw e;
        } finally {
            Log.i("storeKeyPair", "data end");
        }

    }

    /**
     * Key pair result as delivered to the callback; the fields stay null unless storeKayPair
     * filled them.
     */
    @SuppressWarnings("unused")
    public static class ContactKeyPair extends Result {

        public String qliqId;
        public String privateKey;
        public String publicKey;

        /**
         * True when the id or the public key is missing; the private key is not checked here.
         */
        public boolean isEmpty() {
            return TextUtils.isEmpty(qliqId) || TextUtils.isEmpty(publicKey);
        }

        /**
         * Requires all three fields; e.g. qliqId "g1", publicKey "P", privateKey "" gives isEmpty
         * false but isValid false.
         */
        public boolean isValid() {
            return ((!TextUtils.isEmpty(qliqId)) && (!TextUtils.isEmpty(privateKey)) && (!TextUtils.isEmpty(publicKey)));
        }
    }
}
