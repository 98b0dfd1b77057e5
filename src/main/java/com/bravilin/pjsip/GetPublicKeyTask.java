/*
 * Downloads a contact's public key from the server on an AsyncTask worker thread and reports it to
 * a PublicKeyDownloadListener on the main thread. execute wraps its arguments in a single Params.
 * doInBackground posts the credentials and requested id, parses the reply, stores a valid key on
 * the matching local user record if there is one, and returns a Result. onPostExecute then turns
 * that Result into a success or failure callback.
 */
package com.bravilin.pjsip;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.utils.Crypto;
import com.bravilin.utils.Log;

import org.json.JSONObject;

public class GetPublicKeyTask extends AsyncTask<GetPublicKeyTask.Params, Void, GetPublicKeyTask.Result>
        implements QliqJsonSchemaHeader {
    private static final String TAG = "GetPublicKeyTask";
    /**
     * Set in doInBackground and read in onPostExecute. AsyncTask runs onPostExecute only after
     * doInBackground returns, so the field is set by the time it is read.
     */
    PublicKeyDownloadListener mListener;

    private String mRequestedUserId;

    public static class Params {
        public String userId;
        public String base64pwd;
        public String requestedUserId;
        PublicKeyDownloadListener listener;
    }

    /**
     * A null or empty publicKey means failure. webServiceErrorCode stays 0 unless the server sends
     * an Error object carrying error_code.
     */
    public static class Result {
        public String publicKey;
        public int webServiceErrorCode;
    }

    public void execute(String userId, String base64pwd, String requestedUserId, PublicKeyDownloadListener listener) {
        Params params = new Params();
        params.userId = userId;
        params.base64pwd = base64pwd;
        params.requestedUserId = requestedUserId;
        params.listener = listener;

        super.execute(params);
    }

    @Override
    protected Result doInBackground(Params... params) {
        // The public execute always passes exactly one Params, so this branch is reached only
        // through other calls to the inherited varargs execute.
        if (params.length != 1) {
            Log.e(TAG, "GetPublicKeyTask task can handle only one parameter");
            return null;
        }
        Params request = params[0];
        mRequestedUserId = request.requestedUserId;
        mListener = request.listener;

        Result result = new Result();
        try {
            // The request nests the fields as Message.Data; username is the caller and qliq_id is
            // the user whose key is wanted.
            JSONObject inner = new JSONObject();
            inner.put("password", request.base64pwd);
            inner.put("username", request.userId);
            inner.put("qliq_id", request.requestedUserId);

            JSONObject data = new JSONObject();
            data.put("Data", inner);

            JSONObject body = new JSONObject();
            body.put("Message", data);

            RestClient restClient = new RestClient(ServerApi.getContactPubKeyUrl(request.userId));
            final String responseJson = restClient.execute(body.toString());

            // An empty reply leaves the Result untouched, so the listener gets a failure with code
            // 0.
            if (!TextUtils.isEmpty(responseJson)) {
                JSONObject response = new JSONObject(responseJson);
                JSONObject msg      = response.getJSONObject("Message");
                JSONObject data2    = msg.optJSONObject("Data");
                JSONObject error    = msg.optJSONObject("Error");

                if (data2 != null) {
                    // getString throws if qliq_id or public_key is missing, which goes to the
                    // catch below and is reported as a failure.
                    String qliqId = data2.getString("qliq_id");
                    result.publicKey = data2.getString("public_key");

                    // The key is saved only onto a user already in the local database, but it is
                    // returned to the listener even when no such user exists. An empty key, or one
                    // that fails Crypto.isValidPublicKey, is cleared so that a failure is
                    // reported.
                    if (!TextUtils.isEmpty(qliqId) && !TextUtils.isEmpty(result.publicKey) && Crypto.isValidPublicKey(result.publicKey)) {
                        QliqUser qliqUser = QliqUserDAO.getUserWithId(qliqId);
                        if (qliqUser != null) {
                            qliqUser.publicKey = result.publicKey;
                            QliqUserDAO.saveUser(qliqUser);
                            Log.d(TAG, "Successfully updated public key for user " + qliqId);
                        }
                    } else {
                        result.publicKey = null;
                    }
                } else if (error != null) {
                    String errorMsg = error.getString("error_msg");
                    // optInt gives 0 when error_code is absent. For example, an Error with
                    // error_code 5 leads to onPublicKeyDownloadFailed(id, 5).
                    result.webServiceErrorCode = error.optInt("error_code");
                    Log.e(TAG, "Cannot get public key: " + errorMsg);
                }
            }
        } catch (Exception e) {
            // The partially filled result is still returned. A key read before the exception is
            // cleared so failure is reported.
            result.publicKey = null;
            Log.e(TAG, "Cannot get public key: " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (mListener != null) {
            // Success depends only on a non-empty key, not on the error code.
            if (TextUtils.isEmpty(result.publicKey)) {
                mListener.onPublicKeyDownloadFailed(mRequestedUserId, result.webServiceErrorCode);
            } else {
                mListener.onPublicKeyDownloaded(mRequestedUserId, result.publicKey);
            }
        }
    }
}
