/*
 * Shows the sound choices for one notification event and priority. newInstance stores the event
 * and priority as arguments, and onCreateView reads them back to load the saved SoundSetting.
 * onCreateView then attaches a SoundFileAdapter for that setting to the list and starts
 * LoadSoundsTask to fill it. The task lists two asset folders off the main thread, puts a divider
 * row before each, and swaps the result into the adapter. onResume builds the title from the
 * setting loaded in onCreateView, so it depends on onCreateView having run first.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.SettingsSoundFile;
import com.bravilin.models.qliqconnect.SoundSetting;
import com.bravilin.services.db.SoundSettingsDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.adapters.SoundFileAdapter;
import com.bravilin.utils.Log;
import com.bravilin.utils.UserNotifications;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The sounds to choose from for one event and priority, the app's own first and then the others.
 * Tapping one plays it and saves it to the setting's profile.
 */
public class SettingsSoundDetailsFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read by onCreateView; the two must stay identical
     * or the lookups return null.
     */
    private static final String ARG_EVENT = "event";
    private static final String ARG_PRIORITY = "priority";

    /**
     * Set in onCreateView and read in onResume; it is null until the view has been created.
     */
    private SoundSetting mSoundSetting;

    /**
     * Passing the event and priority as arguments rather than through a constructor lets the
     * framework rebuild the fragment with them after recreation.
     */
    public static SettingsSoundDetailsFragment newInstance(UserNotifications.SoundEvent event, UserNotifications.EventPriority priority) {
        SettingsSoundDetailsFragment fragment = new SettingsSoundDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_EVENT, event);
        args.putSerializable(ARG_PRIORITY, priority);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment_sound_details, container, false);
        // getArguments() is assumed non-null, so a fragment created without newInstance throws
        // here.
        UserNotifications.SoundEvent event = (UserNotifications.SoundEvent) getArguments().getSerializable(ARG_EVENT);
        UserNotifications.EventPriority priority = (UserNotifications.EventPriority) getArguments().getSerializable(ARG_PRIORITY);
        mSoundSetting = SoundSettingsDAO.getSoundSetting(event, priority);

        // The adapter starts out empty and gets its rows only when LoadSoundsTask finishes.
        SoundFileAdapter adapter = new SoundFileAdapter(inflater.getContext(), mSoundSetting);
        ((ListView) view.findViewById(R.id.settings_sound_files_list)).setAdapter(adapter);
        // The application context is passed so that the background listing does not hold the
        // inflater's context.
        new LoadSoundsTask(inflater.getContext().getApplicationContext(), adapter).execute();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Event label A with priority label B gives the title "A - B"; an empty or null priority
        // label gives just "A".
        String title = mSoundSetting.getEvent().getLabel();
        if (!TextUtils.isEmpty(mSoundSetting.getEventPriority().getLabel())) {
            title += " - " + mSoundSetting.getEventPriority().getLabel();
        }
        ((BaseActivity) getActivity()).setTitleText(title);
    }

    /**
     * Lists the bundled sounds off the main thread into the adapter, each folder under a heading.
     */
    public static class LoadSoundsTask extends AsyncTask<Void, Void, List<SettingsSoundFile>> {

        // The louder and softer copies of a sound ("chime_High.mp3") are picked by volume when it
        // plays, so they are not offered themselves.
        private static final Pattern VOLUME_VARIANT = Pattern.compile(".*_(High|Medium|Low)(\\.[^.]*)?$");

        /**
         * The application context that onCreateView passes; it is used for asset access and
         * divider strings.
         */
        private final Context mContext;
        private final ArrayAdapter<SettingsSoundFile> mAdapter;

        LoadSoundsTask(Context context, ArrayAdapter<SettingsSoundFile> adapter) {
            mContext = context;
            mAdapter = adapter;
        }

        /**
         * The sounds in the assets folder, by file name, with their asset paths. A folder that
         * cannot be listed gives none.
         */
        public static List<SettingsSoundFile> getSounds(Context context, String folder) {
            List<SettingsSoundFile> sounds = new ArrayList<>();
            try {
                // An IOException here leaves the list empty, so that folder's divider appears with
                // no sounds under it.
                String[] names = context.getAssets().list(folder);
                for (String name : names) {
                    // The match is case-sensitive and the extension is optional, so "bell_Low" and
                    // "bell_Medium.wav" are skipped, while "bell_low.wav" and "bell.wav" are kept.
                    if (VOLUME_VARIANT.matcher(name).matches()) {
                        continue;
                    }
                    SettingsSoundFile sound = new SettingsSoundFile();
                    sound.setName(name);
                    // The stored path is relative to the assets root, for example
                    // "folder/bell.wav".
                    sound.setFilePath(folder + "/" + name);
                    sound.setSoundType(SettingsSoundFile.SoundType.SOUND_CLIP);
                    sounds.add(sound);
                }
            } catch (IOException e) {
                Log.e("LoadSoundsTask", "cannot list " + folder, e);
            }
            return sounds;
        }

        @Override
        protected List<SettingsSoundFile> doInBackground(Void... params) {
            List<SettingsSoundFile> result = new ArrayList<>();
            // Rows are ordered as divider, own sounds, divider, other sounds. A divider is added
            // even when its folder yields nothing.
            result.add(divider(mContext.getString(R.string.sounds_qliq)));
            result.addAll(getSounds(mContext, UserNotifications.QLIQ_SOUNDS_FOLDER));
            result.add(divider(mContext.getString(R.string.sounds_misc)));
            result.addAll(getSounds(mContext, UserNotifications.MISC_SOUNDS_FOLDER));
            return result;
        }

        @Override
        protected void onPostExecute(List<SettingsSoundFile> sounds) {
            // Runs on the main thread. Clearing first means a second run replaces the rows rather
            // than appending duplicates.
            mAdapter.clear();
            mAdapter.addAll(sounds);
        }

        /**
         * A heading row with only a name and the GROUP_DIVIDER type; its file path is never set.
         */
        private static SettingsSoundFile divider(String name) {
            SettingsSoundFile divider = new SettingsSoundFile();
            divider.setName(name);
            divider.setSoundType(SettingsSoundFile.SoundType.GROUP_DIVIDER);
            return divider;
        }
    }
}
