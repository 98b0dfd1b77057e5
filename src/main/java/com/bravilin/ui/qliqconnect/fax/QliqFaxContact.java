/*
 * Collects a fax number, organization, contact name and voice number, then sends them as a new
 * FaxContact to ModifyFaxContactsWebService with the Add operation. Save first requires a
 * non-empty fax number and an internet connection. One inner callback object is created on the
 * first save and reused for later saves. Before each request it releases its SWIG ownership to
 * native code, and it takes ownership back once the reply is handled or dropped. onDestroy sets
 * the callback's cancelled flag, so a late reply no longer touches the views or the progress
 * dialog.
 */
package com.bravilin.ui.qliqconnect.fax;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravilin.R;
import com.bravilin.qx.web.FaxContact;
import com.bravilin.qx.web.ModifyFaxContactsWebService;
import com.bravilin.qx.web.QliqWebError;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.utils.Log;
import com.bravilin.utils.NetworkUtils;
import com.bravilin.utils.UIUtils;

/**
 * Screen for creating a fax contact. Save in the toolbar sends an Add request through the native
 * web service, and the screen finishes when a successful reply arrives.
 */
public class QliqFaxContact extends BaseActivity {

    /**
     * Log tag used when the callback records the outcome of a save.
     */
    public static final String TAG = QliqFaxContact.class.getSimpleName();

    /**
     * These four fields are filled by ButterKnife.bind in onCreate through the generated binding
     * class and set to null again by its unbind; saveFaxContact reads their text.
     */
    @BindView(R.id.fax_number)
    EditText mFaxNumber;
    @BindView(R.id.fax_organization)
    EditText mFaxOrganization;
    @BindView(R.id.fax_contact)
    EditText mFaxContact;
    @BindView(R.id.fax_voice_number)
    EditText mFaxVoiceNumber;

