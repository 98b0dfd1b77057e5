/*
 * Stores user notification flags, gives alert feedback and creates the default sound settings for
 * each event. The boolean flags live in the default SharedPreferences and read as false when
 * unset. On first use, initSounds or initIncomingCareChannelsSounds create one
 * SoundNotificationProfile for each event and priority, point it at a bundled file from the
 * qliqSounds folder, and save it together with a SoundSetting. At alert time,
 * getActualSoundProfile picks a profile from the priorities of unread messages.
 * playSoundNotification then vibrates and plays the volume-specific variant of that profile's
 * file, as the ringer mode allows.
 */
package com.bravilin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.bravilin.QliqPreferences;
import com.bravilin.models.qliqconnect.SettingsSoundFile;
import com.bravilin.models.qliqconnect.SoundNotificationProfile;
import com.bravilin.models.qliqconnect.SoundSetting;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.SoundNotificationProfileDAO;
import com.bravilin.services.db.SoundSettingsDAO;
import com.bravilin.ui.qliqconnect.fragments.SettingsSoundDetailsFragment;

import java.util.List;

public class UserNotifications {

    public static final String MISC_SOUNDS_FOLDER = "miscSounds";
    public static final String QLIQ_SOUNDS_FOLDER = "qliqSounds";

    private static final String TAG = "UserNotifications";
    private static final String RECEIVE_APP_UPDATES_KEY = "receive_email_app_updates";
    private static final String RECEIVE_NEW_PRODUCTS_KEY = "receive_email_new_products";
    private static final String BATTERY_SAVING_MODE_ENABLED_KEY = "battery_saving_mode_enabled";
    private static final String NON_GCM_MODE_ENABLED_KEY = "non_gcm_mode_enabled";
    private static final int VIBRATE_LENGTH = 300;
    public static final String SHOW_SOUND_SETTINGS = "show_sound_settings";
    public static final String SHOW_PENDING_INVITATIONS = "show_pending_invitations";

