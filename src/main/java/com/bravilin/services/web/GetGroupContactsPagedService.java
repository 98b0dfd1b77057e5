/*
 * Downloads a group's member list page by page and mirrors it into the local database.
 * getGroupContacts keeps the credentials and group id in fields and requests page 1 with 200
 * entries per page. getPage posts one page request and passes a valid reply to
 * storeAllContactsData, which saves each user and their shared-group memberships. It then calls
 * getPage for the next page until current_page equals total_pages. Page 1 loads the group's
 * current members, and the last page removes members not received on any page, so the fields carry
 * state across the nested page calls and getGroupContacts must run first.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;

import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.ContactDAO;
import com.bravilin.services.db.DbUtil;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.utils.Log;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupContactsPagedService extends BaseService {

    private static final String TAG = GetGroupContactsPagedService.class.getSimpleName();

    private HashSet<String> mExistingUserIds = new HashSet<String>();
    /**
     * Collects every qliq_id received across all pages; on the last page it decides which existing
     * members stay in the group.
     */
    private HashSet<String> mActiveUserIds = new HashSet<String>();
    /**
     * Group members as loaded on page 1, compared against mActiveUserIds on the last page.
     */
    private List<QliqUser> mExistingUsers;
    private String mUserName;
    private String mPassword;
    private String mGroupQliqId;
    private QliqGroup mGroup;
    /**
     * Page size, set to 200 by getGroupContacts and reused for every follow-up page.
     */
    private int mCount;

    public GetGroupContactsPagedService(Context context) {
        mContext = context;
    }

    public boolean getGroupContacts(String user_name, String password, String group_qliq_id) throws Exception {

        mUserName = user_name;
        mPassword = password;
        mGroupQliqId = group_qliq_id;

        mCount = 200;

        return getPage(1, mCount);
    }

    /**
     * Returns false when a request or response fails schema validation, the request fails, the
     * server reports an error or the data cannot be parsed. Network and JSON exceptions
     * from the first parse propagate to the caller.
     */
    private boolean getPage(int page, int per_page) throws Exception {
        // Starts true; only the failure branches below clear it.
        boolean successfullRequest = true;

        Log.i(TAG, "Get all contacts (paged) for group: " + mGroupQliqId, new Object[0]);

        JSONObject data = new JSONObject();
        data.put("password", mPassword);
        data.put("username", mUserName);
        data.put("group_qliq_id", mGroupQliqId);
        // Each page request carries the device UUID and the page position, and page numbering
        // starts at 1.
        data.put("device_uuid", Device.getUuid(mContext));
        data.put("page", page);
        data.put("per_page", per_page);
        JSONObject message = new JSONObject();
        message.put("Data", data);
        JSONObject root = new JSONObject();
        root.put("Message", message);

        logJson(root, mPassword);

        // validate JSON
        if (!JSONSchemaValidator.validate(root.toString(), "json-schema/services/get_group_contacts_request.schema", mContext)) {
            Log.e(TAG, "Invalid request for get_group_paged_contacts", new Object[0]);
            return false;
        }

        RestClient client = new RestClient(ServerApi.getGroupContactsPagedUrl(mUserName));
        String result = client.execute(root.toString());

        // An empty body means the HTTP call returned nothing usable, so the status code is logged
        // instead.
        if (TextUtils.isEmpty(result)) {
            Log.e(TAG, "Request failed with http status: " + client.getResponseCode(), new Object[0]);
            successfullRequest = false;
        } else {
            JSONObject jo = new JSONObject(result);

            JSONObject resp = jo.getJSONObject("Message");
            if (resp.has("Error")) {
                Log.e(TAG, " Error Message: " + result, new Object[0]);
                successfullRequest = false;
            } else if (!JSONSchemaValidator.validate(result, "json-schema/services/get_group_contacts_response.schema", mContext)) {
                Log.e(TAG, "Invalid response message when receiveing group contacts", new Object[0]);
                successfullRequest = false;
            } else {
                try {
                    data = resp.getJSONObject("Data");

                    // storeAllContactsData fetches the remaining pages itself, so a JSONException
                    // here may come from a later page. If page 3 fails its schema check,
                    // getPage(3) returns false and page 2 throws. getPage(2) then returns false,
                    // page 1 throws, and this call returns false.
                    storeAllContactsData(data);

                    Log.i(TAG, "Successfully parsed group contacts from the server", new Object[0]);

                } catch (JSONException ex) {
                    successfullRequest = false;
                    Log.e(TAG, "Cannot parse group contacts from the server", ex);
                }
            }
        }

        // A failed request, a server error, a response schema failure or a JSON parse failure
        // leaves this false.
        if (successfullRequest) {
            // Because paging is nested inside storeAllContactsData, this runs for the deepest page
            // first and for page 1 last, only after every later page succeeded.
            setDataRetrieved(mUserName);
        }

        return successfullRequest;
    }

    /**
     * Processes one page and, unless it is the last, calls getPage for the next page before its
     * own finally block runs, so each page's transaction is still open while later pages are
     * fetched and stored. Throws JSONException when a required field is missing or a later page
     * fails.
     */
    public void storeAllContactsData(JSONObject data) throws Exception
    {
        try {
            Log.i("process group contacts", "data", new Object[0]);
            JSONArray users = data.getJSONArray("qliq_users");

            int curpage = data.getInt("current_page");

            boolean isLast = false;
            int numpages = data.getInt("total_pages");

            // A page counts as last only when current_page equals total_pages exactly.
            if(curpage == numpages)
            {
                isLast = true;
            }

            HashSet<String> currentUserIds = new HashSet<String>();

            // Get the current groups and users for first page
            if(curpage == 1) {
                mGroup = QliqGroupDAO.getGroupWithQliqId(mGroupQliqId);
                mExistingUsers = QliqGroupDAO.getUsersOfGroup(mContext, mGroup);
                for (QliqUser u : mExistingUsers) {
                    // Users whose status is deleted are left out of this id set.
                    if (!TextUtils.equals(u.status, "deleted")) {
                        mExistingUserIds.add(u.qliqId);
                    }
                }
            }

            DbUtil.getWritableDatabase().beginTransaction();

            final int size = (users == null) ? 0 : users.length();
            for (int i = 0; i < size; i++)
            {
                JSONObject obj = users.getJSONObject(i);

                // Saving a contact
                Contact contact = new Contact();
                // primary_email, first_name and last_name (and qliq_id and sip_uri below) are
                // required: a missing one throws JSONException and ends the page. Other fields
                // fall back to the empty string that optString returns.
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
                // The avatar defaults to null rather than an empty string, and a non-empty path is
                // expanded to a full URL using the logged-in user name.
                user.avatarUrl = obj.optString("avatar", null);
                if(!TextUtils.isEmpty(user.avatarUrl)) {
                    user.avatarUrl = AllContactsService.fullAvatarUrl(mUserName, user.avatarUrl);
                }

                if (!QliqUserDAO.saveUserEx(user, contact.email)) {
                    Log.e(TAG, String.format("Cant save logging user: %s", user), new Object[0]);
                }

                // Recorded in both sets: mActiveUserIds spans all pages, while currentUserIds
                // covers only this page.
                mActiveUserIds.add(user.qliqId);
                currentUserIds.add(user.qliqId);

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

                        // The group object carries only the id and access type taken from the
                        // reply.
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

            // On the last page, each member loaded on page 1 whose id was not received on any page
            // is removed from the group. For example, existing members A, B and C, with pages
            // returning A and C, removes B.
            if(isLast) {
                // Remove the group membership for the users that are not in the list anymore
                if (mExistingUsers != null) {
                    for (QliqUser u : mExistingUsers) {
                        if (!mActiveUserIds.contains(u.qliqId)) {
                            QliqGroupDAO.removeUserFromGroup(u, mGroup);
                        }
                    }
                }
            }
            else {
                // The next page is requested while this call's transaction is still open. A false
                // result is turned into a JSONException so the failure travels back through every
                // earlier page.
                if (!getPage(curpage + 1, mCount)) {
                    throw new JSONException("Cannot get group contacts page " + (curpage + 1));
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), new Object[0]);
            throw e;
        } finally {
            Log.i("processGroupInfo", "data end", new Object[0]);
            // Ends this page's transaction on every path, after any later pages have finished.
            DbUtil.getWritableDatabase().endTransaction();
        }
    }
}
