/*
 * Runs a patient search screen and passes the chosen patient on to UploadsMediaActivity. The user
 * fills first name, last name, DOB and MRN, and search() sends them to the native-backed
 * SearchPatientsWebService ten results per page. MySearchPatientsResultCallback posts each reply
 * to the main thread, converts the patients to JavaPatient, records the total and the EMR source,
 * and calls displayResultList. The scroll listener requests further pages while the total exceeds
 * the loaded count. The screen shows one of three panels: search, result list, or "upload as". The
 * single toolbar button is relabelled and rebound to Search or Upload to match the panel.
 */
package com.bravilin.ui.qliqconnect;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.qx.web.Patient;
import com.bravilin.qx.web.PatientVector;
import com.bravilin.qx.web.QliqWebError;
import com.bravilin.qx.web.SearchPatientsWebService;
import com.bravilin.services.QliqReportSender;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.adapters.PatientListAdapter;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.UIUtils;
import com.bravilin.widget.DividerItemDecoration;
import com.bravilin.widget.EndlessRecyclerOnScrollListener;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The three panels search_panel, feed_list_panel and upload_as_panel are switched by hand in each
 * method that changes screen. The shared report_save_button is hidden or rebound in the same
 * places.
 */
public class UploadToEmrActivity extends BaseActivity {

    /**
     * Results requested per page. With a total of 23, pages 1, 2 and 3 bring 10, 10 and 3 items,
     * and then canLoadMore returns false.
     */
    private static final int PAGE_SIZE = 10;
    public static final int LOAD_MORE_THRESHOLD = 0;

    /**
     * The media id and decrypted path are stored together, and only when the id is positive. The
     * conversation UUID arrives through the other factory.
     */
    public static final String EXTRA_MEDIA_ID = "EXTRA_MEDIA_ID";
    public static final String EXTRA_DECRYPTED_PATH = "EXTRA_DECRYPTED_PATH";
    public static final String EXTRA_CONVERSATION_UUID = "EXTRA_CONVERSATION_UUID";

    /**
     * Shown only while the first page loads. Later pages use the list footer instead.
     */
    private ProgressDialog mDialog;

    /**
     * Created on the first search and reused for every later page and refined search. onDestroy
     * marks it cancelled so late replies are ignored.
     */
    private MySearchPatientsResultCallback mMySearchPatientsCallback;

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mMrn;
    private EditText mDob;

    private RecyclerView mListView;
    private PatientListAdapter mListAdapter;
    private Spinner mType;
    public String mSelectedType;

    private long mMediaId;
    private String mMediaDecryptedPath;
    private String mConversationUuid;

    /**
     * 1-based page number. loadMoreAsync raises it before requesting, a failed reply lowers it
     * again, and refineSearch resets it to 1 so the next reply builds a fresh adapter.
     */
    private int mCurrentPage = 1;
    /**
     * Total matches from the last successful reply. canLoadMore compares it with the adapter's
     * item count.
     */
    private int mTotalCount = 0;
    /**
     * search() creates or clears this before each request, and a successful reply fills it. It is
     * then handed to UploadsMediaActivity with the chosen patient.
     */
    private JavaEmrSource mEmrSource;
    private Handler mHandler;
    private String mMediaFileDisplayName;


    /**
     * If mediaId is zero or negative, no extras are written. handleIntent then reads 0 and null,
     * and a tapped patient opens the EMR screen directly without the naming panel.
     */
    public static Intent createIntent(Context context, long mediaId, String decryptedPath) {
        Intent intent = new Intent(context, UploadToEmrActivity.class);
        if (mediaId > 0) {
            intent.putExtra(EXTRA_MEDIA_ID, mediaId);
            intent.putExtra(EXTRA_DECRYPTED_PATH, decryptedPath);
        }
        return intent;
    }

