/*
 * Pairs a UserNotifications sound event and priority with a notification profile through plain
 * getters and setters.
 */
package com.bravilin.models.qliqconnect;

import com.bravilin.utils.UserNotifications;

public class SoundSetting {
    /**
     * May be null, as defaultInstance leaves it.
     */
    private SoundNotificationProfile profile;
    private UserNotifications.SoundEvent event;
    private UserNotifications.EventPriority eventPriority;

    public UserNotifications.SoundEvent getEvent() {
        return event;
    }

    public void setEvent(UserNotifications.SoundEvent event) {
        this.event = event;
    }

    public UserNotifications.EventPriority getEventPriority() {
        return eventPriority;
    }

    public void setEventPriority(UserNotifications.EventPriority eventPriority) {
        this.eventPriority = eventPriority;
    }

    public SoundNotificationProfile getProfile() {
        return profile;
    }

    public void setProfile(SoundNotificationProfile profile) {
        this.profile = profile;
    }

    /**
     * The default covers an incoming event at normal priority with no profile, so getProfile on it
     * returns null.
     */
    public static SoundSetting defaultInstance() {
        SoundSetting result = new SoundSetting();
        result.setEvent(UserNotifications.SoundEvent.INCOMING);
        result.setEventPriority(UserNotifications.EventPriority.NORMAL);
        result.setProfile(null);

        return result;
    }
}
