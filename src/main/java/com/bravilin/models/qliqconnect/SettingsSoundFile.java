/*
 * Mutable holder for one sound list entry: a name, a file path and a type that tells a playable
 * clip from a group divider. All three stay null until set.
 */
package com.bravilin.models.qliqconnect;

public class SettingsSoundFile {
    public enum SoundType {
        SOUND_CLIP,
        GROUP_DIVIDER
    };

    private String mName;
    private String mFilePath;
    private SoundType mSoundType;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String aFilePath) {
        mFilePath = aFilePath;
    }

    public SoundType getSoundType() {
        return mSoundType;
    }

    public void setSoundType(SoundType aType) {
        mSoundType = aType;
    }
}