    /**
     * A null UUID adds no extra, so mConversationUuid stays null after handleIntent.
     */
    public static Intent createIntent(Context context, String conversationUuid) {
        Intent intent = new Intent(context, UploadToEmrActivity.class);
        if (conversationUuid != null) {
            intent.putExtra(EXTRA_CONVERSATION_UUID, conversationUuid);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops setup if the base class already decided to finish in its own onCreate.
        if (isFinishing()) return;

        setContentView(R.layout.upload_to_emr);
        setToolbar();
        setTitleText(getString(R.string.emr_search_patients));

        mFirstName = findViewById(R.id.settings_first_name);
        mLastName = findViewById(R.id.settings_last_name);
        mDob = findViewById(R.id.emr_dob);
        mMrn = findViewById(R.id.emr_mrn);

        mDialog = new ProgressDialog(this);

        // The extras must be read here because the item click and upload handlers branch on
        // mMediaId.
        Intent intent = getIntent();
        if (intent != null) {
            handleIntent(intent);
        }
        findViewById(R.id.refine_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refineSearch();
            }
        });

        mListView = findViewById(R.id.feed_list);
        mListView.setHasFixedSize(true);
        mListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mListView.addOnScrollListener(onFeedScrollListener);
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mListView.addItemDecoration(itemDecoration);

        // mSelectedType is the preset value. When it is null or empty, setSpinnerValue leaves the
        // spinner with nothing chosen.
        mType = (MaterialSpinner) findViewById(R.id.emr_type);
        setSpinnerValue(mType, R.array.emr_type, mSelectedType);
        // Main-looper handler that the result callback posts to. Searches start only from later
        // button clicks, so it exists before any reply can arrive.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns to the search form without clearing the fields. The page reset makes the next result
     * replace the list instead of appending to it.
     */
    private void refineSearch() {
        mCurrentPage = 1;
        findViewById(R.id.search_panel).setVisibility(View.VISIBLE);
        setSearchButton();
        findViewById(R.id.feed_list_panel).setVisibility(View.GONE);
        findViewById(R.id.upload_as_panel).setVisibility(View.GONE);
    }

    /**
     * Rebinds the shared toolbar button as Search. showUploadNamePanel rebinds the same button as
     * Upload, so whichever method ran last decides what a click does.
     */
    private void setSearchButton() {
        Toolbar toolbar = findViewById(R.id.toolbar_top);
        Button btn = toolbar.findViewById(R.id.report_save_button);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        btn.setText(R.string.search);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Missing extras give 0 for the id and null for the path and UUID.
     */
    private void handleIntent(Intent intent) {
        mMediaId = intent.getLongExtra(EXTRA_MEDIA_ID, 0);
        mMediaDecryptedPath = intent.getStringExtra(EXTRA_DECRYPTED_PATH);
        mConversationUuid = intent.getStringExtra(EXTRA_CONVERSATION_UUID);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only sets the cancel flag. A reply still in flight is dropped by the callback, but the
        // callback still reclaims its ownership.
        if (mMySearchPatientsCallback != null) {
            mMySearchPatientsCallback.cancel();
        }
    }

    @Override
    protected void setToolbar() {
        try {
            Toolbar toolbar = findViewById(R.id.toolbar_top);
            if (toolbar != null) {
                setToolBar(toolbar);

                // Tints the back arrow blue with SRC_ATOP so the drawable's shape keeps the new
                // colour.
                final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_ab_back);
                upArrow.setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
                toolbar.setNavigationIcon(upArrow);

                // Routed through onBackPressed, so the arrow also steps from the upload panel back
                // to the list instead of always leaving.
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // auto back to prev activity
                        onBackPressed();
                    }
                });

