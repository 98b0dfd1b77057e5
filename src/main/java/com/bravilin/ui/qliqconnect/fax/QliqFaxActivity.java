/*
 * Screen for composing a fax. The user picks a stored PDF, which is decrypted in the background
 * and previewed, picks recipients as chips, types a message, and then hands off to the upload
 * screen. Each resume asks the fax contacts web service for contacts. On success, the callback
 * reads the contacts from the local DAO and sets them as the chips' filter list on the UI thread.
 * mMediaId and mMediaDecryptedPath are shared state: intent handling and the decrypt task write
 * them, and onSendFax reads them. Only the first selected contact is passed on.
 */
package com.bravilin.ui.qliqconnect.fax;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.ChipInterface;
import com.selretix.qliqsign.QliqSign;
import com.bravilin.MainActivity;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.qx.web.FaxContactDao;
import com.bravilin.qx.web.FaxContactVector;
import com.bravilin.qx.web.GetFaxContactsWebService;
import com.bravilin.qx.web.QliqWebError;
import com.bravilin.services.db.MediaFilesDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.UploadsMediaActivity;
import com.bravilin.ui.qliqconnect.media.PdfFilesActivity;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.PdfUtils;
import com.bravilin.utils.UIUtils;
import com.radaee.reader.PDFLayoutView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QliqFaxActivity extends BaseActivity {
    public static final String TAG = "QliqFaxActivity";
    /**
     * Intent extra keys; createFaxIntent writes both and handleIntent reads both.
     */
    public static final String EXTRA_MEDIA_ID = "EXTRA_MEDIA_ID";
    public static final String EXTRA_DECRYPTED_PATH = "EXTRA_DECRYPTED_PATH";
    @BindView(R.id.attach_doc)
    TextView attachDoc;
    @BindView(R.id.send_fax)
    Button sendFax;
    @BindView(R.id.pdf_view)
    PDFLayoutView mPdfView;
    @BindView(R.id.pdf_name)
    TextView mPdfName;
    @BindView(R.id.contacts_input)
    ChipsInput mContactsInput;

    @BindView(R.id.text_message)
    EditText mMessageInput;

    /**
     * Absolute path of the decrypted PDF; while it is null or empty, onSendFax refuses to send.
     */
    private String mMediaDecryptedPath;
    /**
     * Id of the media file being faxed; 0 means the intent carried none.
     */
    private long mMediaId;
    /**
     * Created once and reused for every fetch; onDestroy marks it cancelled.
     */
    private MyGetFaxContactsWebServiceResultCallback mGetFaxContactsCallback;
    /**
     * Holds only the latest decrypt task, which onDestroy cancels.
     */
    private DecryptMediaTask mDecryptTask;

    public static Intent createFaxIntent(Context context, long mediaId, String decryptedPath) {
        Intent intent = new Intent(context, QliqFaxActivity.class);
        intent.putExtra(EXTRA_MEDIA_ID, mediaId);
        intent.putExtra(EXTRA_DECRYPTED_PATH, decryptedPath);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate " + TAG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qliq_fax);
        ButterKnife.bind(this);
        setToolbar();
        setTitleText(getString(R.string.snap_fax));

        final Activity act = this;
        mMessageInput.postDelayed(() -> KeyboardListener.hideSoftInput(act), 100);

        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            // A missing id extra reads as 0, and ids of 0 or less skip decryption, so a caller can
            // pass an already decrypted path with no media id.
            mMediaId = intent.getLongExtra(EXTRA_MEDIA_ID, 0);
            mMediaDecryptedPath = intent.getStringExtra(EXTRA_DECRYPTED_PATH);
            Log.i(TAG, "handleIntent: mMediaId=" + mMediaId + " , path=" + mMediaDecryptedPath);
            if (mMediaId > 0) { // encrypted media file
                openMediaFile(mMediaId);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is not called, so getIntent still returns the first intent after this.
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Contacts are fetched again on every resume, including returns from the picker screens.
        loadFaxContactList();
    }


    @SuppressLint("StaticFieldLeak")
    private class DecryptMediaTask extends AsyncTask<MediaFile, Integer, File> {
        MediaFile mediaFile;

        @Override
        protected void onPreExecute() {
            showProgress(getResources().getString(R.string.decrypting));
        }

        @Override
        protected File doInBackground(MediaFile... v) {
            mediaFile = v[0];
            // Written on the background thread so that the id sent later matches the picked file.
            mMediaId = mediaFile.mediafileId;
            File result = null;
            try {
                // Any exception is logged and yields null, which onPostExecute reports as file not
                // found.
                result = MediaUtils.decryptFile(QliqFaxActivity.this, mediaFile.filePath, mediaFile.encryptionKey, null);
            } catch (Exception e) {
                Log.e(TAG, "DecryptMediaTask error: " + e.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(File result) {
            UIUtils.hideProgress(mProgressDialog);
            if (result != null && result.exists()) {
                final String resultName = result.getName();
                // A decrypted file that exists but does not end in .pdf is ignored: no preview, no
                // path update and no message.
                if (resultName.endsWith(".pdf")) {
                    mMediaDecryptedPath = result.getAbsolutePath();
                    mPdfView.setVisibility(View.VISIBLE);
                    PdfUtils.pdfOpen(mMediaDecryptedPath, mPdfView, mProgressDialog);
                    mPdfName.setVisibility(View.VISIBLE);
                    mPdfName.setText(result.getName());
                }
            } else {
                UIUtils.showMessage(QliqFaxActivity.this, null, getString(R.string.file_not_found));
            }
        }

        @Override
        protected void onCancelled() {
            // After cancel(true) from onDestroy, this runs instead of onPostExecute, so the dialog
            // is still dismissed.
            UIUtils.hideProgress(mProgressDialog);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy " + TAG);
        super.onDestroy();
        if (mGetFaxContactsCallback != null) {
            mGetFaxContactsCallback.cancel();
        }
        if (mDecryptTask != null) {
            mDecryptTask.cancel(true);
        }
        // Clears a static flag on MainActivity on every destroy.
        MainActivity.sSelectPDF = false;

        PdfUtils.pdfClose(mPdfView);
    }


    @OnClick(R.id.choose_fax_contact)
    public void onAddNewFaxContact() {
        final Intent intent = new Intent(this, ChooseFaxContactsActivity.class);

        // Cast to ArrayList because putExtra needs a Serializable; the current chips are sent so
        // the picker can start from them.
        ArrayList<? extends ChipInterface> chips = (ArrayList<? extends ChipInterface>) mContactsInput.getSelectedChipList();
        if (chips != null && chips.size() > 0) {
            intent.putExtra("com.bravilin.extra.EXTRA_CONTACTS", chips);
        }

        // The result is handled in onActivityResult under REQ_CODE_SELECT_CONTACT.
        startActivityForResult(intent, REQ_CODE_SELECT_CONTACT);
    }

    @OnClick(R.id.attach_doc)
    public void onAttachDoc() {
        final Intent intent = new Intent(this, PdfFilesActivity.class);
        intent.putExtra("EXTRA_TITLE_TEXT", getString(R.string.sign_select_pdf));
        intent.putExtra("show_archive", false);
        intent.setAction(Intent.ACTION_PICK);
        // The picker returns the chosen ids under "MEDIA_ID", which handleOpenMediaFile reads.
        startActivityForResult(intent, PICK_QLIQ_MEDIA_REQUEST_CODE);
    }

    @OnClick(R.id.send_fax)
    public void onSendFax() {
        KeyboardListener.hideSoftInput(this);

        final List<? extends ChipInterface> faxContacts = mContactsInput.getSelectedChipList();
        if (faxContacts.size() <= 0) {
            UIUtils.showMessage(this, null, getString(R.string.fax_contact_not_selected));
            return;
        }

        if (TextUtils.isEmpty(mMediaDecryptedPath)) {
            UIUtils.showMessage(this, null, getString(R.string.fax_pdf_not_selected));
            return;
        }

        final String message = mMessageInput.getText().toString();
        // Only the first chip is sent, cast to JavaFaxContact; chips reach the input through
        // onActivityResult as JavaFaxContact objects. finish() keeps this screen from being
        // returned to after the hand-off.
        final Intent intent = UploadsMediaActivity.createFaxIntent(this, mMediaId, mMediaDecryptedPath, (JavaFaxContact) faxContacts.get(0), message);
        startActivity(intent);
        finish();
    }


    private void loadFaxContactList() {
        if (mGetFaxContactsCallback == null) {
            mGetFaxContactsCallback = new MyGetFaxContactsWebServiceResultCallback();
        }
        // swigReleaseOwnership hands the callback's proxy to native code for the pending request;
        // run takes ownership back on every path.
        mGetFaxContactsCallback.getServiceAndPassOwnershipToCpp().call(mGetFaxContactsCallback);
    }

    private class MyGetFaxContactsWebServiceResultCallback extends GetFaxContactsWebService.ResultCallback {

        private GetFaxContactsWebService mGetFaxContactsWebService = new GetFaxContactsWebService();
        /**
         * onDestroy sets this, and only run checks it, so a pending request still completes but
         * its result is ignored.
         */
        private boolean mIsCancelled = false;

        GetFaxContactsWebService getServiceAndPassOwnershipToCpp() {
            swigReleaseOwnership();
            return mGetFaxContactsWebService;
        }

        public void cancel() {
            mIsCancelled = true;
        }

        private void takeOwnershipFromCpp() {
            swigTakeOwnership();
        }

        @Override
        public void run(QliqWebError qliqWebError) {
            // On error or cancel, the callback takes ownership back and leaves the chip list
            // unchanged.
            if (qliqWebError.isError() || mIsCancelled) {
                Log.e(TAG, "Cannot get fax contacts from webserver: " + qliqWebError.toString());
                takeOwnershipFromCpp();
                return;
            }
            List<JavaFaxContact> faxContacts = new ArrayList<>();

            // The web call reports only success or failure, so the contacts themselves are read
            // from the local DAO.
            FaxContactVector cppFaxContacts = FaxContactDao.search("", 0,0);

            for (int i = 0; i < cppFaxContacts.size(); ++i) {
                faxContacts.add(JavaFaxContact.fromCpp(cppFaxContacts.get(i)));
            }
            // Update the chips on the UI thread
            mContactsInput.post(() -> {
                mContactsInput.setFilterableList(faxContacts);
                // Ownership is reclaimed inside the posted runnable, after the list has been set.
                takeOwnershipFromCpp();
            });
        }
    }

    @Override
    protected void setToolbar() {
        try {
            Toolbar toolbarTop = findViewById(R.id.toolbar_top);
            if (toolbarTop != null) {
                setToolBar(toolbarTop);
                Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_ab_back);
                if (upArrow != null) {
                    upArrow.setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
                }
                toolbarTop.setNavigationIcon(upArrow);

                final Activity act = this;
                toolbarTop.setNavigationOnClickListener(v -> {
                    act.onBackPressed();
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PICK_QLIQ_MEDIA_REQUEST_CODE is the PDF picker. Any error while opening the pick,
        // including a non-numeric id, is logged and swallowed.
        if (requestCode == PICK_QLIQ_MEDIA_REQUEST_CODE) {
            try {
                if (!isFinishing() && resultCode == Activity.RESULT_OK) {
                    handleOpenMediaFile(data);
                }
            } catch (Throwable e) {
                Log.e(TAG, e.toString());
            }
        } else if (requestCode == QLIQ_SIGN_REQUEST_CODE) {
            // On a signed result, adds an audit entry naming the current user; it is skipped when
            // no user is found.
            if (resultCode == Activity.RESULT_OK) {
                String pdfFileName = data.getStringExtra("pdfFileName");
                QliqUser me = QliqUserDAO.getMyUser();
                if (me != null) {
                    QliqSign.getInstance().qliqsignAddAuditLog(this, pdfFileName, 2, new Date(),
                            "Filled by " + me.firstName + " " + me.lastName);
                }
            }
        } else if (requestCode == REQ_CODE_SELECT_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                //remove already selected chips and set new list
                if (mContactsInput.getSelectedChipList() != null) {
                    // Iterates over a copy because removeChip changes the live selected list
                    // during the loop.
                    for (ChipInterface chip : new CopyOnWriteArrayList<>(mContactsInput.getSelectedChipList())) {
                        mContactsInput.removeChip(chip);
                    }
                }
                // The picker returns the full new selection, which replaces the old one rather
                // than adding to it.
                List<JavaFaxContact> contacts = (ArrayList<JavaFaxContact>) data.getSerializableExtra("com.bravilin.extra.EXTRA_CONTACTS");
                if (contacts != null && contacts.size() > 0) {
                    for (JavaFaxContact contact : contacts) {
                        mContactsInput.addChip(contact);
                    }
                }
            }
        }
    }


    /**
     * Only the first selected id is used; Long.valueOf throws NumberFormatException on non-numeric
     * text, and onActivityResult catches it.
     */
    protected void handleOpenMediaFile(Intent data) {

        ArrayList<String> selectedFiles = (ArrayList<String>) data.getSerializableExtra("MEDIA_ID");
        if (selectedFiles != null && selectedFiles.size() > 0) {
            Long mediaFileId = Long.valueOf(selectedFiles.get(0));
            openMediaFile(mediaFileId);
        }
    }

    /**
     * An unknown id does nothing; a new task replaces mDecryptTask without cancelling an earlier
     * one.
     */
    protected void openMediaFile(long mediaFileId) {
        MediaFile mediaFile = MediaFilesDAO.getMediaFileWithId(mediaFileId);
        if (mediaFile != null) {
            DecryptMediaTask task = new DecryptMediaTask();
            mDecryptTask = task;
            task.execute(mediaFile);
        }
    }

    /**
     * Any open dialog is dismissed first so only one is shown; back cancels it, touching outside
     * does not, and a cancel is reported to this activity's cancel listener.
     */
    public void showProgress(String message) {
        UIUtils.hideProgress(mProgressDialog);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(message);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mProgressDialog.setOnCancelListener(this);
        mProgressDialog.show();
    }
}
