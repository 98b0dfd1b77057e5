/*
 * Builds the support settings screen, which shows the app version and update availability, the
 * server status, local storage and database statistics, live SIP and web counters, and a log level
 * choice, and offers actions such as error reports, feedback, data reset, SIP disconnect and a
 * native exception test. onCreateView binds every view and click listener first, because
 * onActivityCreated then writes into those views and builds the registration receiver. onResume
 * registers that receiver, starts a background statistics task and starts a 500 ms timer that
 * refreshes the counters on the main thread. onPause stops the timer and unregisters the receiver,
 * so the two methods must stay paired.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bravilin.MainActivity;
import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.common.UserSettings;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.services.db.MediaFilesDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.sip.SipService;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.media.AudioFilesActivity;
import com.bravilin.ui.qliqconnect.media.DocumentFilesActivity;
import com.bravilin.ui.qliqconnect.media.ImageGridActivity;
import com.bravilin.ui.qliqconnect.media.VideoFilesActivity;
import com.bravilin.utils.AppInfo;
import com.bravilin.utils.FileUtils;
import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.NetworkActiviyIndicator;
import com.bravilin.utils.NetworkUtils;
import com.bravilin.utils.SecurityUtils;
import com.bravilin.widget.CenteredRadioImageButton;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One click listener serves every button, radio button and statistics row; onClick tells them
 * apart by comparing the clicked view's reference with the bound fields.
 */