                // The button starts as Search because the search panel is the first one shown.
                setSearchButton();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Called only from the callback on the main thread, after mTotalCount has been updated. It
     * hides the form, the toolbar button and the upload panel, and shows the list.
     */
    private void displayResultList(ArrayList<UploadToEmrActivity.JavaPatient> patients) {
        findViewById(R.id.search_panel).setVisibility(View.GONE);
        findViewById(R.id.report_save_button).setVisibility(View.GONE);
        findViewById(R.id.upload_as_panel).setVisibility(View.GONE);

        findViewById(R.id.feed_list_panel).setVisibility(View.VISIBLE);
        // Page 1 builds a new adapter and replaces any earlier results. Higher pages append to the
        // existing adapter, which must already exist from page 1.
        if (mCurrentPage == 1) {
            mListAdapter = new PatientListAdapter(this, patients, new PatientListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(UploadToEmrActivity.JavaPatient patient) {
                    // User selected contact from result list
                    try {
                        // A positive media id means a file is still to be named, so the type/tag
                        // panel opens. Otherwise the EMR screen opens at once with
                        // mMediaFileDisplayName, which is still null unless a name was built
                        // earlier.
                        if (mMediaId > 0) {
                            showUploadNamePanel(patient);
                        } else {
                            // operate with EMR
                            Intent intent = UploadsMediaActivity.createEmrIntent(
                                    UploadToEmrActivity.this, mEmrSource, patient, mConversationUuid, mMediaId, mMediaDecryptedPath, mMediaFileDisplayName);
                            UploadToEmrActivity.this.startActivity(intent);
                            UploadToEmrActivity.this.finish();
                        }
                    } catch (Throwable t) {
                        UIUtils.hideProgress(mDialog);
                        Log.e(TAG, "Cannot upload to EMR because of exception:", t);
                        UIUtils.showMessage(UploadToEmrActivity.this, null, "Cannot upload: " + t.getLocalizedMessage());
                    }
                }
            }, mListView);
            mListView.setAdapter(mListAdapter);

        } else {
            // Clears the listener's loading state before appending, so a later scroll can request
            // the next page.
            onFeedScrollListener.setLoaded();
            mListAdapter.addItems(patients);
        }
        ((TextView) findViewById(R.id.feed_list_header)).setText(getString(R.string.emr_found, mListAdapter.getItemCount(), mTotalCount));

        // The filter labels show what the fields hold now. After a refine, that may differ from
        // what the shown results were searched with.
        String firstName = mFirstName.getText().toString().trim();
        String lastName = mLastName.getText().toString().trim();
        String dob = mDob.getText().toString().trim();
        String mrn = mMrn.getText().toString().trim();

