/*
 * Shows reset-password text for the email passed in the intent and sends a reset request when the
 * button is pressed. The request runs in an AsyncTask: a non-cancelable progress dialog opens
 * first, the service call runs in the background, and the outcome picks a success or an error
 * title and message for UIUtils.showMessage.
 */
package com.bravilin.ui.qliqconnect;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.services.web.ResetPasswordService;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.utils.Log;
import com.bravilin.utils.UIUtils;

public class ResetPasswordActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reset_password);

		// May be null if the caller passed no extra; TextUtils.equals below treats two nulls as
		// equal.
		final String email = getIntent().getStringExtra("email");
		
		String paragraph = getString(R.string.reset_password_paragraph1, email);
		
		((TextView)findViewById(R.id.paragraph1)).setText(paragraph);
		
		final Button submit = findViewById(R.id.reset_password_button);
		// SRC_ATOP tints the button's existing background in the accent color.
		submit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.color_accent), PorterDuff.Mode.SRC_ATOP);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts a new task, and the non-cancelable dialog blocks further taps
				// while it shows.
				new AsyncTask<Void, Void, Boolean>() {
					private ProgressDialog progressDialog;
					@Override
					protected void onPreExecute() {
						progressDialog = new ProgressDialog(ResetPasswordActivity.this);
						progressDialog.setCancelable(false);
						progressDialog.setMessage(getString(R.string.sending_request));
						progressDialog.show();
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						String qliqId = null;
						String username = QliqPreferences.getUserName();
						// The stored qliq id is sent only when the email matches the stored user
						// name; otherwise null is passed.
						if(TextUtils.equals(username, email)) {
							qliqId = QliqPreferences.getQliqId();
						}
						try {
							ResetPasswordService passwordService = new ResetPasswordService(ResetPasswordActivity.this);
							return passwordService.resetPassword(email, email, qliqId);
						}
						catch(Exception e) {
							Log.w(TAG, "Error resetting password");
							return false;
						}
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						// The progress dialog is dismissed before the result is shown.
						if(progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						String header;
						String message;
						if(result) {
							header = getString(R.string.reset_password_request_sent_title);
							message = getString(R.string.reset_password_thank_you_message);
						}
						else {
							header = getString(R.string.reset_password_request_not_sent_title);
							message = getString(R.string.reset_password_error_occured_message);
						}
						UIUtils.showMessage(ResetPasswordActivity.this, header, message, true);
					}
				}.execute();
			}
		});
		findViewById(R.id.qliq_back_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
