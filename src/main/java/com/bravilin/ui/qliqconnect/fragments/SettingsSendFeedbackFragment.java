/*
 * Lets the user write a support feedback message (subject and comments) inside SettingsActivity,
 * sends it in the background through SupportFeedbackService, and reports the outcome with a toast.
 * The send control is a button in the host activity, not in this layout: onActivityCreated shows
 * and wires it, the shared TextWatcher enables it as text changes, and onDestroy hides it again.
 * onCreateView binds the text fields that onActivityCreated, onResume and onPause use, and onClick
 * routes three views by identity. A picked photo arrives through onActivityResult, which stores
 * its file path.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.MediaColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.services.web.SupportFeedbackService;
import com.bravilin.ui.qliqconnect.SettingsActivity;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.Log;
import com.bravilin.utils.NetworkUtils;

public class SettingsSendFeedbackFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code that links the gallery pick started in onClick to its branch in
     * onActivityResult.
     */
    private static final int SELECT_PHOTO = 100;

    private ImageView mPopup;
    private ImageButton mQuestionButton;
    private EditText mReportSubjectText;
    private EditText mReportCommentText;
    /**
     * Tracks whether the help popup is shown; starts false and is flipped on each question-button
     * click.
     */
    private boolean isPopupVisible;
    /**
     * Set by onActivityResult to the picked image's file path; stays null until a pick returns a
     * row with that column.
     */
    private String mPhotoAttachmentPath;
    private ImageButton mAttachPhotoButton;
    private SettingsActivity mParentActivity;
    private TextView mSendFeedbackButton;
    private View mRootView;

    /**
     * Both text fields share this watcher, so an edit in either one re-checks whether sending is
     * allowed; only onTextChanged does any work.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateUi();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public static SettingsSendFeedbackFragment newInstance() {
        return new SettingsSendFeedbackFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be SettingsActivity; any other host throws
        // ClassCastException here.
        mParentActivity = (SettingsActivity) getActivity();
        mParentActivity.hideTitle();

        // Looked up in the activity's views rather than mRootView because the button belongs to
        // the host; its visibility, label and listener are set here, and onDestroy hides it again.
        mSendFeedbackButton = mParentActivity.findViewById(R.id.report_button);
        mSendFeedbackButton.setVisibility(View.VISIBLE);
        mSendFeedbackButton.setText(R.string.settings_support_send_feedback);
        mSendFeedbackButton.setOnClickListener(this);

        // Starts disabled until updateUi sees non-blank comment text.
        mSendFeedbackButton.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.settings_fragment_report_error, container, false);

        mAttachPhotoButton = mRootView.findViewById(R.id.settings_error_report_camera_button);
        mAttachPhotoButton.setOnClickListener(this);

        mQuestionButton = mRootView.findViewById(R.id.settings_error_report_question_button);
        mPopup = mRootView.findViewById(R.id.settings_support_error_report_popup);
        mQuestionButton.setOnClickListener(this);

        mReportSubjectText = mRootView.findViewById(R.id.settings_support_error_report_subject);
        mReportSubjectText.addTextChangedListener(textWatcher);

        mReportCommentText = mRootView.findViewById(R.id.settings_support_error_report_comments);
        mReportCommentText.setHint(R.string.settings_support_send_feedback_hint);
        mReportCommentText.addTextChangedListener(textWatcher);

        ImageView attachedImg = mRootView.findViewById(R.id.settings_support_error_report_doc_img);
        attachedImg.setVisibility(View.GONE);

        return mRootView;
    }

    private void updateUi() {
        // Enabled only when the trimmed comment is non-empty, matching the check in onClick.
        mSendFeedbackButton.setEnabled(!TextUtils.isEmpty(mReportCommentText.getText().toString().trim()));
    }

    @Override
    public void onClick(View v) {
        // One listener serves three views, so the clicked view is matched by reference.
        if (v == mAttachPhotoButton) {
            // Asks another app to pick any image and return its URI to onActivityResult under
            // SELECT_PHOTO.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");

            startActivityForResult(intent, SELECT_PHOTO);

        } else if (v == mQuestionButton) {
            // Visibility follows the old flag, and then the flag flips: false shows the popup and
            // sets the flag true.
            mPopup.setVisibility(isPopupVisible ? View.GONE : View.VISIBLE);
            isPopupVisible = !isPopupVisible;
        } else if (v == mSendFeedbackButton) {
            // The subject may be blank; only the trimmed comments are required, so "   " trims to
            // "" and no task starts.
            String subject = mReportSubjectText.getText().toString().trim();
            String comments = mReportCommentText.getText().toString().trim();
            if (comments.length() != 0) {
                // Each click starts a new task; the activity is passed as the Context used for the
                // dialog, the service and the toasts.
                new SendFeedbackTask(getActivity(), subject, comments).execute();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen focuses the subject and shows the
        // keyboard again.
        mReportSubjectText.requestFocus();
        KeyboardListener.showSoftInput(mParentActivity, mReportSubjectText);
    }

    @Override
    public void onPause() {
        super.onPause();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden through the window token of whichever field has focus; if neither
        // has focus, nothing is hidden.
        if (mReportSubjectText.hasFocus())
            imm.hideSoftInputFromWindow(mReportSubjectText.getWindowToken(), 0);
        else if (mReportCommentText.hasFocus())
            imm.hideSoftInputFromWindow(mReportCommentText.getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = data.getData();

                    // Queries the picked content URI for the MediaColumns.DATA column, which holds
                    // a file-system path.
                    String[] filePathColumn = {MediaColumns.DATA};

                    Cursor cursor = getActivity().getContentResolver().query(
                            selectedImage, filePathColumn, null, null, null);
                    try {
                        // getColumnIndex returns -1 for a missing column, and moveToFirst is false
                        // when there are no rows; in either case the stored path is left
                        // unchanged.
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                        if (cursor.moveToFirst() && columnIndex >= 0) {
                            mPhotoAttachmentPath = cursor.getString(columnIndex);
                        }
                    } finally {
                        // The finally block closes the cursor even if reading the row throws.
                        cursor.close();
                    }
                }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the host's button so it does not stay on screen after this fragment is gone.
        mSendFeedbackButton.setVisibility(View.GONE);
    }


    /**
     * A non-static inner class, so onPostExecute can call the fragment's getActivity().
     */
    class SendFeedbackTask extends AsyncTask<Void, Void, Boolean> {

        private String subject;
        private String comments;
        private Context ctx;
        private Dialog dialog;

        public SendFeedbackTask(Context ctx, String subject, String comments) {
            this.ctx = ctx;
            this.subject = subject;
            this.comments = comments;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An indeterminate progress dialog with an empty title, shown on the UI thread before
            // the background work starts.
            dialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.sending_feedback), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread; any exception from the service is logged and turned into
            // false, so onPostExecute treats it as a failed send.
            boolean result = false;
            SupportFeedbackService feedbackService = new SupportFeedbackService(ctx);
            String uName = QliqPreferences.getUserName();
            String pword = QliqPreferences.getPassword();
            // Only spaces are percent-encoded, so "a b" becomes "a%20b" and all other characters
            // pass unchanged.
            String encodedUserName = uName.replace(" ", "%20");

            String uuid = Device.getUuid(ctx);
            try {
                result = feedbackService.sendFeedback(encodedUserName, pword, uuid, subject, comments);
            } catch (Exception e) {
                Log.e(SettingsSendFeedbackFragment.class.getSimpleName(), e.toString());
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Any Throwable from dismissing is printed and ignored, so the result toast still
            // appears.
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (result) {

                Toast toast = Toast.makeText(ctx, "Feedback successfully sent", Toast.LENGTH_SHORT);
                toast.show();

                // getActivity() is null if the fragment was detached while the task ran; otherwise
                // a successful send leaves the screen through the activity's back handling.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            } else {
                Toast toast = null;

                // On failure, the connection state picks the message: online gives the generic
                // error, offline gives the no-internet string, and both toasts are centered.
                if (NetworkUtils.hasInternetConnection(ctx)) {
                    toast = Toast.makeText(ctx, "Error occurred during sending feedback", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                } else {
                    toast = Toast.makeText(ctx, ctx.getString(R.string.unable_send_no_internet), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                }
                toast.show();
            }
        }
    }

}
