/*
 * Sets up dependency injection, crash logging, the process-lifecycle session observer and the
 * document-signing library at startup, and gives process-wide access to the application through
 * getApp(). It also runs logout in two stages. doLogout asks the SIP service to unregister, then
 * waits for a registration-changed local broadcast or a timeout. Whichever comes first triggers
 * onLoggedOutOrTimedOut, which calls the logout web service, stops the service, closes the
 * database, resets caches and opens the login or splash screen. The signing library calls back
 * into this object for contacts, authorization, gallery pages and saving signed PDFs, while the
 * QxLib methods lazily create one native platform and configure its directories, user, web client,
 * database and keys.
 */
package com.bravilin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.selretix.qliqsign.QliqSign;
import com.bravilin.di.components.AppComponent;
import com.bravilin.di.components.DaggerAppComponent;
import com.bravilin.di.modules.AppModule;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.qliqconnect.UserFeatureInfo;
import com.bravilin.network.ServerApi;
import com.bravilin.qx.web.JavaAndroidWebClient;
import com.bravilin.qx.web.MediaFileManager;
import com.bravilin.qxlib.AndroidQxPlatform;
import com.bravilin.services.DownloadContactsService;
import com.bravilin.services.QliqSenderFactory;
import com.bravilin.services.db.DbUtil;
import com.bravilin.services.db.MediaFilesDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.media.FileProvider;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.services.web.LoginService;
import com.bravilin.services.web.LogoutService;
import com.bravilin.services.web.SearchContactsService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.login.LoginActivity;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.common.main.SplashActivity;
import com.bravilin.ui.qliqconnect.AttachmentViewerActivity;
import com.bravilin.ui.qliqconnect.ChooseContactsActivity;
import com.bravilin.ui.qliqconnect.QliqAppWidgetProvider;
import com.bravilin.ui.qliqconnect.UploadsMediaActivity;
import com.bravilin.ui.qliqconnect.fax.QliqFaxActivity;
import com.bravilin.ui.qliqconnect.media.ImageGridActivity;
import com.bravilin.utils.Log;
import com.bravilin.utils.LogUtils;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.NetworkActiviyIndicator;
import com.bravilin.utils.QliqProcessLifecycleOwner;
import com.bravilin.utils.SmileyParser;
import com.bravilin.utils.UIUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are collected without prompting the user and handed to the sender that
 * QliqSenderFactory builds.
 */
