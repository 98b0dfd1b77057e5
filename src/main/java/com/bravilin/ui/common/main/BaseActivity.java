/*
 * Gives the app's screens a shared activity base that reacts to app-wide broadcasts, manages title
 * and toolbar views, and starts photo, video and document capture. Logout, device-status and SIP
 * registration receivers live from onCreate to onDestroy, while presence and network-activity
 * receivers live only from onResume to onPause. Media flows from a permission request through a
 * capture or pick intent, whose result a subclass receives under the request codes declared here.
 * For images, chooseMediaFileQuality and createMediaFile lead to createAndOpenMediaFile, which
 * stores a MediaFile and opens the viewer. onPause and the SIP receiver share mAlertDialog and
 * mSipAlertDialog, and the receiver shows a new SIP alert only while mSipAlertDialog is null.
 */
package com.bravilin.ui.common.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.github.florent37.runtimepermission.RuntimePermission;
import com.github.florent37.runtimepermission.callbacks.AcceptedCallback;
import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.common.SecuritySettings;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.MediaFilesDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.sip.SipService;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.qliqconnect.AttachmentViewerActivity;
import com.bravilin.ui.qliqconnect.SettingsActivity;
import com.bravilin.ui.qliqconnect.fragments.ContactGroupsListFragment;
import com.bravilin.utils.AppInfo;
import com.bravilin.utils.BaseActivityUtils;
import com.bravilin.utils.FileProviderUtils;
import com.bravilin.utils.FileUtils;
import com.bravilin.utils.Helper;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.NetworkActiviyIndicator;
import com.bravilin.utils.NetworkUtils;
import com.bravilin.utils.UIUtils;
import com.bravilin.widget.QliqEditActionModeCallback;

