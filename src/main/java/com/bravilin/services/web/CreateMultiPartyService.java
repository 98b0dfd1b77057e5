/*
 * Builds a create-multiparty request wrapped as {"Message":{"Data":{...}}}, checks it and the
 * reply against JSON schemas, and posts it through RestClient. On success it stores the returned
 * group and broadcasts the change. The password passed to createMultiParty is kept in a field so
 * that storeMultiPartyData, called later in the same flow, can hand it to GetMultiPartyService.
 * Calling storeMultiPartyData on its own uses whatever password the last createMultiParty call
 * left there, or null if there was none.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;

import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.sip.service.QliqService;
import com.bravilin.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateMultiPartyService extends BaseService implements QliqJsonSchemaHeader {
    private static final String TAG = CreateMultiPartyService.class.getSimpleName();
    /**
     * Set by createMultiParty and read by storeMultiPartyData; null until the first
     * createMultiParty call.
     */
    private String mBase64Password;

    public CreateMultiPartyService(Context context) {
        mContext = context;
    }

    public String createMultiParty(String username,
                                   String base64Password,
                                   String name,
                                   List<String> paticipantQliqIdList,
                                   boolean personalGroup
    ) throws Exception {
        mBase64Password = base64Password;

        ArrayList<JSONObject> paticipantsList = new ArrayList<>();

        // Each participant id becomes its own object, so ids ["a","b"] give participants
        // [{"qliq_id":"a"},{"qliq_id":"b"}].
        for (String paticipantsQliqId : paticipantQliqIdList) {
            JSONObject paticipantObj = new JSONObject();
            paticipantObj.put("qliq_id", paticipantsQliqId);
            paticipantsList.add(paticipantObj);
        }
        String qliqIdMultiParty = null;
        Log.i(TAG, "Create multiparty request for:" + name, new Object[]{});
        JSONObject data = new JSONObject();
        data.put("password", base64Password);
        data.put("username", username);
        data.put("multiparty_name", name);
        data.put("participants", new JSONArray(paticipantsList));
        data.put("personal_group", personalGroup);

        JSONObject messageObject = new JSONObject();
        messageObject.put("Data", data);

        JSONObject json = new JSONObject();
        json.put("Message", messageObject);

        logJson(json, base64Password);

        if (!JSONSchemaValidator.validate(json.toString(), "create_multiparty_request.schema", mContext)) {
            Log.e(TAG, "Invalid JSON create_multiparty_request message", new Object[0]);
        } else {
            RestClient client = new RestClient(ServerApi.createMultiPartyUrl(username));
            String out = client.execute(json.toString());

            if (!TextUtils.isEmpty(out)) {
                JSONObject msgObject = new JSONObject(out);
                msgObject = msgObject.getJSONObject("Message");

                // The Error check comes before response schema validation, so an error reply is
                // logged rather than reported as invalid.
                if (msgObject.has("Error")) {
                    Log.e(TAG, " Error Message: " + out, new Object[0]);
                } else {
                    if (!JSONSchemaValidator.validate(out, "create_multiparty_response.schema", mContext)) {
                        Log.e(TAG, "Invalid JSON create_multiparty_response message received", new Object[0]);
                    } else {
                        try {
                            JSONObject dataObject = msgObject.getJSONObject("Data");
                            // Storing happens before qliq_id is read, so a Data object missing
                            // qliq_id is still stored but the method then returns null.
                            storeMultiPartyData(dataObject, paticipantQliqIdList);
                            qliqIdMultiParty = dataObject.getString("qliq_id");
                            Log.i(TAG, "Successfully parsed create_multiparty_response from the server", new Object[0]);
                            QliqConnect.broadcastMultipartyChange(mContext, qliqIdMultiParty, 0);
                        } catch (JSONException ex) {
                            Log.e(TAG, "Cannot parse create_multiparty_response from the server", ex);
                        }
                    }
                }
            } else {
                Log.e(TAG, "Network error. Cannot create multiparty : " + client.getErrorMessage(), new Object[0]);
            }
        }

        return qliqIdMultiParty;
    }

    /**
     * Forwards to the SIP connection of the QliqService singleton, passing username again as the
     * last two arguments.
     */
    public void sendParticipantsChangedEventMessage(String username, String qliqIdMultiParty, ArrayList<String> contactsToAdd, ArrayList<String> contactsToDelete) {
        QliqService qliqService = QliqService.getInstance();
        qliqService.getConnect().sendParticipantsChangedEventMessage(username, qliqIdMultiParty, contactsToAdd, contactsToDelete, username, username);
    }

    /**
     * Relies on mBase64Password having been set by createMultiParty; the trailing true is passed
     * unchanged to GetMultiPartyService.
     */
    public void storeMultiPartyData(JSONObject value, List<String> paticipantQliqIdList) throws JSONException {
        GetMultiPartyService.storeMultiPartyData(value, paticipantQliqIdList,mBase64Password, true);
    }
}
