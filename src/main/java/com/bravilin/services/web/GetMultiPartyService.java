/*
 * Downloads a multiparty chat's details from the server and saves it locally with its participants
 * and key. enqueue posts the request asynchronously; the reply is sorted into error, schema
 * failure or data. Data goes to the static storeMultiPartyData, which keeps an existing owner
 * flag, builds the participant list, re-encodes the private key with the group password and saves
 * the record. Only after a successful save does it decode and pass on any structured attachments,
 * and the caller broadcasts the change. storeMultiPartyData is static and takes the password as an
 * argument, so other classes in the package can call it without an instance.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.bravilin.QliqApplication;
import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.MultiParty;
import com.bravilin.models.qliqconnect.StructuredAttachment;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.MultiPartyDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.utils.Crypto;
import com.bravilin.utils.Log;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMultiPartyService extends BaseService {

    private static final String TAG = GetMultiPartyService.class.getSimpleName();


    /**
     * Set by enqueue and passed by the response handler to storeMultiPartyData to open the
     * multiparty's private key.
     */
    private String mBase64Password;


    public GetMultiPartyService(Context context) {
        super();
        this.mContext = context;
    }

    public void enqueue(final String userName, final String password,
            final String qliqId, final ResultCallback callback) {

        try {
            this.mBase64Password = password;


            Log.i(TAG, "Get multiparty request for:" + qliqId);

            // Request shape is {"Message":{"Data":{"password","username","multiparty_qliq_id"}}}.
            JSONObject dataJson = new JSONObject();
            dataJson.put("password", password);
            dataJson.put("username", userName);
            dataJson.put("multiparty_qliq_id", qliqId);

            JSONObject messageJson = new JSONObject();
            messageJson.put("Data", dataJson);

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("Message", messageJson);

            String bodyString = jsonBody.toString();
            logJson(jsonBody, password);

            String url = ServerApi.getMultiPartyUrl(userName);
            RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, bodyString);
            Request request = RestClient.newRequestBuilderWithApiKey()
                    .url(url)
                    .post(body)
                    .build();
            OkHttpClient okHttpClient = QliqApplication.getApp().getOkHttpClient();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Request request, final IOException e) {
                    // Network failures go to the static onFailure helper, which gets the callback
                    // to report to.
                    GetMultiPartyService.onFailure(request, e, callback);
                }

                @Override
                public void onResponse(final Response response) {
                    final Result result = new Result();
                    // The HTTP status is recorded before the body is read, so it stays on the
                    // result even when parsing fails.
                    result.networkErrorOrHttpStatus = response.code();
                    try {
                        String jsonResponse = response.body().string();

                        JSONObject grInfoJson = new JSONObject(jsonResponse);
                        JSONObject curMessageJson = grInfoJson.getJSONObject("Message");

                        if (curMessageJson.has("Error")) {
                            Log.e(TAG, " Error Message: " + jsonResponse);
                            // Error replies fill the result from the Message object itself instead
                            // of copying single fields.
                            result.populateFromJsonMessage(curMessageJson);
                        } else if (!JSONSchemaValidator.validate(jsonResponse, "get_multiparty_response.schema", mContext)) {
                            Log.e(TAG, "Invalid JSON get_multiparty_response message received");
                            // 10001 marks a reply with no Error object that fails
                            // get_multiparty_response.schema; nothing is stored.
                            result.setErrorCode(10001);
                        } else {
                            try {
                                JSONObject grInfoDataJson = curMessageJson.getJSONObject("Data");
                                // participants null makes the participant list come from the
                                // reply, and isOwner false lets the stored owner flag be reused;
                                // the change broadcast for the reply's qliq_id is sent only when
                                // the save succeeded.
                                if (storeMultiPartyData(grInfoDataJson, null, mBase64Password, false)) {
                                    QliqConnect.broadcastMultipartyChange(mContext, grInfoDataJson.getString("qliq_id"), 0);
                                    result.errorCode = 0;
                                    Log.i(TAG, "Successfully parsed get_multiparty_response from the server");
                                } else {
                                    Log.e(TAG, "Cannot store multiparty from get_multiparty_response");
                                    result.setErrorCode(-1);
                                    result.errorMessage = "Cannot store multiparty";
                                }
                            } catch (JSONException e) {
                                // A JSONException here is only logged, so the callback gets a
                                // result with no error code or message set by this branch.
                                Log.e(TAG, "Cannot parse get_multiparty_response from the server: '" + jsonResponse + "'", e);
                            }
                        }
                    } catch (Exception ex) {
                        // Any other failure, such as a missing body or a reply that is not a JSON
                        // object, is recorded through setResponseException.
                        result.setResponseException(ex);
                    }

                    if (callback != null) {
                        callback.onResponse(result);
                    }
                }
            });


        } catch (Throwable ex) {

            // Catches exceptions while building the body, URL or request before the call is
            // queued.
            if (callback != null) {
                final Result result = new Result();
                result.errorMessage = ex.getMessage();
                callback.onResponse(result);
            }

        }

    }

    /**
     * Instance overload with the same store-then-broadcast steps as the response handler, using
     * the password saved by enqueue.
     */
    private void storeMultiPartyData(JSONObject grInfoDataJson) throws JSONException {
        boolean dataChanged = storeMultiPartyData(grInfoDataJson, null, mBase64Password, false);

        if (dataChanged) {
            QliqConnect.broadcastMultipartyChange(mContext, grInfoDataJson.getString("qliq_id"), 0);
        }
    }

    /**
     * Returns true only when the key re-encoding and MultiPartyDAO.saveMultiParty succeed; it
     * returns false on a save or key failure without throwing. A missing qliq_id, sip_uri,
     * private_key, public_key or, when participants is null, participants array throws
     * JSONException, which is logged and rethrown.
     */
    static boolean storeMultiPartyData(JSONObject multiPartyJson, List<String> participants,
                                       String groupPwdBase64, boolean isOwner) throws JSONException {
        boolean result = true;
        try {
            // A caller passing false does not clear ownership: an existing record's isOwner is
            // kept, so a refresh of an owned multiparty stays owned.
            if (!isOwner) {
                MultiParty currentMP = MultiPartyDAO.getMultiParty(multiPartyJson.getString("qliq_id"));
                if (currentMP != null) {
                    isOwner = currentMP.isOwner;
                }
            }
            Log.i("storeMultiPartyData", "data");
            MultiParty multiParty = new MultiParty();
            multiParty.name = multiPartyJson.optString("multiparty_name");
            multiParty.qliqId = multiPartyJson.getString("qliq_id");
            multiParty.sipUri = multiPartyJson.getString("sip_uri");
            multiParty.privateKey = multiPartyJson.getString("private_key");
            multiParty.publicKey = multiPartyJson.getString("public_key");
            multiParty.isOwner = isOwner;
            // Every multiparty saved through this method is marked as able to send messages.
            multiParty.canMessage = true;

            // With participants null, each reply entry gives a Participant with its qliq_id and
            // optional role (empty when absent); a supplied list is added id by id through
            // addParticipant and carries no role from the reply.
            if (participants == null) {
                JSONArray partArray = multiPartyJson.getJSONArray("participants");
                multiParty.participants = new ArrayList<>(partArray.length());
                for (int i = 0; i < partArray.length(); i++) {
                    JSONObject curParticipantJson = partArray.getJSONObject(i);

                    MultiParty.Participant curPart = new MultiParty.Participant();
                    curPart.qliqId = curParticipantJson.getString("qliq_id");
                    curPart.role = curParticipantJson.optString("role");
                    multiParty.participants.add(curPart);
                }
            } else {
                multiParty.participants = new ArrayList<>(participants.size());
                for (String nextParticipant : participants) {
                    multiParty.addParticipant(nextParticipant);
                }
            }

            // The Base64 group password is decoded to the plain password that unlocks the private
            // key from the reply.
            byte[] decodedPass = Base64.decode(groupPwdBase64, Base64.NO_WRAP);
            String password = new String(decodedPass);

            try {
                // The stored private key is the re-encoded "groupchat" form, not the server
                // string, and that re-encoded key is also what decrypts the attachments below.
                final PrivateKey rsaPrivateKey = Crypto.getPrivateKeyFromString(multiParty.privateKey, password);
                multiParty.privateKey = Crypto.privateKeyToString(rsaPrivateKey, "groupchat");
                if (MultiPartyDAO.saveMultiParty(multiParty)) {
                    result = true;
                } else {
                    Log.e(TAG, String.format("Cant save qliqGroup: %s", multiParty));
                    result = false;
                }
            } catch (Exception ex) {
                Logger.getLogger(GetMultiPartyService.class.getName()).log(Level.SEVERE, null, ex);
                result = false;
            }
            // Attachments are handled only after a successful save, so a failed save leaves them
            // unprocessed.
            if (result) {
                //Process optional structured attachments
                processOptionalStructuredAttachments(multiPartyJson, multiParty.privateKey);
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            throw e;
        } finally {
            Log.i("process group info", "data end");
        }
        return result;
    }

    /**
     * Each entry of the optional structured_attachments array is handled on its own: a parse error
     * in one is logged and the loop moves on. No array means nothing happens.
     */
    private static void processOptionalStructuredAttachments(JSONObject multipartyMessageJson, String privateKey) {
        JSONArray attachmentsJson = multipartyMessageJson.optJSONArray("structured_attachments");
        if (attachmentsJson != null) {
            for (int i = 0; i < attachmentsJson.length(); i++) {
                try {
                    JSONObject attachJson = attachmentsJson.getJSONObject(i);
                    String body = attachJson.getString("body");
                    String contentType = attachJson.getString("content_type");
                    // Only application/octet-stream bodies are decrypted, with the multiparty key
                    // and the "groupchat" argument; bodies of any other type are used as they are.
                    if (TextUtils.equals(contentType, "application/octet-stream")) {
                        // Encrypted body is decrypted with the multiparty's private key
                        try {
                            body = Crypto.decryptWithKeyFromBase64(body, privateKey, "groupchat");
                        } catch (Exception ex) {
                            Logger.getLogger(GetMultiPartyService.class.getName())
                                    .log(Level.SEVERE, "Could not decrypt MP's structured attachment", ex);
                            // A body that cannot be decrypted is set to null so the emptiness
                            // check below skips it.
                            body = null;
                        }
                    }
                    if (!TextUtils.isEmpty(body)) {
                        processMessageFromStructuredAttachment(body);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Cannot parse structured attachment from MP response: '" + multipartyMessageJson.toString() + "'", e);
                }

            }
        }
    }

    /**
     * Parses the body as a JSON object, takes Message.Data and passes the attachments ChatMessage
     * finds there to QliqConnect; a missing Message or Data throws JSONException to the caller.
     */
    private static void processMessageFromStructuredAttachment(String structuredMessageXmlString) throws JSONException {
        JSONObject structuredMessageJson = new JSONObject(structuredMessageXmlString);
        JSONObject fileObj = structuredMessageJson.getJSONObject("Message").getJSONObject("Data");

        ArrayList<StructuredAttachment> arrayListOfAttachments = ChatMessage.parseOptionalStructuredAttachments(fileObj);
        // A null list from the parser means there is nothing to process, and QliqConnect is not
        // called.
        if (arrayListOfAttachments != null) {
            QliqConnect.processStructuredAttachments(arrayListOfAttachments);
        }
    }


}
