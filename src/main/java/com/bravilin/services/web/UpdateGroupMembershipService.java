/*
 * Changes the user's group memberships on the server and then mirrors them in the local group
 * database. Groups become join or leave operations, all of them go in one request, and the request
 * is checked against a schema before posting. The response is checked too before QliqGroupDAO
 * applies the changes. A contact-group-changed local broadcast is sent when the DAO reports that
 * the contact list is available. joinGroups and leaveGroups each build a list with a single
 * operation type.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateGroupMembershipService extends BaseService implements QliqJsonSchemaHeader {
    private static final String TAG = UserConfigService.class.getSimpleName();

    public UpdateGroupMembershipService(Context context) {
        mContext = context;
    }

    /**
     * Pairs a group's qliq id with a direction; toString gives the value sent as "operation".
     */
    public static class GroupOperation{
        public String groupQliqId;
        public Type type;

        GroupOperation(String groupQliqId, Type type){
            this.groupQliqId = groupQliqId;
            this.type = type;
        }

        public enum Type{
            Join,
            Leave
        };

        @Override
        public String toString(){
            // Any type other than Join, null included, is sent as "leave".
            return type == Type.Join? "join": "leave";
        }
    }

    /**
     * Makes one operation per group, in input order; an empty input gives an empty list, which is
     * still sent as an empty "groups" array.
     */
    public static List<GroupOperation> getJoinOperations(List<QliqGroup> qliqGroups){
        List<GroupOperation> operations = new ArrayList<>();
        for (QliqGroup qliqGroup : qliqGroups) {
            operations.add(new GroupOperation(qliqGroup.qliqId, GroupOperation.Type.Join));
        }
        return operations;
    }

    public static List<GroupOperation> getLeaveOperations(List<QliqGroup> qliqGroups){
        List<GroupOperation> operations = new ArrayList<>();
        for (QliqGroup qliqGroup : qliqGroups) {
            operations.add(new GroupOperation(qliqGroup.qliqId, GroupOperation.Type.Leave));
        }
        return operations;
    }

    private boolean updateGroupMembership(String userName, String password, List<GroupOperation> groupOperations ) throws Exception {
        Log.i(TAG, "Updating membership for groups");
        JSONObject dataJson = new JSONObject();
        dataJson.put("password", password);
        dataJson.put("username", userName);

        JSONArray groupsJsons = new JSONArray();
        for (GroupOperation groupOperation : groupOperations) {
            JSONObject groupJson = new JSONObject();
            groupJson.put("qliq_id", groupOperation.groupQliqId );
            groupJson.put("operation", groupOperation.toString());
            groupsJsons.put(groupJson);
        }
        dataJson.put("groups", groupsJsons);

        JSONObject messageJson = new JSONObject();
        messageJson.put("Data", dataJson);

        JSONObject parameters = new JSONObject();
        parameters.put("Message", messageJson);

        logJson(parameters, password);

        // A payload that fails the schema returns false before any request, and the local database
        // is left unchanged.
        if(!JSONSchemaValidator.validate(parameters.toString(), "update_group_membership_request.schema", mContext)){
            Log.e(TAG, "Invalid JSON update_group_membership_request");
            return false;
        }

        RestClient request = new RestClient(ServerApi.getUpdateGroupMembershipUrl(userName));
        String response = request.execute(parameters.toString());

        // With an empty body the local groups are not updated and no broadcast is sent, yet the
        // method still returns true at the end.
        if (!TextUtils.isEmpty(response)) {
            // parse message
            JSONObject jsonobj = new JSONObject(response);
            JSONObject messageObj = jsonobj.getJSONObject("Message");
            if (messageObj.has("Error")) {
                Log.e(TAG, " Error Message: " + response);
                return false;
            } else {
                // The response is checked before any local change, so a malformed reply returns
                // false and leaves the local group database as it was.
                if(!JSONSchemaValidator.validate(response, "update_group_membership_response.schema", mContext)){
                    Log.e(TAG, "Invalid JSON update_group_membership_response message received");
                    return false;
                }
                // Local membership changes only after the server has accepted them; the broadcast
                // depends on the DAO's return value.
                boolean isContactlistAvailable = QliqGroupDAO.joinOrLeaveGroups(groupOperations);
                if(isContactlistAvailable) {
                    QliqApplication.sendLocalBroadcast(new Intent("com.bravilin.ACTION_CONTACT_GROUP_CHANGED"));
                }
            }
        }
        // Reached both after a successful update and after an empty response.
        return true;
    }

    public boolean leaveGroups(String userName, String password, List<QliqGroup> groups) throws Exception {
        return updateGroupMembership(userName, password, getLeaveOperations(groups));
    }

    public boolean joinGroups(String userName, String password, List<QliqGroup> groups) throws Exception {
        return updateGroupMembership(userName, password, getJoinOperations(groups));
    }
}
