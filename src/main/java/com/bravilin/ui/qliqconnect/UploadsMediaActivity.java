/*
 * Shows the list of media uploads for one share type (EMR, qliqStor or fax), and can start one
 * upload from the intent that opened it. The static create*Intent builders put extras into the
 * intent. onCreate reads them into fields through handleIntent, builds a paged list backed by
 * MediaUploadsViewModel, and then picks an upload path. Each path fills UploadParams and hands a
 * native UploadToQliqStorTask a callback. When a result arrives, the callback sends a local
 * QLIQ_ACTION_UPLOAD_MEDIA broadcast, and mUploadListener shows the message and scrolls to the
 * top. Separately, MediaFileUploadNotifier events invalidate the list's data source so the list
 * reloads.
 */
package com.bravilin.ui.qliqconnect;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilin.MainActivity;
import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.Conversation;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.qx.web.ExportConversation;
import com.bravilin.qx.web.MediaFileUpload;
import com.bravilin.qx.web.MediaFileUploadDao;
import com.bravilin.qx.web.MediaFileUploadNotifier;
import com.bravilin.qx.web.MediaFileUploadSubscriber;
import com.bravilin.qx.web.QliqWebError;
import com.bravilin.qx.web.UploadToEmrWebService;
import com.bravilin.qx.web.UploadToQliqStorTask;
import com.bravilin.qx.web.UploadToQliqStorWebService;
import com.bravilin.qx.web.UploadToQliqStorWebService.UploadParams.EmrTarget;
import com.bravilin.qx.web.UploadToQliqStorWebService.UploadParams.FaxTarget;
import com.bravilin.repository.MediaUploadsDataSource;
import com.bravilin.repository.MediaUploadsDataSourceFactory;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.SipContactDAO;
import com.bravilin.services.qliqconnect.PushMessageToQliqStorHelper;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.adapters.MediaFileUploadAdapter;
import com.bravilin.ui.qliqconnect.fax.JavaFaxContact;
import com.bravilin.ui.qliqconnect.media.MediaUploadsViewModel;
import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.UIUtils;
import com.bravilin.widget.DividerItemDecoration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Callbacks and receivers are registered in onCreate and released in onDestroy, so each
 * registration is tied to one activity instance.
 */
public class UploadsMediaActivity extends BaseActivity {

	public static final String TAG = UploadsMediaActivity.class.getSimpleName();

	/**
	 * Local broadcast action that carries an upload result text in EXTRA_MEDIA_ERROR; both
	 * callback classes send it, and mUploadListener handles it.
	 */
	public static final String QLIQ_ACTION_UPLOAD_MEDIA = "qliq.action.media.upload";
	/**
	 * Local broadcast action asking this screen to upload a failed record again, identified by
	 * EXTRA_MEDIA_ID.
	 */
	public static final String QLIQ_ACTION_REUPLOAD_MEDIA = "qliq.action.media.reupload";

	public static final String EXTRA_EMR_SOURCE = "EXTRA_EMR_SOURCE";
	public static final String EXTRA_EMR_PATIENT = "EXTRA_EMR_PATIENT";
	public static final String EXTRA_MEDIA_ERROR = "EXTRA_MEDIA_ERROR";
	public static final String EXTRA_CONVERSATION_UUID = "EXTRA_CONVERSATION_UUID";
	public static final String EXTRA_FAX_CONTACT = "EXTRA_FAX_CONTACT";
	public static final String EXTRA_FAX_SUBJECT = "EXTRA_FAX_SUBJECT";

	public static final String EXTRA_MEDIA_ID = "EXTRA_MEDIA_ID";
	public static final String EXTRA_DECRYPTED_PATH = "EXTRA_DECRYPTED_PATH";
	public static final String EXTRA_MEDIA_DISPLAY_NAME = "EXTRA_MEDIA_DISPLAY_NAME";

	public static final String EXTRA_SHARE_TYPE = "EXTRA_SHARE_TYPE";
	public static final String EXTRA_BACK_TO_MEDIA = "EXTRA_BACK_TO_MEDIA";

	/**
	 * Filter for the list and its title; stays null when the intent's share type text matches none
	 * of the three known values.
	 */
	private MediaFileUpload.ShareType mShareType;

	private RecyclerView mListView;
	private MediaFileUploadAdapter mListAdapter;

