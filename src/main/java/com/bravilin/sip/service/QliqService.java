/*
 * Android service that takes a stored user id and opens that user's database. It then loads the
 * current user, decodes the saved password to open the native library and crypto, registers for
 * push messages, and starts the SIP stack and messaging connection. onStartCommand runs on the
 * main thread and posts the heavy setup in initService to a private HandlerThread. initService and
 * cleanUp are synchronized on the instance, so a teardown cannot interleave with a start. The
 * static mInstance points at the live service. cleanUp tears down SIP, the connection and the
 * Wi-Fi lock, and may report the device offline; a WorkManager ping job is rescheduled after each
 * successful start.
 */
package com.bravilin.sip.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bravilin.MainActivity;
import com.bravilin.PingWorker;
import com.bravilin.QliqAlarmReceiver;
import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.models.common.SecuritySettings;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.pjsip.Sip;
import com.bravilin.services.db.DbUtil;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.db.ReceivedPushNotificationDao;
import com.bravilin.services.gcm.GcmBroadcastReceiver;
import com.bravilin.services.gcm.GcmMessagingUtil;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.services.web.SetDeviceStatusService;
import com.bravilin.sip.SipService;
import com.bravilin.sip.api.SipProfile;
import com.bravilin.ui.common.main.Session;
import com.bravilin.utils.ChannelBuilder;
import com.bravilin.utils.Crypto;
import com.bravilin.utils.Log;
import com.bravilin.utils.NotificationHelper;
import com.bravilin.utils.ThreadUtil;
import com.bravilin.utils.UserNotifications;

import java.util.concurrent.TimeUnit;

/**
 * Background service that opens the user's database and crypto, and runs the SIP stack.
 */
public class QliqService extends Service {

	private static final String TAG = "QliqService";

	/**Foreground notification ID.*/
	public static final int ONGOING_NOTIFICATION_ID = 777;

	/**
	 * Set in onCreate and cleared as the last step of cleanUp; isRunning reads it, and cleanUp
	 * uses it as a guard so a second call does nothing.
	 */
	private static QliqService mInstance;
	
	/**
	 * mSip and mSipService are created together in initializeSip and nulled together in cleanUp.
	 */
	private Sip mSip;        
    private QliqConnect mConnect;
    private SipService mSipService;

    /**
     * Set once in onCreate; volatile so that other threads reading them see the assigned values.
     */
    private volatile Looper mServiceLooper;
    private volatile Handler mServiceHandler;

    /**
     * Acquired only in non-GCM mode by initService, and released in cleanUp.
     */
    private WifiManager.WifiLock mWifiLock;
    NotificationManager mNotificationManager;
    /**
     * Built only by setUpAsForeground; updateNotification dereferences it, so it needs a prior
     * foreground setup.
     */
    NotificationCompat.Builder mNotificationBuilder = null;
    
   
	public static QliqService getInstance() {
    	return mInstance;
    }
	
    public static boolean isRunning() {
        return getInstance()!=null;
    }
    
    /**
     * Cancels the ping, tears down with an offline report, then stops; the later onDestroy call to
     * cleanUp is a no-op because mInstance is already null.
     */
    public void stopSrv() {
		cancelPing();
    	cleanUp(true);
    	stopSelf();
    }
        
    /**
	 * Start the service for specified user
	 *
	 * @param messageId id of the received push message, if any
	 */
	public static void startServiceForUser(QliqUser user, Context context, String messageId) {
		// A null user is logged and nothing is started.
		if(null == user) {
			Log.e(TAG, "[startServiceForUser] null user supplied");
			return;
		}

		Log.i(TAG, "startServiceForUser " + user.qliqId);

		Intent intent = new Intent(context, QliqService.class);
		// initService rebuilds the profile from the current user if this extra is missing its
		// username or password.
		intent.putExtra("SIP_PROFILE", new SipProfile(context, user));
		// May be null; initService treats null or empty as "no new message expected".
		intent.putExtra("PUSH_MESSAGE_CALL_ID", messageId);
		context.startService(intent);
	}


	
	/**
	 * Null before initializeSip creates the connection and after cleanUp destroys it.
	 */
	public Credentials getCredentials() {
		return mConnect!=null ? mConnect.getCredentials() : null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; other code reaches the service through the static getInstance.
		return null;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		if(mInstance!=null) {
			// A still-registered older instance is torn down without the offline report (false),
			// since this instance takes over.
			mInstance.cleanUp(false);
		}
		
		mInstance = this;
		Log.i(TAG, "init instance new");

		WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "qliq");

		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        final HandlerThread thread = new HandlerThread("QliqServiceThread");
        thread.start();
        
