/*
 * Builds a login request from the credentials plus device, app, locale and time-zone details,
 * posts it inside a {"Message":{"Data":...}} envelope to the user's login URL, and turns the reply
 * into a Result. If the reply carries Error, its installer and redirect URLs are written to
 * default shared preferences and a QliqWebError is thrown. A successful reply is spread across
 * several stores: feature info and security settings save themselves, flags, URLs and the current
 * version go to default shared preferences, and the API key and file server URL go to
 * QliqPreferences. getOSVersion supplies the os_version field and saveFileServerInfo handles the
 * file server step. An empty reply is not treated as an error; the Result then carries only the
 * HTTP code.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.common.SecuritySettings;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.qliqconnect.UserFeatureInfo;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.pjsip.Sip;
import com.bravilin.sip.SipServerInfo;
import com.bravilin.utils.AppInfo;
import com.bravilin.utils.Log;
import com.bravilin.utils.QliqException;
import com.bravilin.utils.UnixTimestamp;
import com.bravilin.utils.UserNotifications;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** Logs in to the server. */
public class LoginService extends BaseService implements QliqJsonSchemaHeader {
    private static final String TAG = LoginService.class.getSimpleName();
    
    /**
     * Keeps the context in the inherited mContext field, which every step of login uses for device
     * details, schema files and preferences.
     */
    public LoginService(Context context) {
        mContext = context;
    }
    
    /**
     * Login Result
     */
    public static final class Result {
        /**
         * Parsed from the "user" object together with the whole Data object; stays null when the
         * reply body was empty.
         */
        public QliqUser   user;
        public String publicKeyMd5;
        /**
         * True only when temp_password reads exactly "true".
         */
        public boolean tempPassword;
        public SipServerInfo sipServerInfo;
        /**
         * Built by GetDeviceStatusService.processJson from the device_status object.
         */
        public GetDeviceStatusService.DeviceStatus deviceStatus;
        /**
         * Set right after the request and before the body is inspected, so it is filled even when
         * the body is empty.
         */
        public int httpResponseCode;

		/**
		 * Copied from qliq_id in Data.
		 */
		public String qliqId;
    }
    