	/**
	 * A value above zero means a specific media file was handed in for upload; 0 is the default
	 * when the extra is absent.
	 */
	private long mMediaId;
	private String mMediaDecryptedPath;
	private String mConversationUuid;
	private String mMediaFileDisplayName;
	private UploadToEmrActivity.JavaEmrSource mEmrSource;
	private UploadToEmrActivity.JavaPatient mPatient;

	private String mFaxSubject;
	private JavaFaxContact mFaxContact;

	/**
	 * Created lazily and reused for every qliqStor or fax upload started by this instance;
	 * cancelled in onDestroy.
	 */
	private MyUploadToQliqStorResultCallback mUploadToQliqStorCallback;
	private MyUploadToEmrResultCallback mUploadToEmrCallback;

	/**
	 * Non-null only while subscribed to MediaFileUploadNotifier, so onCreate subscribes once and
	 * onDestroy unsubscribes once.
	 */
	private MyMediaFileUploadSubscriber myUploadListener;

	MediaUploadsViewModel mViewModel;

	/**
	 * Create Intent to be started to show this activity.
	 * This intent is to show list of the files with filtering specified via intent extras.
	 * @param context Context to build Intent
	 * @param shareType Share type filter
	 * @return Intent
	 */
	public static Intent createIntent(Context context, MediaFileUpload.ShareType shareType) {
		// Opens the list only: no media id is put, so onCreate starts no upload.
		Intent intent = new Intent(context, UploadsMediaActivity.class);
		intent.putExtra(EXTRA_SHARE_TYPE, shareType.toString());
		return intent;
	}

	/**
	 * Create Intent to be started to show this activity intending to upload fax.
	 * @param context Context to build Intent
	 * @param mediaId Media ID
	 * @param decryptedPath Decrypted path
	 * @param faxContact Fax contact JavaFaxContact
	 * @param faxSubject Fax subject string
	 * @return Intent
	 */
	public static Intent createFaxIntent(
			Context context, long mediaId, String decryptedPath, JavaFaxContact faxContact, String faxSubject
	) {
		Intent intent = new Intent(context, UploadsMediaActivity.class);
		// Media id and path are added together and only for a positive id, so onCreate's mMediaId
		// > 0 check also guarantees a path extra was offered.
		if (mediaId > 0) {
			intent.putExtra(EXTRA_MEDIA_ID, mediaId);
			intent.putExtra(EXTRA_DECRYPTED_PATH, decryptedPath);
		}
		if (!TextUtils.isEmpty(faxSubject)) {
			intent.putExtra(EXTRA_FAX_SUBJECT, faxSubject);
		}
		intent.putExtra(EXTRA_SHARE_TYPE, MediaFileUpload.ShareType.Fax.toString());
		intent.putExtra(EXTRA_FAX_CONTACT, faxContact);
		// Only fax intents set this flag, so only fax screens return to the main media tab on
		// back.
		intent.putExtra(EXTRA_BACK_TO_MEDIA, true);
		return intent;
	}

	/**
	 * Create Intent to be started to show this activity intending to upload to qliqStor.
	 * @param context Context to build Intent
	 * @param mediaId Media database id
	 * @param decryptedPath Decrypted path of the file that should be uploaded
	 * @param displayName Display name with extension
	 * @return	Intent
	 */
	public static Intent createQliqStorIntent(Context context, long mediaId, String decryptedPath, String displayName) {
		Intent intent = new Intent(context, UploadsMediaActivity.class);
		if (mediaId > 0) {
			intent.putExtra(EXTRA_MEDIA_ID, mediaId);
			intent.putExtra(EXTRA_DECRYPTED_PATH, decryptedPath);
		}
		if (displayName != null) {
			intent.putExtra(EXTRA_MEDIA_DISPLAY_NAME, displayName);
		}
		// No conversation UUID is put here, so uploadFileToQliqStor uses the default qliqStor
		// instead of a conversation's one.
		intent.putExtra(EXTRA_SHARE_TYPE, MediaFileUpload.ShareType.QliqStor.toString());
		return intent;
	}


