/*
 * Fetches one contact's profile from the server and writes it into the local user, contact and
 * group tables. enqueue sends an asynchronous OkHttp request for a qliq id and reports through
 * ResultCallback. getContactByPhone, getContactByEmail and getContactById each build a single
 * lookup field and call getContactInfo, which runs synchronously with the stored login and
 * RestClient. Both paths check the reply against the response schema and hand its Data to
 * storeContactInfoData. That method saves the contact and user, rebuilds the user's shared group
 * memberships, creates placeholder groups and requests their details, and adds newly shared groups
 * to a counter in default shared preferences.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.ContactDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.utils.Log;
import com.bravilin.utils.PreferenceUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetContactInfoService extends BaseService implements QliqJsonSchemaHeader {
    private static final String TAG = GetContactInfoService.class.getSimpleName();

    public static final String CURRENT_NEW_INVITATIONS_COUNT_KEY = "new_invite_count";
    /**
     * Key in default shared preferences for the running total raised by storeContactInfoData; this
     * class only ever increases it.
     */
    public static final String CURRENT_NEW_CONTACTS_COUNT_KEY = "new_contacts_count";

    public GetContactInfoService(Context context) {
        mContext = context;
    }

    /**
     * Marks the user deleted and removes their undelivered messages and group memberships. It does
     * nothing when no local user has this id.
     */
    private void deleteContactData(String qliqId) {
        QliqUser user = QliqUserDAO.getUserWithId(qliqId);
        if (user != null) {
            ChatMessageDAO.deleteUndeliveredMessagesForUser(qliqId);
            user.status = "deleted";
            QliqUserDAO.saveUser(user);
            QliqGroupDAO.deleteUserFromAllGroups(qliqId);
        }
    }

    /**
     * Returns at once and delivers the result on an OkHttp callback thread. Errors while building
     * or sending the request reach the callback as a request exception rather than being thrown.
     */
    public void enqueue(final String username, final String base64Password, final String qliqId, boolean changePresence, final ResultCallback callback) {
        try {
            Log.i(TAG, "Get contact info the user: " + qliqId, new Object[0]);

            JSONObject data = createBody(username, base64Password, qliqId, null);

            String json = data.toString();
            logJson(data, base64Password);
            Request request = RestClient.newRequestBuilderWithApiKey()
                    .url(ServerApi.getContactInfoUrl(username))
                    .post(RequestBody.create(MEDIA_TYPE_JSON, json))
                    .build();

            QliqApplication.getApp().getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    BaseService.onFailure(request, e, callback);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    Result result = new Result();
                    // The status is recorded before parsing, so callers see it even when the body
                    // cannot be read.
                    result.networkErrorOrHttpStatus = response.code();
                    try {
                        // string() reads the whole body and closes it, so the body needs no
                        // separate close on this path.
                        String out = response.body().string();
                        JSONObject msgObject = new JSONObject(out);
                        msgObject = msgObject.getJSONObject("Message");

                        if (msgObject.has("Error")) {
                            Log.e(TAG, " Error Message: " + out, new Object[0]);
                            result.populateFromJsonMessage(msgObject);
                            // For error codes 103 or 104 the local copy of the contact is marked
                            // deleted before the callback runs; other errors only fill result.
                            if (result.errorCode == 103 || result.errorCode == 104) {
                                deleteContactData(qliqId);
                            }
                            if (callback != null) {
                                callback.onResponse(result);
                            }
                            // Returning here skips setDataRetrieved, so an error reply does not
                            // mark the user's data retrieved.
                            return;
                        }

                        // An invalid reply gets error code 10001 but still reaches
                        // setDataRetrieved below.
                        if (!JSONSchemaValidator.validate(out, "get_contact_info_response.schema", mContext)) {
                            result.setErrorCode(10001);
                            Log.e(TAG, "Invalid JSON message received", new Object[0]);
                        } else {
                            try {
                                JSONObject dataObject = msgObject.getJSONObject("Data");
                                storeContactInfoData(dataObject, username, base64Password);
                                Log.i(TAG, "Successfully parsed contact info from the server", new Object[0]);
                            } catch (JSONException ex) {
                                Log.e(TAG, "Cannot parse contact info from the server", ex);
                                result.setResponseException(ex);
                            }
                        }
                        // Reached for valid and invalid replies and after a Data parse failure
                        // caught above, but not when an earlier exception jumps to the outer
                        // catch.
                        setDataRetrieved(username);
                    } catch (Throwable ex) {
                        // A non-JSON body or a missing Message object ends up here and goes to the
                        // callback as a response exception.
                        result.setResponseException(ex);
                    }

                    if (callback != null) {
                        callback.onResponse(result);
                    }
               }
            });
        } catch (Throwable ex) {
            // Reached only for failures before the call is queued, such as building the body, and
            // reported as a request exception.
            if (callback != null) {
                Result result = new Result();
                result.setRequestException(ex);
                callback.onResponse(result);
            }
        }
    }

    /**
     * Parses the "qliq_user" object of <param>data</param> into a
     * {@link com.bravilin.models.qliqconnect.QliqUser}, stores it together with its
     * shared group memberships and returns it.
     *
     * @throws org.json.JSONException
     */
    public QliqUser storeContactInfoData(JSONObject data, String username, String base64Password) throws JSONException {
        try {
            Log.i("process all contacts", "data", new Object[0]);
            // primary_email, first_name, last_name, qliq_id and sip_uri are read with getString
            // and throw JSONException when absent. The other fields use opt and default to an
            // empty string or false.
            JSONObject qliq_userData = data.getJSONObject("qliq_user");
            QliqUser inputUser = new QliqUser();
            inputUser.email = qliq_userData.getString("primary_email");
            inputUser.firstName = qliq_userData.getString("first_name");
            inputUser.middleName = qliq_userData.optString("middle_name");
            inputUser.lastName = qliq_userData.getString("last_name");

            inputUser.address = qliq_userData.optString("address");
            inputUser.city = qliq_userData.optString("city");
            inputUser.state = qliq_userData.optString("state");
            inputUser.zip = qliq_userData.optString("zip");
            inputUser.phone = qliq_userData.optString("phone");
            inputUser.mobile = qliq_userData.optString("mobile");
            inputUser.fax = qliq_userData.optString("fax");

            // The contact row is saved before the qliq id and later fields are set, so it holds
            // only the name, email, address and phone fields. A non-positive id is logged but
            // still stored on the user.
            long qliqUserContactId = ContactDAO.saveContact(inputUser);
            if (qliqUserContactId <= 0) {
                Log.e(TAG, String.format("Cant save contact: %s", inputUser), new Object[0]);
            }
            inputUser.contactId = qliqUserContactId;
            inputUser.qliqId = qliq_userData.getString("qliq_id");
            inputUser.sipUri = qliq_userData.getString("sip_uri");
            inputUser.npi = qliq_userData.optString("npi");
            inputUser.taxonomyCode = qliq_userData.optString("taxonomy_code");
            inputUser.credentials = qliq_userData.optString("credentials");
            inputUser.profession = qliq_userData.optString("profession");
            inputUser.status = qliq_userData.optString("user_status");

            inputUser.establishedForwardingQliqId = qliq_userData.optString("forwarding_qliq_id");
            inputUser.establishedPresenceMessage = qliq_userData.optString("presence_message");
            inputUser.establishedPresenceStatus = QliqUser.EstablishedPresenceStatus.getFromString(qliq_userData.optString("presence_status"));
            inputUser.contactType = Contact.QliqContactType.QliqContactTypeQliqUser;
            inputUser.avatarUrl = qliq_userData.optString("avatar");
            // A non-empty avatar path is expanded with AllContactsService.fullAvatarUrl; an empty
            // value stays empty.
            if(!TextUtils.isEmpty(inputUser.avatarUrl)) {
                inputUser.avatarUrl = AllContactsService.fullAvatarUrl(username, inputUser.avatarUrl);
            }  inputUser.pagerInfo = qliq_userData.optString("pager_info");
            inputUser.isPagerUser = qliq_userData.optBoolean("pager_user");
            inputUser.service = qliq_userData.optBoolean("service");

            if (!QliqUserDAO.saveUser(inputUser)) {
                Log.e(TAG, String.format("Cant save logging user: %s", inputUser), new Object[0]);
            }

            //Handle the Groups
            JSONArray sharedGroupsList = null;
            int sharedGroupsCount = 0;

            List<String> newSharedGroupIds = new ArrayList<String>();
            // When shared_groups is absent or null the count stays 0, existing memberships are
            // kept and the second loop does nothing.
            if (!qliq_userData.isNull("shared_groups")) {
                sharedGroupsList = qliq_userData.getJSONArray("shared_groups");
                sharedGroupsCount = (sharedGroupsList == null) ? 0 : sharedGroupsList.length();
                for (int groupCount = 0; groupCount < sharedGroupsCount; groupCount++) {
                    JSONObject sharedGroupObject = sharedGroupsList.getJSONObject(groupCount);
                    String groupQliqId = sharedGroupObject.getString("qliq_id");
                    // Ids are checked against current memberships before those memberships are
                    // removed, so newSharedGroupIds holds only groups the user was not in before
                    // this call.
                    if (!QliqGroupDAO.isUserInGroup(inputUser, groupQliqId)) {
                        newSharedGroupIds.add(groupQliqId);
                    }
                }

                // Every membership is dropped and rebuilt from the list below, so groups no longer
                // listed lose this user.
                QliqGroupDAO.removeGroupMembershipsForUser(inputUser);
            }

            for (int groupCount = 0; groupCount < sharedGroupsCount; groupCount++) {
                // This second pass re-reads the same array and also reads access_type, which
                // throws JSONException when missing.
                JSONObject sharedGroupObject = sharedGroupsList.getJSONObject(groupCount);
                String groupQliqId = sharedGroupObject.getString("qliq_id");
                String groupAccessType = sharedGroupObject.getString("access_type");

                QliqGroup qliqGroup = QliqGroupDAO.getGroupWithQliqId(groupQliqId);
                //Fetch the group info from server and add qliq group if not added
                if (qliqGroup == null) {
                    // An unknown group is saved at once under a placeholder name so the membership
                    // can be added now. Its details are requested asynchronously with a null
                    // callback, and a failure to start that request is only logged.
                    qliqGroup = new QliqGroup();
                    qliqGroup.qliqId = groupQliqId;
                    qliqGroup.name = "<not yet retrieved>";

                    QliqGroupDAO.saveGroup(qliqGroup);

                    try {
                        GetGroupInfoService groupInfoService = new GetGroupInfoService(mContext);
                        groupInfoService.enqueue(username, base64Password, qliqGroup.qliqId, true, null);
                    } catch (Exception ex) {
                        Log.e(TAG, "Cannot get missing shared group with qliq id: " + qliqGroup.qliqId, ex);
                    }
                }

                // The access type from this reply is set on the group object that is passed to
                // addUser.
                qliqGroup.accessType = groupAccessType;
                if (!QliqGroupDAO.addUser(inputUser, qliqGroup)) {
                    Log.e(TAG, String.format("Cant add user: %s to qliq Group: %s", inputUser, qliqGroup), new Object[0]);
                }

                // For a newly shared group the user's qliq id is added to a string set in
                // preferences keyed by the group's name. For a group created just above, that name
                // is still the placeholder.
                if (newSharedGroupIds.contains(groupQliqId)) {
                    Set<String> qliqIdSet = PreferenceUtils.getStringSet(mContext, qliqGroup.name);
                    qliqIdSet.add(inputUser.qliqId);
                    PreferenceUtils.putStringSet(mContext, qliqGroup.name, qliqIdSet);
                }
            }

            // Raises the stored new-contacts count by the number of newly shared groups, so a
            // stored 3 with two new groups becomes 5. commit writes synchronously.
            if (newSharedGroupIds.size() > 0) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                int count = preferences.getInt(CURRENT_NEW_CONTACTS_COUNT_KEY, 0);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putInt(CURRENT_NEW_CONTACTS_COUNT_KEY, count + newSharedGroupIds.size());
                edit.commit();
            }

            return inputUser;
        } catch (JSONException exception) {
            // The exception is logged and rethrown so getContactInfo can catch it; the finally log
            // runs in either case.
            Log.e(TAG, exception.getMessage(), new Object[0]);
            throw exception;
        } finally {
            Log.i("process contact info", "data end", new Object[0]);
        }
    }

    /**
     * Strips every non-digit before the lookup, so "(555) 123-4567" is sent as "5551234567".
     */
    public QliqUser getContactByPhone(String mobilePhone) throws Exception {
        Log.i(TAG, "Get contact info the user " + mobilePhone, new Object[0]);
        JSONObject tmpJsonBodyFields = new JSONObject();
        tmpJsonBodyFields.put("mobile", mobilePhone.replaceAll("\\D+", ""));
        return getContactInfo(tmpJsonBodyFields, new Result());
    }

    public QliqUser getContactByEmail(String email) throws Exception {
        Log.i(TAG, "Get contact info the user " + email, new Object[0]);
        JSONObject tmpJsonBodyFields = new JSONObject();
        tmpJsonBodyFields.put("email", email);
        return getContactInfo(tmpJsonBodyFields, new Result());
    }

    public QliqUser getContactById(String qliqId) throws Exception {
        Log.i(TAG, "Get contact info the user " + qliqId, new Object[0]);
        JSONObject tmpJsonBodyFields = new JSONObject();
        tmpJsonBodyFields.put("qliq_id", qliqId);
        return getContactInfo(tmpJsonBodyFields, new Result());
    }

    /**
     * @param jsonBody the lookup fields of the contact to retrieve
     * @param result receives the server error code and message, if any
     * @return the stored contact, or null if the server reported an error or the data could not be parsed
     */
    public QliqUser getContactInfo(JSONObject jsonBody, Result result) throws Exception {
        // Uses the stored login rather than arguments. Spaces in the user name become "%20", so "a
        // b" is sent as "a%20b" both in the body and in the URL.
        String userName = QliqPreferences.getUserName();
        String base64Password = QliqPreferences.getPassword();
        userName = userName.replace(" ", "%20");

        jsonBody.put("password", base64Password);
        jsonBody.put("username", userName);

        //put the Data object in a Message object
        JSONObject messageObject = new JSONObject();
        messageObject.put("Data", jsonBody);

        JSONObject json = new JSONObject();
        json.put("Message", messageObject);

        logJson(json, base64Password);

        // An invalid request throws before any network call. An empty reply below also throws,
        // carrying the no-internet text.
        if (!JSONSchemaValidator.validate(json.toString(), "get_contact_info_request.schema", mContext)) {
            Log.e(TAG, "Invalid JSON get_contact_info_request message", new Object[0]);
            throw new Exception(mContext.getString(R.string.internal_error, "get_contact_info_request"));
        } else {
            RestClient client = new RestClient(ServerApi.getContactInfoUrl(userName));
            String out = client.execute(json.toString());

            if (!TextUtils.isEmpty(out)) {
                JSONObject msgObject = new JSONObject(out);
                msgObject = msgObject.getJSONObject("Message");

                // A server error fills result from error_code and error_msg and returns null
                // instead of throwing.
                if (msgObject.has("Error")) {
                    Log.e(TAG, " Error Message: " + out, new Object[0]);
                    JSONObject errorObject = msgObject.getJSONObject("Error");
                    result.errorCode = errorObject.getInt("error_code");
                    result.errorMessage = errorObject.getString("error_msg");
                    return null;
                }

                if (!JSONSchemaValidator.validate(out, "get_contact_info_response.schema", mContext)) {
                    Log.e(TAG, "Invalid JSON message received", new Object[0]);
                    throw new Exception(mContext.getString(R.string.internal_error, "get_contact_info_response"));
                } else {
                    try {
                        JSONObject dataObject = msgObject.getJSONObject("Data");
                        QliqUser user = storeContactInfoData(dataObject, userName, base64Password);
                        Log.i(TAG, "Successfully parsed contact info from the server", new Object[0]);
                        // errorCode is set to 0 only on success; on other paths result keeps
                        // whatever it held before.
                        result.errorCode = 0;
                        return user;
                    } catch (JSONException ex) {
                        // A JSONException from the Data is logged, and the method falls through to
                        // return null.
                        Log.e(TAG, "Cannot parse contact info from the server", ex);
                    }
                }
            } else {
                Log.i(TAG, mContext.getString(R.string.no_internet), new Object[0]);
                throw new Exception(mContext.getString(R.string.no_internet));
            }
        }
        return null;
    }
}