    /**
     * Gets a human readable version of the OS
     */
	public static String getOSVersion() {
		// Picks a label by comparing SDK_INT against each listed version code and appends the
		// release string, so a device on the O level yields "Oreo - " followed by its release. Any
		// level not listed, including every level above O_MR1, falls through to "Unknown " plus
		// the release.
		StringBuilder strBuild = new StringBuilder();
		if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.CUR_DEVELOPMENT)
			strBuild.append("Current Development - "
					+ android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.BASE)
			strBuild.append("Base - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.BASE_1_1)
			strBuild.append("Base (1.1) -" + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.CUPCAKE)
			strBuild.append("CUPCAKE - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.DONUT)
			strBuild.append("Donut - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ECLAIR)
			strBuild.append("Eclair - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ECLAIR_0_1)
			strBuild.append("Eclair (0.1) - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ECLAIR_MR1)
			strBuild.append("Eclair (MR1) - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.FROYO)
			strBuild.append("Froyo - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD)
			strBuild.append("Gingerbread - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
			strBuild.append("Gingerbread (MR1) - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.HONEYCOMB)
			strBuild.append("Honeycomb - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
			strBuild.append("Honeycomb (MR1) - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
			strBuild.append("Honeycomb (MR2) - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			strBuild.append("Icecream Sandwich - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			strBuild.append("Icecream Sandwich (MR1) - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN)
			strBuild.append("JELLY_BEAN - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			strBuild.append("JELLY_BEAN_MR1 - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
			strBuild.append("JELLY_BEAN_MR2 - "	+ android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT)
			strBuild.append("KITKAT - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP)
			strBuild.append("LOLIPOP - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
			strBuild.append("LOLIPOP (MR1) - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.M)
			strBuild.append("Marshmallow - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.N)
			strBuild.append("Nougat - " + android.os.Build.VERSION.RELEASE);
		else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.N_MR1)
			strBuild.append("Nougat (MR1) - " + android.os.Build.VERSION.RELEASE);
        else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O)
            strBuild.append("Oreo - " + android.os.Build.VERSION.RELEASE);
        else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O_MR1)
            strBuild.append("Oreo (MR1) - " + android.os.Build.VERSION.RELEASE);
		else
			strBuild.append("Unknown " + android.os.Build.VERSION.RELEASE);
		return strBuild.toString();
	}

    /**
     * Sends the login request and parses the reply. Throws QliqException when the reply fails
     * login_response.schema or lacks a required field, and QliqWebError when it carries Error.
     * When RestClient returns an empty body, the returned Result has only httpResponseCode set and
     * nothing is saved.
     */
    public Result login(String username, String password) throws Exception {

        Log.i(TAG, "Login for the user: " + username);
        
        // Manufacturer and model are joined by one space to form the device name the server sees.
        final String devicename = Build.MANUFACTURER + " " + Build.MODEL;
        final String appVersionName = AppInfo.getInstance().getAppVersionName(mContext);
        final int appVersionCode = AppInfo.getAppVersionCode(mContext);
        Log.i(TAG, appVersionName + " (" + appVersionCode + ")");
        
        JSONObject data = new JSONObject();
		data.put("password", password);
		data.put("username", username);
        // This is milliseconds from getTimeInMillis(), while the logout request sends
        // getUnixTimestamp().
        data.put("timestamp", UnixTimestamp.now().getTimeInMillis());
        data.put("app_name", "qliq_connect");
        // Only the numeric version code goes to the server; the version name is just logged above.
        data.put("app_version", String.valueOf(appVersionCode));
		data.put("app_platform", "Android");
        data.put("os_version", getOSVersion());
		data.put("device_uuid", Device.getUuid(mContext));
		data.put("device_name", devicename);
        
        // battery_save is added only when saving mode is on; otherwise the key is absent rather
        // than false.
        if (UserNotifications.isBatterySavingModeEnabled(mContext)) {
            data.put("battery_save", true);
        }
        
        // The volume is sent as text with a percent sign, so a volume of 40 becomes "40%".
        data.put("device_ringer_volume", Device.getSoundVolume(mContext) + "%");
        data.put("device_muted", Device.isSilentMode(mContext));
        
        //retrieve device key
        String devKey = Sip.getDeviceKey(mContext);
        // device_key is left out when Sip returns a null or empty key.
        if (!TextUtils.isEmpty(devKey)) {
            data.put("device_key", devKey);
        }

        //Picking up the device preference language
        Configuration newConfig = mContext.getResources().getConfiguration();
        Locale deviceLocale = newConfig.locale;
        // Only the language code is sent, for example "en" for an English locale, without the
        // country.
        data.put("lang_pref", deviceLocale.getLanguage());

        // UTC offset of the device time zone
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        // A Date is an instant and SimpleDateFormat formats in the default time zone, so pattern
        // "Z" gives the device's current offset, such as "+0530" or "-0800", including any
        // daylight saving shift.
        Date currentLocalTime = cal.getTime();
        SimpleDateFormat date = new SimpleDateFormat("Z");
        String localTime = date.format(currentLocalTime);
        data.put("timezone_utc_offset", localTime);

		
		// Data is nested inside Message, the same envelope the other request builders in these
		// files use.
		JSONObject wrapper = new JSONObject();
		wrapper.put("Data", data);
		
		JSONObject obj = new JSONObject();
		obj.put("Message", wrapper);
		
        logJson(obj, password);

        Log.i(TAG, "URL : " + ServerApi.getLoginUrl(username));
		
		// The Result is created before the request so the HTTP code can be recorded even when no
		// body comes back.
		Result result = new Result();

        // execute rest request
		RestClient rest = new RestClient(ServerApi.getLoginUrl(username));
		// Posts the JSON text; the response code is read afterwards from the same client instance.
		String response = rest.execute(obj.toString());
		result.httpResponseCode = rest.getResponseCode();

		// An empty body skips all parsing and saving, and the method returns normally.
		if (!TextUtils.isEmpty(response)) {

            //validate server response
            if (!JSONSchemaValidator.validate(response, "login_response.schema", mContext)) {
                // Schema failure stops the method before any parsing, so nothing is written to
                // preferences for such a reply.
                throw new QliqException(TAG + "Invalid JSON message received");
            }

            try {
                JSONObject jso = new JSONObject(response);
                Log.i(TAG, "json Reply: " + response);
                JSONObject jsonMsg = jso.getJSONObject("Message");

                // Error replies are handled before Data is touched. error_msg is required, and the
                // other fields become empty strings through optString when absent.
                if (jsonMsg.has("Error")) {

                    JSONObject jsonError = jsonMsg.getJSONObject(
                            "Error");

                    QliqWebError error = new QliqWebError(jsonError.getString("error_msg"));
                    error.setErrorCode(jsonError.optString("error_code"));

                    error.setInstallerUrl(jsonError.optString("installer_url"));
                    error.setRedirectUrl(jsonError.optString("redirect_url"));
                    error.setActionLabel(jsonError.optString("action_label"));
                    error.setActionUrl(jsonError.optString("action_url"));
                    // Only the presence of remote_auth_error counts, not its value.
                    error.setRemoteAuthError(jsonError.has("remote_auth_error"));
                    SharedPreferences prefs;
                    SharedPreferences.Editor editor;
                    // installer_url and redirect_url are stored before throwing so they are still
                    // available after the error is caught; commit() writes synchronously.
                    prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    editor = prefs.edit();
                    //Set installer url in preference for later retriving it.
                    editor.putString("installer_url", error.getInstallerUrl());
                    editor.putString("redirect_url", error.getRedirectUrl());
                    editor.commit();
                    throw error;
                }


                // Required fields are read with get*, so a missing qliq_id, pubkey_md5,
                // temp_password, current_version, config_changed or nested object raises
                // JSONException, which is rethrown below as QliqException. Anything saved earlier
                // in this block stays saved.
                JSONObject jsonData = jsonMsg.getJSONObject("Data");
                result.qliqId = jsonData.getString("qliq_id");
                result.publicKeyMd5 = jsonData.getString("pubkey_md5");
                final String tempPassword = jsonData.getString("temp_password");
                
                // The match is exact and case-sensitive: "true" sets the flag, but "True" or "1"
                // do not.
                if (!TextUtils.isEmpty(tempPassword) && tempPassword.equals("true")) {
                    result.tempPassword = true;
                } else {
                    result.tempPassword = false;
                }

                // show_alert is optional; when it is absent the empty string matches no branch
                // below and no alert flag is set.
                final String showAlert = jsonData.optString("show_alert");

                final String current_version = jsonData.getString("current_version");

                //Parsing Installer URL here
                final String installerUrl = jsonData.optString("installer_url");
                final String redirectUrl = jsonData.optString("redirect_url");

                //Parse and save bool config fetch flag
                final boolean configChanged = jsonData.getBoolean("config_changed");
                //save the user features

                UserFeatureInfo.fromJson(jsonData.getJSONObject("features_info")).save(mContext);

                //save meta data about user security settings
                SecuritySettings securitySettings = SecuritySettings.parseJson(jsonData.getJSONObject("security_settings"));
                // Features and security settings are saved as soon as they are parsed, before the
                // user and SIP data are read.
                securitySettings.save(mContext);

                // One editor gathers config_changed, both URLs and the alert flag, and all of them
                // are applied at the first commit below.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("config_changed", configChanged);
                //Set installer url in preference for later retriving it.
                editor.putString("installer_url", installerUrl);
                editor.putString("redirect_url", redirectUrl);

                JSONObject jsonUser = jsonData.getJSONObject("user");
                // parseUser gets the whole Data object as well as the user entry.
                result.user = UserConfigService.parseUser(username, jsonUser, jsonData);

                // save api key into preferences
                QliqPreferences.setApiKey(jsonData.optString("api_key"));

                //save received file server info
                saveFileServerInfo(jsonData);

                // Set the alert flag if the user has not yet provided profile info
                // or has not approved any invitations.  In either case, prompt the user
                // to update one or both.
                if ("invite".equals(showAlert)) {
                    // At most one alert flag is set per login. Flags are only set to true here and
                    // never cleared.
                    editor.putBoolean("invite", true);
                } else if ("invite_action".equals(showAlert)) {
                    editor.putBoolean("invite_action", true);
                } else if ("profile".equals(showAlert)) {
                    editor.putBoolean("profile", true);
                } else if ("sound_settings".equals(showAlert)) {
                    // Set the flag that will display a dialog notifying user they should enable sounds
                    editor.putBoolean("sound_settings", true);
                }
                // Committed before the version step, so these values are already written if that
                // step throws.
                editor.commit();
                
                //Update current version
                if(current_version != null && current_version.trim().length() != 0 && !current_version.equals("null")){
                    // Blank text and the literal "null" are skipped. Any other non-numeric text
                    // makes parseInt throw NumberFormatException, which the JSONException handler
                    // below does not catch.
                    editor.putInt("current_version", Integer.parseInt(current_version));
                    editor.commit();
                }

                JSONObject jsonSipServer = jsonData.getJSONObject("sip_server_info");
                // The SIP server details are parsed but not saved here; they travel back to the
                // caller in the Result.
                result.sipServerInfo = UserConfigService.parseSipSever(jsonSipServer);

                //parse Sip device status here
                JSONObject jsonDeviceStatus = jsonData.getJSONObject("device_status");
                // Device status processing receives the credentials as well as the device_status
                // object.
                result.deviceStatus = GetDeviceStatusService.processJson(mContext, username, password, jsonDeviceStatus);

                Log.i(TAG, "Successfully logged in");

            } catch (JSONException e) {
                // Wraps parse failures and keeps the cause. The QliqWebError thrown above is not a
                // JSONException, so it passes through unchanged.
                throw new QliqException("Error logging in", e);
            }

        }

		return result;
	}


	/**
	 * Saves received file server info.
     */
    static void saveFileServerInfo(JSONObject jsonData) {
        // file_server_info is optional: when it is absent nothing changes and the previous URL
        // stays in place. When it is present, url falls back to an empty string and is stored both
        // in QliqPreferences and on the running application object.
        JSONObject serverJson = jsonData.optJSONObject("file_server_info");
        if (serverJson != null) {
        	//extract server data
        	String url = serverJson.optString("url");
        	//save in preferences
        	QliqPreferences.setFileServerUrl(url);
            QliqApplication.getApp().setFileServerUrl(url);
        	Log.d(TAG, "Saving fileServerUrl: " + url);
        }

    }
}