	/**
	 * Create Intent to be started to show this activity intending to upload to EMR.
	 * @param context 		Context to build Intent
	 * @param source 		EMR source to upload to
	 * @param patient 		Patient who is target of this upload
	 * @param uuid 			Conversation UUID
	 * @param mediaId 		Media database id
	 * @param decryptedPath Decrypted path of the file that should be uploaded
	 * @param displayName   Name to display if this is a file upload (null if conversation)
	 * @return 				Intent
	 */
	public static Intent createEmrIntent(Context context, UploadToEmrActivity.JavaEmrSource source, UploadToEmrActivity.JavaPatient patient,
										 String uuid, long mediaId, String decryptedPath, String displayName
	) {
		Intent intent = new Intent(context, UploadsMediaActivity.class);
		intent.putExtra(EXTRA_EMR_SOURCE, source);
		intent.putExtra(EXTRA_EMR_PATIENT, patient);
		if (uuid != null) {
			intent.putExtra(EXTRA_CONVERSATION_UUID, uuid);
		}
		if (mediaId > 0) {
			intent.putExtra(EXTRA_MEDIA_ID, mediaId);
			intent.putExtra(EXTRA_DECRYPTED_PATH, decryptedPath);
		}
		// Put even when null; a null or empty name later sends onCreate to the conversation upload
		// instead of the file upload.
		intent.putExtra(EXTRA_MEDIA_DISPLAY_NAME, displayName);

		intent.putExtra(EXTRA_SHARE_TYPE, MediaFileUpload.ShareType.Emr.toString());
		return intent;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before layout, receivers or uploads are set up if the base class has already
		// decided to finish.
		if (isFinishing()) {
			return;
		}
		setContentView(R.layout.upload_to_qliq_stor);
		setToolbar();
		mProgressDialog = new ProgressDialog(this);

		// Fields must be filled before setTitleText and initList, because both read mShareType.
		Intent intent = getIntent();
		if (intent != null) {
			handleIntent(intent);
		}

		setTitleText();
		initList();

		// Guarded so a second onCreate on the same instance cannot subscribe twice.
		if (myUploadListener == null) {
			myUploadListener = new MyMediaFileUploadSubscriber();
			MediaFileUploadNotifier notifier = MediaFileUploadNotifier.instance();
			if (notifier != null) {
				notifier.subscribe(myUploadListener);
			}
		}

		QliqApplication.registerLocalReceiver(mUploadListener, new IntentFilter(QLIQ_ACTION_UPLOAD_MEDIA));
		QliqApplication.registerLocalReceiver(mReUploadListener, new IntentFilter(QLIQ_ACTION_REUPLOAD_MEDIA));

		// Dispatch: a patient means EMR, split by display name into a file or a whole
		// conversation. Without a patient, a positive media id is faxed or sent to qliqStor by
		// share type. Otherwise no upload starts and only the list is shown.
		if (mPatient != null) {
			if (!TextUtils.isEmpty(mMediaFileDisplayName)) {
				uploadFileToEmrForPatient();
			} else {
				uploadConversationToEmr();
			}
		} else {
			if (mMediaId > 0) {
				if (mShareType == MediaFileUpload.ShareType.Fax) {
					uploadFax();
				} else {
					uploadFileToQliqStor();
				}
			}
		}
	}

	public void setTitleText() {
		// Zero is kept as a "no match" marker, so an unknown share type leaves the existing title
		// untouched.
		int resId = 0;
		if (mShareType == MediaFileUpload.ShareType.Emr) {
			resId = R.string.uploads_to_emr;
		} else if (mShareType == MediaFileUpload.ShareType.QliqStor) {
			resId = R.string.uploads_to_qliq_stor;
		} else if (mShareType == MediaFileUpload.ShareType.Fax) {
			resId = R.string.uploads_fax;
		}
		if (resId != 0) {
			setTitleText(getString(resId));
		}
	}