@ReportsCrashes(
        mode = ReportingInteractionMode.SILENT,
        reportSenderFactoryClasses = QliqSenderFactory.class
)
public class QliqApplication extends MultiDexApplication
        implements QliqSign.AddPageGalleryRequestListener, QliqSign.ArchivePathRequestListener,
        QliqSign.AuthorizationRequestListener, QliqSign.FillSignTypeRequestListener, Thread.UncaughtExceptionHandler {
    private static final String TAG = QliqApplication.class.getSimpleName();
    /**
     * Static guard shared by both logout paths. doLogout sets it false until the broadcast or the
     * timeout first reaches onLoggedOutOrTimedOut, so the receiver ignores registration changes
     * outside a logout and the later path returns early; it starts true because no logout is
     * pending.
     */
    private static boolean mLogoutDone = true;
    /**
     * The default handler that existed before this object installed itself, kept so uncaught
     * exceptions can still be passed on to it.
     */
    private final Thread.UncaughtExceptionHandler mSystemExceptionHandler;
    public final SparseIntArray mConversationWarningsArray = new SparseIntArray();
    /**
     * Filled by appComponent.inject in initAppComponent, so it is null until onCreate has run;
     * initQxLib builds the web client from it.
     */
    @Inject
    OkHttpClient mOkHttpClient;
    /**
     * Tied to the main looper because the application object is constructed on the main thread; it
     * carries the logout timeout and the navigation after logout.
     */
    private Handler mHandler = new Handler();
    /**
     * Both flags are set by doLogout and read once logout finishes, to pick LoginActivity or
     * SplashActivity and to fill EXTRA_SWITCH_USER.
     */
    private boolean mAfterLogoutStartLoginActivity;
    private boolean mAfterLogoutShowPasswordScreen;
    public String mAfterLogoutShowMessage;
    /**
     * Created lazily by instantiateQxAndroidPlatform; null means no QxLib method has run yet.
     */
    private AndroidQxPlatform mQxPlatform;
    /**
     * Set only in initQxLib; until then setFileServerUrl does nothing.
     */
    private JavaAndroidWebClient mJavaWebClient;
    private static QliqApplication instance;
    /**
     * Exists only when doLogout was given an activity; dismissed and cleared at the end of logout.
     */
    private ProgressDialog mLogoutProgressDialog;
    private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while a logout is pending and only for the registration-changed action.
            if (intent != null && !mLogoutDone &&
                    "com.bravilin.sip.service.REGISTRATION_CHANGED".equals(intent.getAction())) {
                Log.i(TAG, "Unregistration done, proceeding with logout");
                onLoggedOutOrTimedOut();
            }
        }
    };
    private AppComponent appComponent;

    /**
     * Installing the handler here, before onCreate, means exceptions thrown during onCreate
     * already reach uncaughtException; the previous handler is saved first so it can be chained.
     */
    public QliqApplication() {
        instance = this;
        mSystemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static QliqApplication getApp() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The injector runs first so mOkHttpClient is set before the rest of startup; logging is
        // configured before the session observer is attached.
        initAppComponent();
        SmileyParser.init(this);
        ACRA.init(this);
        configureLog();
        initSession();
        // License type, company name, e-mail and key all come from resources; init comes before
        // the four setters, which register this object for each request callback it implements.
        QliqSign.getInstance().init(this, this.getResources().getInteger(R.integer.qliq_sign_license_type),
                this.getString(R.string.qliq_sign_company_name), this.getString(R.string.qliq_sign_email),
                this.getString(R.string.qliq_sign_key));
        QliqSign.getInstance().setFillSignTypeRequestListener(this);
        QliqSign.getInstance().setAuthorizationRequestListener(this);
        QliqSign.getInstance().setArchivePathRequestListener(this);
        QliqSign.getInstance().setAddPageGalleryRequestListener(this);
    }
    private void initAppComponent(){
        appComponent = DaggerAppComponent.builder()
                .appModule(new AppModule(this))
                .build();
        appComponent.inject(this);
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }
    /**
     * Points the logger at the file path from LogUtils, then writes the startup banner into that
     * file.
     */
    public void configureLog() {
        Log.configure(LogUtils.getLogFile(this).filePath);
        logAppVersion();
    }

    /**
     * Writes a startup block: a separator, version and build strings, device maker and model, OS
     * version, both ABIs, the JVM architecture, the current timezone and the process and thread
     * ids.
     */
    private void logAppVersion() {
        Log.i(TAG, "==============================================================================");
        Log.i(TAG, "Application started");

        String appVersion = "3.1.5" + " (" + 71 + ")";
        Log.i(TAG, "Version: " + appVersion);

        String buildNumber = "14";
        Log.i(TAG, "Build number: " + buildNumber);

        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        Log.i(TAG, "Device: " + deviceModel);

        String androidVersion = LoginService.getOSVersion();
        Log.i(TAG, "Android: " + androidVersion);
        Log.i(TAG, "CPU_ABI: " + Build.CPU_ABI);
        Log.i(TAG, "CPU_ABI2: " + Build.CPU_ABI2);
        Log.i(TAG, "OS.ARCH: " + System.getProperty("os.arch"));

        // The "z" pattern in Locale.US gives the short name of the default zone at the current
        // date, so a daylight-saving name appears while it is in effect.
        SimpleDateFormat timeZoneFormat = new SimpleDateFormat("z", Locale.US);
        String timezone = timeZoneFormat.format(new Date());
        Log.i(TAG, "Timezone: " + timezone);

        Log.i(TAG, "PID: " + android.os.Process.myPid() + ", TID: " + android.os.Process.myTid());
    }

    /**
     * Turns the throwable's full trace into one string for the file log.
     */
    public static String getStackTrace(final Throwable throwable) {
        return android.util.Log.getStackTraceString(throwable);
    }

    /**
     * Logs the crash to logcat and to the app log file, then forwards it to the previous default
     * handler. If logging itself throws, the catch still forwards the original exception, so a
     * logging failure does not swallow the crash.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            android.util.Log.e(TAG, "Unhandled Error", ex);
            Log.e(TAG, "Error: " + ex.toString() + "; stackTrace: " + getStackTrace(ex));
            if (mSystemExceptionHandler != null)
                mSystemExceptionHandler.uncaughtException(thread, ex);
        } catch (Throwable t) {
            if (mSystemExceptionHandler != null)
                mSystemExceptionHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Same as the three-argument form with afterLogoutShowPasswordScreen false.
     */
    public void doLogout(boolean afterLogoutStartLoginActivity, Activity activityToCloseDatabase) {
        doLogout(afterLogoutStartLoginActivity, activityToCloseDatabase, false);

    }

    /**
     * Returns at once; logout completes later on the main thread in onLoggedOutOrTimedOut. Before
     * the SIP service is touched, logout is marked pending, the logout state is persisted and any
     * contacts download is stopped. For example, doLogout(true, activity) shows a progress dialog
     * the user cannot cancel and later opens LoginActivity.
     */
    public void doLogout(boolean afterLogoutStartLoginActivity, Activity activityToCloseDatabase, boolean afterLogoutShowPasswordScreen) {
        Log.i(TAG, "doLogout");
        mAfterLogoutStartLoginActivity = afterLogoutStartLoginActivity;
        mAfterLogoutShowPasswordScreen = afterLogoutShowPasswordScreen;
        mLogoutDone = false;

        QliqPreferences.setLogoutState(true);
        DownloadContactsService.cancelDownload();

        // The dialog needs an activity; with null, logout runs without any progress UI.
        if (activityToCloseDatabase != null) {
            mLogoutProgressDialog = new ProgressDialog(activityToCloseDatabase);
            mLogoutProgressDialog.setIndeterminate(true);
            mLogoutProgressDialog.setMessage(getResources().getString(R.string.logging_out));
            mLogoutProgressDialog.setCancelable(false);
            mLogoutProgressDialog.show();
        }


        // Unregistration runs off the main thread. The Long result is how long onPostExecute waits
        // for the registration broadcast before it forces completion.
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... voids) {
                try {
                    Log.i(TAG, "Logging out...");

                    if (QliqService.getInstance() != null) {
                        // The receiver is registered before logout() is called, so a broadcast
                        // sent during unregistration is not missed.
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("com.bravilin.sip.service.REGISTRATION_CHANGED");
                        registerLocalReceiver(registrationReceiver, filter);
                        QliqService.getInstance().logout();
                        // With a running service, wait up to 5000 ms for REGISTRATION_CHANGED.
                        return 5000L;
                    } else {
                        Log.e(TAG, "No QliqService instance, not doing unregistration");
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Logout pressed", e);
                }
                // With no service, or after an error, the timeout is 0, so the timeout runnable
                // runs at once.
                return 0L;
            }

            @Override
            protected void onPostExecute(Long unregisterTimeout) {
                // If the broadcast already finished the logout while the task ran, no timeout is
                // posted. Otherwise the runnable fires after the delay, unless
                // onLoggedOutOrTimedOut removes it first.
                if (!mLogoutDone)
                    mHandler.postDelayed(mLogoutTimedOutRunnable, unregisterTimeout);
            }
        }.execute(null, null, null);

    }

    /**
     * Fallback for when the registration broadcast does not arrive within the delay that doLogout
     * posted.
     */
    private Runnable mLogoutTimedOutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "Unregistration timeout, proceeding with logout");
            onLoggedOutOrTimedOut();
        }
    };

    /**
     * Called when logout done or timed out.
     */
    private void onLoggedOutOrTimedOut() {
        Log.i(TAG, "onLoggedOutOrTimedOut");
        // The later of the two triggers ends here, because the first one has already set
        // mLogoutDone.
        if (mLogoutDone) {
            mLogoutProgressDialog = null;
            return;
        }
        // Set before any teardown, so a broadcast arriving meanwhile is ignored by the receiver's
        // guard.
        mLogoutDone = true;

        try {
            // Disarms both triggers: the pending timeout is removed and the receiver is
            // unregistered.
            mHandler.removeCallbacks(mLogoutTimedOutRunnable);
            unregisterLocalReceiver(registrationReceiver);

            // Network, service and database teardown runs in the background; in-memory state and
            // UI are reset in onPostExecute on the main thread.
            new AsyncTask<Void, Void, Boolean>() {
                Credentials credentials;

                @Override
                protected Boolean doInBackground(Void... voids) {
                    try {
                        QliqService srv = QliqService.getInstance();
                        if (srv != null) {
                            Log.i(TAG, "Logout web service");

                            credentials = srv.getCredentials();
                            QliqUser myUser = QliqUserDAO.getMyUser();

                            // The server logout request is sent only when both the stored
                            // credentials and the current user are known; the service is stopped
                            // either way.
                            if (credentials != null && myUser != null)
                                new LogoutService(srv).logout(credentials.getEmail(), credentials.getPasswordBase64(), myUser.qliqId);

                            Log.i(TAG, "stopping QliqService");
                            srv.stopSrv();
                        } else {
                            // Without a service there is nothing to stop, so only the session's
                            // stored credentials are cleared.
                            Session.getInstance().setCredentials(null);
                        }
                        DbUtil.close();
                    } catch (Throwable e) {
                        Log.e(TAG, "Logout pressed", e);
                    }
                    // Errors are only logged, so onPostExecute still runs after a failed teardown.
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    try {
                        Log.i(TAG, "onLoggedOutOrTimedOut onPostExecute");
                        // Clears the cached user, the on-call groups and the contact search cache.
                        // Also removes the saved battery-optimization date, marks the logout state
                        // again and sets the widget's unread count to 0.
                        QliqUserDAO.setMyUser(null);
                        QliqGroupDAO.saveOnCallGroups(null);
                        SearchContactsService.clearCache();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        prefs.edit().remove("KEY_DATE_BATTERY_OPTIMIZATION").apply();
                        QliqPreferences.setLogoutState(true);
                        QliqAppWidgetProvider.updateUnreadCount(getApplicationContext(), 0);
                        try {
                            // Dismissing is guarded on its own, so a failure here does not stop
                            // the logout broadcast or the navigation.
                            if (mLogoutProgressDialog != null) {
                                mLogoutProgressDialog.dismiss();
                                mLogoutProgressDialog = null;
                            }
                        } catch (Throwable e) {
                            Log.e(TAG, "mLogoutProgressDialog.dismiss error", e);
                        }

                        Log.i(TAG, "sending logout broadcast");
                        // sendBroadcastSync runs every local ACTION_LOGOUT receiver before it
                        // returns, so they finish before navigation is queued.
                        LocalBroadcastManager.getInstance(getApp()).sendBroadcastSync(new Intent("com.bravilin.ACTION_LOGOUT"));
                        NetworkActiviyIndicator.getInstance().reset();

                        // Posted, so it runs after onPostExecute returns.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mAfterLogoutStartLoginActivity) {
                                    Log.i(TAG, "onLoggedOutOrTimedOut starting LoginActivity");
                                    final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    // NEW_TASK is needed to start an activity from the application
                                    // context; CLEAR_TASK drops the whole back stack.
                                    // EXTRA_SWITCH_USER carries the show-password-screen choice.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("EXTRA_SWITCH_USER", mAfterLogoutShowPasswordScreen);
                                    startActivity(intent);
                                } else {
                                    Log.i(TAG, "onLoggedOutOrTimedOut starting SplashActivity");
                                    Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                                    // Only the activities above an existing SplashActivity are
                                    // cleared here, not the whole task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }

                            }
                        });
                    } catch (Throwable e) {
                        Log.e(TAG, "doLogout error", e);
                    }
                }
            }.execute(null, null, null);
        } catch (Throwable e) {
            Log.e(TAG, "onLoggedOutOrTimedOut error", e);
        }
    }

    /**
     * Null before onCreate has run initAppComponent.
     */
    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * Attaches the Session singleton as an observer of the process-level lifecycle owner, so it
     * receives that owner's lifecycle events.
     */
    private void initSession() {
        QliqProcessLifecycleOwner.init(this);
        QliqProcessLifecycleOwner.get().getLifecycle().addObserver(Session.getInstance());
    }

    /***
     * Local broadcast methods
     */
    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        try {
            // A null receiver is logged and skipped; any exception from the manager is printed and
            // swallowed, so callers never see a failure.
            if (receiver != null) {
                LocalBroadcastManager.getInstance(getApp()).registerReceiver(receiver, filter);
            } else {
                Log.e(TAG, "Invalid receiver supplied");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions from the manager are printed and swallowed.
     */
    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        try {
            LocalBroadcastManager.getInstance(getApp()).unregisterReceiver(receiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if any registered receiver matched the intent; delivery happens later on the
     * main looper.
     */
    public static boolean sendLocalBroadcast(Intent intent) {
        return LocalBroadcastManager.getInstance(getApp()).sendBroadcast(intent);
    }

    /**
     * Signing-library callback; the picker intent is built with this application as its context
     * instead of the passed one.
     */
    @Override
    public Intent getContactsChooserIntent(Context context, int id) {
        return ChooseContactsActivity.createStartActivityIntent(this, id);
    }

    /**
     * Authorizes fill-and-sign from the saved user feature flags; when the flag is off, the user
     * sees a not-activated message and false is returned.
     */
    @Override
    public boolean fillSignAuthorization(Context context) {
        UserFeatureInfo featureInfo = UserFeatureInfo.load(this);

        if (!featureInfo.fill_and_sign) {
            UIUtils.showMessage(context,
                    this.getString(R.string.TitleNotActivated),
                    this.getString(R.string.TextFillSignAuthorization));
        }
        return featureInfo.fill_and_sign;
    }

    /**
     * The context must be a FragmentActivity; the save dialog opens from the storage-permission
     * callback.
     */
    @Override
    public void archiveDocument(Context context, String archivePath, boolean removeOriginalFile) {
        BaseActivity.askStoragePermission((FragmentActivity) context, res -> onArchiveDocument(context, archivePath, removeOriginalFile));
    }

    /**
     * Asks for a file name, copies the signed PDF at archivePath into the user's attachments
     * directory and records it as a media file. It then opens the upload, fax or viewer screen.
     * The signing library receives the saved path, or null if the user cancels.
     */
    private void onArchiveDocument(Context context, String archivePath, boolean removeOriginalFile) {

        final File archiveFile = new File(archivePath);
        final Activity activity = (Activity) context;
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.input_layout, null);

        final EditText editText = view.findViewById(R.id.inputfield);
        // Prefilled with a fresh name from MediaUtils, which the user may edit.
        editText.setText(MediaUtils.getNewMediaFileName());
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence s, int start, int end, Spanned dest, int dstart, int dend) {
                // Empty insertions, such as deletions, pass through unchanged.
                if (s.length() < 1)
                    return null;

                // Every inserted character that is one of these is dropped, e.g. inserting
                // "a*b" yields "ab".
                String error = "?:\"*|/\\<>";
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    if (error.indexOf(s.charAt(i)) < 0)
                        kept.append(s.charAt(i));
                }
                // Null keeps the typed text as it is (e.g. "abc" keeps 3 of 3 characters);
                // otherwise the filtered text replaces it.
                return kept.length() == end - start ? null : kept;
            }
        }});

        final SwitchCompat saveToQliqstor = view.findViewById(R.id.save_to_qliqstor);
        // The upload toggle starts from the saved preference, but is forced off and hidden while a
        // PDF is being picked for fax.
        saveToQliqstor.setChecked(QliqPreferences.isUploadToQliqStorFlag());
        final boolean selectPDF = MainActivity.sSelectPDF;
        if (selectPDF) {
            saveToQliqstor.setChecked(false);
            saveToQliqstor.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The positive button gets a null listener here and its real one after the dialog is
        // shown, replacing the built-in auto-dismiss so that an empty name keeps the dialog open.
        // Cancel sends null back to the signing library.
        builder.setTitle(R.string.sign_save_doc).setView(view).setPositiveButton(R.string.save, null).setNegativeButton(R.string.cancel, (dialog, which) -> {
            QliqSign.getInstance().returnArchivePath(null);
            dialog.dismiss();
        });
        AlertDialog dialog = UIUtils.showDialog(context, builder);

        // Must follow showDialog, because AlertDialog creates its buttons only when it is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(editText.getText())) {
                    UIUtils.showMessage(context, null, getString(R.string.name_cannot_empty));
                    return;
                }

                File encryptedDstFile;
                Intent intent;
                // ".pdf" is always appended, so "contract" becomes "contract.pdf" in the
                // attachments directory.
                String fileName = editText.getText().toString() + ".pdf";
                File hostDir = new File(QliqConnect.getAttachmentsDirectory(context));
                encryptedDstFile = new File(hostDir, fileName);
                try {
                    FileProvider.copyFile(archiveFile, encryptedDstFile);

                    MediaFile mediaFile = new MediaFile();
                    mediaFile.filePath = encryptedDstFile.getPath();
                    mediaFile.mimeType = "pdf";
                    mediaFile.encryptionKey = "";

                    // mediafileId is read from the record after it is saved, for the intents
                    // below.
                    MediaFilesDAO.saveMediaFile(mediaFile);
                    // Upload when the toggle is on; fax when a PDF is being picked, where the
                    // toggle is already off and hidden; otherwise the attachment viewer.
                    if (saveToQliqstor.isChecked()) {
                        intent = UploadsMediaActivity.createQliqStorIntent(activity,
                                mediaFile.mediafileId, mediaFile.filePath,
                                new File(mediaFile.filePath).getName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("EXTRA_BACK_TO_MEDIA", true);
                        activity.startActivity(intent);
                    } else if (selectPDF) {
                        intent = QliqFaxActivity.createFaxIntent(activity, mediaFile.mediafileId, null);
                        activity.startActivity(intent);
                        // Reset so later saves no longer take the fax path.
                        MainActivity.sSelectPDF = false;
                    } else {
                        intent = new Intent(activity, AttachmentViewerActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("TITLE", getString(R.string.media_viewer));
                        intent.putExtra("MEDIA_ID", mediaFile.mediafileId);
                        intent.putExtra("EXTRA_BACK_TO_MEDIA", true);
                        activity.startActivity(intent);
                    }
                    // The path is reported only after the next screen starts; then the dialog
                    // closes and the signing activity finishes.
                    QliqSign.getInstance().returnArchivePath(encryptedDstFile.getPath());
                    dialog.dismiss();
                    activity.finish();
                } catch (IOException e) {
                    e.printStackTrace();
                    UIUtils.showMessage(context, null, e.toString());
                }

            }
        });
    }

    /**
     * Opens the image grid in pick mode with decryption requested, started from the caller's
     * context.
     */
    @Override
    public void addPageFromGallery(Context context) {
        Intent i = new Intent(context, ImageGridActivity.class);
        i.setAction(Intent.ACTION_PICK);
        i.putExtra("EXTRA_DECRYPT", true);
        context.startActivity(i);
    }

    /***
     * QxLib methods
     */
    public boolean isQxLibInitialized() {
        // True once any QxLib method has created the platform, even if later setup in that method
        // failed.
        return mQxPlatform != null;
    }

    /**
     * Initializes QxLib for the given user. The platform itself is created only once.
     *
     * @param context
     * @param qliqId
     * @param email
     * @param password
     * @param deviceName
     */
    public void initQxLib(Context context, String qliqId, String email, String password, String deviceName) {
        try {
            // The platform comes first, then paths, user, device id, web client, database and
            // session notifications; any failure is logged and the remaining steps are skipped.
            instantiateQxAndroidPlatform();

            // Temporary files go to the app cache; data goes to a per-user directory chosen from
            // qliqId.
            mQxPlatform.setTemporaryDirPath(getCacheDir().getAbsolutePath());
            mQxPlatform.setDataDirPath(MediaUtils.getDataDirectory(qliqId, context));
            MediaFileManager.setDecryptedDirPath(MediaUtils.getExternalMediaCacheDir(this).getAbsolutePath());

            MediaFileManager.setMediaFilesDirPath(MediaUtils.getExternalMediaFilesDir(this));

            // setMyUser receives deviceName, then setDeviceName is given the device UUID.
            mQxPlatform.setMyUser(qliqId, email, password, deviceName);
            mQxPlatform.setDeviceName(Device.getUuid(context));

            //Set Web client before database init.
            mJavaWebClient = new JavaAndroidWebClient(mOkHttpClient);
            // Both the API and the file server URLs are chosen per account from the e-mail.
            mJavaWebClient.setServerUrl(ServerApi.getBaseUrlForUser(email));
            mJavaWebClient.setFileServerUrl(ServerApi.getFileServerUrl(email));
            mQxPlatform.setWebClient(mJavaWebClient);

            // Opens or reuses the database with DbUtil's path and password.
            initQxLibDatabase(context, DbUtil.getDatabasePath(), DbUtil.getDatabasePassword());

            // The session notifications come last, once the web client and the database are ready.
            MediaFileManager.onUserSessionStarted();
            com.bravilin.qx.web.Session.instance().notifySessionStarted();
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "Cannot init qxlib", e);
        }
    }

    /**
     * Calls QxLib
     *
     * @param context
     * @note First argument is not used
     */
    public void initQxLibDatabase(Context context, String databasePath, String databaseKey) {
        try {
            instantiateQxAndroidPlatform();

            // An open database is kept only if both path and key match; TextUtils.equals treats
            // two nulls as equal. For example, with A/k open, a request for A/k keeps it, while a
            // request for B/k closes A and opens B.
            if (mQxPlatform.isDatabaseOpen()) {
                String openedDatabasePath = mQxPlatform.getDatabasePath();
                String openedDatabaseKey = mQxPlatform.getDatabaseKey();
                if (!TextUtils.equals(databasePath, mQxPlatform.getDatabasePath()) ||
                        !TextUtils.equals(databaseKey, mQxPlatform.getDatabaseKey())) {
                    //The open database differs from the requested one, close it.
                    mQxPlatform.closeDatabase();
                }
            }
            if (!mQxPlatform.isDatabaseOpen()) {
                // A failed open is only logged; isDatabaseOpen stays false, so the next call tries
                // again.
                if (!mQxPlatform.openDatabase(databasePath, databaseKey)) {
                    Log.e(TAG, "Failed to open qxlib database, app will crash on db access");
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Cannot init qxlib or open database", e);
        }
    }

    /**
     * Closes QxLib database.
     */
    public void closeQxLibDatabase() {
        // Does nothing before the platform exists.
        if (mQxPlatform != null)
            mQxPlatform.closeDatabase();
    }


    /**
     * Creates the platform if needed, then sets the user's key pair and the server public key; a
     * false return or an exception is only logged.
     */
    public void initQxLibCrypto(String publicKey, String privateKey, String serverPublicKey) {
        try {
            instantiateQxAndroidPlatform();

            if (!mQxPlatform.setKeyPair(publicKey, privateKey, serverPublicKey)) {
                Log.e(TAG, "Cannot init qxlib crypto");
            }
        } catch (Throwable e) {
            Log.e(TAG, "Cannot init qxlib or set key pair", e);
        }
    }

    /**
     * Requires that the platform already exists.
     */
    public boolean testCppExceptions() {
        return (mQxPlatform.testCppExceptions());
    }

    /**
     * Changes only an existing web client; initQxLib sets the file server URL from the e-mail
     * whenever it builds a new client.
     */
    public void setFileServerUrl(String url) {
        if (mJavaWebClient != null)
            mJavaWebClient.setFileServerUrl(url);
    }

    /**
     * Creates and inits the platform once; later calls reuse it.
     */
    private void instantiateQxAndroidPlatform() {
        if (mQxPlatform == null) {
            //Create QXPlatform
            mQxPlatform = new AndroidQxPlatform();
            mQxPlatform.init();
        }
    }
}
