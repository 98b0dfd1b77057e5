/*
 * Lists sound files for one notification setting as rows with radio buttons, plus divider rows,
 * and lets the user pick one. Picking a row checks its button, which unchecks every other tracked
 * button, plays a preview at the profile's volume, and saves the file path into the profile
 * through SoundNotificationProfileDAO. Each getView inflates a fresh row instead of reusing
 * convertView. The adapter keeps its own list of live radio buttons, tagged by position, to keep a
 * single selection across rows.
 */
package com.bravilin.ui.qliqconnect.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.SettingsSoundFile;
import com.bravilin.models.qliqconnect.SoundSetting;
import com.bravilin.services.db.SoundNotificationProfileDAO;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.UserNotifications;

import java.util.ArrayList;
import java.util.List;

public class SoundFileAdapter extends ArrayAdapter<SettingsSoundFile> {
    private LayoutInflater mInflater;
    /**
     * May be null. Then no row starts checked and saveSoundFilePath stores nothing.
     */
    private SoundSetting mSoundSetting;

    /**
     * Holds at most one button per row position, the latest one inflated for it; the change
     * listener walks this list to uncheck the others.
     */
    private final List<RadioButton> mRadioButtons = new ArrayList<>();

    public SoundFileAdapter(Context context, SoundSetting soundSetting) {
        super(context, 0);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSoundSetting = soundSetting;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            final SettingsSoundFile item = getItem(position);

            final View v;
            // Divider rows get no radio button and no listeners; only their name is set below.
            if (item.getSoundType() == SettingsSoundFile.SoundType.GROUP_DIVIDER) {
                v = mInflater.inflate(R.layout.settings_sounds_divider, parent, false);
            } else {
                v = mInflater.inflate(R.layout.settings_sound_row, parent, false);
                final RadioButton radioButton = v.findViewById(R.id.sound_list_row_radiobutton);
                // The newest button of each row is kept so checking one can uncheck all the others.
                for (int i = mRadioButtons.size() - 1; i >= 0; i--) {
                    // Tags are boxed Integers, so equals compares the row positions by value.
                    if (Integer.valueOf(position).equals(mRadioButtons.get(i).getTag())) {
                        mRadioButtons.remove(i);
                    }
                }
                radioButton.setTag(position);
                mRadioButtons.add(radioButton);
                // setRadioButtonState can only check the button, and the check below sets the
                // final state. No change listener is attached yet, so neither call plays a sound
                // or saves.
                setRadioButtonState(position, radioButton);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If the button was unchecked, its change listener fires, plays the
                        // preview and saves. If it was already checked, no change event occurs,
                        // and the save on the next line still stores the path.
                        radioButton.setChecked(true);
                        saveSoundFilePath(item);
                    }
                });

                // quick check
                if (mSoundSetting != null && item.getFilePath().equalsIgnoreCase(mSoundSetting.getProfile().getSoundFilePath())) {
                    radioButton.setChecked(true);
                } else {
                    radioButton.setChecked(false);
                }

                // Attached after the initial state is set, so restoring the saved selection
                // triggers neither a preview nor a save.
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // Unchecking the other buttons fires their listeners with isChecked
                            // false, and those do nothing.
                            for (RadioButton r : mRadioButtons) {
                                if (buttonView != r) {
                                    r.setChecked(false);
                                }
                            }
                            try {
                                // Resolves the file variant for the profile's volume and plays it.
                                // Any failure in resolving or playing is printed, and the save
                                // below still runs.
                                String fileSoundFileByVolume = UserNotifications.getSoundFilePathByVolume(item.getFilePath(),
                                    mSoundSetting.getProfile().getVolume());
                                MediaUtils.playSound(getContext(), fileSoundFileByVolume);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            saveSoundFilePath(item);
                        }
                    }
                });
            }

            final TextView nameTextView = v.findViewById(R.id.sound_list_row_name);
            nameTextView.setText(item.getName());
        return v;
    }

    /**
     * Writes the chosen path into the profile and persists the profile; does nothing when there is
     * no setting.
     */
    private void saveSoundFilePath(SettingsSoundFile settingsSoundFile) {
        if (mSoundSetting != null) {
            mSoundSetting.getProfile().setSoundFilePath(settingsSoundFile.getFilePath());
            SoundNotificationProfileDAO.saveNotificationProfile(mSoundSetting.getProfile());
        }
    }

    /**
     * Checks the button only when the paths match exactly, and never unchecks it.
     */
    private void setRadioButtonState(int position, RadioButton radioButton) {
        final SettingsSoundFile sound = getItem(position);
        final String stateSoundFilePath = mSoundSetting != null ? mSoundSetting.getProfile().getSoundFilePath() : null;

        if (stateSoundFilePath != null && stateSoundFilePath.equals(sound.getFilePath())) {
            radioButton.setChecked(true);
        }
    }
}