    /**
     * Stays null until the first save, then is kept for every later save; onDestroy only marks it
     * cancelled.
     */
    private MyModifyFaxContactsWebServiceResultCallback mModifyFaxContactsCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after super.onCreate, layout inflation, view
        // binding and toolbar setup are skipped entirely.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.fax_contact);
        // Must follow setContentView so the bound views exist; setToolbar and saveFaxContact both
        // depend on these fields being set.
        ButterKnife.bind(this);
        setToolbar();
        // The inherited dialog is created here, and both showProgress and the callback's
        // hideProgress call work on this instance.
        mProgressDialog = new ProgressDialog(this);
        setTitleText(getString(R.string.create_new_fax_contact));
    }

    /**
     * A request already in flight still completes in native code; run then sees the flag and only
     * takes ownership back instead of updating the screen.
     */
    protected void onDestroy() {
        super.onDestroy();
        if(mModifyFaxContactsCallback != null)
        {
            mModifyFaxContactsCallback.cancel();
        }
    }

    /**
     * Shows an indeterminate wait dialog only if it is not already showing, so pressing save twice
     * does not open a second dialog.
     */
    protected void showProgress() {
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(getString(R.string.please_wait));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
        }
    }

    @Override
    protected void setToolbar() {
        // Any failure while configuring the toolbar is printed and swallowed, so the screen still
        // opens, though possibly without a working save button.
        try {
            Toolbar actionToolbar = findViewById(R.id.toolbar_top);
            if (actionToolbar != null) {
                setToolBar(actionToolbar);
                Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.ic_ab_back);
                if (backArrow != null) {
                    backArrow.setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
                }
                actionToolbar.setNavigationIcon(backArrow);
                actionToolbar.setNavigationOnClickListener(view -> onBackPressed());
                // The save button is found inside the toolbar layout and made visible here; its
                // click is the only path to saveFaxContact in this class.
                Button mSaveReport = actionToolbar.findViewById(R.id.report_save_button);
                mSaveReport.setVisibility(View.VISIBLE);
                mSaveReport.setOnClickListener(v -> saveFaxContact());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the fax number must be non-empty; the voice number, organization and contact name are
     * sent as they are, including as empty strings.
     */
    public void saveFaxContact() {
        if (TextUtils.isEmpty(mFaxNumber.getText())) {
            UIUtils.showMessage(this,
                    getString(R.string.err_msg),
                    getString(R.string.fax_not_valid_number));
            return;
        }

        // Checked before showProgress, so a missing connection only shows a message and leaves no
        // wait dialog on screen.
        if (!NetworkUtils.hasInternetConnection(this)) {
            UIUtils.showMessage(this, getString(R.string.err_msg), getString(R.string.no_internet));
            return;
        }

        showProgress();

        // Reusing the same callback keeps the one cancelled flag that onDestroy sets, whichever
        // save is still pending.
        if (mModifyFaxContactsCallback == null) {
            mModifyFaxContactsCallback = new MyModifyFaxContactsWebServiceResultCallback();
        }

        FaxContact contact = new FaxContact();
        // Marks the contact as entered by the user rather than coming from any other source.
        contact.setIsCreatedByUser(true);
        contact.setFaxNumber(mFaxNumber.getText().toString());
        contact.setVoiceNumber(mFaxVoiceNumber.getText().toString());
        contact.setOrganization(mFaxOrganization.getText().toString());
        contact.setContactName(mFaxContact.getText().toString());

        // Ownership is released before call, so native code keeps the callback alive until it
        // invokes run; the same object is passed as the result callback.
        mModifyFaxContactsCallback.getServiceAndPassOwnershipToCpp().call(contact, ModifyFaxContactsWebService.Operation.Add, mModifyFaxContactsCallback);
    }

    /**
     * Non-static, so it can reach the activity's views, progress dialog and finish; it holds its
     * own service instance and a cancelled flag.
     */
    private class MyModifyFaxContactsWebServiceResultCallback extends ModifyFaxContactsWebService.ResultCallback {
        private ModifyFaxContactsWebService mModifyFaxContactsWebService = new ModifyFaxContactsWebService();
        /**
         * Only cancel writes this flag, and once it is true nothing sets it back to false.
         */
        private boolean mIsCancelled = false;

        // Hands ownership of this callback to the native side before the service call
        ModifyFaxContactsWebService getServiceAndPassOwnershipToCpp() {
            swigReleaseOwnership();
            return mModifyFaxContactsWebService;
        }

        public void cancel() {
            mIsCancelled = true;
        }

        /**
         * Hands ownership back to Java so the object is managed normally again; it is called on
         * each path out of run and runOnUiThread.
         */
        private void takeOwnershipFromCpp() {
            swigTakeOwnership();
        }

        // Called from native code once the request has completed
        @Override
        public void run(QliqWebError e) {
            // The native reply does not arrive on the main thread, so the UI work is posted
            // through the fax number view; the cancelled flag is checked first.
            if (!mIsCancelled) {
                mFaxNumber.post(() -> runOnUiThread(e));
            } else {
                // When cancelled, no message is shown and the activity is not touched; ownership
                // is taken back straight away.
                takeOwnershipFromCpp();
            }
        }

        private void runOnUiThread(QliqWebError e) {
            // Cancellation is checked again because onDestroy may run between the post and this
            // call. On error the message is shown and the activity stays open; on success it
            // finishes.
            if (!mIsCancelled) {
                UIUtils.hideProgress(mProgressDialog);
                // The same text is both logged and, on failure, shown: either the error's string
                // form or the saved-contact message.
                String toastMsg = e.isError() ? e.toString() : getString(R.string.fax_new_contact_saved);
                Log.i(TAG, toastMsg);
                if (e.isError()) {
                    takeOwnershipFromCpp();
                    UIUtils.showMessage(QliqFaxContact.this, getString(R.string.err_msg), toastMsg);
                    return;
                }
            }

            // Reached on success, and also when the flag was set after the post; in both cases
            // ownership returns to Java and the activity finishes.
            takeOwnershipFromCpp();
            QliqFaxContact.this.finish();
        }
    }
}
