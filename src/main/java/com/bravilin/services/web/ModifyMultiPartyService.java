/*
 * Works out participant add and remove operations for a group conversation and sends them, with
 * the group name, to the server. On an accepted reply it applies the same operations to the stored
 * MultiParty, saves it, broadcasts the change and sends a participants-changed event.
 * getMultipartyOperations builds the list that modifyMultiParty takes. The local record changes
 * only after the reply passes schema validation and carries no Error. The method returns true only
 * once the save succeeds, and every other outcome is logged and returns false.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;

import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.qliqconnect.MultiParty;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.MultiPartyDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.sip.service.QliqService;
import com.bravilin.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyMultiPartyService extends BaseService implements QliqJsonSchemaHeader {
    private static final String TAG = ModifyMultiPartyService.class.getSimpleName();

    public ModifyMultiPartyService(Context context) {
        mContext = context;
    }

    /**
     * One participant change. The fields are package-private and set only through the constructor.
     */
    public static class Operation {
        enum Type {
            Add,
            Remove
        }

        String qliqId;
        Type type;

        Operation(String qliqId, Type type) {
            this.qliqId = qliqId;
            this.type = type;
        }
    }

    /*
	 {
       "Message": {
         "Data": {
           "username": "user1",
           "password": "<password>",
           "multiparty_qliq_id": "group1@qa.example",
           "multiparty_name": "Group1",
           "participants": [
             {
               "qliq_id": "user2@qa.example",
               "operation": "add"
             },
             {
               "qliq_id": "user3@qa.example",
               "operation": "remove"
             }
           ]
         }
       }
     }
	 */

    public List<Operation> getMultipartyOperations(List<String> oldParticipants, List<String> newParticipants) {
        // Removals come first, then additions, each in list order: old [a, b] and new [b, c] give
        // [Remove a, Add c]. Each contains() call scans the other list, and an id listed twice
        // produces two operations.
        List<Operation> result = new ArrayList<>();
        for (String qliqId: oldParticipants) {
            if (!newParticipants.contains(qliqId)) {
                result.add(new Operation(qliqId, Operation.Type.Remove));
            }
        }
        for (String qliqId: newParticipants) {
            if (!oldParticipants.contains(qliqId)) {
                result.add(new Operation(qliqId, Operation.Type.Add));
            }
        }
        return result;
    }

    /**
     * Sends the request and mirrors it locally. operations may be empty, in which case only the
     * name is sent and updated.
     */
    public boolean modifyMultiParty(String username, String password, String qliqId, String name, List<Operation> operations) throws Exception {

        Log.i(TAG, "Modify multiparty request for: " + name + " operations.size=" + operations.size());

        // Stays false unless the local save below succeeds.
        boolean success = false;

        List<JSONObject> participants = new ArrayList<>();

        for (Operation operation: operations) {
            JSONObject pj = new JSONObject();
            pj.put("qliq_id", operation.qliqId);
            pj.put("operation", operation.type == Operation.Type.Add ? "add" : "remove");
            participants.add(pj);
        }

        JSONObject data = new JSONObject();
        data.put("password", password);
        data.put("username", username);
        data.put("multiparty_qliq_id", qliqId);
        data.put("multiparty_name", name);
        // participants is left out entirely when there are no operations, rather than sent as an
        // empty array.
        if (participants.size() > 0) {
            data.put("participants", new JSONArray(participants));
        }

        JSONObject wrapper = new JSONObject();
        wrapper.put("Data", data);

        JSONObject obj = new JSONObject();
        obj.put("Message", wrapper);

        logJson(obj, password);

        // validate request
        if (!JSONSchemaValidator.validate(obj.toString(), "modify_multiparty_request.schema", mContext)) {
            // An invalid request is only logged; nothing is sent and the method returns false.
            Log.e(TAG, "Invalid JSON modify_multiparty_request message");
        } else {
            // execute rest request
            RestClient rest = new RestClient(ServerApi.modifyMultiPartyUrl(username));
            String response = rest.execute(obj.toString());

            // An empty body is treated as a network error, handled in the else branch at the end.
            if (!TextUtils.isEmpty(response)) {

                // validate server response
                if (!JSONSchemaValidator.validate(response, "modify_multiparty_response.schema", mContext)) {
                    Log.e(TAG, "Invalid JSON modify_multiparty_response message received");
                } else {
                    try {
                        JSONObject jso = new JSONObject(response);
                        JSONObject jsonMsg = jso.getJSONObject("Message");

                        // Error is checked only after the reply has passed schema validation.
                        if (jsonMsg.has("Error")) {
                            Log.e(TAG, " Error Message: " + response);
                        } else {
                            // Only confirms that Data exists; its contents are not read.
                            jsonMsg.getJSONObject("Data");
                            Log.i(TAG, "Successfully parsed modify_multiparty_response from the server");
                            List<String> participants_added = new ArrayList<>();
                            List<String> participants_removed = new ArrayList<>();
                            // The existing record is read from the database. If it is missing, the
                            // server change stands but nothing local is updated and false is
                            // returned.
                            MultiParty mp = MultiPartyDAO.getMultiParty(qliqId);
                            if (mp != null) {
                                // Applies the operations to mp in order and records the ids for
                                // the event message.
                                for (Operation operation: operations) {
                                    if (operation.type == Operation.Type.Add) {
                                        mp.addParticipant(operation.qliqId);
                                        participants_added.add(operation.qliqId);
                                    } else if (operation.type == Operation.Type.Remove){
                                        mp.removeParticipant(operation.qliqId);
                                        participants_removed.add(operation.qliqId);
                                    }
                                }

                                // The name is replaced even when there are no participant
                                // operations.
                                mp.name = name;

                                //save results to database
                                if (MultiPartyDAO.saveMultiParty(mp)) {

                                    success = true;

                                    // The broadcast runs after a successful save and before the
                                    // event message.
                                    QliqConnect.broadcastMultipartyChange(mContext, qliqId, 0);

                                    QliqConnect connect;
                                    // The event is sent only when participants changed, so a
                                    // rename alone sends none; the group qliqId also fills the
                                    // last two arguments.
                                    if (participants_added.size() > 0 || participants_removed.size() > 0) {
                                        connect = QliqService.getInstance().getConnect();
                                        connect.sendParticipantsChangedEventMessage(qliqId, name, participants_added, participants_removed, qliqId, qliqId);
                                    }

                                    success = true;
                                } else {
                                    Log.e(TAG, String.format("Cannot save multiparty: %s", qliqId));
                                }
                            } else {
                                Log.e(TAG, "Cannot load existing mp from db to save changes after call to modify_multiparty, qliq id: " + qliqId);
                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure is logged and the method returns false.
                        Log.e(TAG, "Cannot parse modify_multiparty_response from the server", e);
                    }
                }
            } else {
                // rest.getErrorMessage() supplies the reason logged for an empty reply.
                Log.e(TAG, "Network error. Cannot modify multiparty: " + rest.getErrorMessage());
            }
        }

        return success;
    }
}
