/*
 * Uploads or clears the user's avatar on the server. Both methods wrap the credentials in a
 * {"Message":{"Data":{...}}} envelope and post it together with a PNG media file through
 * RestClient to the set-avatar address. In the reply, an "Error" key under Message means failure,
 * a missing "Data" object means an unreadable reply, and an empty reply counts as success.
 * Removing an avatar uploads an empty temporary file.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;

import com.bravilin.QliqPreferences;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.utils.Log;

import java.io.File;

import org.json.JSONObject;

public class AvatarService {

    private static final String TAG = "AvatarService";

    /**
     * Returns true on success or on an empty reply; exceptions from building the JSON or from
     * RestClient propagate. The file at avatarPath is declared as image/png whatever its real
     * format.
     */
    public static boolean setAvatar(String userId, String password, String avatarPath)
            throws Exception {
        Log.i(TAG, "Sending avatar to the server");
        boolean result = true;

        // process json and files
        JSONObject jo = new JSONObject();
        jo.put("password", password);
        jo.put("username", userId);
        JSONObject jdata = new JSONObject();
        jdata.put("Data", jo);
        JSONObject jMessage = new JSONObject();
        jMessage.put("Message", jdata);
        String jsonString = jMessage.toString();

        // keep the password out of the log
        String logString = TextUtils.isEmpty(password) ? jsonString
                : jsonString.replace(JSONObject.quote(password), "\"[blocked]\"");
        Log.e(TAG, "Set avatar json: " + logString);

        MediaFile mediaFile = new MediaFile();
        mediaFile.filePath = avatarPath;
        mediaFile.mimeType = "image/png";

        // The address is built from the stored preference user name, not from the userId argument.
        RestClient restClient = new RestClient(ServerApi.getSetAvatarUrl(QliqPreferences
                .getUserName()));
        String json = restClient.execute(jsonString, mediaFile);

        if (!TextUtils.isEmpty(json)) {
            JSONObject jMain = new JSONObject(json);
            JSONObject jMessage1 = jMain.getJSONObject("Message");
            if (jMessage1.has("Error")) {
                Log.e(TAG, "Error while setting the avatar: " + avatarPath + " Error Message: "
                        + json);
                result = false;
            } else {
                /* verify json */
                Log.i(TAG, avatarPath + " was successfully sent to the server");
                Log.i(TAG, "Response = " + json);
                try {
                    // Only checks that a Data object exists; its contents are not read.
                    jMessage1.getJSONObject("Data");
                } catch (Exception ex) {
                    Log.e(TAG, "Cannot parse web server's response for set avatar: " + ex);
                    return false;
                }
            }

        }
        return result;
    }

    /**
     * Remove avatar by sending empty set avatar request
     * @param context context used for the cache directory
     * @param userName user name
     * @param password password
     * @return success or not
     * @throws Exception if something goes wrong
     */
    public static boolean removeAvatar(Context context, String userName, String password) throws Exception {
        Log.i(TAG, "Removing avatar");
        boolean result = true;

        // process json and files
        JSONObject jo = new JSONObject();
        jo.put("password", password);
        jo.put("username", userName);
        JSONObject jdata = new JSONObject();
        jdata.put("Data", jo);
        JSONObject jMessage = new JSONObject();
        jMessage.put("Message", jdata);
        String jsonString = jMessage.toString();

        // keep the password out of the log
        String logString = TextUtils.isEmpty(password) ? jsonString
                : jsonString.replace(JSONObject.quote(password), "\"[blocked]\"");
        Log.e(TAG, "Remove avatar json: " + logString);

        // The removal is the same set-avatar upload, with a zero-length file in the app's cache
        // directory as its media part.
        File emptyFile = File.createTempFile("empty_avatar", null, context.getCacheDir());

        MediaFile mediaFile = new MediaFile();
        mediaFile.filePath = emptyFile.getPath();
        mediaFile.mimeType = "image/png";

        // Unlike setAvatar, the address is built from the userName argument.
        RestClient restClient = new RestClient(ServerApi.getSetAvatarUrl(userName));
        String json;
        try {
            json = restClient.execute(jsonString, mediaFile);
        } finally {
            emptyFile.delete();
        }

        if (!TextUtils.isEmpty(json)) {
            JSONObject jMain = new JSONObject(json);
            JSONObject jMessage1 = jMain.getJSONObject("Message");
            if (jMessage1.has("Error")) {
                Log.e(TAG, "Error while removing the avatar Error Message: " + json);
                result = false;
            } else {
                Log.i(TAG, "Response = " + json);
                try {
                    jMessage1.getJSONObject("Data");
                } catch (Exception ex) {
                    Log.e(TAG, "Cannot parse web server's response for remove avatar: " + ex);
                    return false;
                }
            }

        }
        return result;
    }
}
