/*
 * Fetches the signed-in user's configuration from the server and writes it into local storage:
 * features, the user's own record, SIP server settings, file server info, group memberships and
 * escalated call info. There are two entry points. enqueue posts through the app's OkHttp client
 * and reports through ResultCallback. getUserConfig builds and validates its own request and waits
 * on RestClient. Both copy the user name, password and group-contacts flag into instance fields
 * that storeUserConfigData reads later, so one instance should not serve overlapping requests. A
 * successfully stored response, or an empty response body, marks the user's data as retrieved
 * through setDataRetrieved.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.models.qliqconnect.EscalatedCallInfo;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.qliqconnect.UserFeatureInfo;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.ContactDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.db.SipServerInfoDAO;
import com.bravilin.sip.SipServerInfo;
import com.bravilin.utils.Log;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserConfigService extends BaseService {
    /**
     * Receives exactly one Result per enqueue call. Network outcomes arrive on the thread OkHttp
     * uses for enqueued callbacks, not on the caller's thread.
     */
    public interface ResultCallback {
        void onResponse(final Result result);
    }

    /**
     * sipServerFqdnChanged is set when the stored SIP host differs from the received one.
     * sipServerConfigChanged is set in that case too, or when only the port or transport differs.
     * Both stay false when no server was stored before.
     */
    public static class Result extends BaseService.Result{
       boolean sipServerFqdnChanged = false;
       public boolean sipServerConfigChanged = false;
    }

    private static final String TAG = UserConfigService.class.getSimpleName();

    /**
     * Set by each entry point and read by storeUserConfigData: the name for the user, avatar URL
     * and SIP save, and the password and flag for fetching contacts of newly seen groups.
     */
    private String mUserName;
    private String mBase64Password;
    private boolean mCallGetGroupContacts;

    public UserConfigService(Context appContext) {
        mContext = appContext;
    }

    /**
     * With emptyDatabaseFlag, "empty_database": true is added to the request Data. callback may be
     * null, in which case outcomes are only logged and stored.
     */
    public void enqueue(final String userName,
                        final String base64Password,
                        boolean callGetGroupsContacts,
                        final boolean emptyDatabaseFlag,
                        final ResultCallback callback) {
        try {
            Log.i(TAG, "Get UserConfigService: " + userName);
            final Result onFailureResult = new Result();
            onFailureResult.sipServerFqdnChanged = false;

            mUserName = userName;
            mBase64Password = base64Password;
            mCallGetGroupContacts = callGetGroupsContacts;

            // The Data object is looked up inside Message after createBody returns, so that the
            // optional flag is added to the envelope that gets sent.
            JSONObject json = createBody(userName, base64Password, "get_user_config_request.schema");
            JSONObject data = json.getJSONObject("Message").getJSONObject("Data");
            if (emptyDatabaseFlag) {
                data.put("empty_database", true);
            }
            final String rawJson = json.toString();
            logJson(json, base64Password);

            Request request = RestClient.newRequestBuilderWithApiKey()
                    .url(ServerApi.getUserConfigUrl(userName))
                    .post(RequestBody.create(MEDIA_TYPE_JSON, rawJson))
                    .build();
            // The call runs off the calling thread and this method returns before any outcome;
            // OkHttp then invokes exactly one of the two methods below.
            QliqApplication.getApp().getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // On a transport failure the result carries only the IOException: nothing is
                    // stored and the data is not marked as retrieved.
                    if (callback != null) {
                        Result result = new Result();
                        result.setResponseException(e);
                        callback.onResponse(result);
                    }
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    Result result = new Result();
                    // The HTTP code is recorded before the body is read, so error outcomes still
                    // report it.
                    result.networkErrorOrHttpStatus = response.code();

                    boolean dataIsReceived = false;
                    try {
                        String responseText = response.body().string();
                        if (TextUtils.isEmpty(responseText)) {
                            // an empty response is still treated as retrieved data
                            dataIsReceived = true;
                        } else {
                            JSONObject messageJson = new JSONObject(responseText).getJSONObject("Message");
                            // A server Error object is copied into the result; nothing is stored
                            // and the data is not marked as retrieved.
                            if (messageJson.has("Error")) {
                                Log.e(TAG, " Error Message: " + responseText);
                                result.populateFromJsonMessage(messageJson);
                            } else {
                                boolean validJSON = JSONSchemaValidator.validate(responseText, "get_user_config_response.schema", mContext);
                                if (!validJSON) {
                                    // 10001 marks a schema-validation failure, the same code
                                    // getUserConfig uses for an invalid request.
                                    result.setErrorCode(10001);
                                    Log.e(TAG, "Invalid JSON group_info message received");
                                } else {
                                    try {
                                        JSONObject data = messageJson.getJSONObject("Data");
                                        // The returned Result replaces the local one, so the
                                        // callback gets the SIP change flags and error code set
                                        // while storing, rather than the HTTP code recorded above.
                                        result = storeUserConfigData(data);
                                        Log.i(TAG, "Successfully parsed group_info from the server");
                                        dataIsReceived = true;
                                    } catch (JSONException e) {
                                        // A JSONException during storing leaves dataIsReceived
                                        // false; other exceptions reach the catch below.
                                        Log.e(TAG, "Cannot parse user config data from the server", e);
                                    }
                                }
                            }
                        }
                        if (dataIsReceived) {
                            setDataRetrieved(userName);
                        }
                    } catch (Throwable t) {
                        // Any throwable from reading, parsing, storing or setDataRetrieved is
                        // attached to the result instead of escaping to OkHttp, and the callback
                        // still fires.
                        result.setResponseException(t);
                    }
                    if (callback != null)
                        callback.onResponse(result);
                }
            });
        } catch(Throwable t) {
            // Failures while building the request are reported through the callback right away, on
            // the caller's thread.
            if (callback != null) {
                Result result = new Result();
                result.setResponseException(t);
                callback.onResponse(result);
            }
        }
    }

    /**
     * Blocking counterpart of enqueue that returns the Result directly. JSON errors in the
     * response, and non-JSON exceptions from storing, are thrown to the caller instead of being
     * captured.
     */
    public Result getUserConfig(final String userName, final String password, boolean callGetGroupsContacts, boolean emptyDatabaseFlag) throws Exception {
        Result result = new Result();
        result.sipServerFqdnChanged = false;

        mUserName = userName;
        mBase64Password = password;
        mCallGetGroupContacts = callGetGroupsContacts;

        JSONObject json;

        Log.i(TAG, "Get User Config for the user: " + userName);
        JSONObject data = new JSONObject();
        data.put("password", password);
        data.put("username", userName);
        data.put("username", userName);
        data.put("device_uuid", Device.getUuid(mContext));
        if(emptyDatabaseFlag){
            data.put("empty_database", true);
        }

        JSONObject messageJson = new JSONObject();
        messageJson.put("Data", data);
        json = new JSONObject();
        json.put("Message", messageJson);

        logJson(json, password);

        // Unlike enqueue, the request is checked against the request schema before sending; if
        // invalid, 10001 is returned without contacting the server.
        boolean validJSON = JSONSchemaValidator.validate(json.toString(), "get_user_config_request.schema", mContext);
        if (!validJSON){
            Log.e(TAG, "Invalid JSON get_user_config_request message");
            result.setErrorCode(10001);
            return result;
        }

        RestClient client = new RestClient(ServerApi.getUserConfigUrl(userName));
        String responseText = client.execute(json.toString());
        boolean dataIsReceived = false;
        if (!TextUtils.isEmpty(responseText)) {
            json = new JSONObject(responseText);
            messageJson = json.getJSONObject("Message");
            // Here a server Error is only logged: the returned Result carries no code or message
            // from it, and the data is not marked as retrieved.
            if (messageJson.has("Error")) {
                Log.e(TAG, " Error Message: " + responseText);
            } else {
            validJSON = JSONSchemaValidator.validate(responseText, "get_user_config_response.schema", mContext);
            if (!validJSON){
                // A schema failure is only logged and the default Result is returned.
                Log.e(TAG, "Invalid JSON group_info message received");
            } else {
                try {
                    data = messageJson.getJSONObject("Data");
                    result = storeUserConfigData(data);
                    Log.i(TAG, "Successfully parsed group_info from the server");
                    dataIsReceived = true;
                } catch (JSONException e) {
                        Log.e(TAG, "Cannot parse user config data from the server", e);
                    }
                }
            }
        } else {
            // an empty response is still treated as retrieved data
            dataIsReceived = true;
        }

        if (dataIsReceived){
            setDataRetrieved(userName);
        }

        return result;
    }

    /**
     * Stores the sections in a fixed order: features, the user (whose qliqId the group steps
     * need), SIP server, file server, then groups and escalated call info. features_info,
     * qliq_groups, sip_server_info and user are required; getJSON* throws if any is missing. Every
     * exception is logged and rethrown. On success the SIP change flags are returned with
     * errorCode 0.
     */
    private Result storeUserConfigData(JSONObject data) throws Exception {
        Result result = new Result();
        result.sipServerFqdnChanged = false;

        try {
            Log.i("processGroupInfo", "data");

            UserFeatureInfo.fromJson(data.getJSONObject("features_info")).save(mContext);
            JSONArray qliqGroupsJSonArray = data.getJSONArray("qliq_groups");
            JSONObject sipServerInfoJson = data.getJSONObject("sip_server_info");

            JSONObject userJson = data.getJSONObject("user");

            // Store user information
            QliqUser qliqUser = parseUser(mUserName, userJson, userJson);
            saveUser(qliqUser);

            // Store SIP server information
            SipServerInfo sipServerInfo = parseSipSever(sipServerInfoJson);
            // The Result from saveSipServer becomes this method's result, which carries its SIP
            // change flags to the caller.
            result = saveSipServer(sipServerInfo, mUserName);
            // store File Server url
            LoginService.saveFileServerInfo(data);

            // Store group information
            QliqGroupDAO.removeGroupMembershipsForUser(qliqUser);
            // Each group id seen in the response is removed from the set of not-deleted ids,
            // leaving the groups the user left. Example: stored {A,B,C}, response {B,D}; D is new
            // and A and C remain for removal.
            HashSet<String> existingGroupIds = QliqGroupDAO.getAllNotDeletedGroupIds();
            HashSet<String> newGroups = new HashSet<String>();
            int qliqGroupsCount = qliqGroupsJSonArray != null ? qliqGroupsJSonArray.length() : 0;
            for (int i = 0; i < qliqGroupsCount; i++) {
                JSONObject groupJSONObject = qliqGroupsJSonArray.getJSONObject(i);
                QliqGroup.SavingResult groupSavingResult = QliqGroup.parseJsonAndSave(groupJSONObject, qliqUser);
                // Groups not stored before are collected so their contacts can be fetched below.
                if (groupSavingResult.isNew)
                    newGroups.add(groupSavingResult.group.qliqId);
                if (existingGroupIds.contains(groupSavingResult.group.qliqId)) {
                    existingGroupIds.remove(groupSavingResult.group.qliqId);
                }
            }

            // Without escalated_callnotify_info, a default-constructed EscalatedCallInfo is still
            // saved. A phone contact is added only when both the caller ID name and the number are
            // non-empty.
            EscalatedCallInfo info = new EscalatedCallInfo();
            JSONObject escalatedCallInfoJson =  data.optJSONObject("escalated_callnotify_info");
            if (escalatedCallInfoJson != null) {
                info = EscalatedCallInfo.fromJson(escalatedCallInfoJson);
                if(!TextUtils.isEmpty(info.getCallerIdName()) && !TextUtils.isEmpty(info.getCallerIdNumber())){
                    EscalatedCallInfo.addPhoneContact(mContext, info);
                }
            }
            info.save(mContext);

            //change status of the users without shared groups as "DELETED"
            QliqUserDAO.updateStatusAsDeletedForUsersWithoutSharedGroups(qliqUser.qliqId);

            // Reached only if every storage step above succeeded; any throw skips it.
            result.errorCode  = 0;

            // Contacts are requested only for groups that are new in this response, one
            // GetGroupContactsPagedService per group, using the credentials stored by the entry
            // point.
            if (mCallGetGroupContacts) {
                for (String groupId : newGroups) {
                    GetGroupContactsPagedService groupContactsService = new GetGroupContactsPagedService(mContext);
                    groupContactsService.getGroupContacts(mUserName, mBase64Password, groupId);
                }
            }

            // Runs after the fetches for new groups, for the groups that are absent from the
            // response.
            for (String groupId : existingGroupIds) {
                QliqGroupDAO.handleRemovalOfGroupFromContacts(groupId);
            }

            // Announces the group change once membership, removal and contact fetching are done.
            QliqApplication.sendLocalBroadcast(new Intent("com.bravilin.ACTION_CONTACT_GROUP_CHANGED"));
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage());
            throw ex;

        } catch(Exception e) {
            // getMessage can be null, so in that case only the exception class is logged.
            Log.e(TAG, e.getClass() + (e.getMessage() != null ? ": " + e.getMessage() :""));
            throw e;
        } finally {
            // Logged whether storing succeeded or threw.
            Log.i("processGroupInfo", "data end");
        }

        return result;
    }

    /**
     * primary_email, first_name, last_name, qliq_id and sip_uri are required and throw
     * JSONException when absent; other fields default to "" or false. Presence fields come from
     * jsonPresenceData, which may be the same object as jsonUserData, as storeUserConfigData
     * passes it. A non-empty avatar path is expanded with fullAvatarUrl for myUserName.
     */
    static QliqUser parseUser(String myUserName, JSONObject jsonUserData, JSONObject jsonPresenceData) throws JSONException {
        QliqUser qliqUser = new QliqUser();
        qliqUser.email = jsonUserData.getString("primary_email");
        qliqUser.firstName = jsonUserData.getString("first_name");
        qliqUser.middleName = jsonUserData.optString("middle_name");
        qliqUser.lastName = jsonUserData.getString("last_name");
        qliqUser.address = jsonUserData.optString("address");
        qliqUser.city = jsonUserData.optString("city");
        qliqUser.state = jsonUserData.optString("state");
        qliqUser.zip = jsonUserData.optString("zip");
        qliqUser.phone = jsonUserData.optString("phone");
        qliqUser.mobile = jsonUserData.optString("mobile");
        qliqUser.fax = jsonUserData.optString("fax");
        qliqUser.qliqId = jsonUserData.getString("qliq_id");
        qliqUser.sipUri = jsonUserData.getString("sip_uri");
        qliqUser.npi = jsonUserData.optString("npi");
        qliqUser.taxonomyCode = jsonUserData.optString("taxonomy_code");
        qliqUser.credentials = jsonUserData.optString("credentials");
        qliqUser.profession = jsonUserData.optString("profession");
        qliqUser.status = jsonUserData.optString("user_status");
        qliqUser.pagerInfo = jsonUserData.optString("pager_info");
        qliqUser.isPagerUser = jsonUserData.optBoolean("pager_user");
        qliqUser.service =  jsonUserData.optBoolean("service");

        String presence_status = jsonPresenceData.optString("presence_status");
        String presence_message = jsonPresenceData.optString("presence_message");
        String forwardingQliqId = jsonPresenceData.optString("forwarding_qliq_id");
        qliqUser.establishedPresenceStatus = QliqUser.EstablishedPresenceStatus.getFromString(presence_status);
        qliqUser.establishedPresenceMessage = presence_message;
        qliqUser.establishedForwardingQliqId = forwardingQliqId;

        qliqUser.avatarUrl = jsonUserData.optString("avatar");
        if (!TextUtils.isEmpty(qliqUser.avatarUrl)) {
            qliqUser.avatarUrl = AllContactsService.fullAvatarUrl(myUserName, qliqUser.avatarUrl);
        }
        return qliqUser;
    }

    /**
     * The contact is saved first so its id can be stored on the user; a contactId of zero or less
     * is logged but still assigned. Only a successful QliqUserDAO.saveUser makes this user the
     * current one through setMyUser.
     */
    static public void saveUser(QliqUser qliqUser) {
        long contactId = ContactDAO.saveContact(qliqUser);
        if(contactId <= 0)
            Log.e(TAG, String.format("Cant save contact user: %s", qliqUser));
        qliqUser.contactId = contactId;

        if (!QliqUserDAO.saveUser(qliqUser))
            Log.e(TAG, String.format("Cant save logging user: %s", qliqUser));
        else
            QliqUserDAO.setMyUser(qliqUser);
    }

    /**
     * url, port, transport and multi_device are all required; a missing or mistyped value throws
     * JSONException.
     */
    static public SipServerInfo parseSipSever(JSONObject jsonSipServer) throws JSONException {
        SipServerInfo sipServerInfo = new SipServerInfo();

        sipServerInfo.fqdn = jsonSipServer.getString("url");
        sipServerInfo.port = jsonSipServer.getInt("port");
        sipServerInfo.transport = jsonSipServer.getString("transport");
        sipServerInfo.multiDevice = jsonSipServer.getBoolean("multi_device");

        return sipServerInfo;
    }

    /**
     * Compares the new values with the first stored server and reuses its sipServerId, so the
     * stored record's id goes with the save. Example: same host, port 5060 becomes 5061;
     * fqdnChanged is false and configChanged is true. A failed save is only logged, and the flags
     * are still returned.
     */
    static public Result saveSipServer(SipServerInfo sipServerInfo, String mUserName)  {
        final Result result = new Result();
        SipServerInfo oldSipServer = SipServerInfoDAO.getFirstSipServerInfo();
        if (oldSipServer != null) {
            sipServerInfo.sipServerId = oldSipServer.sipServerId;
            // TextUtils.equals treats two nulls as equal, so a missing host on both sides counts
            // as unchanged.
            result.sipServerFqdnChanged = !android.text.TextUtils.equals(oldSipServer.fqdn, sipServerInfo.fqdn);
            if(result.sipServerFqdnChanged){
                result.sipServerConfigChanged = true;
            }else if (!oldSipServer.port.equals(sipServerInfo.port)
                    || !android.text.TextUtils.equals(oldSipServer.transport, sipServerInfo.transport)) {
                result.sipServerConfigChanged = true;
            }
        }

        if (!SipServerInfoDAO.saveSipServerInfo(sipServerInfo))
            Log.e(TAG, String.format("Cant save SIP server information: %s", sipServerInfo));

        return result;
    }
}
