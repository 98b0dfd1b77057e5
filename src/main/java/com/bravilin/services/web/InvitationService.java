/*
 * Creates invitations and applies accept, deny or cancel actions through the server, then mirrors
 * the result in the local database. createInvitation and invitationAction follow the same steps.
 * Each wraps credentials and parameters in a Message/Data envelope and validates it against a
 * request schema. It posts the envelope with RestClient and fails with the response code when the
 * body is empty. A Message.Error becomes a thrown QliqWebError, and the reply is validated against
 * a response schema before local storage is touched. createInvitation then calls
 * storeInvitationsData, which saves the receiver as contact, user and SIP contact and records a
 * sent invitation; invitationAction updates the stored invitation's status.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;

import com.bravilin.R;
import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.models.qliqconnect.Invitation;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.ContactDAO;
import com.bravilin.services.db.InvitationDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.db.SipContactDAO;
import com.bravilin.utils.Log;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationService extends BaseService {
    private static final String TAG = "InvitationService";

    public InvitationService(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Returns the server's invitation_url. isEmailReceiver decides whether email or mobile goes
     * into recipient_details, never both. Null names are sent as empty strings.
     */
    public String createInvitation(
        String username,
        String password,
        QliqUser sender,
        Contact receiver,
        boolean isEmailReceiver,
        boolean notifyReceiver) throws Exception {

        Log.i(TAG, "Start create invitation link");
        JSONObject json;
        JSONObject recipientDetails;

        recipientDetails = new JSONObject();
        recipientDetails.put("first_name", receiver.firstName == null ? "" : receiver.firstName);
        recipientDetails.put("middle_name", receiver.middleName == null ? "" : receiver.middleName);
        recipientDetails.put("last_name", receiver.lastName == null ? "" : receiver.lastName);
        if (isEmailReceiver) {
            recipientDetails.put("email", receiver.email == null ? "" : receiver.email);
        } else {
            recipientDetails.put("mobile", receiver.mobile == null ? "" : receiver.mobile);
        }

        json = new JSONObject();
        json.put("username", username);
        json.put("password", password);
        json.put("sender_id", sender.qliqId);
        json.put("invitation_type", "individual");
        json.put("invitation_reason", "new");
        json.put("device_uuid", Device.getUuid(mContext));
        json.put("recipient_details", recipientDetails);
        json.put("notify_recipient", notifyReceiver);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Data", json);
        JSONObject messageJson = new JSONObject();
        messageJson.put("Message", jsonObject);

        logJson(messageJson, password);

        // Validation happens before anything is sent; on failure the thrown message is the
        // internal_error resource formatted with the schema name.
        if (!JSONSchemaValidator.validate(messageJson.toString(), "create_invitation_request.schema", mContext)) {
            Log.e(TAG, "Invalid JSON create_invitation_request message");
            throw new Exception(mContext.getString(R.string.internal_error, "create_invitation_request"));
        }

        RestClient restClient = new RestClient(ServerApi.createInvitationUrl(username));
        String response =  restClient.execute(messageJson.toString());
        JSONObject jsonobj;
        // TextUtils.isEmpty also covers a null response. The HTTP status goes into the exception
        // text, e.g. "500" for a server error.
        if (TextUtils.isEmpty(response)) {
            Log.i(TAG, mContext.getString(R.string.internal_error, Integer.toString(restClient.getResponseCode())));
            throw new Exception(mContext.getString(R.string.internal_error, Integer.toString(restClient.getResponseCode())));
        }
        jsonobj = new JSONObject(response);
        JSONObject message = jsonobj.getJSONObject("Message");
        // The error envelope is checked before response schema validation, so server errors
        // surface as QliqWebError with error_msg; optString gives "" when error_code is missing.
        if (message.has("Error")) {
            Log.e(TAG, " Error Message: " + response);
            JSONObject jo = message.getJSONObject("Error");
            QliqWebError error = new QliqWebError(jo.getString("error_msg"));
            error.setErrorCode(jo.optString("error_code"));
            throw error;
        }
        if (!JSONSchemaValidator.validate(response, "create_invitation_response.schema", mContext)) {
            Log.e(TAG, "Invalid JSON message received");
            throw new Exception(mContext.getString(R.string.internal_error, "create_invitation_response"));
        }
        // Local storage runs only after the response passes its schema, and the URL is returned
        // only after storeInvitationsData completes. A JSONException is logged and rethrown; other
        // exceptions from the DAO calls propagate without this log.
        try {
            JSONObject data = message.getJSONObject("Data");
            String url = data.getString("invitation_url");
            storeInvitationsData(data, receiver);
            Log.i(TAG, "Successfully saved created invitation");
            return url;
        } catch (JSONException ex) {
            Log.e(TAG, "Cannot save created invitation", ex);
            throw ex;
        }
    }

    /**
     * Sends one action for the invitation whose guid is uuid. An action other than the three
     * handled below leaves the action field out, and the request then goes to schema validation
     * without it.
     */
    public void invitationAction(String username, String password, String uuid, Invitation.Action action) throws Exception {
        JSONObject json;
        Log.i(TAG, "Sending invitation action");
        json = new JSONObject();
        json.put("username", username);
        json.put("password", password);
        json.put("invitation_guid", uuid);
        if (action == Invitation.Action.ACCEPT) {
            json.put("action", "accept");
        } else if (action == Invitation.Action.DENY) {
            json.put("action", "deny");
        } else if (action == Invitation.Action.CANCEL) {
            json.put("action", "cancel");
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Data", json);
        JSONObject messageJson = new JSONObject();
        messageJson.put("Message", jsonObject);

        logJson(messageJson, password);

        if (!JSONSchemaValidator.validate(messageJson.toString(), "invitation_action_request.schema", mContext)) {
            Log.e(TAG, "Invalid JSON message received");
            throw new Exception(mContext.getString(R.string.internal_error, "invitation_action_request"));
        }

        RestClient restClient = new RestClient(ServerApi.getInvitationActionUrl(username));
        String response =  restClient.execute(messageJson.toString());

        JSONObject jsonobj;
        if (TextUtils.isEmpty(response)) {
            Log.i(TAG, mContext.getString(R.string.internal_error, Integer.toString(restClient.getResponseCode())));
            throw new Exception(mContext.getString(R.string.internal_error, Integer.toString(restClient.getResponseCode())));
        }

        jsonobj = new JSONObject(response);
        JSONObject message = jsonobj.getJSONObject("Message");
        if (message.has("Error")) {
            Log.e(TAG, " Error Message: " + response);
            JSONObject jo = message.getJSONObject("Error");
            QliqWebError error = new QliqWebError(jo.getString("error_msg"));
            error.setErrorCode(jo.optString("error_code"));
            throw error;
        }
        if (!JSONSchemaValidator.validate(response, "invitation_action_response.schema", mContext)) {
            Log.e(TAG, "Invalid JSON message received");
            throw new Exception(mContext.getString(R.string.internal_error, "invitation_action_response"));
        }
        // Any Throwable from the lookup or update is logged and swallowed, so the method returns
        // normally after a successful server call even if the local row is unchanged. An action
        // outside the three cases saves the invitation with its old status.
        try {
            Invitation invitation = InvitationDAO.getInvitationById(uuid);
            if (Invitation.Action.CANCEL == action) {
                invitation.status = Invitation.InvitationStatus.InvitationStatusCanceled;
            } else if(Invitation.Action.ACCEPT == action) {
                invitation.status = Invitation.InvitationStatus.InvitationStatusAccepted;
            } else if(Invitation.Action.DENY == action) {
                invitation.status = Invitation.InvitationStatus.InvitationStatusDeclined;
            }
            InvitationDAO.updateInvitation(invitation);
            Log.i(TAG, "Successfully updated invitation");
        } catch (Throwable ex) {
            Log.e(TAG, "Cannot update invitation", ex);
        }
    }

    /**
     * Saves in a fixed order: the contact first, to obtain contactId; then the user found by that
     * contactId or a new one; then the SIP contact; then the invitation that references the user.
     * data must hold receiver_qliq_id, sip_uri, receiver_public_key, invitation_guid,
     * invitation_url and connection_state. A missing key throws JSONException after the earlier
     * records may already be saved.
     */
    public void storeInvitationsData(JSONObject data, Contact receiver) throws JSONException {
        try {
            Log.i("Saving invitation response", "data");

            if (TextUtils.isEmpty(receiver.email)) {
                receiver.email = receiver.mobile.replaceAll("\\D+", "") + "@company.example";
            }
            receiver.contactId = ContactDAO.saveContact(receiver);

            // Reusing an existing user for this contact updates that row instead of adding a
            // duplicate; its fields are overwritten below.
            QliqUser user = QliqUserDAO.getUserWithContactId(receiver.contactId);
            if (user == null) {
                user = new QliqUser();
            }
            user.qliqId = data.getString("receiver_qliq_id");
            // The display first name falls back to email, then mobile, when the receiver has no
            // first name.
            user.firstName = (!TextUtils.isEmpty(receiver.firstName)) ? receiver.firstName :
                    (!TextUtils.isEmpty(receiver.email)) ?  receiver.email : receiver.mobile;
            user.middleName = receiver.middleName;
            user.lastName = receiver.lastName;
            user.email = receiver.email;
            user.mobile = receiver.mobile;

            user.status = "pending";

            user.contactId = receiver.contactId;
            QliqUserDAO.saveUser(user);

            // sipUri and publicKey are set after saveUser and before SipContactDAO.save, which
            // receives the same user object.
            user.sipUri = data.getString("sip_uri");
            user.publicKey = data.getString("receiver_public_key");
            SipContactDAO.save(user);

            Invitation invitation = new Invitation();
            invitation.uuid = data.getString("invitation_guid");
            invitation.url = data.getString("invitation_url");
            // The stored status comes from the server's connection_state, mapped by fromValue.
            invitation.status = Invitation.InvitationStatus.fromValue(data.getString("connection_state"));
            invitation.contact = user;
            invitation.qliqId = data.getString("receiver_qliq_id");
            invitation.operation = Invitation.InvitationOperation.sent;
            invitation.invitedAt = Calendar.getInstance();
            invitation.name = user.getDisplayName();
            invitation.email = user.email;
            invitation.mobile = user.mobile;

            // A failed save is only logged; the method still returns normally, so createInvitation
            // still returns the URL.
            if (!InvitationDAO.saveInvitation(invitation)) {
                Log.e(TAG, String.format("Cant save invitation: %s", invitation));
            }
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage());
			throw ex;
        }
    }
}
