/*
 * Collects an error report's subject, comment, an optional picked photo path and a flag for
 * attaching the database, then sends them in the background. The Send button belongs to the host
 * activity: onActivityCreated finds it, shows it and wires it and the title bar to onClick, and
 * onDestroy hides it again. Both text fields share one watcher whose updateUi enables Send while
 * either field has text. onClick checks the comment and starts SendErrorReportTask, which shows
 * progress, calls ReportIncidentService off the main thread, then shows the incident number or a
 * failure toast.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.services.web.ReportIncidentService;
import com.bravilin.ui.qliqconnect.SettingsActivity;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.Log;
import com.bravilin.utils.NetworkUtils;

/**
 * One onClick handles the photo, question, Send and title views, telling them apart by reference.
 */
public class SettingsReportErrorFragment extends Fragment implements View.OnClickListener
{
	private SettingsActivity mParentActivity;
	private TextView mSendReportButton;
	private CheckBox mAttachDatabaseCheckBox;
	private ImageButton mAttachPhotoButton;
	private ImageButton mQuestionButton;
	private ImageView mPopup;
	
	private EditText mReportSubjectText;
	private EditText mReportCommentText;
	
	/**
	 * Flipped on each question click; it starts false, so the first click shows the popup.
	 */
	private boolean isPopupVisible;
	
	/**
	 * Request code passed to the photo picker and matched in onActivityResult.
	 */
	private static final int SELECT_PHOTO = 100;
	
	private View mTitle;
	
	/**
	 * File path of the picked image, or null when none was picked. A later pick replaces it, and
	 * the send task reads it when it runs.
	 */
	private String mPhotoAttachmentPath;
	
	/**
	 * Creates the fragment with no arguments; all of its state comes from user input.
	 */
	public static SettingsReportErrorFragment newInstance()
	{
		SettingsReportErrorFragment reportIt = new SettingsReportErrorFragment();

		return reportIt;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		final SettingsActivity activity = (SettingsActivity) getActivity();
		mParentActivity = activity;
		mParentActivity.hideTitle();
		// The Send button is looked up in the activity, not in this fragment's view, so it
		// outlives the view and is hidden in onDestroy.
		mSendReportButton = mParentActivity.findViewById(R.id.report_button);
	    mSendReportButton.setVisibility(View.VISIBLE);
	    mSendReportButton.setText(getResources().getString(R.string.settings_support_send_report));
	    mSendReportButton.setOnClickListener(this);
	    // Starts disabled; updateUi enables it once either field has text.
	    mSendReportButton.setEnabled(false);
	    
	    // Make the 'Send' button and title bar clickable
	    try 
	    {
		    // The view three parents above the button is made clickable and routed to onClick, so
		    // a tap on it also sends. A null parent or a non-View ancestor throws, and the
		    // throwable is only printed, leaving it unclickable.
		    mTitle = (View)mSendReportButton.getParent().getParent().getParent();
		    if (mTitle != null)
		    {
		    	mTitle.setClickable(true);
		    	mTitle.setOnClickListener(this);
		    }
	    }
	    catch (Throwable t)
	    {
	    	t.printStackTrace();
	    }
	    
	    // Hides the activity's bottom toolbar while this screen is shown.
	    Toolbar toolbar = getActivity().findViewById(R.id.toolbar_bottom);
	    if (toolbar != null)
	    {
	    	toolbar.setVisibility(View.GONE);
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.settings_fragment_report_error, container, false);
		mAttachDatabaseCheckBox = view.findViewById(R.id.settings_support_error_report_attach_database);
		mAttachPhotoButton = view.findViewById(R.id.settings_error_report_camera_button);
		mAttachPhotoButton.setOnClickListener(this);
		mQuestionButton = view.findViewById(R.id.settings_error_report_question_button);
		mPopup = view.findViewById(R.id.settings_support_error_report_popup);
		mQuestionButton.setOnClickListener(this);
		mReportSubjectText = view.findViewById(R.id.settings_support_error_report_subject);
		// Both fields use the same watcher, so every edit in either field re-runs updateUi.
		mReportSubjectText.addTextChangedListener(textWatcher);
		mReportCommentText = view.findViewById(R.id.settings_support_error_report_comments);
		mReportCommentText.setHint(R.string.settings_support_send_to_support_hint);
		mReportCommentText.addTextChangedListener(textWatcher);
		return view;
	}
	
