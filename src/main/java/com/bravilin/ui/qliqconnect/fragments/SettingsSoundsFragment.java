/*
 * Shows the sound settings screen: three alert checkboxes above a list of per-event sound
 * settings. onCreateView inflates the layout, labels the checkbox rows and attaches an empty
 * adapter to the list. onActivityCreated, which runs after the views exist, sets up the bottom
 * toolbar menu and binds each checkbox to a stored boolean preference. Every onResume reloads the
 * sound settings on a background task and refills the adapter. Reset from the toolbar
 * reinitialises the sounds in the background and then reloads the list the same way.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.SoundSetting;
import com.bravilin.services.db.SoundSettingsDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.adapters.SoundSettingsAdapter;
import com.bravilin.utils.Intents;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.UserNotifications;

import java.util.List;

public class SettingsSoundsFragment extends BaseSettingsFragment {

    private CheckBox mScreenAlertsButton;
    private CheckBox mBatteryOptimizationButton;
    private CheckBox mNetworkAlertButton;
    private ArrayAdapter<SoundSetting> mAdapter;

    public static SettingsSoundsFragment newInstance() {
        return new SettingsSoundsFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.settings_fragment_sounds, container, false);

        //initialize group setting name
        final View screenAlertRow = view.findViewById(R.id.settings_general_screen_alert_row);
        // Every row uses the same label id, so the label is looked up inside its own row view
        // rather than in the whole layout.
        mScreenAlertsButton = getCheckBox(screenAlertRow);
        ((TextView)screenAlertRow.findViewById(R.id.settings_group_name)).setText(R.string.screen_alert);
        final View batteryOptimizationRow = view.findViewById(R.id.settings_general_battery_optimization_row);
        mBatteryOptimizationButton = getCheckBox(batteryOptimizationRow);
        ((TextView) batteryOptimizationRow.findViewById(R.id.settings_group_name)).setText(R.string.battery_optimization_alert);
        final View networkDownRow = view.findViewById(R.id.settings_general_network_down_row);
        mNetworkAlertButton = getCheckBox(networkDownRow);
        ((TextView)networkDownRow.findViewById(R.id.settings_group_name)).setText(R.string.network_alert);

        initListView(view);

        return view;
    }

    private void initListView(final View v)
    {
        final ListView listView = v.findViewById(R.id.settings_sound_profiles_list);
        // The adapter starts empty and is filled only by LoadSoundSettingTask, which
        // loadSoundSettings starts from onResume.
        mAdapter = new SoundSettingsAdapter(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Fragment fragment;
            SoundSetting item = mAdapter.getItem(position);
            // A null item is the escalation entry that onPostExecute appends as the last row, so
            // any null position opens the escalation screen instead of a sound detail screen.
            if (item != null) {
                fragment = SettingsSoundDetailsFragment.newInstance(item.getEvent(), item.getEventPriority());
            } else {
                fragment = new SettingsEscalationFragment();
            }
            final FragmentManager fm = getActivity().getSupportFragmentManager();
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            // Adding to the back stack lets Back return to this list, which causes onResume to
            // reload the settings.
            transaction.addToBackStack(null);
            transaction.commit();
        });
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Toolbar toolbar = getActivity().findViewById(R.id.toolbar_bottom);
        if(null!=toolbar) {
            // Menu clicks are routed to onOptionsItemSelected. The menu is cleared before
            // inflating so items left by a previous screen are not kept alongside this screen's
            // items.
            toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_settings_sound);
            toolbar.setVisibility(View.VISIBLE);
        }
        // do not show the keyboard
        KeyboardListener.hideSoftInput(getActivity());

        // init screen alert button
        boolean defaultValue = QliqPreferences.getBooleanValue("USE_FULL_SCREEN_PUSH", true);
        // The box is checked here, before its listener is attached, so loading the stored value
        // does not write it straight back. The value defaults to true when nothing is stored.
        mScreenAlertsButton.setChecked(defaultValue);
        mScreenAlertsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean value) {
                QliqPreferences.setBooleanValue("USE_FULL_SCREEN_PUSH", value);
            }
        });
        // battery optimization
        defaultValue = QliqPreferences.getBooleanValue("USE_BATTERY_OPTIMIZATION_ALERT", true);
        mBatteryOptimizationButton.setChecked(defaultValue);
        mBatteryOptimizationButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean value) {
                QliqPreferences.setBooleanValue("USE_BATTERY_OPTIMIZATION_ALERT", value);
                // Turning the alert off also deletes the stored date of the last dismissed
                // battery-optimization notification.
                if (!value) // pref has been disabled. Remove date of the latest discarded notification
                {
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .remove("KEY_DATE_BATTERY_OPTIMIZATION")
                            .apply();
                }
            }
        });
        // Unlike the two alerts above, the network alert defaults to false when nothing is stored.
        defaultValue = QliqPreferences.getBooleanValue("USE_NETWORK_ALERT", false);
        mNetworkAlertButton.setChecked(defaultValue);
        mNetworkAlertButton.setOnCheckedChangeListener((buttonView, value) ->
                QliqPreferences.setBooleanValue("USE_NETWORK_ALERT", value));
    }

    @Override
    public void onResume() {
        super.onResume();

        // update title
        ((BaseActivity) getActivity()).setTitleText(getResources().getString(R.string.settings_sounds));
        // Reloading on every resume keeps the list in step with the store after returning from a
        // detail screen or after a reset.
        loadSoundSettings();
    }

    private void loadSoundSettings() {
        // No task is started while the fragment is detached or its activity is closing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The three null arguments are ignored by doInBackground.
        new LoadSoundSettingTask().execute((Void) null, (Void) null, (Void) null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The reset runs only after the user confirms with the positive button. Cancel just closes
        // the dialog.
        if (itemId == R.id.settings_sound_reset_defaults) {
            new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.reset_to_defaults)
                    .setMessage(R.string.confirm_reset_to_defaults)
                    .setPositiveButton(R.string.reset, (dialog, which) -> resetSounds())
                    .setNegativeButton(R.string.cancel, null).show();
            return true;
        }
        else if(itemId == R.id.system_settings_sound)
        {
            Intents.openDeviceSoundsSettings(getActivity());
            return true;
        }
        // Any other id goes to the base class.
        return super.onOptionsItemSelected(item);
    }
    @SuppressLint("StaticFieldLeak")
    private void resetSounds()
    {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The activity is checked again on the background thread, because the fragment may
                // have been detached while the task was waiting.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return null;
                }
                UserNotifications.initSounds(getActivity());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // This reload runs on the main thread after the reset, and loadSoundSettings does
                // its own activity check before starting a task.
                loadSoundSettings();
            }
        }.execute((Void) null, (Void) null, (Void) null);
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadSoundSettingTask extends AsyncTask<Void, Void, List<SoundSetting>> {
        @Override
        protected List<SoundSetting> doInBackground(Void... params) {
            return SoundSettingsDAO.getSoundSettings();
        }

        @Override
        protected void onPostExecute(List<SoundSetting> soundSettings) {
            // The adapter is cleared first, so repeated resumes replace the rows instead of adding
            // duplicates.
            mAdapter.clear();
            SoundSetting firstItem = null, secondItem = null;
            // Settings other than SENDING and ACK are added in the order the DAO returns them.
            // SENDING and ACK are held back so they come after all the others. If several settings
            // share one of these events, only the last one is kept.
            for (SoundSetting setting : soundSettings) {
                if (setting.getEvent() == UserNotifications.SoundEvent.SENDING) {
                    firstItem = setting;
                }
                else if(setting.getEvent() == UserNotifications.SoundEvent.ACK) {
                    secondItem = setting;
                }
                else{
                    mAdapter.add(setting);
                }
            }
            // Worked order: if the DAO returns [A, ACK, B, SENDING], the rows become A, B,
            // SENDING, ACK and then the null escalation row.
            if (firstItem != null)
                mAdapter.add(firstItem);
            if (secondItem != null)
                mAdapter.add(secondItem);
            // The null entry must stay last, because the click listener treats a null item as the
            // escalation screen.
            mAdapter.add(null); //Escalation item
            mAdapter.notifyDataSetChanged();
        }
    }
}
