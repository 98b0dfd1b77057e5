/*
 * Builds the general settings screen from repeated row layouts, each with a settings_group_name
 * label and, for toggle rows, a checkbox obtained through getCheckBox. onCreateView labels the
 * section headers and rows and keeps the checkboxes. onActivityCreated sets each checkbox from
 * stored preferences before attaching its listener, so filling the screen writes nothing back.
 * Each listener then writes straight to UserNotifications or QliqPreferences. Battery saving asks
 * for confirmation first. Changing the GCM option stores the mode, unregisters in the background
 * when GCM is turned off, and logs out. The contact button opens an email chooser, and the bottom
 * toolbar is hidden while this screen is shown.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.services.gcm.GcmMessagingUtil;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.utils.UserNotifications;

public class SettingsGeneralFragment extends BaseSettingsFragment {

    private static final String CONTACT_US_EMAIL = "support@company.example";

    private CheckBox mBatterySavingModeCheckBox;
    private CheckBox mReceiveAppUpdatesButton;
    private CheckBox mReceiveNewProductsButton;
    private CheckBox mUseGcmCheckBox;
    private CheckBox mUploadToQliqStorCheckBox;
    private Button mContactUsButton;

    /**
     * Takes no arguments; all displayed state is read from preferences in onActivityCreated.
     */
    public static SettingsGeneralFragment newInstance() {
        return new SettingsGeneralFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The section headers reuse the row layout's label view. The label id is looked up inside
        // each header view because every included row carries the same id.
        View view = inflater.inflate(R.layout.settings_fragment_general, container, false);

        ((TextView) view.findViewById(R.id.settings_support_general_battery)
                .findViewById(R.id.settings_group_name))
                .setText(R.string.settings_support_general_battery);

        ((TextView) view.findViewById(R.id.settings_support_general_notifications)
                .findViewById(R.id.settings_group_name))
                .setText(R.string.settings_support_general_notifications);

        ((TextView) view.findViewById(R.id.settings_general_about)
                .findViewById(R.id.settings_group_name))
                .setText(R.string.settings_general_about);


        // Each toggle row follows one pattern: find the row, take its checkbox through
        // getCheckBox, then set the label found inside that same row.
        View root = view.findViewById(R.id.settings_general_battery_saving_mode);
        mBatterySavingModeCheckBox = getCheckBox(root);
        ((TextView) root.findViewById(R.id.settings_group_name))
                .setText(R.string.settings_general_battery_saving_mode);

        root = view.findViewById(R.id.settings_general_receive_app_updates);
        mReceiveAppUpdatesButton = getCheckBox(root);
        ((TextView) root.findViewById(R.id.settings_group_name))
                .setText(R.string.settings_general_receive_app_updates);

        root = view.findViewById(R.id.settings_general_emails_new_products);
        mReceiveNewProductsButton = getCheckBox(root);
        ((TextView) root.findViewById(R.id.settings_group_name))
                .setText(R.string.settings_general_receive_emails_new_products);

        root = view.findViewById(R.id.settings_security_use_gcm_row);
        mUseGcmCheckBox = getCheckBox(root);
        ((TextView) root.findViewById(R.id.settings_group_name))
                .setText(R.string.settings_use_gcm);

        ((TextView) view.findViewById(R.id.settings_snap_sign)
                .findViewById(R.id.settings_group_name))
                .setText(R.string.settings_snap_sign);

        root = view.findViewById(R.id.settings_upload_to_qliq_stor);
        mUploadToQliqStorCheckBox = getCheckBox(root);
        ((TextView) root.findViewById(R.id.settings_group_name))
                .setText(R.string.media_upload_to_qliq_stor);

        mContactUsButton = view.findViewById(R.id.settings_general_contact_us_button);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((BaseActivity) getActivity()).setTitleText(getResources().getString(R.string.settings_general));

        // State is applied before the listener is attached, so this initial setChecked does not
        // start the confirmation dialog.
        mBatterySavingModeCheckBox.setChecked(UserNotifications.isBatterySavingModeEnabled(getActivity()));
        mBatterySavingModeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Turning on is stored only after OK. Cancel stores false and unchecks the box, which
            // re-enters this listener with isChecked false and takes the else branch, storing
            // false a second time.
            if (isChecked) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.save_mode_on_warn);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(R.string.alert_dialog_ok, (dialog, which) -> {
                    UserNotifications.setBatterySavingModeEnabled(getActivity(), true);
                    dialog.dismiss();
                });
                builder.setNegativeButton(R.string.alert_dialog_cancel, (dialog, which) -> {
                    UserNotifications.setBatterySavingModeEnabled(getActivity(), false);
                    dialog.dismiss();
                    mBatterySavingModeCheckBox.setChecked(false);
                });
                // The dialog cannot be dismissed with Back, so a checked box always ends in either
                // OK or Cancel writing a value.
                builder.setCancelable(false);
                builder.show();
            } else {
                UserNotifications.setBatterySavingModeEnabled(getActivity(), false);
            }
        });

        mReceiveAppUpdatesButton.setChecked(UserNotifications.isReceiveEmailsAppUpdates(getActivity()));
        mReceiveAppUpdatesButton.setOnCheckedChangeListener((buttonView, isChecked)
                -> UserNotifications.setReceiveEmailsAppUpdates(getActivity(), isChecked));

        mReceiveNewProductsButton.setChecked(UserNotifications.isReceiveEmailsNewProducts(getActivity()));
        mReceiveNewProductsButton.setOnCheckedChangeListener((buttonView, isChecked)
                -> UserNotifications.setReceiveEmailsNewProducts(getActivity(), isChecked));

        // The chooser is passed an empty subject. If nothing can handle the mailto intent,
        // ActivityNotFoundException is caught and a short toast is shown instead.
        mContactUsButton.setOnClickListener(v -> {
            try {
                startActivity(Intent.createChooser(createEmailIntent(
                        CONTACT_US_EMAIL, ""), getResources().getString(R.string.email_selector)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), R.string.application_not_available, Toast.LENGTH_SHORT).show();
            }
        });

        boolean disableGCM = QliqPreferences.isDisableGCM();
        // When the GCM-disable preference is set, the box is greyed out but still shows the
        // current mode.
        mUseGcmCheckBox.setEnabled(!disableGCM);
        // A checked box means GCM is in use, which is the inverse of the stored non-GCM flag.
        mUseGcmCheckBox.setChecked(!UserNotifications.isNonGcmMode(getActivity()));
        mUseGcmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isGcmState) {
                // The new mode is stored first, on the main thread, before any unregister work or
                // logout starts.
                UserNotifications.setNonGcmModeEnabled(getActivity(), !isGcmState);

                if (!isGcmState) {
                    // The application context is captured so the background work does not depend
                    // on the activity, which may already be gone when the task runs.
                    final Context appContext = getActivity().getApplicationContext();
                    new AsyncTask<Void, Void, Long>() {
                        @Override
                        protected Long doInBackground(Void... params) {
                            try {
                                // A failed unregister is only printed; the stored registration id
                                // below is cleared either way.
                                com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(appContext).unregister();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            GcmMessagingUtil.storeRegistrationId(appContext, "");
                            return 0L;
                        }
                    }.execute(null, null, null);
                }

                // Every change, on or off, logs out at once, without waiting for the unregister
                // task to finish.
                QliqApplication.getApp().doLogout(true, getActivity());
            }
        });

        // As with the other rows, the box is set from the stored flag before its listener is
        // attached; each later toggle writes the flag directly.
        boolean uploadToQliqStorFlag = QliqPreferences.isUploadToQliqStorFlag();
        mUploadToQliqStorCheckBox.setChecked(uploadToQliqStorFlag);
        mUploadToQliqStorCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            QliqPreferences.setUploadToQliqStorFlag(isChecked);
        });

        ((Toolbar) getActivity()
                .findViewById(R.id.toolbar_bottom))
                .setVisibility(View.GONE);
    }

    /**
     * Builds a SENDTO intent from a mailto URI. Only spaces are encoded, across the whole string:
     * a title "Need help" becomes "subject=Need%20help", and an empty title leaves "?subject="
     * with nothing after it.
     */
    private Intent createEmailIntent(String address, String mailTitle) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(("mailto:" + address + "?subject=" + mailTitle).replace(" ", "%20")));
        return intent;
    }

}
