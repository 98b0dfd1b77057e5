/*
 * A plain mutable holder for one sound event's notification settings. It is filled and read field
 * by field through its getters and setters, which add no checks or defaults of their own.
 */
package com.bravilin.models.qliqconnect;

import com.bravilin.utils.UserNotifications;

/**
 * How one sound event is announced: vibration, sound file and volume, and the reminder chime
 * interval in minutes (0 means no reminder). Stored in sound_notification_profile.
 */
public class SoundNotificationProfile {
    /**
     * The row id; it stays 0, the field default, until setId is called.
     */
    private long id;
    private boolean vibrate;
    private boolean sound;
    /**
     * A level from UserNotifications.Volume; null until set.
     */
    private UserNotifications.Volume volume;
    /**
     * Minutes between reminder chimes. The setter stores any int as given, negatives included.
     */
    private int reminderInterval;
    /**
     * The path of the sound file to play; null until set.
     */
    private String soundFilePath;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public UserNotifications.Volume getVolume() {
        return volume;
    }

    public void setVolume(UserNotifications.Volume volume) {
        this.volume = volume;
    }

    public int getReminderInterval() {
        return reminderInterval;
    }

    public void setReminderInterval(int reminderInterval) {
        this.reminderInterval = reminderInterval;
    }

    public String getSoundFilePath() {
        return soundFilePath;
    }

    public void setSoundFilePath(String soundFilePath) {
        this.soundFilePath = soundFilePath;
    }
}
