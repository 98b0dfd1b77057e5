/*
 * Fetches a group key pair for one requested user through GetGroupKeyPairService and passes only
 * its public key, or an error code, to a PublicKeyDownloadListener. execute stores the requested
 * id and listener in fields and then starts the service call. The response callback reads those
 * fields whenever it runs, so they must still hold the right values at that point.
 */
package com.bravilin.pjsip;

import android.content.Context;

import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.services.web.BaseService;
import com.bravilin.services.web.GetGroupKeyPairService;
import com.bravilin.utils.Log;

class GetGroupKeyPairTask implements QliqJsonSchemaHeader {
    private static final String TAG = "GetGroupKeyPairTask";
    /**
     * The callback reads this field when the response arrives, so a second execute on this
     * instance before then makes the earlier response go to the newer listener and id.
     */
    private PublicKeyDownloadListener mListener;
    private String mRequestedUserId;

    private static class Params {
        Context context;
        public String userId;
        public String base64pwd;
        public String requestedUserId;
        PublicKeyDownloadListener listener;
    }

    public void execute(Context context, String userId, String base64pwd, String requestedUserId, PublicKeyDownloadListener listener) {
        Params params = new Params();
        params.context = context;
        params.userId = userId;
        params.base64pwd = base64pwd;
        params.requestedUserId = requestedUserId;
        params.listener = listener;

        mRequestedUserId = params.requestedUserId;
        mListener = params.listener;
        // Exceptions thrown while building the service or starting the request are only logged,
        // and the listener is not called.
        try {
            GetGroupKeyPairService service = new GetGroupKeyPairService(params.context);
            service.getKeyPair(params.userId, params.base64pwd, params.requestedUserId, new BaseService.ResultCallback() {
                @Override
                public void onResponse(BaseService.Result result) {
                    // If there is no listener or the result is null, nothing is reported.
                    if (GetGroupKeyPairTask.this.mListener != null) {
                        if (result != null) {
                            if (result instanceof GetGroupKeyPairService.ContactKeyPair) {
                                GetGroupKeyPairService.ContactKeyPair keyPair = (GetGroupKeyPairService.ContactKeyPair) result;
                                if (keyPair.isValid()) {
                                    mListener.onPublicKeyDownloaded(mRequestedUserId, keyPair.publicKey);
                                } else {
                                    mListener.onPublicKeyDownloadFailed(mRequestedUserId, keyPair.errorCode);
                                }
                            } else {
                                // A result of any other type counts as a failure, and its own
                                // errorCode is passed on.
                                mListener.onPublicKeyDownloadFailed(mRequestedUserId, result.errorCode);
                            }
                        }
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Cannot get group key pair: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