	private void initList() {
		mListView = findViewById(R.id.feed_list);
		// The adapter's item click opens AttachmentViewerActivity for that upload's database id
		// and passes the current share type along.
		mListView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
		mListView.setLayoutManager(llm);
		DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		mListView.addItemDecoration(decoration);

		final UploadsMediaActivity activity = this;
		mListAdapter = new MediaFileUploadAdapter(this, upload -> {
			Intent intent = new Intent(activity, AttachmentViewerActivity.class);
			intent.putExtra("TITLE", activity.getString(R.string.media_viewer));
			intent.putExtra("MEDIA_UPLOAD_ID", upload.databaseId);
			intent.putExtra(EXTRA_SHARE_TYPE, activity.mShareType.toString());
			activity.startActivity(intent);
		});
		mListView.setAdapter(mListAdapter);

		// The factory is only used when no MediaUploadsViewModel exists yet for this activity, so
		// a recreated activity keeps the existing one built with the earlier share type.
		mViewModel = ViewModelProviders.of(this, new ViewModelProvider.Factory() {
			@Override
			public <T extends ViewModel> T create(Class<T> modelClass) {
				return (T) new MediaUploadsViewModel(new MediaUploadsDataSourceFactory(mShareType));
			}
		}).get(MediaUploadsViewModel.class);

		// Both observers are tied to this activity's lifecycle: paged results go to the adapter
		// and loading state drives its footer.
		mViewModel.feedList.observe(this, g -> activity.mListAdapter.submitList(g));
		mViewModel.networkState.observe(this, state -> activity.mListAdapter.setNetworkState(state));
	}

	public void scrollToPos(final int pos) {
		Log.i(TAG, "scrollToPos: " + pos);
		final UploadsMediaActivity activity = this;
		// Posted so the scroll runs after any pending layout from a new list; stopScroll cancels
		// an ongoing fling that would otherwise override the jump.
		mListView.post(() -> {
			activity.mListView.stopScroll();
			activity.mListView.scrollToPosition(pos);
		});
	}

	private void handleIntent(Intent intent) {
		// Only exact matches of the enum's toString set mShareType; anything else leaves it
		// unchanged.
		final String shareTypeStr = intent.getStringExtra(EXTRA_SHARE_TYPE);
		if (MediaFileUpload.ShareType.Emr.toString().equals(shareTypeStr)) {
			mShareType = MediaFileUpload.ShareType.Emr;
		} else if (MediaFileUpload.ShareType.QliqStor.toString().equals(shareTypeStr)) {
			mShareType = MediaFileUpload.ShareType.QliqStor;
		} else if (MediaFileUpload.ShareType.Fax.toString().equals(shareTypeStr)) {
			mShareType = MediaFileUpload.ShareType.Fax;
		}
		// Missing extras become 0 or null, which the dispatch in onCreate treats as "nothing to
		// upload" for that path.
		mMediaId			 = intent.getLongExtra(EXTRA_MEDIA_ID, 0);
		mMediaDecryptedPath  = intent.getStringExtra(EXTRA_DECRYPTED_PATH);
		mConversationUuid	 = intent.getStringExtra(EXTRA_CONVERSATION_UUID);
		mMediaFileDisplayName = intent.getStringExtra(EXTRA_MEDIA_DISPLAY_NAME);
		mEmrSource			 = (UploadToEmrActivity.JavaEmrSource) intent.getSerializableExtra(EXTRA_EMR_SOURCE);
		mPatient			 = (UploadToEmrActivity.JavaPatient)intent.getSerializableExtra(EXTRA_EMR_PATIENT);
		mFaxSubject 		 = intent.getStringExtra(EXTRA_FAX_SUBJECT);
		mFaxContact 		 = (JavaFaxContact)intent.getSerializableExtra(EXTRA_FAX_CONTACT);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unsubscribing first stops list reloads that would reach a destroyed activity's
		// ViewModel.
		if (myUploadListener != null) {
			MediaFileUploadNotifier notifier = MediaFileUploadNotifier.instance();
			if (notifier != null) {
				notifier.unsubscribe(myUploadListener);
			}
			myUploadListener = null;
		}
		// cancel only sets a flag: uploads in flight still finish and call run, which then skips
		// the broadcast but still takes back ownership.
		if (mUploadToQliqStorCallback != null) {
			mUploadToQliqStorCallback.cancel();
		}
		if (mUploadToEmrCallback != null) {
			mUploadToEmrCallback.cancel();
		}
		QliqApplication.unregisterLocalReceiver(mUploadListener);
		QliqApplication.unregisterLocalReceiver(mReUploadListener);
	}


