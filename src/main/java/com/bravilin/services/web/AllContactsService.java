/*
 * Parses a server payload listing users and writes each one to the local database as a contact, a
 * user record and a set of group memberships, all inside one writable-database transaction. For
 * every entry in "qliq_users" the contact is saved first. Then a user built from the same name,
 * email and mobile is saved. Then the user's old group memberships are cleared and rebuilt from
 * "shared_groups". Failed saves are only logged, so one bad row does not stop the rest. A
 * JSONException stops the loop and is rethrown, while on success a local "USER_MODIFIED_BROADCAST"
 * intent tells listeners the user data changed.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.ContactDAO;
import com.bravilin.services.db.DbUtil;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllContactsService extends BaseService implements QliqJsonSchemaHeader {
    private static final String TAG = "AllContactsService";
    /**
     * Prefix put in front of avatar paths by fullAvatarUrl when no qliq id is supplied.
     */
    private static final String BASE_URI = "http://app-server.example:8080";

    public AllContactsService(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Turns a relative avatar path into a full address: with a qliq id the server API builds it,
     * otherwise the path is appended to BASE_URI unchanged, so a path such as "/a.png" must carry
     * its own leading slash.
     */
    static String fullAvatarUrl(String qliqId, String avatarUrl) {
        return qliqId != null ? ServerApi.getAvatarUrl(qliqId, avatarUrl) : BASE_URI + avatarUrl;
    }

    /**
     * qliqId only affects how avatar paths are expanded; jsonObject must hold a "qliq_users"
     * array, or getJSONArray throws before any row is written.
     */
    static void storeAllContactsData(JSONObject jsonObject, String qliqId) throws JSONException {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("qliq_users");
            // One transaction spans the whole loop so all contacts, users and memberships are
            // committed together; endTransaction in the finally block commits only if
            // setTransactionSuccessful was reached, otherwise the changes are rolled back.
            DbUtil.getWritableDatabase().beginTransaction();
            for (int index = 0, size = jsonArray == null ? 0 : jsonArray.length(); index < size; index++) {
                JSONObject jObject = jsonArray.getJSONObject(index);

                Contact contact = new Contact();
                // getString fields (email, first and last name, qliq id, sip uri) are required,
                // and a missing one throws and rolls back the whole batch; optString fields fall
                // back to an empty string.
                contact.email = jObject.getString("primary_email");
                contact.firstName = jObject.getString("first_name");
                contact.middleName = jObject.optString("middle_name");
                contact.lastName = jObject.getString("last_name");
                contact.address = jObject.optString("address");
                contact.city = jObject.optString("city");
                contact.state = jObject.optString("state");
                contact.zip = jObject.optString("zip");
                contact.phone = jObject.optString("phone");
                // A JSON null read through optString comes back as the text "null"; that text and
                // "undefined" are turned into a real null so no placeholder phone is stored.
                if ("null".equals(contact.phone)||"undefined".equals(contact.phone))
                    contact.phone=null;
                contact.mobile = jObject.optString("mobile");
                contact.fax = jObject.optString("fax");

                
                // A failed save is only logged, and the same entry still goes on to be saved as a
                // user.
                if (!ContactDAO.saveContactEx(contact)) {
                    Log.e(TAG, String.format("Cant save contact: %s", contact));
                }

                QliqUser user = new QliqUser();
                user.qliqId=jObject.getString("qliq_id");
                user.sipUri=jObject.getString("sip_uri");
                user.npi = jObject.optString("npi");                
                user.taxonomyCode=jObject.optString("taxonomy_code");
                user.credentials=jObject.optString("credentials");
                if ("null".equals(user.credentials)||"undefined".equals(user.credentials))
                    user.credentials=null;
                user.profession=jObject.optString("profession");
                user.status=jObject.optString("user_status");
                // The user copies name, email and mobile from the contact so both records agree,
                // and saveUserEx below is also given that email.
                user.email=contact.email;
                user.firstName=contact.firstName;
                user.middleName=contact.middleName;
                user.lastName=contact.lastName;
                user.mobile=contact.mobile;
                user.establishedForwardingQliqId=jObject.optString("forwarding_qliq_id");
                user.establishedPresenceMessage=jObject.optString("presence_message");
                user.establishedPresenceStatus=QliqUser.EstablishedPresenceStatus.getFromString(
                        jObject.optString("presence_status"));
                // The null default keeps an absent avatar as null rather than an empty string, and
                // only a non-empty value is expanded to a full URL.
                user.avatarUrl=jObject.optString("avatar", null);
                if (!TextUtils.isEmpty(user.avatarUrl)) {
                    user.avatarUrl = fullAvatarUrl(qliqId, user.avatarUrl);
                }
                user.pagerInfo=jObject.optString("pager_info");
                user.isPagerUser=jObject.optBoolean("pager_user");
                user.service=jObject.optBoolean("service");



                if (!QliqUserDAO.saveUserEx(user, contact.email)) {
                    Log.e(TAG, String.format("Cant save logging user: %s", user));
                }


	            // Old memberships are removed first so the user ends up in exactly the groups
	            // listed in shared_groups; when that key is absent or null the user ends with no
	            // groups.
	            QliqGroupDAO.removeGroupMembershipsForUser(user);
                if (!jObject.isNull("shared_groups")) {
	                JSONArray jQliqGroups=jObject.getJSONArray("shared_groups");
                    for (int i = 0, size2 = jQliqGroups == null ? 0 : jQliqGroups.length(); i < size2; i++) {
                        JSONObject jQliqGroup=jQliqGroups.getJSONObject(i);

                        // Each shared group needs both "qliq_id" and "access_type", and only these
                        // two fields are set on the QliqGroup handed to addUser.
                        String groupQliqId = jQliqGroup.getString("qliq_id");
                        String groupAccessType = jQliqGroup.getString("access_type");

                        QliqGroup group = new QliqGroup();
                        group.qliqId=groupQliqId;
                        group.accessType=groupAccessType;

		                if (!QliqGroupDAO.addUser(user,group)) {
			                Log.e(TAG, String.format("Cant add user: %s to qliq Group: %s", user, group));
		                }
                    }
                }
            }
            // Reached only when every entry parsed; the broadcast is sent before endTransaction
            // runs in the finally block.
            DbUtil.getWritableDatabase().setTransactionSuccessful();
            final Intent intent = new Intent("USER_MODIFIED_BROADCAST");
            QliqApplication.sendLocalBroadcast(intent);

        } catch (JSONException e) {
            // Logged and rethrown so the caller still sees the parse error while the finally block
            // rolls the batch back.
            Log.e(TAG, e.getMessage());
            throw e;
        } finally {
            DbUtil.getWritableDatabase().endTransaction();
        }
    }
}
