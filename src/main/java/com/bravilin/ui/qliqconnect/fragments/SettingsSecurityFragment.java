/*
 * Builds the security settings screen from one layout by filling in each row's label and wiring
 * its control. Local choices (deleting media on expiry, PIN login, fingerprint login) are written
 * straight to preferences. The enforce-PIN, remember-password and block-screenshots boxes show the
 * saved SecuritySettings, undo any toggle and show a message instead. PIN entry goes through
 * SetPinActivity and returns to onActivityResult, which stores the new PIN. Password reset asks
 * for confirmation and then runs ResetPasswordAsyncTask to call the web service off the main
 * thread.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.models.common.SecuritySettings;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.ResetPasswordService;
import com.bravilin.ui.common.login.LoginActivity;
import com.bravilin.ui.common.login.SetPinActivity;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.SettingsActivity;
import com.bravilin.utils.FingerprintUiHelper;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.SecurityUtils;
import com.bravilin.utils.UIUtils;

public class SettingsSecurityFragment extends BaseSettingsFragment 
{
	private CheckBox mEnforcePinCheckBox;
	private CheckBox mRememberPasswordCheckBox;
	private CheckBox mBlockScreenshotsCheckBox;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.settings_fragment_security, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// The activity is cast to SettingsActivity, so a host of another type throws here.
		BaseActivity activity = (SettingsActivity) getActivity();
		if (activity != null)
		{
			activity.setTitleText(getResources().getString(R.string.settings_security));
			// Leaves the rows unbuilt when the activity is already finishing.
			if (getActivity().isFinishing()) return;
		}
		
		// Runs after onCreateView has produced the view, because it reads getView() and returns
		// early when that is null.
		initMembersViews();
		
    	Toolbar toolbar = getActivity().findViewById(R.id.toolbar_bottom);
	    // Hides the activity's bottom toolbar on this screen.
	    toolbar.setVisibility(View.GONE);
	}
	
	/**
	 * Requests a password reset for the current user on a background thread and reports the
	 * outcome on the main thread.
	 */
	@SuppressLint("StaticFieldLeak")
	private class ResetPasswordAsyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// With no stored user, or on any exception, the task returns false.
				QliqUser user = QliqUserDAO.getMyUser();
				if (user != null)
				{
					ResetPasswordService service = new ResetPasswordService(getActivity());
					String serverId = String.valueOf(user.qliqId);
					String email = user.email;
					// Sends the stored user name, the user's email and the user's numeric id as a
					// string.
					return service.resetPassword(QliqPreferences.getUserName(), email, serverId);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// Shows nothing once the fragment is detached from its activity.
			if (getActivity() == null || !isAdded()) return;
			if (result)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.settings_forget_report_dialog_title)
	                   .setMessage(R.string.settings_forget_report_dialog_message)
	                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
	                   {
	                       public void onClick(DialogInterface dialog, int which)
	                       {
	                    	   hideKeyboardInput();
	                       }
	                   })
	                   .show();
			}
			else
			{
				// Any false result, including a missing user, is shown as the no-internet error.
				LoginActivity.showError(getActivity(), getString(R.string.no_internet));
			}
		}
	}
	
	/**
	 * Each row reuses the same child ids, so settings_group_name and settings_linear_name are
	 * looked up inside each row view to reach that row's label and tap target.
	 */
	private void initMembersViews()
	{
		View view = getView();
		if (view == null) return;
		
		TextView name = ((TextView) view.findViewById(R.id.admin_settings).findViewById(R.id.settings_group_name));
		name.setText(R.string.settings_admin);
		
		name = ((TextView) view.findViewById(R.id.device_settings).findViewById(R.id.settings_group_name));
		name.setText(R.string.settings_device);
		
		View rowView = view.findViewById(R.id.settings_security_password_row);
		name = ((TextView) rowView.findViewById(R.id.settings_group_name));
		name.setText(R.string.settings_reset_password);
		rowView.findViewById(R.id.settings_linear_name).setOnClickListener(v ->
		{
			showRestorePassWebView();
		});
		
		rowView = view.findViewById(R.id.settings_delete_data_row);
		name = ((TextView) rowView.findViewById(R.id.settings_group_name));
		name.setText(R.string.settings_delete_data);
		rowView.findViewById(R.id.settings_linear_name).setOnClickListener(v ->
		{
			deleteData();
		});
		
		rowView = view.findViewById(R.id.settings_security_delete_media_upon_expiry_row);
		CheckBox checkBox = getCheckBox(rowView);
		name = ((TextView) rowView.findViewById(R.id.settings_group_name));
		name.setText(R.string.settings_delete_media);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Defaults to checked when the preference has never been saved.
		checkBox.setChecked(sp.getBoolean("DeleteMediaUponExpiryKey", true));
		checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			PreferenceManager.getDefaultSharedPreferences(getActivity())
							 .edit()
							 .putBoolean("DeleteMediaUponExpiryKey", isChecked)
							 .apply();
		});
		
		// Saved security settings, loaded once and used by the admin checkboxes, the time rows and
		// the keep-messages row.
		SecuritySettings settings = SecuritySettings.getSaved(getActivity());
		
		rowView = view.findViewById(R.id.settings_security_enforce_pin_row);
		mEnforcePinCheckBox = getCheckBox(rowView);
		name = ((TextView) rowView.findViewById(R.id.settings_group_name));
		mEnforcePinCheckBox.setChecked(settings.enforcePin);
		// Sets the box back to its previous state on each change, so the display keeps the saved
		// value. The click listener then shows the admin-settings message.
		mEnforcePinCheckBox.setOnCheckedChangeListener( (buttonView, isChecked) ->
		{
			mEnforcePinCheckBox.setChecked(!isChecked);
		});
		mEnforcePinCheckBox.setOnClickListener( v ->
		{
			changeAdminSettings();
		});
		name.setText(R.string.settings_enforce_pin);
		
		rowView = view.findViewById(R.id.settings_security_remember_password_row);
		mRememberPasswordCheckBox = getCheckBox(rowView);
		// The listener is cleared before the saved state is applied, so the initial setChecked is
		// not reverted. The reverting listener is added further down.
		mRememberPasswordCheckBox.setOnCheckedChangeListener(null);
		mRememberPasswordCheckBox.setChecked(settings.rememberPassword);
		name = ((TextView) rowView.findViewById(R.id.settings_group_name));
		name.setText(R.string.settings_remember_password);
		mRememberPasswordCheckBox.setOnClickListener( v ->
		{
			changeAdminSettings();
		});
		
		mRememberPasswordCheckBox.setOnCheckedChangeListener( (buttonView, isChecked) ->
		{
			mRememberPasswordCheckBox.setChecked(!isChecked);
		});
		
		rowView = view.findViewById(R.id.settings_security_block_screenshots_row);
		mBlockScreenshotsCheckBox = getCheckBox(rowView);
		name = ((TextView) rowView.findViewById(R.id.settings_group_name));
		// The box is checked when the saved flag is false, so a saved true shows as unchecked.
		mBlockScreenshotsCheckBox.setChecked(!settings.blockScreenshots); // reverse value
		mBlockScreenshotsCheckBox.setOnCheckedChangeListener( (buttonView, isChecked) ->
		{
			mBlockScreenshotsCheckBox.setChecked(!isChecked);
		});
		mBlockScreenshotsCheckBox.setOnClickListener( v ->
		{
			changeAdminSettings();
		});
		
		name.setText(R.string.settings_block_screenshots);
		
		rowView = view.findViewById(R.id.settings_security_reset_pin_row);
		name = ((TextView) rowView.findViewById(R.id.settings_group_name));
		name.setText(R.string.settings_reset_pin);
		rowView.findViewById(R.id.settings_linear_name).setOnClickListener(v ->
		{
			// Passes whether PIN login is currently on as the argument to showEnterPin.
			showEnterPin(SecurityUtils.getPinLogon());
		});
		
		rowView = view.findViewById(R.id.settings_security_inactive_time_row);
		
		name = ((TextView) rowView.findViewById(R.id.settings_group_name));
		name.setText(R.string.settings_inactive_time);
		
		name = ((TextView) rowView.findViewById(R.id.settings_group_name_value));
		// The stored value is divided by 60 before it goes into the time format string.
		name.setText(getString(R.string.settings_time_value, String.valueOf(settings.inactivityTime / 60)));
		
		rowView.findViewById(R.id.settings_delemiter).setVisibility(View.VISIBLE);
		
		// The delimiter is shown first, then hidden again when inactivity locking is off.
		if (!settings.inactivityLock)
		{
			rowView.findViewById(R.id.settings_delemiter).setVisibility(View.GONE);
		}
		
		rowView = view.findViewById(R.id.settings_security_failed_login_lockout_time_row);
		
		name = ((TextView) rowView.findViewById(R.id.settings_group_name));
		name.setText(R.string.settings_lockout_time);
		
		name = ((TextView) rowView.findViewById(R.id.settings_group_name_value));
		name.setText(getString(R.string.settings_time_value, String.valueOf(settings.lockOutTime / 60)));
		
		rowView.setVisibility(View.VISIBLE);
		
		rowView = view.findViewById(R.id.settings_security_keep_message_for_row);
		name = ((TextView) rowView.findViewById(R.id.settings_group_name));
		name.setText(R.string.settings_keep_message_for);
		name = ((TextView) rowView.findViewById(R.id.settings_group_name_value));
		// keepMessageFor both picks the plural form and is the number shown, so 1 and 30 can
		// select different forms of count_days.
		name.setText(getResources().getQuantityString(R.plurals.count_days, settings.keepMessageFor, settings.keepMessageFor));
		rowView.setVisibility(View.VISIBLE);
		
		rowView = view.findViewById(R.id.settings_security_use_pin_row);
		CheckBox checkBoxPin = getCheckBox(rowView);
		name = ((TextView) rowView.findViewById(R.id.settings_group_name));
		name.setText(R.string.settings_use_pin);
		
		// Starts from the current PIN-login flag. The listener is attached after this, so the
		// initial state does not open the PIN screen.
		checkBoxPin.setChecked(SecurityUtils.getPinLogon());
		checkBoxPin.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			if (isChecked)
			{
				boolean hasPin = !TextUtils.isEmpty(QliqPreferences.getPin());
				showEnterPin(hasPin);
				// With an existing PIN the flag is set at once; otherwise it is set only when the
				// PIN screen returns a PIN.
				if (hasPin) QliqPreferences.setPinLogin(true);
			}
			else
			{
				QliqPreferences.setPinLogin(false);
			}
		});
		
		rowView = view.findViewById(R.id.settings_security_use_fingerprint_row);
		FingerprintUiHelper fingerprintUiHelper = new FingerprintUiHelper(getActivity());
		// Without fingerprint hardware the row is hidden, but its checkbox is still set up below.
		if (!fingerprintUiHelper.isHardwareDetected()) rowView.setVisibility(View.GONE);
		
		CheckBox checkBoxFingerprint = getCheckBox(rowView);
		name = ((TextView) rowView.findViewById(R.id.settings_group_name));
		name.setText(R.string.settings_use_fingerprint);
		
		checkBoxFingerprint.setChecked(SecurityUtils.getFingerprintLogon(getActivity()));
		checkBoxFingerprint.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			if (isChecked)
			{
				FingerprintUiHelper helper = new FingerprintUiHelper(getActivity());
				// When fingerprint login is not available, the box is unchecked, the flag is saved
				// as false and the user is offered the system security settings.
				if(helper.isFingerprintAuthAvailable())
					SecurityUtils.saveFingerprintLogon(true);
				else
				{
					checkBoxFingerprint.setChecked(false);
					SecurityUtils.saveFingerprintLogon(false);
					showSecuritySettingsDialog();
				}
			}
			else
			{
				SecurityUtils.saveFingerprintLogon(false);
			}
		});
	}

	/**
	 * Offers to open the system security settings to add a fingerprint; Cancel does nothing.
	 */
	private void showSecuritySettingsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.no_fingerprint_added));
		builder.setPositiveButton(getString(R.string.alert_add_fingerprint), (dialogInterface, i) ->
			startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)));
		builder.setNegativeButton(getString(R.string.alert_dialog_cancel), (dialogInterface, i) -> { });
		UIUtils.showDialog(getActivity(), builder);
	}
	
	/**
	 * Asks for confirmation before calling SecurityUtils.doResetData; No closes the dialog and
	 * does nothing.
	 */
	private void deleteData()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.warning);
		builder.setMessage(getString(R.string.reset_confirm));
		builder.setPositiveButton(getString(R.string.alert_dialog_yes),
				(dialogInterface, i) -> SecurityUtils.doResetData(getActivity()));
		builder.setNegativeButton(getString(R.string.alert_dialog_no), (dialogInterface, i) -> { });
		UIUtils.showDialog(getActivity(), builder);
	}
	
	/**
	 * Shown when the user taps one of the admin-controlled checkboxes.
	 */
	private void changeAdminSettings()
	{
		UIUtils.showMessage(getActivity(), null, getString(R.string.change_admin_settings_message));
	}
	
	/**
	 * The argument becomes the EDIT_PIN_MODE extra. Request code SET_PIN_ACTION is matched in
	 * onActivityResult.
	 */
	private void showEnterPin(boolean performLogoff)
	{
		Intent intent = new Intent(getActivity(), SetPinActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("EDIT_PIN_MODE", performLogoff);
		intent.putExtras(bundle);
        // The result returns to this fragment's onActivityResult with request code SET_PIN_ACTION.
        startActivityForResult(intent, BaseActivity.SET_PIN_ACTION);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
		// Only result code SET_PIN_ACTION_OK with non-null data stores the returned Pin extra. All
		// other results are passed to the superclass without saving anything.
		if ((requestCode == BaseActivity.SET_PIN_ACTION) && (resultCode == SetPinActivity.SET_PIN_ACTION_OK) && (intent != null))
		{
			String pin = intent.getStringExtra("Pin");
			SecurityUtils.saveCurrentUserPin(pin);
		}
		super.onActivityResult(requestCode, resultCode, intent);
    }
	
	private void showRestorePassWebView()
	{
		// Builds the confirmation text from the current user's email followed by the reset rules.
		String email = getString(R.string.settings_forget_password_email_text, QliqUserDAO.getMyUser().email);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.settings_reset_password);
		builder.setMessage(email + "\n\n" + getString(R.string.settings_forget_password_rules));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.settings_reset_password, (dialog, which) ->
		{
			// The reset request starts only after the user confirms.
			new ResetPasswordAsyncTask().execute();
		});
		builder.setNegativeButton(R.string.alert_dialog_cancel, (dialog, which) -> { } );
    	builder.create().show();
	}
	
	private void hideKeyboardInput()
	{
		// Hides the keyboard for whichever view has focus; nothing happens when the activity or
		// the focused view is null.
		View currentFocusView = null;
		if(null != getActivity())
			currentFocusView = getActivity().getCurrentFocus();

		if(null != currentFocusView)
			KeyboardListener.hideSoftInput(getActivity(), currentFocusView);
	}
	
}
