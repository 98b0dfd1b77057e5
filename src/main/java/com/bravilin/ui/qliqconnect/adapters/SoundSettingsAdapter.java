package com.bravilin.ui.qliqconnect.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.SoundSetting;

import java.io.File;

/**
 * The sound settings, one row per event and priority with the sound it plays. A null item is the
 * row of the escalated-calls settings.
 */
public class SoundSettingsAdapter extends ArrayAdapter<SoundSetting> {

    public SoundSettingsAdapter(Context context) {
        super(context, 0);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.sound_setting_row, parent, false);
        TextView name = view.findViewById(R.id.sound_setting_name);
        TextView value = view.findViewById(R.id.sound_setting_value);
        SoundSetting setting = getItem(position);
        if (setting == null) {
            name.setText(R.string.escalation_settings);
            value.setText(null);
            return view;
        }
        String label = setting.getEvent().getLabel();
        if (!setting.getEventPriority().getLabel().isEmpty()) {
            label += " - " + setting.getEventPriority().getLabel();
        }
        name.setText(label);
        String path = setting.getProfile() != null ? setting.getProfile().getSoundFilePath() : null;
        // The sound is named by its file, e.g. "qliqSounds/urgent.mp3" shows "urgent.mp3".
        value.setText(path != null ? new File(path).getName() : null);
        return view;
    }
}