	private void updateUi()
	{
		// Checks the raw, untrimmed text, so whitespace-only input enables Send. For example, a
		// comment of "  " enables it, but onClick trims it to empty and shows the description
		// dialog.
		mSendReportButton.setEnabled(!TextUtils.isEmpty(mReportSubjectText.getText()) || !TextUtils.isEmpty(mReportCommentText.getText()));
	}
	
	@Override
	public void onClick(View v) 
	{
		if (v == mAttachPhotoButton)
		{
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			// The picked image comes back through onActivityResult with request code SELECT_PHOTO.
			startActivityForResult(photoPickerIntent, SELECT_PHOTO);
		}
		else if (v == mQuestionButton)
		{
			mPopup.setVisibility(isPopupVisible ? View.GONE : View.VISIBLE);
			isPopupVisible = !isPopupVisible;
		}
		else if (v == mSendReportButton || v == mTitle)
		{
			// The title bar stays clickable while Send is disabled, so this guard stops a title
			// tap from sending when both fields are empty.
			if (!mSendReportButton.isEnabled())
				return;
			
			String message = mReportSubjectText.getText().toString().trim();
			String description = mReportCommentText.getText().toString().trim();
			boolean attachDatabase = mAttachDatabaseCheckBox.isChecked();
			
			// Only the comment is required; an empty subject is sent as an empty string.
			if (description.length() == 0)
			{
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
				dialogBuilder.setMessage("Please provide a brief description of the issue in order to send Error Report");
				dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				dialogBuilder.create().show();
				
				return;
			}
			
			// The task is started only while the fragment is attached, since it uses the activity
			// as its context.
			if (getActivity() != null && isAdded())
			{
				new SendErrorReportTask(getActivity(), message, description, attachDatabase).execute();
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (mReportSubjectText != null && getActivity()!= null)
		{
			// Puts the cursor in the subject field and opens the keyboard for it each time the
			// screen resumes.
			mReportSubjectText.requestFocus();
			KeyboardListener.showSoftInput(mParentActivity, mReportSubjectText);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard using the window token of whichever text field has focus; if neither
		// has focus, nothing is hidden.
		if (mReportSubjectText.hasFocus())
		{
			imm.hideSoftInputFromWindow(mReportSubjectText.getWindowToken(), 0);
		}
		else if (mReportCommentText.hasFocus())
		{
			imm.hideSoftInputFromWindow(mReportCommentText.getWindowToken(), 0);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

	    switch(requestCode) { 
	    case SELECT_PHOTO:
	        if(resultCode == Activity.RESULT_OK){
	            Uri selectedImage = imageReturnedIntent.getData();
	            // Asks the content resolver for the image's DATA column, which holds a file path.
	            String[] filePathColumn = {MediaStore.Images.Media.DATA};

	            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
	                    filePathColumn, null, null, null);
	            if (cursor != null) {
	                try {
	                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	                    // Only the first row is read. If there is no row or the column is absent,
	                    // the earlier path stays.
	                    if (cursor.moveToFirst() && columnIndex >= 0) {
	                        String picturePath = cursor.getString(columnIndex);
	                        mPhotoAttachmentPath = picturePath;
	                    }
	                } finally {
	                    // Closed in finally so the cursor is released even if reading it throws.
	                    cursor.close();
	                }
	            }
	        }
	    }
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

	    if (mSendReportButton != null)
	    {
	    	// Hides the activity-owned Send button so it is not left visible after this fragment
	    	// is destroyed.
	    	mSendReportButton.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * Only onTextChanged acts: it recomputes the Send button state after each edit.
	 */
	TextWatcher textWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			updateUi();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};
	
	/**
	 * Runs one report send: a progress dialog on the main thread, the service call in the
	 * background, and the result toast back on the main thread.
	 */
	class SendErrorReportTask extends AsyncTask<Void, Void, String>
	{
		/**
		 * The activity passed in at creation; used for the dialog, the service and the toasts.
		 */
		private Context ctx;
		private Dialog dialog;
		private String subject;
		private String comments;
		private boolean attachDatabase;
    
	    public SendErrorReportTask(Context ctx, String subject, String comments, boolean attachDatabase) 
	    {
	        this.ctx = ctx;
	        this.subject = subject;
	        this.comments = comments;
	        this.attachDatabase = attachDatabase;
	    }
    
	    protected void onPreExecute() 
	    {
	        super.onPreExecute();

	        // Indeterminate progress dialog with an empty title; onPostExecute dismisses it.
	        dialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.sending_error_report), true);
	    }
        
	    protected String doInBackground(Void...params)
	    {
	    	String incidentNumber = null;
	    	
	    	ReportIncidentService imService = new ReportIncidentService(ctx);
	        PreferenceManager.getDefaultSharedPreferences(ctx);
	        String qliqUserName = QliqPreferences.getUserName();
	        String qliqPassword = QliqPreferences.getPassword();
	        // The device id is sent as the remote node, together with the stored user name and
	        // password.
	        String remoteNode = Device.getUuid(ctx);
	        
	        try 
	        {
	        	// The photo path is wrapped as a one-element array, or passed as null when no
	        	// photo was picked.
	        	incidentNumber = imService.sendErrorReportWithDefaultAttachments(ctx, qliqUserName, qliqPassword, remoteNode, 
	        			subject, comments, mPhotoAttachmentPath == null ? null : new String[]{mPhotoAttachmentPath},
	        			attachDatabase, true);
	        }
	        catch (Throwable th)
	        {
	        	// Any failure is logged and leaves incidentNumber null, which onPostExecute treats
	        	// as a failed send.
	        	Log.e("SendErrorReportTask", th.toString());
	        }
	        
	        return incidentNumber;
	    }
        
	    protected void onPostExecute(String incidentNumber)
	    {
	        super.onPostExecute(incidentNumber);
	        
	        try
	        {
		        // Dismissal is wrapped in a try block; a failure here is only printed.
		        if (dialog != null && dialog.isShowing())
					dialog.dismiss();
	        }
	        catch (Throwable th)
	        {
	        	th.printStackTrace();
	        }
	        
            try
            {
    	        if (getActivity() == null || getActivity().isFinishing() || !isAdded())
    	        	return; // don't continue with processing - Activity is already closed
    	        
    	        // A non-empty incident number means success: it is shown in a toast and the screen
    	        // is closed through a back press.
    	        if (!TextUtils.isEmpty(incidentNumber))
    	        {
    	        	Toast toast = Toast.makeText(ctx, "Error report successfully sent\nIncident number: " + incidentNumber, Toast.LENGTH_SHORT);
    	        	toast.show();
    	        	getActivity().onBackPressed();
    	        }
    	        else
    	        {
    	        	Toast toast;
    	        	// On failure the message depends on connectivity at this moment: a generic
    	        	// error when online, the no-internet text otherwise.
    	        	if (NetworkUtils.hasInternetConnection(ctx))
    	        	{
    	        		toast = Toast.makeText(ctx, "Error occurred during sending error report", Toast.LENGTH_SHORT);
    	        	}
    	        	else
    	        	{
    	        		toast = Toast.makeText(ctx, ctx.getString(R.string.unable_send_no_internet), Toast.LENGTH_SHORT);
    	        	}
    	        	
    	        	toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
    	        	toast.show();
    	        }
            }
            catch (Throwable th)
            {
            	Log.e("SendErrorReportTask2", th.toString());
            }
	    }
	}
}
