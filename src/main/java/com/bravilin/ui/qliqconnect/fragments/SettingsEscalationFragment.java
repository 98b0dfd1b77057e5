/*
 * Lets the user view and edit an escalation phone number and three flags for weekdays, weeknights
 * and weekends, and saves them to a web service. onCreateView binds the widgets, and
 * onActivityCreated fills them from the stored EscalatedCallInfo and wires the save button, so the
 * widgets exist before they are filled. onSaveClicked checks the number, builds a new
 * EscalatedCallInfo from the widgets and hands it to the inner AsyncTask. That task shows a
 * blocking progress dialog and calls the service off the main thread with the stored credentials.
 * Only if the service reports success does it save the info locally; either way it ends with a
 * result message.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.EscalatedCallInfo;
import com.bravilin.services.web.UpdateEscalatedCallNotifyInfoService;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.utils.Log;
import com.bravilin.utils.UIUtils;

public class SettingsEscalationFragment extends Fragment {

    private EditText mPhoneNumberEditText;
    private CheckBox mWeekdaysCheckBox;
    private CheckBox mWeeknightsCheckBox;
    private CheckBox mWeekendsCheckBox;
    private Button mSaveButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment_escalation, container, false);
        mPhoneNumberEditText = view.findViewById(R.id.settings_escalation_phone_number_edit_text);
        mWeekdaysCheckBox = view.findViewById(R.id.settings_escalation_weekdays_checkbox);
        mWeeknightsCheckBox = view.findViewById(R.id.settings_escalation_weeknights_checkbox);
        mWeekendsCheckBox = view.findViewById(R.id.settings_escalation_weekends_checkbox);
        mSaveButton = view.findViewById(R.id.settings_escalation_save_button);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity) getActivity()).setTitleText(getResources().getString(R.string.escalation_settings));

        EscalatedCallInfo info = EscalatedCallInfo.load(getActivity());
        // Only a non-empty stored number is written into the field, so an empty stored value
        // leaves the field as it was inflated.
        if (!TextUtils.isEmpty(info.getEscalationNumber())) {
            mPhoneNumberEditText.setText(info.getEscalationNumber());
        }
        mWeekdaysCheckBox.setChecked(info.isEscalateWeekdays());
        mWeeknightsCheckBox.setChecked(info.isEscalateWeeknights());
        mWeekendsCheckBox.setChecked(info.isEscalateWeekends());
        mSaveButton.setOnClickListener(v -> onSaveClicked());
    }

    private void onSaveClicked() {
        // Trimmed before the check and before sending, so leading or trailing spaces neither fail
        // the pattern nor reach the server.
        String phoneNumber = mPhoneNumberEditText.getText().toString().trim();
        // an empty number is allowed
        if (!TextUtils.isEmpty(phoneNumber)
                && !phoneNumber.matches("^[+]?[0-9]{10,13}$")) {
            // Reached only for a non-empty number that fails the pattern, which allows an optional
            // leading plus and then 10 to 13 digits: "+12345678901" (11 digits) passes, "555-1234"
            // fails on the dash and "123456789" fails on length.
            UIUtils.showMessage(getActivity(),
                    getString(R.string.alert_dialog_invalid_phone_title),
                    getString(R.string.alert_dialog_only_digits_and_sign));
        } else {
            // A fresh object is built from the widgets rather than editing the loaded one, and it
            // is written locally only after the server accepts it in onPostExecute.
            EscalatedCallInfo info = new EscalatedCallInfo();
            info.setEscalationNumber(phoneNumber);
            info.setEscalateWeekdays(mWeekdaysCheckBox.isChecked());
            info.setEscalateWeeknights(mWeeknightsCheckBox.isChecked());
            info.setEscalateWeekends(mWeekendsCheckBox.isChecked());

            new UpdateEscalatedCallNotifyInfoTask(getActivity()).execute(info);
        }
    }

    /**
     * Runs one save round trip: onPreExecute on the main thread, doInBackground off it, then
     * onPostExecute back on the main thread. mInfo carries the submitted object from the
     * background step to the local save.
     */
    private class UpdateEscalatedCallNotifyInfoTask extends AsyncTask<EscalatedCallInfo, Void, Boolean> {
        Context mContext;
        ProgressDialog mDialog;
        EscalatedCallInfo mInfo;

        UpdateEscalatedCallNotifyInfoTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(mContext);
            mDialog.setIndeterminate(true);
            mDialog.setMessage(getString(R.string.progress_dialog_saving_on_server));
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(EscalatedCallInfo... params) {
            // Only the first argument is used; onSaveClicked always passes exactly one object.
            mInfo = params[0];
            String username = QliqPreferences.getUserName();
            String password = QliqPreferences.getPassword();
            try {
                UpdateEscalatedCallNotifyInfoService service = new UpdateEscalatedCallNotifyInfoService(mContext);
                // The service's boolean becomes the task result. Any Throwable, runtime errors
                // included, is logged and turned into false below, so onPostExecute reports
                // failure instead of the task crashing.
                return service.update(username, password, mInfo);
            } catch (Throwable t) {
                Log.e(
                        "UpdateEscalatedCallNotifyInfoTask",
                        "Cannot execute webservice",
                        t);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The screen may have gone while the request ran, taking the dialog's window with it;
            // the texts come from the task's own context for the same reason.
            try {
                mDialog.dismiss();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (result) {
                // Saved locally only on success, so the local copy never holds a value the server
                // refused.
                mInfo.save(mContext);
                UIUtils.showMessage(getActivity(),
                        mContext.getString(R.string.alert_dialog_success_title),
                        mContext.getString(R.string.alert_dialog_saved_message));
            } else {
                UIUtils.showMessage(getActivity(),
                        mContext.getString(R.string.alert_dialog_error_title),
                        mContext.getString(R.string.alert_dialog_cannot_save_settings));
            }
        }
    }
}