    public static void setReceiveEmailsAppUpdates(Context context, boolean value) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(RECEIVE_APP_UPDATES_KEY, value);
        // apply writes to disk asynchronously, but the in-memory value is updated at once, so a
        // following read already sees it.
        editor.apply();
    }

    public static boolean isReceiveEmailsAppUpdates(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(RECEIVE_APP_UPDATES_KEY, false);
    }

    public static void setReceiveEmailsNewProducts(Context context, boolean value) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(RECEIVE_NEW_PRODUCTS_KEY, value);
        editor.apply();
    }

    public static boolean isReceiveEmailsNewProducts(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(RECEIVE_NEW_PRODUCTS_KEY, false);
    }

    public static void setBatterySavingModeEnabled(Context context, boolean value) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(BATTERY_SAVING_MODE_ENABLED_KEY, value);
        editor.apply();
    }

    public static boolean isBatterySavingModeEnabled(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(BATTERY_SAVING_MODE_ENABLED_KEY, false);
    }

    public static boolean isNonGcmModeEnabled(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(NON_GCM_MODE_ENABLED_KEY, false);
    }

    public static void setNonGcmModeEnabled(Context context, boolean value) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(NON_GCM_MODE_ENABLED_KEY, value);
        editor.apply();
    }

    /**
     * Vibrates for VIBRATE_LENGTH, 300 ms. If the vibrator service is missing, nothing happens.
     */
    public static void vibrate(Context context) {
        Vibrator vibrate = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrate != null) {
            vibrate.vibrate(VIBRATE_LENGTH);
        }
    }

    /**
     * Plays the lost-connection sound only when the USE_NETWORK_ALERT preference is true. Failures
     * are logged, not thrown.
     */
    public static void playSoundNoConnection(Context context) {
        try {
            if(QliqPreferences.getBooleanValue("USE_NETWORK_ALERT", false)) {
                MediaUtils.playSound(context, "lost_internet_connection.mp3");
            }
        } catch (Exception ex) {
            Log.w(TAG, "Error playing no network sound", new Object[0]);
            ex.printStackTrace();
        }
    }

    /**
     * Returns without any feedback when the profile or its file path is null.
     */
    public static void playSoundNotification(Context context, SoundNotificationProfile notificationProfile) {
        String filePath = null;
        if (notificationProfile != null) {
            filePath = notificationProfile.getSoundFilePath();
        }
        Log.i(TAG, "playSoundNotification: " + filePath, new Object[0]);
        if (filePath == null){
            return;
        }

        try {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            boolean vibrate = false;
            boolean sound = false;
            // Vibration is allowed in normal and vibrate ringer modes, but sound only in normal
            // mode. In silent mode the device neither vibrates nor plays a sound.
            if(notificationProfile.isVibrate() && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)){
                vibrate = true;
            }
            if (notificationProfile.isSound() && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
                sound = true;
            }
            if(vibrate){
                vibrate(context);
            }
            if (sound) {
                // Plays the file variant for the profile's volume; for example, qliqchime.mp3 at
                // MEDIUM becomes qliqchime_Medium.mp3.
                MediaUtils.playSound(context, getSoundFilePathByVolume(filePath, notificationProfile.getVolume()));
            } else {
                Log.i(TAG, "isSound = false in profile", new Object[0]);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error playing sound " + filePath, new Object[0]);
            e.printStackTrace();
        }
    }

    /**
     * Inserts the volume suffix before the last dot, or appends it when there is no dot.
     * a/qliqchime.mp3 with HIGH gives a/qliqchime_High.mp3, and beep with LOW gives beep_Low.
     */
    public static String getSoundFilePathByVolume(String filePath, Volume volume) {
        StringBuilder result = new StringBuilder();
        result.append(filePath);
        String suffix = null;
        switch(volume) {
            case HIGH:
                suffix = "_High";
                break;
            case MEDIUM:
                suffix = "_Medium";
                break;
            case LOW:
                suffix = "_Low";
                break;
        }
        int extensionIndex = filePath.lastIndexOf('.');
        if (extensionIndex != -1) {
            result.insert(extensionIndex, suffix);
        } else {
            result.append(suffix);
        }
        return result.toString();
    }

    /**
     * Creates every default only when the sound settings table is empty, so existing settings are
     * kept.
     */
    public static void initAlertSoundsForUser(Context context){
        if(SoundSettingsDAO.isTableEmpty()) {
            initSounds(context);
        }
    }

    /**
     * Creates only the care channel profiles, and only when the DAO reports none exist; other
     * settings are left untouched.
     */
    public static void initIncomingCareChannelsSoundsForUser(Context context) {
        if (SoundSettingsDAO.isIncomingCareChannelsSoundsEmpty()) {
            initIncomingCareChannelsSounds(context);
        }
    }

    /**
     * Saves one setting for each event and priority pair. INCOMING and INCOMING_CARE_CHANNEL get
     * NORMAL, URGENT, ASAP and FYI, while SENDING and ACK get only UNDEFINED, making ten settings
     * in all.
     */
    public static void initSounds(Context context) {
        for (SoundEvent event : SoundEvent.values()) {
            if (event == SoundEvent.INCOMING || event == SoundEvent.INCOMING_CARE_CHANNEL) {
                for (UserNotifications.EventPriority priority : UserNotifications.EventPriority.values()) {
                    if (priority != UserNotifications.EventPriority.UNDEFINED) {
                        saveSoundProfile(context, event, priority);
                    }
                }
            } else {
                saveSoundProfile(context, event, UserNotifications.EventPriority.UNDEFINED);
            }
        }
    }

    private static void initIncomingCareChannelsSounds(Context context){
        for (EventPriority priority : EventPriority.values()) {
            if (priority != EventPriority.UNDEFINED){
                saveSoundProfile(context, SoundEvent.INCOMING_CARE_CHANNEL, priority);
            }
        }
    }

    /**
     * The profile is created and saved first, then attached to a new SoundSetting, which is saved
     * in turn.
     */
    private static void saveSoundProfile(Context context, SoundEvent event, EventPriority priority){
        SoundNotificationProfile profile = createSaveDefaultProfile(context, event, priority);
        SoundSetting soundSetting = new SoundSetting();
        soundSetting.setEvent(event);
        soundSetting.setEventPriority(priority);
        soundSetting.setProfile(profile);
        SoundSettingsDAO.saveSoundSetting(soundSetting);
    }

    /**
     * Fills in default flags for each event and priority; reminder intervals are set only for the
     * two incoming events. An UNDEFINED priority on an incoming event matches no branch, so the
     * new profile keeps its own defaults.
     */
    private static SoundNotificationProfile createSaveDefaultProfile(Context context, SoundEvent event, EventPriority priority) {
        SoundNotificationProfile result = new SoundNotificationProfile();

        switch (event) {
            case INCOMING:

                if (priority == EventPriority.NORMAL) {
                    result.setVibrate(true);
                    result.setSound(true);
                    result.setVolume(Volume.MEDIUM);
                    result.setReminderInterval(5);

                } else if (priority == EventPriority.URGENT) {
                    result.setVibrate(true);
                    result.setSound(true);
                    result.setVolume(Volume.HIGH);
                    result.setReminderInterval(1);

                } else if (priority == EventPriority.ASAP) {
                    result.setVibrate(true);
                    result.setSound(true);
                    result.setVolume(Volume.HIGH);
                    result.setReminderInterval(3);

                } else if (priority == EventPriority.FYI) {
                    result.setVibrate(false);
                    result.setSound(false);
                    result.setVolume(Volume.MEDIUM);
                    result.setReminderInterval(5);
                }
                break;

            // Care channel defaults use an interval of 0 except URGENT, which uses 1. A care
            // channel profile with interval 0 never wins in getActualSoundProfile.
            case INCOMING_CARE_CHANNEL:

                if (priority == EventPriority.NORMAL) {
                    result.setVibrate(true);
                    result.setSound(true);
                    result.setVolume(Volume.MEDIUM);
                    result.setReminderInterval(0);

                } else if (priority == EventPriority.URGENT) {
                    result.setVibrate(true);
                    result.setSound(true);
                    result.setVolume(Volume.HIGH);
                    result.setReminderInterval(1);

                } else if (priority == EventPriority.ASAP) {
                    result.setVibrate(true);
                    result.setSound(true);
                    result.setVolume(Volume.HIGH);
                    result.setReminderInterval(0);

                } else if (priority == EventPriority.FYI) {
                    result.setVibrate(false);
                    result.setSound(false);
                    result.setVolume(Volume.MEDIUM);
                    result.setReminderInterval(0);
                }
                break;

            case SENDING:
                result.setVibrate(false);
                result.setSound(true);
                result.setVolume(Volume.MEDIUM);
                break;

            case ACK:
                result.setVibrate(false);
                result.setSound(true);
                result.setVolume(Volume.MEDIUM);
                break;
        }

        // If no bundled file matches, the path stays unset, and playSoundNotification then gives
        // no feedback for this profile.
        SettingsSoundFile defaultFile = getDefaultSoundFile(context, event, priority);
        if (defaultFile != null) {
            result.setSoundFilePath(defaultFile.getFilePath());
        }
        SoundNotificationProfileDAO.saveNotificationProfile(result);
        return result;
    }

    /**
     * Returns the first file, in list order, that matches the event. urgent.mp3 matches URGENT
     * incoming, qliqchime.mp3 matches incoming at any priority, acknowledgement.mp3 matches ACK
     * and send.mp3 matches SENDING. Since qliqchime.mp3 also matches URGENT, URGENT gets whichever
     * of the two comes first in the list. If loading the list fails, the result is null.
     */
    private static SettingsSoundFile getDefaultSoundFile(Context context, SoundEvent event, EventPriority priority) {
        SettingsSoundFile result = null;
        try {
            List<SettingsSoundFile> defaultSoundFiles = SettingsSoundDetailsFragment.LoadSoundsTask.getSounds(context, QLIQ_SOUNDS_FOLDER);
            for (SettingsSoundFile file : defaultSoundFiles) {
                // Names are trimmed before comparing, so surrounding spaces do not stop a match.
                String name = file.getName().trim().toLowerCase();

                if ((event == SoundEvent.INCOMING || event == SoundEvent.INCOMING_CARE_CHANNEL) && priority == EventPriority.URGENT && name.equalsIgnoreCase("urgent.mp3")) {
                    result = file;
                } else if ((event == SoundEvent.INCOMING || event == SoundEvent.INCOMING_CARE_CHANNEL) && name.equalsIgnoreCase("qliqchime.mp3")) {
                    result = file;
                } else if (event == SoundEvent.ACK && name.equalsIgnoreCase("acknowledgement.mp3")) {
                    result = file;
                } else if (event == SoundEvent.SENDING && name.equalsIgnoreCase("send.mp3")) {
                    result = file;
                }
                if (result != null) {
                    break;
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "Error during initializing event sounds", e);
        }
        return result;
    }

    /**
     * Looks up the profile for the highest unread priority, once for regular conversations and
     * once for care channels. When both exist, the care channel profile wins only if its reminder
     * interval is above 0 and shorter than the other. For example, care 1 against conversation 5
     * picks care, while care 0 against 5 picks the conversation. When only one exists it is
     * returned, and when neither exists the result is null.
     */
    public static SoundNotificationProfile getActualSoundProfile() {
        SoundNotificationProfile conversationProfile = SoundSettingsDAO.getSoundProfileWithMaxPriority(ChatMessageDAO.getUnreadMessagesPrioritiesDesc(ChatMessageDAO.ConversationType.REGULAR_CONVERSATION_TYPE), SoundEvent.INCOMING);
        SoundNotificationProfile careChannelProfile = SoundSettingsDAO.getSoundProfileWithMaxPriority(ChatMessageDAO.getUnreadMessagesPrioritiesDesc(ChatMessageDAO.ConversationType.CARE_CHANNEL_TYPE), SoundEvent.INCOMING_CARE_CHANNEL);
        SoundNotificationProfile result;
        if (conversationProfile != null && careChannelProfile != null){
            if (careChannelProfile.getReminderInterval() > 0 && careChannelProfile.getReminderInterval() < conversationProfile.getReminderInterval()) {
                result = careChannelProfile;
            }else{
                result = conversationProfile;
            }
        }else if (conversationProfile != null){
            result = conversationProfile;
        }else{
            result = careChannelProfile;
        }
        return result;
    }

    /**
     * True when GCM is disabled in QliqPreferences or the user's non-GCM flag is set.
     */
    public static boolean isNonGcmMode(Context context){
        return QliqPreferences.isDisableGCM() || isNonGcmModeEnabled(context);
    }

    public static enum SoundEvent {

        //do not change order
        INCOMING ("Incoming Message"),
        INCOMING_CARE_CHANNEL ("Incoming Care Channel Message"),
        SENDING ("Send Message"),
        ACK ("Ack Message");

        private String label;

        private SoundEvent (String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

    }

    /**
     * UNDEFINED is the priority given to events that have none, namely SENDING and ACK.
     */
    public static enum EventPriority {

        //do not change order
        UNDEFINED (""),
        NORMAL ("Normal Message"),
        URGENT ("Urgent Message"),
        ASAP ("ASAP Message"),
        FYI ("FYI Message");

        private String label;

        private EventPriority (String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

    }

    /**
     * Each value maps to a file-name suffix in getSoundFilePathByVolume.
     */
    public static enum Volume {
        //do not change order
        LOW ("Low"),
        MEDIUM ("Medium"),
        HIGH ("High");


        private String label;

        private Volume (String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