	@Override
	protected void setToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar_top);
		if (toolbar == null) {
			return;
		}
		setToolBar(toolbar);

		Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_ab_back);
		if (drawable != null) {
			drawable.setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
			toolbar.setNavigationIcon(drawable);
		}
		final UploadsMediaActivity activity = this;
		// Routed through onBackPressed so the navigation icon also honours EXTRA_BACK_TO_MEDIA.
		toolbar.setNavigationOnClickListener(view -> activity.onBackPressed());
	}


	/**
	 * Picks the qliqStor for a conversation: the first qliqStor found for the conversation's
	 * contact, or the default one if the conversation or its stors are missing. Set iteration
	 * order decides which one is "first" when there are several.
	 */
	private String getQliqStorForConversationUuid(String uuid) {
		String qliqId = null;
		Conversation conv = ConversationDAO.getConversationWithUuid(uuid);
		if (conv != null) {
			Set<QliqUser> stors = PushMessageToQliqStorHelper.qliqStorsForQliqId(conv.contactQliqId);
			if (stors != null && !stors.isEmpty()) {
				qliqId = stors.iterator().next().qliqId;
			}
		}

		if (TextUtils.isEmpty(qliqId)) {
			qliqId = getDefaultQliqStorForEmr();
		}
		return qliqId;
	}


	/**
	 * Throws with a user-facing message when no group has a qliqStor; every upload method catches
	 * it and shows that message.
	 */
	public String getDefaultQliqStorForEmr() {
		QliqUser user = QliqGroupDAO.getQliqStorOfAnyGroup();
		if (user == null) {
			throw new RuntimeException(getString(R.string.media_upload_no_qliq_stor));
		}
		return user.qliqId;
	}


	/**
	 * Receiver is invoked to re-upload media with specified id.
	 */
	private BroadcastReceiver mReUploadListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			try {
				String action = intent.getAction();
				if (QLIQ_ACTION_REUPLOAD_MEDIA.equals(action)) {
					// Read as an int; non-positive ids are ignored.
					int mediaId = intent.getIntExtra(EXTRA_MEDIA_ID, 0);
					if (mediaId > 0) {
						reUploadMedia(mediaId);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};


	/**
	 * Re-sends an existing upload record through the shared qliqStor callback, encrypting for the
	 * public key of the qliqStor stored on that record.
	 */
	private void reUploadMedia(int mediaId) {
		try {
			MediaFileUpload upload = MediaFileUploadDao.selectOneWithId(mediaId);
			// Only failed records are re-sent; an upload that is pending or done is left alone
			// without any message.
			if (!upload.isFailed()) {
				return;
			}
			String publicKey = SipContactDAO.getPublicKeyForQliqId(upload.getQliqStorQliqId());
			if (mUploadToQliqStorCallback == null) {
				mUploadToQliqStorCallback = new MyUploadToQliqStorResultCallback();
			}
			UploadToQliqStorTask task = mUploadToQliqStorCallback.getTaskAndPassOwnershipToCpp();
			task.reupload(upload, publicKey, mUploadToQliqStorCallback);
		} catch (Throwable e) {
			UIUtils.showMessage(this, null, e.getMessage());
		}
	}

	/**
	 * Fax uploads always go to the default qliqStor, with a fax target built from the contact and
	 * the optional subject.
	 */
	private void uploadFax() {
		try {
			if (mUploadToQliqStorCallback == null) {
				mUploadToQliqStorCallback = new MyUploadToQliqStorResultCallback();
			}

			UploadToQliqStorWebService.UploadParams params = new UploadToQliqStorWebService.UploadParams();
			params.setUploadUuid(UUID.randomUUID().toString());
			params.setQliqStorQliqId(getDefaultQliqStorForEmr());
			FaxTarget faxTarget = mFaxContact.toFaxTarget();
			faxTarget.setSubject(mFaxSubject);
			params.setFax(faxTarget);

			String decryptedPath = mMediaDecryptedPath;
			String publicKey = SipContactDAO.getPublicKeyForQliqId(params.getQliqStorQliqId());
			// Holds the file extension, taken from the decrypted path, not a file name.
			String fileName = MediaUtils.getExtenstion(mMediaDecryptedPath);
			// With no display name, one is made from the current time plus the extension, for
			// example "<formatted time>.pdf" for a .pdf path. It is stored back in the field, so a
			// later upload reuses it.
			if (TextUtils.isEmpty(mMediaFileDisplayName)) {
				@SuppressLint("SimpleDateFormat")
				SimpleDateFormat sdf = new SimpleDateFormat(MediaUtils.SIMPLE_DATE_FORMAT, Locale.US);
				mMediaFileDisplayName = sdf.format(new Date())+"."+fileName;
			}
			String displayName = mMediaFileDisplayName;

			UploadToQliqStorTask task = mUploadToQliqStorCallback.getTaskAndPassOwnershipToCpp();
			// No thumbnail is sent for faxes.
			String sendParams = null;
			task.uploadFile(params, decryptedPath, displayName, sendParams, publicKey, mUploadToQliqStorCallback);
		} catch (Throwable e) {
			UIUtils.showMessage(this, null, e.getMessage());
		}
	}

	private void uploadFileToQliqStor() {
		try {
			if (mUploadToQliqStorCallback == null) {
				mUploadToQliqStorCallback = new MyUploadToQliqStorResultCallback();
			}

			UploadToQliqStorWebService.UploadParams params = new UploadToQliqStorWebService.UploadParams();
			params.setUploadUuid(UUID.randomUUID().toString());
			// A conversation UUID selects that conversation's qliqStor; the qliqStor intent
			// builder never sets one, so that path uses the default.
			if (!TextUtils.isEmpty(mConversationUuid)) {
				params.setQliqStorQliqId(getQliqStorForConversationUuid(mConversationUuid));
			} else {
				params.setQliqStorQliqId(getDefaultQliqStorForEmr());
			}

			String decryptedPath = mMediaDecryptedPath;

			String publicKey = SipContactDAO.getPublicKeyForQliqId(params.getQliqStorQliqId());
			String fileExtension = MediaUtils.getExtenstion(mMediaDecryptedPath);
			// MimeTypeMap returns null for an unknown extension; the null is passed on to the
			// thumbnail helper.
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

			if (TextUtils.isEmpty(mMediaFileDisplayName)) {
				@SuppressLint("SimpleDateFormat")
				SimpleDateFormat sdf = new SimpleDateFormat(MediaUtils.SIMPLE_DATE_FORMAT, Locale.US);
				mMediaFileDisplayName = sdf.format(new Date())+"."+fileExtension;
			}
			String displayName = mMediaFileDisplayName;
			String sendParams = null;
			// Thumbnail text is built only for file names MediaUtils accepts; otherwise sendParams
			// stays null.
			if (MediaUtils.shouldSendThumbnailForFileName(displayName)) {
				sendParams = MediaUtils.getStringThumbnail(this, decryptedPath, mimeType, false);
			}

			UploadToQliqStorTask task = mUploadToQliqStorCallback.getTaskAndPassOwnershipToCpp();
			task.uploadFile(params, decryptedPath, displayName, sendParams, publicKey, mUploadToQliqStorCallback);

		} catch (Throwable e) {
			UIUtils.showMessage(this, null, e.getMessage());
		}
	}


	/**
	 * Static, so the native side holds no reference to the activity. Results reach the screen only
	 * through the local broadcast. One task is created per callback and reused for every upload
	 * made through it.
	 */
	private static class MyUploadToQliqStorResultCallback extends UploadToQliqStorWebService.ResultCallback {
		private boolean mIsCancelled = false;
		private UploadToQliqStorTask mUploadToQliqStorTask;

		MyUploadToQliqStorResultCallback() {
			mUploadToQliqStorTask = new UploadToQliqStorTask();
		}

		/**
		 * Releasing SWIG ownership stops the Java proxy from deleting the native callback while
		 * the native task still holds it; run takes ownership back after the result.
		 */
		UploadToQliqStorTask getTaskAndPassOwnershipToCpp() {
			swigReleaseOwnership();
			return mUploadToQliqStorTask;
		}

		public void cancel() {
			mIsCancelled = true;
		}

		private void takeOwnershipFromCpp() {
			swigTakeOwnership();
		}

		/**
		 * Called from the native side, possibly off the main thread; the local broadcast hands the
		 * result to the receiver.
		 */
		@Override
		public void run(QliqWebError error) {
			// A successful upload also produces a message, the "uploaded" string, so the receiver
			// always has text to show.
			String errStr = (error.isError() ? error.toString() : QliqApplication.getApp().getString(R.string.emr_uploaded));
			if (!mIsCancelled) {
				Intent intent = new Intent(QLIQ_ACTION_UPLOAD_MEDIA);
				intent.putExtra(UploadsMediaActivity.EXTRA_MEDIA_ERROR, errStr);
				QliqApplication.sendLocalBroadcast(intent);
			}
			// Done even when cancelled, so each ownership release in getTaskAndPassOwnershipToCpp
			// is matched once the result arrives.
			takeOwnershipFromCpp();
		}
	}


	/**
	 * Handles results from both callback types: hides any progress dialog, shows the error or
	 * success text, and jumps to the list's first row.
	 */
	private BroadcastReceiver mUploadListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			UIUtils.hideProgress(mProgressDialog);

			String errStr = intent.getStringExtra(UploadsMediaActivity.EXTRA_MEDIA_ERROR);
			UIUtils.showMessage(UploadsMediaActivity.this, null, errStr);
			scrollToPos(0);
		}
	};


	private void uploadConversationToEmr() {
		try {
		// The Handler is created on the thread running onCreate, so results are posted back to the
		// main thread.
		if (mUploadToEmrCallback == null) {
			mUploadToEmrCallback = new MyUploadToEmrResultCallback(new Handler());
		}

		// May throw if the patient has neither UUID nor HL7 id, or if no qliqStor can be found;
		// the catch below shows the message.
		UploadToQliqStorWebService.UploadParams params = uploadParamsForPatient();

		// Only the conversation UUID is set; the native task gathers the messages itself.
		ExportConversation.ConversationMessageList conversation = new ExportConversation.ConversationMessageList();
		conversation.setConversationUuid(mConversationUuid);

		String publicKey = SipContactDAO.getPublicKeyForQliqId(params.getQliqStorQliqId());

		UploadToQliqStorTask task = mUploadToEmrCallback.getTaskAndPassOwnershipToCpp();
		task.uploadConversation(params, conversation, publicKey, mUploadToEmrCallback);
		} catch (Throwable e) {
			UIUtils.showMessage(this, null, e.getMessage());
		}
	}

	private void uploadFileToEmrForPatient() {
		try {
		if (mUploadToEmrCallback == null) {
			mUploadToEmrCallback = new MyUploadToEmrResultCallback(new Handler());
		}

		UploadToQliqStorWebService.UploadParams params = uploadParamsForPatient();

		String decryptedPath = mMediaDecryptedPath;
		// An empty display name is used when no media id was given.
		String displayName = ((mMediaId > 0) ? mMediaFileDisplayName : "");

		// The EMR source's own key is preferred; the qliqStor contact's key is the fallback when
		// the source has none.
		String publicKey = mEmrSource.publicKey;
		if (TextUtils.isEmpty(publicKey)) {
			publicKey = SipContactDAO.getPublicKeyForQliqId(params.getQliqStorQliqId());
		}

		String fileExtension = MediaUtils.getExtenstion(mMediaDecryptedPath);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

		String sendParams = null;
		if (MediaUtils.shouldSendThumbnailForFileName(displayName)) {
			sendParams = MediaUtils.getStringThumbnail(this, mMediaDecryptedPath, mimeType, false);
		}

		UploadToQliqStorTask task = mUploadToEmrCallback.getTaskAndPassOwnershipToCpp();
		task.uploadFile(params, decryptedPath, displayName, sendParams, publicKey, mUploadToEmrCallback);
		} catch (Throwable e) {
			UIUtils.showMessage(this, null, e.getMessage());
		}
	}


	/**
	 * Builds EMR upload parameters for mPatient and requires mPatient and mEmrSource to be
	 * non-null. The qliqStor is chosen in order: the EMR source's qliqId with its device UUID,
	 * then the conversation's qliqStor, then the default one.
	 */
	private UploadToQliqStorWebService.UploadParams uploadParamsForPatient() {
		UploadToQliqStorWebService.UploadParams params = new UploadToQliqStorWebService.UploadParams();
		params.setUploadUuid(UUID.randomUUID().toString());

		EmrTarget target = new EmrTarget();
		target.setType("patient");
		// At least one identifier is required; either or both are sent when present.
		if (TextUtils.isEmpty(mPatient.uuid) && TextUtils.isEmpty(mPatient.hl7Id)) {
			throw new RuntimeException("Both patient uuid and hl7id are empty");
		}
		if (!TextUtils.isEmpty(mPatient.uuid)) {
			target.setUuid(mPatient.uuid);
		}
		if (!TextUtils.isEmpty(mPatient.hl7Id)) {
			target.setHl7Id(mPatient.hl7Id);
		}
		if (!TextUtils.isEmpty(mPatient.displayName)) {
			target.setName(mPatient.displayName);
		}
		params.setEmr(target);

		if (!TextUtils.isEmpty(mEmrSource.qliqId)) {
			params.setQliqStorQliqId(mEmrSource.qliqId);
			params.setQliqStorDeviceUuid(mEmrSource.deviceUuid);
		} else if (!TextUtils.isEmpty(mConversationUuid)) {
			params.setQliqStorQliqId(getQliqStorForConversationUuid(mConversationUuid));
		} else {
			params.setQliqStorQliqId(getDefaultQliqStorForEmr());
		}
		return params;
	}


	/**
	 * Inner class, unlike the qliqStor callback, because it uses the activity's progress dialog
	 * and resources. Results are posted through mHandler to the main thread before being
	 * broadcast.
	 */
	private class MyUploadToEmrResultCallback extends UploadToQliqStorWebService.ResultCallback {
		private boolean mIsCancelled = false;
		private Handler mHandler;
		private UploadToQliqStorTask mUploadToEmrTask;
		private UploadToEmrWebService mUploadToEmrService;

		MyUploadToEmrResultCallback(Handler handler) {
			mHandler = handler;
		}


		@Override
		public void run(final QliqWebError error) {
			// When cancelled, ownership is taken back at once; otherwise the posted runOnUiThread
			// does it, so it happens exactly once per result.
			if (!mIsCancelled) {
				mHandler.post(() -> runOnUiThread(error));
			} else {
				takeOwnershipFromCpp();
			}
		}

		private void runOnUiThread(QliqWebError error) {
			// Checked again because cancel may happen between posting and running.
			if (!mIsCancelled) {
				UIUtils.hideProgress(mProgressDialog);
				String errStr = (error.isError() ? error.toString() : getString(R.string.emr_uploaded));
				Intent intent = new Intent(QLIQ_ACTION_UPLOAD_MEDIA);
				intent.putExtra(UploadsMediaActivity.EXTRA_MEDIA_ERROR, errStr);
				QliqApplication.sendLocalBroadcast(intent);
			}
			takeOwnershipFromCpp();
		}


		/**
		 * The task is created lazily and reused, and ownership is released on each call, so every
		 * call must be matched by a later run.
		 */
		UploadToQliqStorTask getTaskAndPassOwnershipToCpp() {
			swigReleaseOwnership();
			if (mUploadToEmrTask == null) {
				mUploadToEmrTask = new UploadToQliqStorTask();
			}
			return mUploadToEmrTask;
		}

		/**
		 * Same ownership rule as for the task, for the EMR web service object.
		 */
		UploadToEmrWebService getServiceAndPassOwnershipToCpp() {
			swigReleaseOwnership();
			if (mUploadToEmrService == null) {
				mUploadToEmrService = new UploadToEmrWebService();
			}
			return mUploadToEmrService;
		}



		public void cancel() {
			mIsCancelled = true;
		}

		private void takeOwnershipFromCpp() {
			swigTakeOwnership();
		}

	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set only by createFaxIntent; the static flag tells MainActivity to open its media tab
		// when it is started.
		if (getIntent().getBooleanExtra(EXTRA_BACK_TO_MEDIA, false)) {
			MainActivity.sSelectMediaTab = true;
			startActivity(new Intent(this, MainActivity.class));
		}
	}


	private class MyMediaFileUploadSubscriber extends MediaFileUploadSubscriber {
		@Override
		public void onMediaFileUploadEvent(Event event, int uploadId) {
			Log.i(TAG, "Upload event: " + event + ", id: " + uploadId);
			// Reload the list on the main thread
			new Handler(Looper.getMainLooper()).post(() -> {
				// Invalidating the current data source makes the paged list load again from
				// scratch; before the first source exists the value is null and nothing happens.
				MediaUploadsDataSource dataSource = MyMediaFileUploadSubscriber.this.getActivity().mViewModel.dataSource.getValue();
				if (dataSource != null) {
					dataSource.invalidate();
				}
			});
		}

		private UploadsMediaActivity getActivity() {
			return UploadsMediaActivity.this;
		}
	}

}