import id.zelory.compressor.Compressor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Calendar;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity implements DialogInterface.OnCancelListener {

	public static final String TAG = BaseActivity.class.getSimpleName();
	
	/**
	 * Request codes for startActivityForResult; they only need to differ from other request codes,
	 * so sharing a number with a loader id below, such as 4 or 7, does not clash.
	 */
	public static final int PICK_FILE_REQUEST_CODE    = 100;
	public static final int CAPTURE_VIDEO_REQUEST_CODE = 101;
	public static final int CAPTURE_AUDIO_REQUEST_CODE = 102;

	public static final int REQ_CODE_PICK_IMAGE = 103;
	public static final int REQ_CODE_BATTERY_INTENT = 104;
	public static final int REQ_CODE_SELECT_CONTACT = 105;
	
	/**
	 * Shared by takePhoto and doPickPhotoFromGallery, so a camera shot and a gallery pick come
	 * back under the same code.
	 */
	public static final int CAPTURE_IMAGE_REQUEST_CODE = 2;
	public static final int SET_PASSWORD_REQUEST_CODE = 4;

	public static final int QLIQ_SIGN_REQUEST_CODE = 1009;
	public static final int REQUEST_SELECT_DOCUMENT = 1012;
	public static final int UPLOAD_FILE = 1011;
	
	public static final int PICK_QLIQ_MEDIA_REQUEST_CODE = 1008;
	public static final int PICK_ME_AND_OTHERS_REQUEST_CODE = 1007;
	public static final int PICK_OTHERS_REQUEST_CODE = 1006;
	public static final int PICK_ME_ONLY_REQUEST_CODE = 1005;
	public static final int SET_PIN_ACTION = 1000;
	public static final int DELETE_FILE_CODE = 1010;
	public static final int QUICK_MESSAGE_ACTION = 1;
	/**
	 * QUICK_MESSAGE_LOADER_ID is a loader id, not a request code, so its value 1 can equal
	 * QUICK_MESSAGE_ACTION.
	 */
	public static final int QUICK_MESSAGE_LOADER_ID = 1;
	protected Uri mPhotoUri;
	/**
	 * takePhoto sets mDateTaken to the launch time in milliseconds, mDeleteUri to true and
	 * photoFileUriHolder to a file Uri of the target file, for the result handler to read.
	 */
	protected long mDateTaken;
	protected boolean mDeleteUri;
	protected Uri photoFileUriHolder;
	protected QliqEditActionModeCallback actionModeCallback;

	/**
	 * Loader ids; each value in this group differs from the others.
	 */
	public static final int CONTACT_GROUP_LIST_LOADER_ID = 4;
	public static final int CHOOSE_CONTACTS_LIST_LOADER_ID = 12;
	public static final int CONTACT_FILTER_LIST_LOADER_ID = 6;
	public static final int CONTACT_LIST_LOADER_ID = 7;
	public static final int FAVORITE_LIST_LOADER_ID = 8;
	public static final int CONTACT_SELECTED_LIST_LOADER_ID = 9;
	public static final int INVITATIONS_LIST_LOADER_ID = 10;
	public static final int PARTICIPANTS_SELECTED_LIST_LOADER_ID = 11;

	protected ProgressDialog mProgressDialog;
	protected AlertDialog mAlertDialog;
	protected AlertDialog mSipAlertDialog;
	/**
	 * Stays null until setToolBar or setToolbar assigns it; enterActionMode and exitActionMode
	 * skip their work while it is null.
	 */
	protected Toolbar mToolbar = null;
	public static final int SELECT_CONTACTS_CODE_ADD_PARTICIPANTS = 6;
	public static final int SELECT_CONTACTS_CODE_EDIT = 7;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG,"onCreate from " + getClass().getSimpleName());

		// When saved security settings block screenshots, the window is marked FLAG_SECURE, which
		// keeps its content out of screenshots and the recent-apps preview.
		if (SecuritySettings.getSaved(this).blockScreenshots && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		// These three receivers stay registered until onDestroy, so logout, lock or wipe, and SIP
		// status broadcasts reach the activity even while it is paused or stopped.
		QliqApplication.registerLocalReceiver(mDeviceStatusReceiver, new IntentFilter("com.bravilin.services.web.DEVICE_STATUS_CHANGED"));
		QliqApplication.registerLocalReceiver(mSipRegistrationStatusReceiver, new IntentFilter("com.bravilin.sip.service.REGISTRATION_CHANGED"));
		QliqApplication.registerLocalReceiver(mLogOutReceiver, new IntentFilter("com.bravilin.ACTION_LOGOUT"));
		
		// Configures the support action bar if the theme provides one; see setActionBar.
		setActionBar();
	}


	/**
	 * Finishes the activity on a logout broadcast, and overridePendingTransition(0, 0) suppresses
	 * the closing animation; errors are printed, not thrown.
	 */
	protected BroadcastReceiver mLogOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				BaseActivity.this.finish();
				BaseActivity.this.overridePendingTransition(0, 0);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	};

	protected final BroadcastReceiver mDeviceStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// force_lock is checked first, so when both extras are true only the lock path
				// runs; force_wipe alone just finishes this activity. Missing extras default to
				// false and do nothing.
				boolean lockDevice = intent.getBooleanExtra("force_wipe", false);
				boolean lockScreen = intent.getBooleanExtra("force_lock", false);
				if (lockScreen) {
					showLockScreen();
				} else if (lockDevice) {
					finish();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	};

	@SuppressLint("CommitPrefEdits")
	protected void showLockScreen() {
		// commit writes synchronously, so the lock_device_splash_screen flag is stored before
		// logOut starts.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("lock_device_splash_screen", true);
		ed.commit();
		logOut();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
		// The network-activity receiver is unregistered while paused, so changes in that time are
		// missed; reading the indicator's current state here brings the progress view up to date
		// before listening again.
		updateNetworkState(NetworkActiviyIndicator.getInstance().isActive());
		QliqApplication.registerLocalReceiver(mPresenceChangeReceiver, new IntentFilter("com.bravilin.ACTION_PRESENCE_CHANGED"));
        QliqApplication.registerLocalReceiver(mNetworkActivityChangeReceiver, new IntentFilter("com.bravilin.utils.NetworkActiviyIndicator.ACTION_NETWORK_ACTIVITY_CHANGED"));
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the receivers from onCreate are removed here, because the presence and
		// network-activity receivers were already removed in onPause; mUpdateDialog is dismissed
		// if still showing.
		QliqApplication.unregisterLocalReceiver(mLogOutReceiver);
		QliqApplication.unregisterLocalReceiver(mDeviceStatusReceiver);
		QliqApplication.unregisterLocalReceiver(mSipRegistrationStatusReceiver);

		try {
			if(mUpdateDialog != null && mUpdateDialog.isShowing()) {
				mUpdateDialog.dismiss();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
    protected void onPause() {
        super.onPause();

		// mAlertDialog is dismissed but keeps its reference; when it is the SIP alert,
		// mSipAlertDialog is cleared so the next 5xx status can raise a new alert. Exceptions from
		// dismiss are printed, not propagated.
		try {
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
				if (mAlertDialog == mSipAlertDialog) {
					mSipAlertDialog = null;
				}
			}
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		QliqApplication.unregisterLocalReceiver(mPresenceChangeReceiver);
		QliqApplication.unregisterLocalReceiver(mNetworkActivityChangeReceiver);
    }

	/**
	 * Takes a View so it fits a click-handler signature; it simply finishes, unlike the
	 * no-argument onBackPressed.
	 */
	public void onBackPressed(View v) {
        finish();
    }

	/**
	 * The title helpers look views up by id on each call and do nothing when the current layout
	 * lacks them; setting text also makes the view visible.
	 */
	public void setTitleText(String text) {
		TextView title = findViewById(R.id.title);
		if (null!=title) {
			title.setText(text);
			title.setVisibility(View.VISIBLE);
		}
	}

	public void setTitleCentered(){
		TextView title = findViewById(R.id.title);
		if (title != null) {
			title.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}
	
	public void setRightTitleText(String text) {
		TextView titleRight = findViewById(R.id.right_title);
		if (null!=titleRight) {
			titleRight.setText(text);
			titleRight.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideTitle() {
		TextView title = findViewById(R.id.title);
		if (null!=title) {
			title.setVisibility(View.GONE);
		}
	}
	
	public void hideRightTitle() {
		TextView rightTitle = findViewById(R.id.right_title);
		if (null!=rightTitle) {
			rightTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing here; a subclass can override it to react to the add button.
	 */
	public void onAddPressed(View v) {

	}

	public void setAddButtonVisible(boolean visible) {
		UIUtils.setViewVisibility(findViewById(R.id.add_button), visible ? View.VISIBLE : View.GONE);
	}

	public void setEditButtonVisible(boolean visible){
		View editButton = findViewById(R.id.edit_button);
		if(null!=editButton){
			editButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Unlike setEditButtonVisible, this uses R.id.edit_button without a null check, so the layout
	 * must contain that button.
	 */
	public void setEditButtonText(String text){
		Button editButton = findViewById(R.id.edit_button);
		editButton.setText(text);
	}

	public void onEditModePressed(View v){

	}

	public void setLogoButtonAndStatusVisible(boolean visible) {
		BaseActivityUtils.setLogoButtonAndStatusVisible(this, visible);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}
	
	
	protected Dialog createPhotoSourceDialog() {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{getString(R.string.pick_photo), getString(R.string.take_photo)});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.chat_msg_attach_header);

		// Positions follow the adapter array: 0 picks a photo, 1 takes one; -1 means no item
		// starts checked. The dialog is dismissed before the action starts.
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
					case 0:
						doPickPhotoFromGallery();
						break;
					case 1:// take photo
						doTakePhoto();
						break;
					default:
						break;
				}
			}
		});


		// The instance showDialog creates and shows the dialog and returns it.
		return showDialog(builder);
	}



	public void askCameraPermission(AcceptedCallback callback) {
		// The callback runs only after both CAMERA and WRITE_EXTERNAL_STORAGE are granted. A plain
		// denial offers to ask again; a permanent denial offers to open the app's system settings,
		// and "not now" just closes the dialog.
		RuntimePermission.askPermission(BaseActivity.this)
				.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.onAccepted(callback)
				.onDenied(result -> {
					new AlertDialog.Builder(BaseActivity.this).setMessage(R.string.permissions_camera).setPositiveButton(R.string.alert_dialog_yes,
							(d, which) -> result.askAgain()).setNegativeButton(R.string.alert_dialog_no, (d, which) -> d.dismiss()).show();
				})
				.onForeverDenied(result -> {
					//the list of forever denied permissions, user has check the don't ask anymore for all of this permissions
					new AlertDialog.Builder(BaseActivity.this).setMessage(getString(R.string.permissions_camera) + " " + getString(R.string.rationale_camera)).setPositiveButton(R.string.setting,
							(d, which) -> result.goToSettings()).setNegativeButton(R.string.not_now, null).show();
				})
				.ask();
	}

	/**
	 * Static so any FragmentActivity can use it; it follows the same flow as askCameraPermission
	 * but for storage only.
	 */
	public static void askStoragePermission(FragmentActivity activity, AcceptedCallback callback) {
		RuntimePermission.askPermission(activity)
				.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.onAccepted(callback)
				.onDenied(result -> {
					new AlertDialog.Builder(activity).setMessage(R.string.permissions_files).setPositiveButton(R.string.alert_dialog_yes,
							(d, which) -> result.askAgain()).setNegativeButton(R.string.alert_dialog_no, (d, which) -> d.dismiss()).show();
				})
				.onForeverDenied(result -> {
					new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.permissions_files) + " " + activity.getString(R.string.rationale_files)).setPositiveButton(R.string.setting,
							(d, which) -> result.goToSettings()).setNegativeButton(R.string.not_now, null).show();
				})
				.ask();
	}


	public void doRecordVideo() {
		// Asks for camera, microphone and storage together and calls recordVideo only when all
		// three are accepted.
		RuntimePermission.askPermission(BaseActivity.this)
				.request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.onAccepted(result -> {
					recordVideo();
				})
				.onDenied(result -> {
					new AlertDialog.Builder(BaseActivity.this).setMessage(R.string.permissions_camera_microphone).setPositiveButton(R.string.alert_dialog_yes,
							(d, which) -> result.askAgain()).setNegativeButton(R.string.alert_dialog_no, (d, which) -> d.dismiss()).show();
				})
				.onForeverDenied(result -> {
					//the list of forever denied permissions, user has check the don't ask anymore for all of this permissions
					new AlertDialog.Builder(BaseActivity.this).setMessage(getString(R.string.permissions_camera_microphone) + " " + getString(R.string.rationale_camera_mic)).setPositiveButton(R.string.setting,
							(d, which) -> result.goToSettings()).setNegativeButton(R.string.not_now, null).show();
				})
				.ask();

	}

	protected void recordVideo(){
		try {
			// Launches the in-app VideoCamera activity, whose result arrives under
			// CAPTURE_VIDEO_REQUEST_CODE. The overriding startActivityForResult rethrows this
			// exception for non-geo intents, so the catch here still sees it.
			startActivityForResult(new Intent(this, com.bravilin.android.camera.VideoCamera.class), CAPTURE_VIDEO_REQUEST_CODE);
		} catch (android.content.ActivityNotFoundException anfe) {
			Log.e(TAG, "doRecordVideo", anfe);
			Toast.makeText(this, R.string.application_not_available, Toast.LENGTH_LONG).show();
		}
	}

	protected void doTakePhoto() {
		// Permission comes first; takePhoto runs only from the accepted callback.
		askCameraPermission(result -> takePhoto());
	}

	protected void takePhoto() {
		// Write access is required because the camera writes the photo to a file; a read-only
		// mount counts as no storage here.
		if (!hasStorage(true)) {
			Toast.makeText(this, R.string.no_storage, Toast.LENGTH_LONG).show();
			return;
		}

		Intent cameraIntent = new  Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// If no camera app resolves the intent, nothing happens and no message is shown.
		if (cameraIntent.resolveActivity(this.getPackageManager()) != null) {
			File photoFile = MediaUtils.getNewPhotoFile();

			// photoFileUriHolder keeps a file Uri for the result handler, while the camera
			// receives a FileProvider content Uri with write permission granted, because the
			// camera app writes through that Uri.
			mDeleteUri = true;
			photoFileUriHolder = Uri.fromFile(photoFile);
			Uri uri = FileProviderUtils.getUriForFile(this, photoFile);
			mDateTaken = System.currentTimeMillis();
			FileProviderUtils.grantWritePermission(this, cameraIntent, uri);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
			startActivityForResult(cameraIntent, CAPTURE_IMAGE_REQUEST_CODE);
		}

	}
	
	protected void doPickPhotoFromGallery() {
		// When saved security settings set blockCameraRoll, picking stops here and a message is
		// shown instead.
		try {

			//disable camera roll
			if (SecuritySettings.getSaved(this).blockCameraRoll) {
				UIUtils.showMessage(this, null, getString(R.string.qliq_camera_roll_disabled));
				return;
			}

			// There is no resolveActivity check, so a missing gallery app surfaces as
			// ActivityNotFoundException, handled below.
			final Intent photoPickIntent = getPhotoPickIntent();
			startActivityForResult(photoPickIntent, CAPTURE_IMAGE_REQUEST_CODE);
		} catch (android.content.ActivityNotFoundException anfe) {
	        Log.e("IconMake", "doPickPhotoFromGallery", anfe);
            Toast.makeText(this, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
        }
    }

	protected void doPickDocFromGallery() {
		try {

			//disable camera roll
			if (SecuritySettings.getSaved(this).blockCameraRoll) {
				UIUtils.showMessage(this, null, getString(R.string.qliq_camera_roll_disabled));
				return;
			}

			final Intent photoPickIntent = getDocumentIntent();
			// Unlike the photo picker, this checks resolveActivity first, so with no handler it
			// returns silently without reaching the catch.
			if (photoPickIntent.resolveActivity(this.getPackageManager()) != null) {
				startActivityForResult(photoPickIntent, REQUEST_SELECT_DOCUMENT);
			}

		} catch (android.content.ActivityNotFoundException anfe) {
			Log.e("IconMake", "doPickDocFromGallery", anfe);
			Toast.makeText(this, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
		}
	}

	protected void chooseMediaFileQuality(Uri uri) {
		Log.i(TAG, "chooseMediaFileQuality for file=" + uri);
		// The Uri is resolved to a filesystem path once; both the quality choice and the cancel
		// path use it.
		final String outputFilePath = Helper.uriToPath(this, uri);
		final int[] arrQuality = getResources().getIntArray(R.array.image_quality);

		final CharSequence[] seqQualityTitles = getResources().getTextArray(R.array.image_quality_titles);


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alert_dialog_image_quality_title);
		// which indexes both image_quality and image_quality_titles, so the two arrays must match
		// in length and order; picking the second title passes arrQuality[1] to createMediaFile.
		builder.setItems(seqQualityTitles, (dialog, which) -> createMediaFile(outputFilePath, arrQuality[which]));

		// Runs when the dialog is cancelled, for example with the back key, and deletes the file
		// at outputFilePath; the negative button only dismisses and leaves the file.
		builder.setOnCancelListener(dialog -> {
			File deletedFile = new File(outputFilePath);
			FileUtils.deleteFile(deletedFile); //deleting file that was created from temp file
		});

		builder.setNegativeButton(R.string.cancel, null);


		Log.i(TAG, "chooseMediaFileQuality show dialog");
		builder.create().show();
	}


	@SuppressLint("CheckResult")
	protected void createMediaFile(String outputFilePath, int quality) {
		Log.i(TAG, "createMediaFile for file=" + outputFilePath + " quality=" + quality);
		// Quality 100 means no compression: the original path is opened as is and the file is
		// kept. Any other value, for example 70, goes through Compressor.
		if (quality == 100) {
			createAndOpenMediaFile(outputFilePath, "image/png");
			return;
		}

		// Compression runs on the io scheduler and the result is handled on the main thread, where
		// the viewer is started and messages are shown. The compressed copy goes into the image
		// media directory, and the source file is deleted only after that copy has been opened. On
		// error the source file stays and the throwable's message is shown.
		new Compressor(this)
				.setQuality(quality)
				.setDestinationDirectoryPath(MediaUtils.getImageMediaDir(this))
				.compressToFileAsFlowable(new File(outputFilePath))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(file -> {
					Log.i(TAG, "createMediaFile2 for file=" + file.getAbsolutePath());
					createAndOpenMediaFile(file.getAbsolutePath(), "image/png");
					File deletedFile = new File(outputFilePath);
					FileUtils.deleteFile(deletedFile); //deleting file that was created from temp file
				}, throwable -> {
					throwable.printStackTrace();
					UIUtils.showMessage(this,null, throwable.getMessage());
				});
	}

	protected MediaFile createAndOpenMediaFile(String outputFilePath, String mimeType) {
		// The record gets an empty encryptionKey and is saved through MediaFilesDAO before the
		// viewer starts; MEDIA_ID is read from the object after the save, and the saved record is
		// returned.
		MediaFile mediaFile = new MediaFile();
		mediaFile.filePath = outputFilePath;
		mediaFile.mimeType = mimeType;
		mediaFile.encryptionKey = "";
		MediaFilesDAO.saveMediaFile(mediaFile);

		Intent mediaViewer = new Intent(this, AttachmentViewerActivity.class);
        mediaViewer.putExtra("TITLE", getString(R.string.media_viewer));
        mediaViewer.putExtra("MEDIA_ID", mediaFile.mediafileId);
        startActivity(mediaViewer);
		return mediaFile;
	}

	public static Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		return intent;
	}

	public static Intent getDocumentIntent() {
		Intent intent;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent  = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/* video/*");
		} else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
		}
		// EXTRA_LOCAL_ONLY asks the picker for data already on the device.
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
		return intent;
	}

	public static boolean hasStorage(boolean requiresWriteAccess) {
		String state = Environment.getExternalStorageState();

		// MEDIA_MOUNTED always passes; MEDIA_MOUNTED_READ_ONLY passes only when
		// requiresWriteAccess is false; every other state, such as removed or unmounted, returns
		// false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else if (!requiresWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	protected void updatePresence() {
		BaseActivityUtils.updateStatus(this);
	}

	/**
	 * Calls doLogout with false and without asking; confirmLogout asks first and passes true.
	 */
	protected void logOut() {
		Log.i(TAG, "[logOut] Logging out...");
		QliqApplication.getApp().doLogout(false,this);
	}
	
	protected void confirmLogout() {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(R.string.warning);
		bld.setMessage(getString(R.string.logout_confirm));
		bld.setPositiveButton(getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG, "[logOut] confirmLogout [yes]");
				QliqApplication.getApp().doLogout(true, BaseActivity.this);
			}
		});
		bld.setNegativeButton(getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//NoOp
			}
		});
		bld.create().show();
	}

	private Dialog mUpdateDialog;
	protected void showUpgradeSuggested(){

		// Returns early while finishing, and does nothing while an update dialog is already
		// showing, so repeated calls do not stack dialogs.
		if(isFinishing()) return;

		if(mUpdateDialog == null || !mUpdateDialog.isShowing()){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			// The message depends on whether the app was installed outside the Play Store. Button
			// roles are swapped against their labels: the negative button downloads by opening the
			// store page, and the positive one is "later". Both clear the update-notification
			// flag, and the dialog is not cancelable, so the user must pick one.
			AlertDialog.Builder builder = alertDialogBuilder
					.setTitle(R.string.update_is_available)
					.setMessage(AppInfo.getInstance().isNotFromPlayStore(this) ?
							R.string.app_update_from_qliq_portal_message : R.string.app_update_message)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNegativeButton(getString(R.string.download_now), (dialog, id) -> {
						AppInfo.getInstance().openAppPageInStore(BaseActivity.this);
						clearUpdateNotificationFlag();
					}
					)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.later), (dialog, id) -> {
						dialog.dismiss();
						clearUpdateNotificationFlag();
						// The remind-me date is now plus one day; Calendar rolls over month ends,
						// so the 31st of January becomes the 1st of February.
						Calendar today = Calendar.getInstance();
						today.add(Calendar.DAY_OF_MONTH,1);
						AppInfo.getInstance().saveUpgradeRemindMeLaterDate(BaseActivity.this, today.getTime());
					});

			mUpdateDialog = BaseActivity.this.showDialog(builder);
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void clearUpdateNotificationFlag() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Writes only when the flag is currently true; apply stores the change asynchronously.
		if(pref.getBoolean("app_update_notification_recieved", false)) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("app_update_notification_recieved", false);
			editor.apply();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home, the up arrow, hides the soft keyboard for the focused view and finishes; any other
		// item returns false without calling super.
		switch (item.getItemId()){
			case android.R.id.home:
				KeyboardListener.hideSoftInput(this, getCurrentFocus());
				finish();
				return true;
		}
		return false;
	}


	protected void setActionBar(){
		try {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				// A custom header layout with a tinted back arrow replaces the default title, and
				// its status_button is hidden. Any exception, for example from a missing drawable,
				// is printed and ignored.
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
				actionBar.setDisplayShowTitleEnabled(false);
				Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_ab_back);
				upArrow.setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
				actionBar.setHomeAsUpIndicator(upArrow);
				actionBar.setCustomView(R.layout.action_bar_white_header);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.getCustomView().findViewById(R.id.status_button).setVisibility(View.GONE);
			}

		}catch (Throwable t){
			t.printStackTrace();
		}
	}

	public void addInvitation() {
		// Only when saved security settings allow personal contacts; otherwise a message says the
		// administrator turned the feature off. Item 0 invites from device contacts and item 1 by
		// email or mobile, following the order of R.array.invite_from.
		if (SecuritySettings.getSaved(this).allowPersonalContacts) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.invite_from_dialog_title));
			builder.setItems(R.array.invite_from, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						ContactGroupsListFragment.inviteFromAndroidContacts(BaseActivity.this);
					} else if (which == 1) {
						ContactGroupsListFragment.inviteByEmailOrMobile(BaseActivity.this);
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			UIUtils.showDialog(this, builder);
		} else {
			UIUtils.showMessage(this, null, getString(R.string.administrator_has_turned_off_feature));
		}
	}

	/**
	 * Static, so the count is shared by all BaseActivity instances and survives switching screens;
	 * a 200 status resets it.
	 */
	protected static int mSipRegistration5xxErrorCount = 0;
	protected final BroadcastReceiver mSipRegistrationStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing status reads as 0, which matches neither 200 nor 5xx and is ignored.
			int status = intent.getIntExtra("status", 0);
			// A successful registration (200) closes any open SIP alert and clears the shared
			// references, including mAlertDialog when it points to the same dialog.
			if (status == 200) {
				mSipRegistration5xxErrorCount = 0;
				if (mSipAlertDialog != null) {
					mSipAlertDialog.dismiss();
					if (mAlertDialog == mSipAlertDialog) {
						mAlertDialog = null;
					}
					mSipAlertDialog = null;
				}
			} else if (mSipAlertDialog == null && status / 100 == 5
					&& getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
				// The 5xx test uses integer division, so 503 / 100 is 5. A new alert appears only
				// when none is tracked and the activity is at least RESUMED, so background screens
				// stay silent.
				final boolean hasConnection = NetworkUtils.hasInternetConnection(BaseActivity.this);
				final String title = hasConnection ? "The server is temporarily unavailable" : "Network connection is down";

				// The count rises before the checks. The first failure (1) offers Retry, which
				// restarts SIP. The second (2) offers Report Error when online and passes a null
				// button title when offline. The third and later ones return without an alert.
				mSipRegistration5xxErrorCount++;
				String positiveButtonTitle;
				final boolean finalRetry;
				if (mSipRegistration5xxErrorCount == 1) {
					finalRetry = true;
					positiveButtonTitle = "Retry";
					Log.i(TAG, "Showing SIP 5xx alert to the user for the first time");
				} else if (mSipRegistration5xxErrorCount == 2) {
					finalRetry = false;
					positiveButtonTitle = hasConnection ? "Report Error" : null;
					Log.i(TAG, "Showing SIP 5xx alert to the user for the second time");
				} else {
					Log.i(TAG, "Not showing SIP 5xx alert to the user, because that is the "+mSipRegistration5xxErrorCount+"-nth time");
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
				builder.setTitle(title);
				// Both buttons clear mAlertDialog and mSipAlertDialog so a later status can show a
				// new alert. Retry restarts SIP only if QliqService has a SipService; the other
				// case opens SettingsActivity with EXTRA_SEND_ERROR set.
				builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						mAlertDialog = null;
						mSipAlertDialog = null;
						if (finalRetry) {
							final QliqService qliqService = QliqService.getInstance();
							final SipService sipService = qliqService.getSip();
							if (sipService != null) {
								Log.i("Restarting SIP on user's request");
								sipService.restart();
							}
						} else {
							Intent i = new Intent(BaseActivity.this, SettingsActivity.class);
							i.putExtra("EXTRA_SEND_ERROR", true);
							startActivity(i);
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						mAlertDialog = null;
						mSipAlertDialog = null;
						// Setting the count to 3 sends every later 5xx to the no-alert branch
						// until a 200 resets it.
						mSipRegistration5xxErrorCount = 3;
						Log.i(TAG, "User canceled the SIP 5xx alert");
					}
				});

				try {
					// Both fields point at the same dialog, which lets onPause and the 200 branch
					// recognise it; failures while creating or showing are logged.
					mAlertDialog = mSipAlertDialog = builder.create();
					mSipAlertDialog.show();
				} catch (Throwable t) {
					Log.e(TAG, "mSipRegistrationStatusReceiver error: " + t.toString());
				}
			}

		}
	};

	protected final BroadcastReceiver mPresenceChangeReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context c, Intent i) {
            // Presence refreshes only for a change to the signed-in user's own id, compared
            // without case; when no user is found the broadcast is ignored.
            String qliqId = i.getStringExtra("qliqId");
            QliqUser m = QliqUserDAO.getMyUser();
            if (m != null){
                if ("com.bravilin.ACTION_PRESENCE_CHANGED".equals(i.getAction()) && qliqId.equalsIgnoreCase(m.getQliqId())){
                    updatePresence();
                }
            }
        }
    };

	protected final BroadcastReceiver mNetworkActivityChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing is_active extra counts as inactive and hides the indicator.
			boolean active = intent.getBooleanExtra("is_active", false);
			updateNetworkState(active);
		}
	};


	/**
	 * Creates and shows a dialog through BaseActivityUtils.
	 */
	public static AlertDialog showDialog(Context context, AlertDialog.Builder builder) {
		return BaseActivityUtils.showDialog(context, builder);
    }

	/**
	 * Creates and shows a dialog passing itself as a context.
	 */
	public AlertDialog showDialog(AlertDialog.Builder builder){
		return BaseActivity.showDialog(this, builder);
	}

	/**
	 * Returns a toolbar instance
	 */
	public Toolbar getToolBar() {
		return mToolbar;
	}

	/**
	 * Sets the Toolbar reference to a current Toolbar.
	 */
	public void setToolBar(Toolbar toolbar) {
		this.mToolbar = toolbar;
	}

	/**
	 * Finds the toolbar_top view and creates a reference for the Toolbar.
	 */
	protected void setToolbar(){
		try {
			// Besides storing the reference, this sets a tinted back icon and routes its click to
			// the system onBackPressed rather than onBackPressed(View); without toolbar_top in the
			// layout, mToolbar keeps its previous value.
			Toolbar toolbar = findViewById(R.id.toolbar_top);
			if (toolbar != null) {
				setToolBar(toolbar);
				Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_ab_back);
				if(upArrow != null){
					upArrow.setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
				}
				toolbar.setNavigationIcon(upArrow);
				toolbar.setNavigationOnClickListener((View view) -> onBackPressed());
			}
		}catch (Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * If we enter the action mode we need to hide the toolbar.
	 */
	public void enterActionMode(){
		if(mToolbar != null){
			mToolbar.setVisibility(View.GONE);
		}
	}

	/**
	 * When we exit the action mode show the toolbar again.
	 */
	public void exitActionMode(){
		// Skipped while the activity is finishing.
		if(mToolbar != null && !isFinishing()){
			mToolbar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Inflates the edit text context menu for the search field when an edit action mode callback is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Any other view, or a null callback, falls back to the default context menu.
		if(actionModeCallback != null  && v.getId() == R.id.search_src_text){
			final MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_edit_text, menu);
		}else{
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	/**
	 * Passes cut, copy and paste items to the edit action mode callback when one is set.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(actionModeCallback != null){
			switch (item.getItemId()) {
				// The callback receives a null ActionMode and the item counts as handled; select
				// all and other items fall through to super.
				case android.R.id.cut:
				case android.R.id.copy:
				case android.R.id.paste:
					actionModeCallback.onActionItemClicked(null, item);
					return true;
				case android.R.id.selectAll:
				default:
					break;
			}
		}
		return super.onContextItemSelected(item);
	}

	protected void updateNetworkState(boolean active) {
		try {
			// Does nothing when the layout lacks network_progress.
			View networkProgressView = findViewById(R.id.network_progress);
			if (networkProgressView != null) {
				networkProgressView.setVisibility(active ? View.VISIBLE : View.GONE);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException anfe) {
			// A missing handler is turned into a toast only for an ACTION_VIEW intent whose data
			// scheme starts with geo, such as a map link; any other ActivityNotFoundException is
			// rethrown to the caller.
			if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && intent.getData().getScheme().startsWith("geo")) {
				Toast.makeText(this, R.string.application_not_available, Toast.LENGTH_LONG).show();
			} else {
				throw anfe;
			}
		}
	}

}
