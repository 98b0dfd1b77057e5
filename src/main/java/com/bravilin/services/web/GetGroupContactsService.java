/*
 * Fetches all members of one group in a single request and writes them to the local database.
 * getGroupContacts builds and validates the request, posts it, and passes the Data object of a
 * schema-valid reply to storeAllContactsData. That method saves each user's contact, user record
 * and shared-group memberships inside one transaction. The user name is kept in a field so that
 * avatar paths can be expanded while storing.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;

import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.ContactDAO;
import com.bravilin.services.db.DbUtil;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupContactsService extends BaseService {

    private static final String TAG = GetGroupContactsService.class.getSimpleName();

    /**
     * Set by getGroupContacts and read by storeAllContactsData to build avatar URLs; null until
     * the first call.
     */
    private String mCurrentUserName;

    public GetGroupContactsService(Context context) {
        mContext = context;
    }

    public boolean getGroupContacts(String user_name, String password, String group_qliq_id) throws Exception {
        boolean successfullRequest = true;

        mCurrentUserName = user_name;

        Log.i(TAG, "Get all contacts for group: " + group_qliq_id, new Object[0]);

        // Unlike the paged request, this one has no device UUID or page fields, yet it is checked
        // against the same request schema.
        JSONObject data = new JSONObject();
        data.put("password", password);
        data.put("username", user_name);
        data.put("group_qliq_id", group_qliq_id);
        JSONObject message = new JSONObject();
        message.put("Data", data);
        JSONObject root = new JSONObject();
        root.put("Message", message);

        logJson(root, password);

        // validate JSON
        if (!JSONSchemaValidator.validate(root.toString(), "json-schema/services/get_group_contacts_request.schema", mContext)) {
            Log.e(TAG, "Invalid request for get_group_contacts", new Object[0]);
            return false;
        }

        RestClient client = new RestClient(ServerApi.getGroupContactsUrl(user_name));
        String result = client.execute(root.toString());

        if (!TextUtils.isEmpty(result)) {
            // Network exceptions and a reply without a Message object propagate to the caller.
            JSONObject jo = new JSONObject(result);

            JSONObject resp = jo.getJSONObject("Message");
            if (resp.has("Error")) {
                Log.e(TAG, " Error Message: " + result, new Object[0]);
                successfullRequest = true;
            } else if (!JSONSchemaValidator.validate(result, "json-schema/services/get_group_contacts_response.schema", mContext)) {
                Log.e(TAG, "Invalid response message when receiveing group contacts", new Object[0]);
                successfullRequest = false;
            } else {
                try {
                    data = resp.getJSONObject("Data");

                    // A JSONException from a missing required field clears the flag so
                    // setDataRetrieved is skipped. By then storeAllContactsData has ended its
                    // transaction without marking it successful, so SQLite rolls back that batch
                    // of writes.
                    storeAllContactsData(data);

                    Log.i(TAG, "Successfully parsed group contacts from the server", new Object[0]);

                } catch (JSONException ex) {
                    successfullRequest = false;
                    Log.e(TAG, "Cannot parse group contacts from the server", ex);
                }
            }
        }

        if (successfullRequest) {
            setDataRetrieved(user_name);
        }

        return true;
    }

    /**
     * Writes every entry in qliq_users inside one transaction. setTransactionSuccessful is reached
     * only if all entries parse, so one bad entry rolls back the whole list, and the finally block
     * ends the transaction on every path.
     */
    public void storeAllContactsData(JSONObject data) throws JSONException
    {
        try {
            Log.i("process group contacts", "data", new Object[0]);
            JSONArray users = data.getJSONArray("qliq_users");

            DbUtil.getWritableDatabase().beginTransaction();

            final int size = (users == null) ? 0 : users.length();
            for (int i = 0; i < size; i++)
            {
                JSONObject obj = users.getJSONObject(i);

                // Saving a contact
                Contact contact = new Contact();
                // primary_email, first_name and last_name (and qliq_id and sip_uri below) are
                // required: a missing one throws JSONException. Other fields fall back to
                // optString's empty string.
                contact.email = obj.getString("primary_email");
                contact.firstName = obj.getString("first_name");
                contact.middleName = obj.optString("middle_name");
                contact.lastName = obj.getString("last_name");
                contact.address = obj.optString("address");
                contact.city = obj.optString("city");
                contact.state = obj.optString("state");
                contact.zip = obj.optString("zip");
                contact.phone = obj.optString("phone");
                contact.mobile = obj.optString("mobile");
                contact.fax = obj.optString("fax");

                if (!ContactDAO.saveContactEx(contact)) {
                    Log.e(TAG, String.format("Cant save contact: %s", contact), new Object[0]);
                }

                // Saving user
                QliqUser user = new QliqUser();
                user.qliqId = obj.getString("qliq_id");
                user.sipUri = obj.getString("sip_uri");
                user.npi = obj.optString("npi");
                user.taxonomyCode = obj.optString("taxonomy_code");
                user.credentials = obj.optString("credentials");
                user.profession = obj.optString("profession");
                user.status = obj.optString("user_status");
                user.email = contact.email;
                user.firstName = contact.firstName;
                user.middleName = contact.middleName;
                user.lastName = contact.lastName;
                user.mobile = contact.mobile;
                user.establishedForwardingQliqId = obj.optString("forwarding_qliq_id");
                user.establishedPresenceMessage = obj.optString("presence_message");
                user.establishedPresenceStatus = QliqUser.EstablishedPresenceStatus.getFromString(obj.optString("presence_status"));
                // The avatar defaults to null rather than an empty string, and only a non-empty
                // path is expanded with mCurrentUserName.
                user.avatarUrl = obj.optString("avatar", null);
                if(!TextUtils.isEmpty(user.avatarUrl)) {
                    user.avatarUrl = AllContactsService.fullAvatarUrl(mCurrentUserName, user.avatarUrl);
                }

                if (!QliqUserDAO.saveUserEx(user, contact.email)) {
                    Log.e(TAG, String.format("Cant save logging user: %s", user), new Object[0]);
                }

                // Runs before the shared_groups loop, so the memberships added below are written
                // after this call for the user.
                QliqGroupDAO.removeGroupMembershipsForUser(user);

                // isNull is true for an absent key as well as an explicit null, and in both cases
                // no memberships are added.
                if (!obj.isNull("shared_groups"))
                {
                    JSONArray groups = obj.getJSONArray("shared_groups");
                    int size1 = (groups == null) ? 0 : groups.length();

                    for (int j = 0; j < size1; j++) {
                        JSONObject item = groups.getJSONObject(j);

                        // Saving group membership
                        String name = item.getString("qliq_id");
                        String access_type = item.getString("access_type");

                        QliqGroup g = new QliqGroup();

                        g.qliqId = name;
                        g.accessType = access_type;

                        if (!QliqGroupDAO.addUser(user, g)) {
                            Log.e(TAG, String.format("Cant add user: %s to qliq Group: %s", user, g), new Object[0]);
                        }
                    }
                }
            }

            DbUtil.getWritableDatabase().setTransactionSuccessful();

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), new Object[0]);
            // Logged and rethrown so the caller decides how to report the failure; the finally
            // block still ends the transaction.
            throw e;
        } finally {
            Log.i("processGroupInfo", "data end", new Object[0]);
            DbUtil.getWritableDatabase().endTransaction();
        }
    }
}