public class SettingsSupportFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "SettingsSupportFragment";

	private Button mReportErrorButton;
	private Button mSendFeedbackButton;
	private Button mConnectButton;
	private Button mUpdateButton;
	private Button mResetButton;
	private Button mTestCppExceptionsButton;
	private Button mDisconnectButton;
	private View mPhotosRow;
	private View mVideosRow;
	private View mAudioRow;
	private View mDocumentsRow;
	private View mMessagesRow;
	private ImageView mServerIcon;
	private TextView mServerStatusText;
	private TextView mSoftwareVerStatus;
	private TextView mAppVersionText;
	private TextView mPhotoStatsText;
	private TextView mVideoStatsText;
	private TextView mAudioStatsText;
	private TextView mDocumentStatsText;
	private TextView mMessageStatsText;
	private TextView mContactsStatsText;
	private TextView mGroupsStatsText;
	private TextView mReceivedSipMessagesStatsText;
	private TextView mReceivedSipNotifiesStatsText;
	private TextView mSentSipMessagesStatsText;
	private TextView mReceivedChangeNotificationsStatsText;
	private TextView mSentWebRequestsStatsText;
	private CenteredRadioImageButton mLogLevelOneRadioButton;
	private CenteredRadioImageButton mLogLevelTwoRadioButton;
	private CenteredRadioImageButton mLogLevelThreeRadioButton;
	/**
	 * Created in onActivityCreated, registered in onResume and unregistered in onPause, so it is
	 * only live while the fragment is resumed.
	 */
	private BroadcastReceiver mServerStatusReceiver;

	/**
	 * Non-null only between onResume and onPause; onPause cancels it and sets it to null so the
	 * next onResume creates a new timer.
	 */
	private Timer mRefreshNetworkStatsTimer;

	/**
	 * Bound to the main looper so that timer ticks, which run on the timer's own thread, can hand
	 * view updates to the UI thread.
	 */
	private Handler mRefreshNetworkStatsHandler = new Handler(Looper.getMainLooper());

	/** Call this method to get new instance of fragment.
	 *
	 * @return A new instance of fragment SettingsSupportFragment.
	 */
	public static SettingsSupportFragment newInstance() {
		return new SettingsSupportFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every step below uses the activity (title, resources, drawables, toolbar), so nothing is
		// set up when it is missing or finishing.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		((BaseActivity)getActivity()).setTitleText(getResources().getString(R.string.settings_support));

		// Example: version name "3.1" with version code 42 gives "Version 3.1 (42)".
		StringBuilder versionBuilder = new StringBuilder();
		String appName = AppInfo.getInstance().getAppVersionName(getActivity());
		int code = AppInfo.getAppVersionCode(getActivity());
		versionBuilder
				.append("Version ").append(appName).append(" (")
				.append(code).append(")");

		mAppVersionText.setText(versionBuilder);
		// Exactly one of the two views is shown: the update button when a newer version is
		// reported, otherwise the version status text.
		if (AppInfo.getInstance().isUpdateAvailable(getActivity())) {
			mUpdateButton.setVisibility(View.VISIBLE);
			mSoftwareVerStatus.setVisibility(View.GONE);
		} else {
			mUpdateButton.setVisibility(View.GONE);
			mSoftwareVerStatus.setVisibility(View.VISIBLE);
		}

		// The first status comes from internet connectivity alone; the receiver below replaces it
		// once a registration change broadcast arrives.
		setServerStatus();

		refreshNetworkStats();

		// Reacts only to the registration-changed action; "registered" defaults to false and
		// "status" to 0, so a broadcast without extras shows the offline look with " (0)"
		// appended.
		mServerStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.bravilin.sip.service.REGISTRATION_CHANGED".equals(intent.getAction())){
					boolean isLoggedIn  = intent.getBooleanExtra("registered", false);
					int theStatus  = intent.getIntExtra("status", 0);
					// Returns early when the views were never bound, so the receiver cannot write
					// into a missing view.
					if (mServerStatusText == null) {
						return;
					}
					StringBuilder statusText = new StringBuilder();
					if (isLoggedIn) {
						statusText.append(getString(R.string.server_connected));
						mServerIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
								R.drawable.server_icon));
						mConnectButton.setVisibility(View.GONE);

						// The label is looked up again on each broadcast and null-checked, because
						// the fragment's view may already be gone when the broadcast arrives.
						if (getView() != null && getView().findViewById(R.id.settings_server_status_label) != null) {
							((TextView) getView().findViewById(R.id.settings_server_status_label))
									.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_main_blue));
						}
						mServerStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_main_blue));
					}
					else {
						statusText.append(getString(R.string.server_offline));
						mServerIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),
								R.drawable.server_icon_warn));
						mConnectButton.setVisibility(View.VISIBLE);

						if (getView() != null && getView().findViewById(R.id.settings_server_status_label) != null) {
							((TextView) getView().findViewById(R.id.settings_server_status_label))
									.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_server_disconnected));
						}

						mServerStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_server_disconnected));
					}
					// The numeric status is shown as it came in, e.g. the offline text followed by
					// " (0)" when no status extra was sent.
					statusText.append(" (").append(theStatus).append(")");
					mServerStatusText.setText(statusText.toString());
				}
			}
		};

		// Hides the host activity's bottom toolbar while this screen is shown; the lookup expects
		// the activity layout to contain that toolbar.
		Toolbar tb = getActivity().findViewById(R.id.toolbar_bottom);
		tb.setVisibility(View.GONE);
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public SettingsSupportFragment() {
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated without attaching it, because the fragment manager adds the
		// returned view to the container itself.
		View v = inflater.inflate(R.layout.settings_fragment_support, container, false);
		mReportErrorButton = v.findViewById(R.id.settings_support_report_error_button);
		mReportErrorButton.setOnClickListener(this);
		mSendFeedbackButton= v.findViewById(R.id.settings_support_send_feedback_button);
		mSendFeedbackButton.setOnClickListener(this);
		mServerStatusText= v.findViewById(R.id.settings_server_status);
		mServerIcon= v.findViewById(R.id.settings_server_img);
		mConnectButton= v.findViewById(R.id.settings_server_connect);
		mConnectButton.setOnClickListener(this);
		mUpdateButton= v.findViewById(R.id.settings_support_update_button);
		mUpdateButton.setOnClickListener(this);

		mLogLevelOneRadioButton = v.findViewById(R.id.log_level_one);
		mLogLevelTwoRadioButton = v.findViewById(R.id.log_level_two);
		mLogLevelThreeRadioButton = v.findViewById(R.id.log_level_three);

		// Stored level 2 or 3 checks the matching button; any other value, including 1 or an
		// unexpected number, falls back to level one.
		int logLevel = UserSettings.getLogLevel(getActivity());
		if (logLevel == 2) {
			mLogLevelTwoRadioButton.setChecked(true);
		}
		else if (logLevel == 3) {
			mLogLevelThreeRadioButton.setChecked(true);
		}
		else {
			mLogLevelOneRadioButton.setChecked(true);
		}

		// Only the clicks persist a new level, through onClick; checking a button above stores
		// nothing.
		mLogLevelOneRadioButton.setOnClickListener(this);
		mLogLevelTwoRadioButton.setOnClickListener(this);
		mLogLevelThreeRadioButton.setOnClickListener(this);

		mPhotosRow = v.findViewById(R.id.settings_support_stat_photos_row);
		mPhotosRow.setOnClickListener(this);
		mVideosRow= v.findViewById(R.id.settings_support_stat_videos_row);
		mVideosRow.setOnClickListener(this);
		mAudioRow = v.findViewById(R.id.settings_support_stat_audio_row);
		mAudioRow.setOnClickListener(this);
		mDocumentsRow = v.findViewById(R.id.settings_support_stat_documents_row);
		mDocumentsRow.setOnClickListener(this);
		mMessagesRow = v.findViewById(R.id.settings_support_stat_database_row);
		mMessagesRow.setOnClickListener(this);


		mPhotoStatsText= v.findViewById(R.id.settings_support_photo_stats);
		mVideoStatsText= v.findViewById(R.id.settings_support_video_stats);
		mAudioStatsText= v.findViewById(R.id.settings_support_audio_stats);
		mDocumentStatsText= v.findViewById(R.id.settings_support_document_stats);
		mMessageStatsText= v.findViewById(R.id.settings_support_message_stats);
		mContactsStatsText= v.findViewById(R.id.settings_support_contacts_stats);
		mGroupsStatsText= v.findViewById(R.id.settings_support_groups_stats);
		mReceivedSipMessagesStatsText= v.findViewById(R.id.settings_support_received_sip_messages_stats);
		mReceivedSipNotifiesStatsText= v.findViewById(R.id.settings_support_received_sip_notifies_stats);
		mSentSipMessagesStatsText= v.findViewById(R.id.settings_support_sent_sip_messages_stats);
		mReceivedChangeNotificationsStatsText= v.findViewById(R.id.settings_support_change_notifications_stats);
		mSentWebRequestsStatsText= v.findViewById(R.id.settings_support_web_requests_stats);
		mAppVersionText = v.findViewById(R.id.settings_support_version);
		mSoftwareVerStatus = v.findViewById(R.id.settings_support_soft_version_status);

		mResetButton = v.findViewById(R.id.settings_support_reset_data_button);
		mResetButton.setOnClickListener(this);

		mDisconnectButton = v.findViewById(R.id.settings_disconnect_button);
		mDisconnectButton.setOnClickListener(this);

		mTestCppExceptionsButton = v.findViewById(R.id.settings_test_cpp_exceptions_button);
		mTestCppExceptionsButton.setOnClickListener(this);

		return v;
	}


	/**
	 * Inner, non-static task so it can call getDatabaseSize and write the fragment's text views.
	 * doInBackground fills the counters off the UI thread and onPostExecute shows them on the UI
	 * thread.
	 */
	class GatherStatisticsTask extends AsyncTask<Void, Void, Void> {
		private long photoCount;
		private long photoSize;
		private long videoCount;
		private long videoSize;
		private long audioCount;
		private long audioSize;
		private long documentCount;
		private long documentSize;
		private long messageSize;
		private long conversationCount;
		private long groupCount;
		private long contactCount;
		@Override
		protected Void doInBackground(Void... params) {
			// Any Throwable is logged and swallowed; the counters keep whatever values they had
			// reached, and onPostExecute still displays them.
			try {
				messageSize = getDatabaseSize();
				conversationCount = ConversationDAO.getCountConversations(true, true);
				// Records with no path are skipped, and each file counts in the first category it
				// matches, tested in the order image, video, document, audio. Files missing on
				// disk are ignored. Example: two existing images of 1000 and 2500 bytes plus one
				// deleted image give photoCount 2 and photoSize 3500.
				for (MediaFile mediaFile : MediaFilesDAO.getMediaFiles()) {
					if (mediaFile.filePath != null) {
						if (MediaUtils.isImage(mediaFile.mimeType)) {
							File f = new File(mediaFile.filePath);
							if (f.exists()) {
								photoCount++;
								photoSize += f.length();
							}
						} else if (MediaUtils.isVideo(mediaFile.mimeType)) {
							File f = new File(mediaFile.filePath);
							if (f.exists()) {
								videoCount++;
								videoSize += f.length();
							}
						} else if (MediaUtils.isDocumentFile(mediaFile.mimeType)) {
							File f = new File(mediaFile.filePath);
							if (f.exists()) {
								documentCount++;
								documentSize += f.length();
							}
						} else if (MediaUtils.isAudio(mediaFile.mimeType)) {
							File f = new File(mediaFile.filePath);
							if (f.exists()) {
								audioCount++;
								audioSize += f.length();
							}
						}
					}
				}
				// Group and contact totals are row counts of the two named tables, and both come
				// from the same DAO method.
				groupCount = QliqGroupDAO.getCountRecs("qliq_group");
				contactCount = QliqGroupDAO.getCountRecs("qliq_user");
			} catch (Throwable e) {
				Log.e(SettingsSupportFragment.class.getSimpleName(), e.toString());
			}
			return null;
		}

		@SuppressLint("SetTextI18n")
		@Override
		protected void onPostExecute(Void result) {
			// The singular wording is used only for a count of exactly 1, so zero reads "0 files
			// (" followed by the formatted size and ")".
			StringBuilder photoStatistic = new StringBuilder();
			photoStatistic.append(photoCount)
					.append((photoCount == 1)? " file (" : " files (")
					.append(FileUtils.humanReadableByteCount(photoSize, true)).append(")");
			mPhotoStatsText.setText(photoStatistic.toString());

			StringBuilder videoStatistic = new StringBuilder();
			videoStatistic.append(videoCount)
					.append((videoCount == 1)?" file (" : " files (")
					.append(FileUtils.humanReadableByteCount(videoSize, true)).append(")");
			mVideoStatsText.setText(videoStatistic.toString());


			StringBuilder audioStatistic = new StringBuilder();
			audioStatistic.append(audioCount)
					.append((audioCount == 1)?" file (" : " files (")
					.append(FileUtils.humanReadableByteCount(audioSize, true)).append(")");
			mAudioStatsText.setText(audioStatistic.toString());

			StringBuilder documentStatistic = new StringBuilder();
			documentStatistic.append(documentCount)
					.append((documentCount == 1)?" file (" : " files (")
					.append(FileUtils.humanReadableByteCount(documentSize, true)).append(")");
			mDocumentStatsText.setText(documentStatistic.toString());

			// The messages row combines the conversation count with the byte size of the database
			// file, not the size of the messages alone.
			StringBuilder messageStatistic = new StringBuilder();
			messageStatistic.append(conversationCount)
					.append((conversationCount == 1)? " thread (" : " threads (")
					.append(FileUtils.humanReadableByteCount(messageSize, true)).append(")");
			mMessageStatsText.setText(messageStatistic.toString());

			mContactsStatsText.setText(Long.toString(contactCount));

			mGroupsStatsText.setText(Long.toString(groupCount));
		}

	}

	/**
	 * The task starts only when the fragment is attached to a live activity, since its result is
	 * written into this fragment's views.
	 */
	private void gatherStatistics(){
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if (!isAdded()) {
			return;
		}
		// The three nulls form the Void argument array, which doInBackground ignores.
		new GatherStatisticsTask().execute(null, null, null);
	}

	/**
	 * Returns size of local database
	 */
	public long getDatabaseSize(){
		QliqUser myUser = QliqUserDAO.getMyUser();
		if (myUser != null && getActivity() != null) {
			File f = getActivity().getDatabasePath(myUser.qliqId + ".sqlite");
			if (f.exists()) {
				return f.length();
			}
		}
		return 0;
	}

	/**
	 * Runs on the main thread (from onActivityCreated, onResume and the timer's handler). When the
	 * service is not running or has no SIP instance, the previous text stays unchanged.
	 */
	void refreshNetworkStats() {
		if (QliqService.isRunning()) {
			SipService sip =  QliqService.getInstance().getSip();
			if (sip != null) {
				mReceivedSipMessagesStatsText.setText(Long.toString(sip.getStatReceivedMessages()));
				mReceivedSipNotifiesStatsText.setText(Long.toString(sip.getStatReceivedNotifies()));
				mSentSipMessagesStatsText.setText(Long.toString(sip.getStatSentMessages()));
				mReceivedChangeNotificationsStatsText.setText(Long.toString(NetworkActiviyIndicator.getInstance().getChangeNotificationCount()));
				mSentWebRequestsStatsText.setText(Long.toString(NetworkActiviyIndicator.getInstance().getWebRequestsCount()));
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mReportErrorButton){
			// The report screen replaces the shared container and is added to the back stack, so
			// Back returns to this screen.
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment newFragment = SettingsReportErrorFragment.newInstance();
			ft.replace(R.id.fragment_container, newFragment );
			ft.addToBackStack(null);
			ft.commit();
		} else if (v == mSendFeedbackButton) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment newFragment = SettingsSendFeedbackFragment.newInstance();
			ft.replace(R.id.fragment_container, newFragment );
			ft.addToBackStack(null);
			ft.commit();
		} else if (v == mLogLevelOneRadioButton) {
			// Levels 1 to 3 are saved right away; the next onCreateView reads them back to choose
			// the checked button.
			UserSettings.setLogLevel(getActivity(), 1);
		} else if (v == mLogLevelTwoRadioButton) {
			UserSettings.setLogLevel(getActivity(), 2);
		} else if (v == mLogLevelThreeRadioButton) {
			UserSettings.setLogLevel(getActivity(), 3);
		} else if (v == mUpdateButton) {
			AppInfo.getInstance().openAppPageInStore(getActivity());
		} else if (v == mPhotosRow){
			// Each media row opens its browser activity and passes the label for its back button
			// under "BACK_BUTTON_TEXT".
			Intent intent = new Intent(getActivity(), ImageGridActivity.class);
			intent.putExtra("BACK_BUTTON_TEXT", getString(R.string.back));
			startActivity(intent);
		} else if (v == mVideosRow){
			Intent intent = new Intent(getActivity(), VideoFilesActivity.class);
			intent.putExtra("BACK_BUTTON_TEXT", getString(R.string.back));
			startActivity(intent);
		} else if (v == mAudioRow){
			Intent intent = new Intent(getActivity(), AudioFilesActivity.class);
			intent.putExtra("BACK_BUTTON_TEXT", getString(R.string.back));
			startActivity(intent);
		} else if (v == mDocumentsRow){
			Intent intent = new Intent(getActivity(), DocumentFilesActivity.class);
			intent.putExtra("BACK_BUTTON_TEXT", getString(R.string.back));
			startActivity(intent);
		} else if (v == mMessagesRow) {
			this.startActivity(new Intent(getActivity(), MainActivity.class));
		} else if (v == mConnectButton) {
			// The connect button only recomputes the connectivity-based status; it starts no
			// connection itself.
			setServerStatus();
		}
		else if (v== mResetButton){
			// A reset runs only when the user confirms with the positive button; the negative
			// button's listener does nothing, and the dialog closes itself.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.warning);
			builder.setMessage(getString(R.string.reset_confirm));
			builder.setPositiveButton(getString(R.string.alert_dialog_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SecurityUtils.doResetData(SettingsSupportFragment.this.getActivity());
						}
					});
			builder.setNegativeButton(getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			AlertDialog dlg = builder.create();
			dlg.show();
		} else if (v == mDisconnectButton) {
			// Unregisters from SIP only when the service is running and has a SIP instance;
			// otherwise the click only writes the log line.
			Log.d(TAG, "Disconnecting from SIP server upon user's request");
			if (QliqService.isRunning()) {
				SipService sip = QliqService.getInstance().getSip();
				if (sip != null) {
					sip.setRegistered(false, false);
				}
			}
		} else if (v == mTestCppExceptionsButton) {
			testCppExceptions();
		}

	}

	/**
	 * Runs the application's native exception check and reports the boolean result in a plain info
	 * dialog.
	 */
	private void testCppExceptions() {
		boolean areExpectionsWorking = QliqApplication.getApp().testCppExceptions();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.info);
		builder.setMessage("C++ exceptions " + (areExpectionsWorking ? "are good" : "don't work"));
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The filter uses the same action string that the receiver checks, so only registration
		// changes reach it.
		QliqApplication.registerLocalReceiver(mServerStatusReceiver,
				new IntentFilter("com.bravilin.sip.service.REGISTRATION_CHANGED"));

        // Statistics are gathered on every resume, so the numbers are current again after
        // returning from the media screens.
        gatherStatistics();
		refreshNetworkStats();

		mRefreshNetworkStatsTimer = new Timer();

		// The first tick comes after 500 ms, then one every 500 ms on the timer thread; each tick
		// posts the same reused runnable to the main handler, because the text views may only be
		// touched on the UI thread.
		mRefreshNetworkStatsTimer.schedule(new TimerTask() {

			Runnable refreshRunnable = new Runnable() {
				@Override
				public void run() {
					refreshNetworkStats();
				}
			};

			@Override
			public void run() {
				mRefreshNetworkStatsHandler.post(refreshRunnable);
			}
		}, 500, 500);
	}

	@Override
	public void onPause() {
		super.onPause();
		// A cancelled Timer cannot be scheduled again, so the field is cleared and onResume
		// creates a new one. Runnables that were already posted may still run once.
		if (mRefreshNetworkStatsTimer != null) {
			mRefreshNetworkStatsTimer.cancel();
			mRefreshNetworkStatsTimer = null;
		}

		// Undoes the registration made in onResume, so no broadcasts reach the views while the
		// fragment is paused.
		QliqApplication.unregisterLocalReceiver(mServerStatusReceiver);
	}

	/**
	 * Sets the status only from whether the device has an internet connection. Offline shows the
	 * warning colour, the warning icon and the connect button; online shows the normal colour and
	 * icon and hides the button. Unlike the receiver, it appends no status code.
	 */
	private void setServerStatus() {
		if (!NetworkUtils.hasInternetConnection(getActivity())){
			if (getView() != null && getView().findViewById(R.id.settings_server_status_label) != null) {
				((TextView) getView().findViewById(R.id.settings_server_status_label))
						.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_server_disconnected));
			}
			mServerStatusText.setText(R.string.server_offline);
			mServerStatusText.setTextColor(ContextCompat.getColor(getActivity(),
					R.color.text_server_disconnected));
			mServerIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.server_icon_warn));
			mConnectButton.setVisibility(View.VISIBLE);
		} else 	{
			if (getView() != null && getView().findViewById(R.id.settings_server_status_label) !=  null) {
				((TextView) getView().findViewById(R.id.settings_server_status_label))
						.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_main_blue));
			}
			mServerStatusText.setText(R.string.server_connected);
			mServerStatusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_main_blue));
			mServerIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.server_icon));
			mConnectButton.setVisibility(View.GONE);
		}
	}
}
