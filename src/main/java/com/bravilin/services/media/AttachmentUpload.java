/*
 * Uploads an attachment's local file to the server's put-file endpoint and returns the name the
 * server saved it under. putFile checks connectivity and builds a JSON request with the
 * credentials and recipient id. It makes sure the attachment has a MediaFile describing its path
 * and MIME type, then hands both to RestClient along with the caller's progress listener. The JSON
 * reply is parsed for either an Error entry or Data.saved_file_name.
 */
package com.bravilin.services.media;

import android.content.Context;
import android.text.TextUtils;

import com.bravilin.QliqPreferences;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.network.OnProgressListener;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.utils.Log;
import com.bravilin.utils.NetworkUtils;

import org.json.JSONObject;

public class AttachmentUpload {

    private static final String TAG = AttachmentUpload.class.getSimpleName();

    public String putFile(Context context, String userName, String userPass, String recipient,
                                ChatMessageAttachment descriptor, OnProgressListener progressListener)
                                throws Exception {
        Log.i(TAG, "Sending file to the server");

        // With no connection, no request is attempted and null is returned, the same value every
        // failed upload gives.
        if (!NetworkUtils.hasInternetConnection(context)) {
            Log.i(TAG, "Cannot send attachment. No internet connection.");
            return null;
        }

        String remoteFileUrl = null;
        JSONObject data = new JSONObject();
        data.put("password", userPass);
        data.put("username", userName);
        data.put("recipient_qliq_id", recipient);
        JSONObject message = new JSONObject();
        message.put("Data", data);
        JSONObject request = new JSONObject();
        request.put("Message", message);
        Log.e(TAG, "put file request for recipient: " + recipient);
        // The MediaFile is built from encryptedPath and mime and stored on the descriptor, so a
        // later call reuses it instead of rebuilding it.
        if (descriptor.mediaFile == null) {
            MediaFile mediaFile = new MediaFile();
            mediaFile.filePath = descriptor.encryptedPath;
            mediaFile.mimeType = descriptor.mime;
            descriptor.mediaFile = mediaFile;
        }

        final RestClient restClient = new RestClient(ServerApi.getPutFileUrl(QliqPreferences.getUserName()));
        restClient.setProgressListener(progressListener);
        final String response = restClient.execute(request.toString(), descriptor.mediaFile);
        // Malformed JSON or a missing Message object throws out of the method. An Error entry, an
        // empty response, or a reply lacking Data.saved_file_name each leave the result null.
        if(!TextUtils.isEmpty(response)) {
            final JSONObject responseMessage = new JSONObject(response).getJSONObject("Message");

            if (responseMessage.has("Error")) {
                Log.e(TAG, "Error while sending the file: " + descriptor
                        .mediaFile.filePath + "code: " + restClient.getResponseCode() +" Error Message: " + response);
            } else {
                Log.i(TAG, descriptor.mediaFile.filePath + " was successfully sent to the server");
                // store the name of the file saved on the server
                try {
                    final JSONObject data1 = responseMessage.getJSONObject("Data");
                    remoteFileUrl = data1.getString("saved_file_name");
                } catch (Exception e) {
                    Log.e(TAG, "Cannot parse web server's response for put file: " + e);
                }
            }
        }
        else{
            Log.e(TAG, "Got empty response from web server, " +
                    "code: " + restClient.getResponseCode());
        }

        return remoteFileUrl;
    }

}