        // Get the HandlerThread's Looper and use it for our Handler 
        mServiceLooper = thread.getLooper();
        // Every posted initService runs serially on this one thread.
        mServiceHandler = new Handler(mServiceLooper);        
		
	}
	


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			Log.i(TAG, "on start command");
			
			super.onStartCommand(intent, flags, startId);
			
			final String qliqId = QliqPreferences.getQliqId();
			// No stored id means no logged-in user, so the service stops and releases the
			// receivers' wakeful intents before returning.
			if (qliqId == null) {
				Log.d(TAG, "Stopping QliqService because either user did not login or crash corrupted the shared preferences area");
				stopSelf();
				if (intent != null) {
					GcmBroadcastReceiver.completeWakefulIntent(intent);
					QliqAlarmReceiver.completeWakefulIntent(intent);
				}
				return START_STICKY;
			}

			// In non-GCM mode the service runs in the foreground with an ongoing notification;
			// otherwise any foreground state from an earlier start is dropped.
			if(UserNotifications.isNonGcmMode(this)) {
				Log.i(TAG, "Non GCM mode, run qliq service as foreground!!!");
				setUpAsForeground();
			} else {
				stopForeground(true);
			}

			Session.getInstance().setServiceRunning(true);

			// The intent may be null when the system restarts this sticky service; initService
			// handles that.
			mServiceHandler.post(() -> initService(qliqId, intent));
		} catch (Throwable e) {
			Log.e(TAG, "onStartCommand error: " + e.toString());
			stopSelf();
		}

		// re-start if onStart returns, wait for explicit call to stop
		return START_STICKY;
	}
	
	/**
	 * Steps run in dependency order: database, push id, user, password, native library, crypto,
	 * GCM, then SIP. Failures before SIP stop the service and, from the user lookup onward, also
	 * log out; SIP failures only return.
	 */
	private synchronized void initService(final String qliqId, Intent intent) {
		try {
			SipProfile sipProfile = null;
			if(intent != null) {
				sipProfile = intent.getParcelableExtra("SIP_PROFILE");
			}

			String pushMessageCallId = null;
			if(intent != null) {
				pushMessageCallId = intent.getStringExtra("PUSH_MESSAGE_CALL_ID");
			}
			// For example, null or "" gives false, and any non-empty call id gives true.
			boolean isNewMessageExpected = !TextUtils.isEmpty(pushMessageCallId);

			// The database is opened only if it is not already initialized for this id; if the
			// adapter fails, the service stops without logging out.
			if(!DbUtil.isInitializedForUserSession(qliqId)) {
				Log.v(TAG, "Opening Data Base inside service...");

				final Context app = getApplicationContext();
				DbUtil.prepareDBForUser(app, qliqId);
				try {
					DbUtil.instantiateAdapterAndTriggerUpdate(app);
				} catch(Exception ex) {
					Log.e(TAG, "Cannot open DB inside service");
					stopSelf();
					return;
				}
			}

			if(!TextUtils.isEmpty(pushMessageCallId)) {
				// This runs after the database is opened, because the insert needs it.
				ReceivedPushNotificationDao.insert(pushMessageCallId);
			}
			
			// The cached user is loaded from the database by id when not yet set.
			if(QliqUserDAO.getMyUser()==null) {
				QliqUserDAO.setMyUser(QliqUserDAO.getUserWithId(qliqId));
			}

			if(QliqUserDAO.getMyUser() == null) {
				Log.e(TAG, "Cannot find my user");
				stopSelf();
				QliqConnect.logoutAndEraseSavedCredentials(this, null,
						"Logging out due to 'no credentials available'");
				return;
			}

			Log.i(TAG, "Opening crypto inside service");
			String passwordBase64 = QliqPreferences.getPassword();
			if(TextUtils.isEmpty(passwordBase64)) {
				Log.e(TAG, "no credentials available");
				stopSelf();
				QliqConnect.logoutAndEraseSavedCredentials(this, null,
						"Logging out due to 'no credentials available'");
				return;
			}
			// The stored password is Base64; it is decoded with NO_WRAP into a String using the
			// platform default charset.
			final String password = new String(Base64.decode(passwordBase64, Base64.NO_WRAP));
			final QliqUser me = QliqUserDAO.getUserWithId(qliqId);
			QliqApplication.getApp()
					.initQxLib(this, me.qliqId, me.email, password, me.getDisplayName());
			
			String userName = QliqPreferences.getUserName();
			
			// Crypto is opened with the stored user name rather than the user's email.
			if(!Crypto.getInstance().openForUser(userName, password)){
				// can't work without crypto
				Log.e(TAG, "Cannot open crypto inside service");
				stopSelf();
				QliqConnect.logoutAndEraseSavedCredentials(this, null,
						"Logging out due to 'Cannot open crypto inside service'");
				return;
			}	
			
			Log.v(TAG, "Checking CGM registration inside service...");
			// registerGCM logs and swallows its own errors, so a failed push registration does not
			// stop startup.
			registerGCM(this);


			Log.d(TAG, "Starting QliqService...");
			// If the intent gave no profile, or one without a username or password, the profile is
			// rebuilt from the current user.
			if((sipProfile==null) || (sipProfile.username==null) || (sipProfile.passwordBase64==null)) {
				sipProfile = new SipProfile(getApplicationContext(), QliqUserDAO.getMyUser());
			} 
			
			// These credentials pair the stored user name with the SIP profile's Base64 password.
			Credentials newCredentials = new Credentials(userName, sipProfile.passwordBase64);
			Session.getInstance().setCredentials(newCredentials);
			
			Log.d(TAG, "Loading SIP stack...");
			// On failure this returns without stopping or logging out; the finally block still
			// completes the wakeful intents.
			boolean canGo = initializeSip(newCredentials);
			if(!canGo){
				Log.e(TAG, "Failed to load SIP stack");
				return;
			}
			
			boolean newSipAccount = false;
			
			// The account is new when no profile is set or the SIP URIs differ (TextUtils.equals
			// accepts nulls); a running stack is stopped so the restart below uses the new key.
			if ((mSip.getProfile() == null) || !TextUtils.equals(sipProfile.accountSipUri, mSip.getProfile().accountSipUri)) {
				Log.d(TAG, "A new or different SIP account was supplied");
				newSipAccount = true;
				
				if(mSip.isStarted()) {
					Log.i(TAG, "Performing SIP restart to start using new private key");
					mSipService.sipStop();
				}
			} 
			mSip.setIsNewMessageExpected(isNewMessageExpected);

			// The profile is set only when starting the stack, so an already started stack keeps
			// its current profile.
			if(!mSip.isStarted()) {
				Log.i(TAG, "Direct sip start");
				mSip.setProfile(sipProfile);
				boolean sipStarted = mSipService.sipStart();
				if(!sipStarted) {
					Log.e(TAG, "Cannot start SIP");
					return;
				}
			} else {
				Log.i(TAG, "Sip is already started");
			}
			
			// The account is added only after the stack is known to be running.
			if(newSipAccount){
				Log.d(TAG, "Adding SIP account");
				mSipService.addAccount(sipProfile);
			}

			if (UserNotifications.isNonGcmMode(this)) {
				if (mWifiLock != null && !mWifiLock.isHeld()) {
					Log.e(TAG, "acquire WifiLock");
					mWifiLock.acquire();
				}
			}

			// REPLACE restarts the three-minute delay on every successful start.
			enqueuePing();

			LocalBroadcastManager.getInstance(QliqApplication.getApp())
				.sendBroadcast(new Intent("com.bravilin.ACTION_QLIQ_SERVICE_STARTED"));

			// Cleared only on this full-success path.
			Session.getInstance().setIsServiceStartInProgress(false);
			
		} catch (Throwable e) {
			Log.e(TAG, "start error: " + e.toString(), e);
			stopSelf();
			QliqConnect.logoutAndEraseSavedCredentials(this, null,
					"Logging out due to 'no credentials available'");
		} finally {
			// Runs on every path, including the early returns, so the wake locks held by the
			// receivers are always released.
			if (intent != null) {
                GcmBroadcastReceiver.completeWakefulIntent(intent);
			    QliqAlarmReceiver.completeWakefulIntent(intent);
            }
		}
	}

	/**
	 * Registration is skipped when GCM is disabled or non-GCM mode is enabled. Otherwise the
	 * stored id is reused, a new one is requested only if none is stored, and it is stored only if
	 * non-empty.
	 */
	private static void registerGCM(Context context) {
		String gcmId = null;
		try {
			if (QliqPreferences.isDisableGCM() || UserNotifications.isNonGcmModeEnabled(context)) {
				// do nothing
			} else {
				gcmId = GcmMessagingUtil.getRegistrationId(context);
				if (TextUtils.isEmpty(gcmId)) {
					gcmId = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context).register("YOUR_GCM_SENDER_ID");
					if(!TextUtils.isEmpty(gcmId)) {
						GcmMessagingUtil.storeRegistrationId(context, gcmId);
					}
				}
			}
			if(TextUtils.isEmpty(gcmId)) {
				Log.e(TAG, "[registerGCM] Device key is empty");
				return;
			}
			Log.v(TAG, "[registerGCM] " + gcmId);
		} catch (Throwable e) {
			Log.e(TAG, "[registerGCM] GCM Registration failed: " + e.toString());
		}
	}

	/**
	 * @return TRUE if we can go on
	 */
	private boolean initializeSip(Credentials c){
		// Sip and SipService are created once and linked both ways; later calls reuse them, so c
		// matters only on first creation.
		if(mSip==null){
			mSip = new Sip(c);
			mSipService = new SipService(mSip);
			mSip.setSipService(mSipService);
		} 

		// The service is reattached on each call because cleanUp detaches it.
		mSip.setService(this);
		
		boolean stackLoaded = mSipService.loadStack();
		if(!stackLoaded) {
			return false;
		}    	

		if(mConnect==null) {
			mConnect = new QliqConnect(getApplicationContext(), 
					mServiceHandler, mSipService, c, null , mSip.getAnySipContactOrPrivateKeyHelper());
			// keepMessageFor is in days and is converted to seconds: 30 days gives 30*60*60*24 =
			// 2,592,000.
			int retentionPeriod = SecuritySettings.getSaved(mInstance).keepMessageFor;
			// only a positive retention period (in days) deletes old messages

			if(retentionPeriod>0) {
				mConnect.setMessageRetentionPeriod(retentionPeriod*60*60*24);
				mConnect.deleteOldMessages();
			}

			mConnect.fixConversationsWithMissingContacts();
		} else {
			// An existing connection is reinitialised rather than rebuilt.
			mConnect.reInit();
		}
		
		return true;
	}

	public void logout() {
		Log.e(TAG, "logout");
		try {
			Log.e(TAG, "mSip.setRegistered: false");
			if(mSipService!=null) {
				mSipService.setRegistered(false, true);
			}
		} catch (Throwable e) {
			Log.e(TAG, "logout error: " + e.toString());
		}
	}
	
    @Override
    public void onDestroy() {
		Log.i(TAG, "Service: onDestroy");
		cleanUp(true);
		// Quitting after cleanUp stops the service thread; any initService still queued is
		// dropped.
		mServiceLooper.quit();
		stopForeground(true);
		Log.i(TAG, "qliq service stopped");
	}

	@SuppressLint("NewApi")
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.i(TAG, "Service: onTaskRemoved");
		super.onTaskRemoved(rootIntent);
	}
	
	
	/**
	 * The flag decides whether the device is reported offline. Credentials are read before the
	 * session is cleared so that the offline report can still use them.
	 */
	private synchronized void cleanUp(final boolean setAsOfflineEvenIfSipIsNotStarted) {

		if(mInstance!=null) {
			//this check is just prevent double calls of this method
			// if service is in stop process now
			
			Log.e(TAG, "Stopping qliq service...");
			
			final Credentials credentials = Session.getInstance().getCredentials();
			Session.getInstance().setServiceRunning(false);
			Session.getInstance().setCredentials(null);
			if(mSipService!=null) {
				// The SIP object is detached before stopping, and stop errors are swallowed so the
				// rest of the teardown still runs.
				mSip.setService(null);
				try {
					mSipService.sipStop();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				mSip = null;
				mSipService = null;
			}
			
			if(mConnect!=null) {
				mConnect.destroy();
				mConnect = null;
			}
			
			
				if(credentials!=null && setAsOfflineEvenIfSipIsNotStarted) {
					
					// The status request runs off the UI thread when cleanUp is called on it.
					ThreadUtil.executeNowOrAsyncIfUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								SetDeviceStatusService setDeviceStatusService = new SetDeviceStatusService(QliqApplication.getApp());
								setDeviceStatusService.setDeviceStatus(credentials.getEmail(), credentials.getPasswordBase64(), true);
							} catch (Throwable e) {
								Log.e(TAG, "Cannot set device status :" + e.toString());
							}
							
						}
					});
				}
			
			if (mWifiLock != null && mWifiLock.isHeld()) {
				Log.e(TAG, "release WifiLock");
				mWifiLock.release();
			}
			
			mInstance = null;
		}
		
	}
   
	public QliqConnect getConnect() {
		return mConnect;
	}
	

	public SipService getSip() {
		return mSipService;
	}
	
	public Handler getServiceHandler(){
		return mServiceHandler;
	}

	private void setUpAsForeground() {
		// The channel is created before the notification that is posted to it.
		new ChannelBuilder(this).createQliqServiceChannel();
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
				new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		mNotificationBuilder = new NotificationCompat.Builder(this, "com.bravilin.sip")
				.setTicker(getString(R.string.notification_text))
				.setContentTitle(getString(R.string.notification_title))
				.setContentText(getString(R.string.notification_text))
				.setWhen(System.currentTimeMillis())
				.setOngoing(true)
				.setContentIntent(pendingIntent)
				.setSmallIcon(NotificationHelper.getServiceNotificationIcon());

		// A fixed id lets updateNotification replace this same notification.
		startForeground(ONGOING_NOTIFICATION_ID, mNotificationBuilder.build());
	}

	/**
	 * Rebuilds from the saved builder with new text and posts under the foreground id, so it needs
	 * setUpAsForeground to have run first.
	 */
	void updateNotification(final String content) {
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
				new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		mNotificationBuilder.setContentText(content).setContentIntent(pendingIntent);
		mNotificationManager.notify(ONGOING_NOTIFICATION_ID, mNotificationBuilder.build());
	}

	/**
	 * Unique work named by the tag runs once, three minutes later, when a network is connected;
	 * REPLACE drops any pending ping.
	 */
	public static void enqueuePing() {
		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
				.build();

		OneTimeWorkRequest pingWorkRequest =
				new OneTimeWorkRequest.Builder(PingWorker.class)
						.setInitialDelay(3L, TimeUnit.MINUTES)
						.setConstraints(constraints)
						.addTag(PingWorker.TAG)
						.build();

		WorkManager.getInstance().beginUniqueWork(PingWorker.TAG, ExistingWorkPolicy.REPLACE, pingWorkRequest).enqueue();
	}

	/**
	 * Cancels the pending ping scheduled under that same unique name.
	 */
	public static void cancelPing() {
		WorkManager.getInstance().cancelUniqueWork(PingWorker.TAG);
	}
}
