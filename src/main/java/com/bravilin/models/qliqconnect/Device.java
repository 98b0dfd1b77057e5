/*
 * Supplies device-level values: a persistent identifier, the notification volume, a silent-mode
 * check and a readable model name. getUuid caches the identifier in a static field after its first
 * success. It reads preferences first, then a storage property, and generates a new id through
 * retrieveDeviceId only when both are empty, writing the value back to whichever store lacked it.
 * retrieveDeviceId tries the hardware serial, then the telephony identifiers, then ANDROID_ID,
 * hashing each with MD5, and falls back to a random UUID.
 */
package com.bravilin.models.qliqconnect;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.utils.MD5;
import com.bravilin.utils.StorageUtils;

import java.util.UUID;

public class Device {

	public String qliqId;
	public String publicKey;
	public String platform;
	public String uuid;
	
	private static String sID = null;
	/**
	 * Synchronized so that concurrent first calls cannot generate two different ids. Any throwable
	 * leaves sID null, so this can return null and the next call retries.
	 */
	public synchronized static String getUuid(final Context context) {
	    if (sID == null) {  
	    	try {
	    		String uuidStr = QliqPreferences.getDeviceUuid();
	    		if(TextUtils.isEmpty(uuidStr)){
	    			uuidStr = StorageUtils.readPropertyFromStorage(context,"key_device_uuid");
                	if (TextUtils.isEmpty(uuidStr)) {
                		uuidStr = retrieveDeviceId();
    	    			QliqPreferences.setDeviceUuid(uuidStr);
    	    			StorageUtils.savePropertyOnStorage(context, "key_device_uuid", uuidStr);
                	} else {
                		QliqPreferences.setDeviceUuid(uuidStr);
                	} 				
	    		}
	    		else{
					// When preferences already hold the id, a background thread copies it to
					// storage if storage lacks it, without blocking the caller.
					new Thread(()->{
						String savedDeviceUuid = StorageUtils.readPropertyFromStorage(context,"key_device_uuid");
						if (TextUtils.isEmpty(savedDeviceUuid)) {
							StorageUtils.savePropertyOnStorage(context, "key_device_uuid", QliqPreferences.getDeviceUuid());
						}
					}).start();

	    	    }
	    		sID = uuidStr;	    			
	      	} catch (Throwable t) {
      	}	       
	    }
	    return sID;	    
	}
	
	private static String retrieveDeviceId() {
		String deviceId = null;

		//Try the hardware serial first
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				deviceId = Build.getSerial();
			} else {
				deviceId = Build.SERIAL;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// A serial reading "unknown" in any letter case is treated as absent, like an empty one.
		if (!TextUtils.isEmpty(deviceId) && !"unknown".equalsIgnoreCase(deviceId)) {
			return MD5.md5(deviceId);
		}

		try {
			//try to get identifier from deprecated method. If it still works - use it. if not - use other.
			TelephonyManager tpm = (TelephonyManager) QliqApplication.getApp().getSystemService(Context.TELEPHONY_SERVICE);
			if (tpm != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					deviceId = tpm.getImei();
					if (deviceId == null) {
						deviceId = tpm.getMeid();
					}
				} else {
					deviceId = tpm.getDeviceId();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (!TextUtils.isEmpty(deviceId) && !"unknown".equalsIgnoreCase(deviceId)) {
			return MD5.md5(deviceId);
		}

		// at the last case use androidId by default
		String androidId = Settings.Secure.getString(QliqApplication.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(androidId)) {
			return MD5.md5(androidId);
		}

		// if all else fails, use a random UUID
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Integer percentage of the notification stream's maximum. For example, current 5 of max 7
	 * gives 500 / 7 = 71.
	 */
	public static int getSoundVolume(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		int curVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		return 100 * curVolume / maxVolume;
	}
	
	public static boolean isSilentMode(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int mode = am.getRingerMode();
		return mode == AudioManager.RINGER_MODE_SILENT;
		
	}
	
	/**
	 * For manufacturer "samsung" and model "SM-G", gives "Samsung SM-G". A model that already
	 * starts with the exact, case-sensitive manufacturer string is returned alone, capitalized.
	 */
	public static String getDeviceName() {
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	}
	/**
	 * Uppercases only the first character; a string that already starts with an uppercase letter
	 * is returned unchanged.
	 */
	private static String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	} 	
}
