/*
 * Sends a message to a recipient who is not yet a qliq user, identified by email or mobile number,
 * and records that recipient locally. The constructor prepares a shared request body holding the
 * credentials and the device UUID. send adds the recipient, subject, body and ids, then posts
 * synchronously. On success it passes the response data to store, which creates a local contact
 * and user for the receiver's qliq id when none exists yet. Result carries the receiver, the
 * conversation and message ids, and any server error code and message.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bravilin.QliqApplication;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.models.qliqconnect.MetaData;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.ContactDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

public class SendMessageToNonqliqUserService extends BaseService {

	private String mCurrentUserName = null;
	private String apiUrl;
    private JSONObject mContentDict;
    private JSONObject jsonDict;

    private static final String TAG = "SendMessageToNonqliqUserService";

	/**
	 * send() writes into this shared body. An empty subject removes any "subject" set by an
	 * earlier call.
	 */
	public SendMessageToNonqliqUserService(Context context, String currentUserName, String password) {
		mContext = context;
		mCurrentUserName = currentUserName;
		try {
			// Password and username
			mContentDict = new JSONObject();
			mContentDict.put("password", password);
			mContentDict.put("username", mCurrentUserName);
			// Device UUID
			mContentDict.put("device_uuid", Device.getUuid(mContext));
			// Build data & Message
			final JSONObject dataDict = new JSONObject();
			dataDict.put("Data", mContentDict);
			jsonDict = new JSONObject();
			jsonDict.put("Message", dataDict);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		apiUrl = ServerApi.getQliqMessageToNonQliqUserUrl(mCurrentUserName);
	}

	/**
	 * Adds to the base result's error fields. qliqUser is set only on a successful reply.
	 */
	public static class Result extends BaseService.Result {
		public QliqUser qliqUser;
		public String conversationUuid;
		public String messageUuid;
	}

	public Result send(String email, String mobile, String subject,
					   String body) throws Exception {
		// Uses two freshly generated ids, so each call sends new conversation and call ids.
		return send(email, mobile, subject, body, MetaData.generateUuid(), MetaData.generateUuid());
	}

    public Result send(String email, String mobile, String subject, String body,
					   String conversationId, String callId)
            throws Exception {
        final Result result = new Result();
        // recipient_details
		final JSONObject jsonRecipient = new JSONObject();
		// Email or phone number
		if (!TextUtils.isEmpty(email))
			jsonRecipient.put("email", email);
		else if (!TextUtils.isEmpty(mobile))
			jsonRecipient.put("mobile", mobile);
		mContentDict.put("recipient_details", jsonRecipient);
		// subject
		if (!TextUtils.isEmpty(subject))
			mContentDict.put("subject", subject);
		else
			mContentDict.remove("subject");
		// message
		mContentDict.put("body", body);
		// Always true for this service.
		mContentDict.put("notify_recipient", true);
		{// <-- conversation_id
			// The ids are returned in Result exactly as given, whatever the server replies.
			result.conversationUuid = conversationId;
			mContentDict.put("conversation_id", conversationId);
		}
		{ // <-- call_id
			result.messageUuid = callId;
			mContentDict.put("call_id", callId);
		}
        
        final Request request = RestClient.newRequestBuilderWithApiKey()
                .url(apiUrl)
                .post(RequestBody.create(MEDIA_TYPE_JSON, jsonDict.toString()))
                .build();
        
        // execute() blocks the calling thread until the reply arrives.
        Response response = QliqApplication.getApp().getOkHttpClient().newCall(request).execute();
        // A non-2xx status closes the body and throws. A 2xx status with an empty body returns a
        // Result with errorCode untouched and no user.
        if (response.isSuccessful()) {
            final String resTxt = response.body().string();
            if (!TextUtils.isEmpty(resTxt)) {
                JSONObject rootMessageJSON = new JSONObject(resTxt);
                final JSONObject messageObject = rootMessageJSON.getJSONObject("Message");
                if (messageObject.has("Error")) {
                    JSONObject errorJSON = messageObject.getJSONObject("Error");
                    Log.e(TAG, " Error Message: " + resTxt);
                    result.errorCode = errorJSON.getInt("error_code");
                    result.errorMessage = errorJSON.getString("error_msg");
                } else {
                    final JSONObject dataObject = messageObject.getJSONObject("Data");
                    // 0 marks success; the server's code is used only on the error branch.
                    result.errorCode = 0;
                    result.qliqUser = store(dataObject, email, mobile);
                }
            }
        } else {
            response.body().close();
            throw new IOException("Connection error " + response);
        }
        return result;
    }

    private QliqUser store(JSONObject dataObj, String email, String mobile) throws Exception {

        // An existing user with the receiver's qliq id is returned as it is, and no new contact is
        // saved.
        QliqUser qliqUser = QliqUserDAO.getUserWithId(dataObj.getString("receiver_qliq_id"));
        if (qliqUser == null) {
            qliqUser = new QliqUser();
            qliqUser.status = "inactive";
            qliqUser.email = email;
            qliqUser.mobile = mobile;
            // The name shows which identifier was used. For example, with no email and mobile
            // "+15551234", the first name is "Mobile" and the last name is "+15551234".
            if (TextUtils.isEmpty(email)) {
                qliqUser.firstName = "Mobile";
                qliqUser.lastName = mobile;
            } else {
                qliqUser.firstName = "Email";
                qliqUser.lastName = email;
            }
            qliqUser.contactType = Contact.QliqContactType.QliqContactTypeQliqUser;
            // A contactId of 0 or less means the save failed. It is logged, still assigned, and
            // the user save below still runs.
            long contactId = ContactDAO.saveContact(qliqUser);
            if (contactId <= 0) {
                com.bravilin.utils.Log.e(TAG, String.format("Cant save contact: %s", qliqUser), new Object[0]);
            }
            qliqUser.contactId = contactId;
            // The server-assigned id, SIP URI and public key are set after the contact save and
            // before saveUser.
            qliqUser.qliqId = dataObj.getString("receiver_qliq_id");
            qliqUser.sipUri = dataObj.getString("sip_uri");
            qliqUser.publicKey = dataObj.getString("receiver_public_key");
            // A failed user save is only logged, and the unsaved user is still returned.
            if (!QliqUserDAO.saveUser(qliqUser))
                com.bravilin.utils.Log.e(TAG, String.format("Cant save logging user: %s", qliqUser), new Object[0]);
        }
        return qliqUser;
    }
}