        if (!TextUtils.isEmpty(firstName)) {
            findViewById(R.id.filter_first_name).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.filter_first_name_text)).setText(firstName);
        } else {
            findViewById(R.id.filter_first_name).setVisibility(View.GONE);
        }


        if (!TextUtils.isEmpty(lastName)) {
            findViewById(R.id.filter_second_name).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.filter_second_name_text)).setText(lastName);
        } else {
            findViewById(R.id.filter_second_name).setVisibility(View.GONE);
        }


        if (!TextUtils.isEmpty(dob)) {
            findViewById(R.id.filter_dob_name).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.filter_dob_name_text)).setText(dob);
        } else {
            findViewById(R.id.filter_dob_name).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mrn)) {
            findViewById(R.id.filter_mrn_name).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.filter_mrn_name_text)).setText(mrn);
        } else {
            findViewById(R.id.filter_mrn_name).setVisibility(View.GONE);
        }

    }


    /**
     * Triggered near the end of the list. When nothing more can load, it removes the footer and
     * clears its own loading state, so it does not stay stuck in a loading state.
     */
    private EndlessRecyclerOnScrollListener onFeedScrollListener = new EndlessRecyclerOnScrollListener() {
        @Override
        public void onLoadMore() {
            if (canLoadMore()) {
                loadMoreAsync();
            } else {
                hideLoadingView();
                setLoaded();
            }

        }

        @Override
        public void onListScroll(RecyclerView recyclerView, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrolledDistance) {

        }

        @Override
        public boolean canLoadMore() {
            // False before the first result, when there is no adapter. Also false once loaded
            // items reach the reported total: 20 of 23 loads more, 23 of 23 stops.
            return mListAdapter != null && (mTotalCount > mListAdapter.getItemCount());
        }
    };

    // android implementation of cpp class
    public static class JavaPatient implements Serializable {

        public String displayName;
        public String uuid;
        String hl7Id;

        /**
         * Copies the display name, UUID and HL7 id out of the native Patient into plain Java
         * fields. The list and the next screen then work with these values.
         */
        static JavaPatient fromCpp(Patient patient) {
            JavaPatient result = new JavaPatient();
            result.displayName = patient.displayName();
            result.uuid = patient.getUuid();
            result.hl7Id = patient.getHl7Id();
            return result;
        }
    }


    // android implementation of cpp class
    static class JavaEmrSource implements Serializable {

        String qliqId;
        String deviceUuid;
        String publicKey;

        JavaEmrSource() {
            clear();
        }

        /**
         * Resets to empty strings rather than null, so a failed or unfinished search leaves
         * readable empty values.
         */
        void clear() {
            publicKey = "";
            deviceUuid = "";
            qliqId = "";
        }
    }

    /**
     * Picks the qliqStor user of any group. It throws instead of returning null when none exists,
     * so callers must expect a RuntimeException.
     */
    public String getDefaultQliqStorForEmr() {
        QliqUser qliqUser = QliqGroupDAO.getQliqStorOfAnyGroup();

        if (qliqUser == null) {
            throw new RuntimeException("Cannot determine qliqStor for EMR upload");
        }
        return qliqUser.qliqId;
    }

    /**
     * Shows the naming step for a file upload. patient may be null, and then the header is blank
     * and Upload does nothing after validation.
     */
    private void showUploadNamePanel(final JavaPatient patient) {
        KeyboardListener.hideSoftInput(this);
        findViewById(R.id.search_panel).setVisibility(View.GONE);
        findViewById(R.id.report_save_button).setVisibility(View.GONE);
        findViewById(R.id.feed_list_panel).setVisibility(View.GONE);
        findViewById(R.id.upload_as_panel).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.emr_contact_for)).setText(patient != null ? patient.displayName : null);
        ImageView iv = findViewById(R.id.emr_image_preview);
        // The preview loads only when the path's extension maps to an image MIME type. For other
        // files the ImageView is left as it is.
        if (isImageAttachmentFile()) {
            // NO_CACHE and NO_STORE make Picasso neither read from nor keep the decrypted image in
            // its memory cache.
            Picasso.with(UploadToEmrActivity.this)
                    .load("file://" + mMediaDecryptedPath)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(iv);
        }
        TextView saveButton = findViewById(R.id.report_save_button);
        saveButton.setText(getString(R.string.emr_upload));
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String type = getSpinnerValue(mType);
                String tag = ((EditText) findViewById(R.id.emr_tag)).getText().toString();

                // A type is required. getSpinnerValue returns null for position 0, so an unchosen
                // spinner shows the prompt and builds no name.
                if (TextUtils.isEmpty(type)) {
                    UIUtils.showMessage(UploadToEmrActivity.this, null, getString(R.string.TitleSelectOptionsField));
                } else {
                    String date = new SimpleDateFormat(MediaUtils.SIMPLE_DATE_FORMAT).format(new Date());
                    String extention = MediaUtils.getExtenstion(mMediaDecryptedPath);
                    // Type "Lab", tag "knee" and extension "jpg" give "Lab-knee-<date>.jpg". An
                    // empty tag drops its dash, giving "Lab-<date>.jpg". The date uses
                    // MediaUtils.SIMPLE_DATE_FORMAT.
                    mMediaFileDisplayName = type + (TextUtils.isEmpty(tag) ? "" : "-" + tag) + "-" + date + "." + extention;

                    if (patient != null) {
                        Intent intent = UploadsMediaActivity.createEmrIntent(
                                UploadToEmrActivity.this, mEmrSource, patient, mConversationUuid, mMediaId, mMediaDecryptedPath, mMediaFileDisplayName);
                        UploadToEmrActivity.this.startActivity(intent);
                        UploadToEmrActivity.this.finish();
                    }
                }
            }
        });

        // The keyboard is kept hidden so the type picker is the first thing the user deals with.
        KeyboardListener.delayedHideVirtualKeyboard(this, findViewById(R.id.emr_tag));
        mType.requestFocus();
        // Open the type picker after a short delay
        mType.postDelayed(new Runnable() {
            @Override
            public void run() {
                mType.performClick();
            }
        }, 1000);
    }

    /**
     * Decides by file extension only: extension, then MIME type from MimeTypeMap, then
     * MediaUtils.isImage. An unknown extension yields a null MIME type.
     */
    private boolean isImageAttachmentFile() {
        String extenstion = MediaUtils.getExtenstion(mMediaDecryptedPath);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extenstion);
        return MediaUtils.isImage(mimeType);
    }

    private String getQliqStorForFile(MediaFile mediaFile) {
        return getDefaultQliqStorForEmr();
    }

    protected void showProgress() {
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.setMessage(getString(R.string.please_wait));
            mDialog.setIndeterminate(true);
            mDialog.show();
        }
    }

    /**
     * Sends one page request for mCurrentPage using the current field values. The reply comes back
     * later through mMySearchPatientsCallback.
     */
    private void search() {
        try {
            Log.i(TAG, "search() page = " + mCurrentPage);
            // Typing exactly "gc" as the first name requests a garbage collection before the
            // search goes on.
            if (TextUtils.equals("gc", mFirstName.getText().toString())) {
                Runtime.getRuntime().gc();
            }
            // The blocking dialog is only for the first page. loadMoreAsync has already shown the
            // list footer for later pages.
            if (mCurrentPage == 1) {
                UploadToEmrActivity.this.showProgress();
            }

            KeyboardListener.hideSoftInput(this);

            if (mMySearchPatientsCallback == null) {
                mMySearchPatientsCallback = new MySearchPatientsResultCallback(mHandler);
            }

            SearchPatientsWebService.Query query = new SearchPatientsWebService.Query();

            // Only non-empty fields go into the query, each trimmed. With all four fields empty,
            // the query is sent with no criteria set.
            if (!TextUtils.isEmpty(mFirstName.getText()))
                query.setFirstName(mFirstName.getText().toString().trim());
            if (!TextUtils.isEmpty(mLastName.getText()))
                query.setLastName(mLastName.getText().toString().trim());
            if (!TextUtils.isEmpty(mDob.getText()))
                query.setDob(mDob.getText().toString().trim());
            if (!TextUtils.isEmpty(mMrn.getText()))
                query.setMrnOrVisitId(mMrn.getText().toString().trim());

            // The source is reset before every request, including later pages, so it holds only
            // what the latest successful reply sets.
            if (mEmrSource == null) {
                mEmrSource = new JavaEmrSource();
            } else {
                mEmrSource.clear();
            }

            // Gives the callback to the native side before the call. Each reply path hands it back
            // through takeOwnershipFromCpp.
            SearchPatientsWebService searchPatientsWebService = mMySearchPatientsCallback.getServiceAndPassOwnershipToCpp();
            searchPatientsWebService.call(query, mCurrentPage, PAGE_SIZE, mMySearchPatientsCallback);

        } catch (Throwable e) {
            UIUtils.hideProgress(mDialog);
            QliqReportSender.sendAsync(this, e);
        }

    }

    /**
     * Receives search replies, which may arrive off the main thread. It re-posts them to the
     * main-looper handler, and it holds the single service instance used for every request.
     */
    private class MySearchPatientsResultCallback extends SearchPatientsWebService.ResultCallback {
        private Handler mHandler;
        private SearchPatientsWebService mSearchPatientsService;
        private boolean mIsCancelled = false;

        public MySearchPatientsResultCallback(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void run(final QliqWebError error, final SearchPatientsWebService.Result result) {
            // The cancel flag is checked here and again on the main thread, because onDestroy may
            // run between the post and its execution.
            if (!mIsCancelled) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(error, result);
                    }
                });
            } else {
                // A cancelled reply is not shown, but ownership is still taken back.
                takeOwnershipFromCpp();
            }
        }

        private void runOnUiThread(QliqWebError error, final SearchPatientsWebService.Result result) {
            // Skips all UI work once the activity was destroyed after the post.
            if (!mIsCancelled) {
                UIUtils.hideProgress(mDialog);

                hideLoadingView();

                if (error.isError()) {
                    Log.i(TAG, "web error: " + error.toString());
                    onFeedScrollListener.setLoaded();
                    // Undoes the increment from loadMoreAsync, so the next scroll asks for the
                    // same page again. Page 1 stays at 1.
                    if (mCurrentPage > 1) {
                        mCurrentPage--;
                    }
                    UIUtils.showMessage(UploadToEmrActivity.this, null, error.toString());

                } else {
                    Log.i(TAG, "received search results for page = " + result.getCurrentPage());

                    PatientVector cppPatients = result.getPatients();

                    ArrayList<JavaPatient> javaPatients = new ArrayList<>();
                    for (int i = 0; i < cppPatients.size(); i++) {
                        Patient cppPatient = cppPatients.get(i);
                        JavaPatient javaPatient = JavaPatient.fromCpp(cppPatient);
                        javaPatients.add(javaPatient);
                        Log.i(TAG, "patient from web: " + cppPatient.displayName());
                    }
                    // Stored before displayResultList so the header and canLoadMore use the new
                    // total.
                    UploadToEmrActivity.this.mTotalCount = result.getTotalCount();

                    displayResultList(javaPatients);

                    SearchPatientsWebService.EmrSource source = result.getEmrSource();
                    // Relies on search() having created mEmrSource before the request. The three
                    // values from the reply overwrite whatever was cleared.
                    mEmrSource.clear();
                    mEmrSource.qliqId = source.getQliqId();
                    mEmrSource.deviceUuid = source.getDeviceUuid();
                    mEmrSource.publicKey = source.getPublicKey();
                }
            }

            // Runs whether the reply was shown, cancelled or an error, matching the release done
            // in getServiceAndPassOwnershipToCpp.
            takeOwnershipFromCpp();
        }

        /**
         * Releases ownership before every call. It creates the service on first use and returns
         * the same instance afterwards.
         */
        public SearchPatientsWebService getServiceAndPassOwnershipToCpp() {
            swigReleaseOwnership();

            if (mSearchPatientsService == null) {
                mSearchPatientsService = new SearchPatientsWebService();
            }

            return mSearchPatientsService;
        }

        public void cancel() {
            this.mIsCancelled = true;
        }

        private void takeOwnershipFromCpp() {
            swigTakeOwnership();
        }
    }

    /**
     * Shows the footer and moves to the next page before searching. An error reply moves the page
     * back.
     */
    public void loadMoreAsync() {
        showLoadingView();
        mCurrentPage++;
        search();
    }


    protected void showLoadingView() {
        if (mListAdapter != null) {
            mListAdapter.showFooter(true);
        }
    }

    protected void hideLoadingView() {
        if (mListAdapter != null) {
            mListAdapter.showFooter(false);
        }
    }


    /**
     * getSpinnerValue treats position 0 as nothing chosen, so a found array index is shifted up by
     * one. A value missing from the array gives -1 from getPosition, which becomes position 0,
     * meaning no choice.
     */
    private void setSpinnerValue(Spinner spinner, int res, String value) {
        String[] values = getResources().getStringArray(res);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (!TextUtils.isEmpty(value)) {
            int index = adapter.getPosition(value);
            spinner.setSelection(index + 1);
        }

    }

    /**
     * Returns null for position 0 and the item text for any later position.
     */
    private String getSpinnerValue(Spinner spinner) {
        String value = null;
        if (spinner.getSelectedItemPosition() > 0) {
            value = spinner.getSelectedItem().toString();
        }
        return value;
    }

    @Override
    public void onBackPressed() {
        // From the upload panel, Back returns to the result list and keeps the toolbar button
        // hidden, as on the list. From any other panel it closes the activity as usual.
        if (findViewById(R.id.upload_as_panel).getVisibility() == View.VISIBLE) {
            findViewById(R.id.search_panel).setVisibility(View.GONE);
            findViewById(R.id.report_save_button).setVisibility(View.GONE);
            findViewById(R.id.upload_as_panel).setVisibility(View.GONE);
            findViewById(R.id.feed_list_panel).setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }

    }
}
