package com.bravilin;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.bravilin.backend.Backend;
import com.bravilin.services.db.DbUtil;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.login.LoginActivity;
import com.bravilin.ui.common.main.Session;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.internal.RouteDatabase;

import org.acra.ACRA;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device around the app, for the launcher and the tests: what a phone has before the app's first
 * activity and Robolectric leaves out, the services it runs when the app starts them, and the end of
 * the process after each test.
 */
public final class AppHost {
    public static final String ALICE = "alice@northside.test";
    public static final String ALICE_PASSWORD = "Alice#2024";

    private static ServiceController<QliqService> service;
    private static Throwable uncaught;

    private AppHost() {
    }

    /**
     * The servers the seeded `.test` users reach (the backend stand-in), a validated network, and
     * the manifest's WorkManager initializer, a content provider that Robolectric does not run.
     * Each test has a new application, as a new process would.
     */
    public static void start() throws Exception {
        Backend.start();
        // OkHttp's default connection pool is the JVM's, not the app's. A new process would have neither
        // the ended app's connections nor its record of the routes that failed once their backend had
        // stopped; a new backend on such a port would come after a direct route to the staging host.
        ConnectionPool.getDefault().evictAll();
        Field routes = ConnectionPool.class.getDeclaredField("routeDatabase");
        routes.setAccessible(true);
        Field failed = RouteDatabase.class.getDeclaredField("failedRoutes");
        failed.setAccessible(true);
        ((Set<?>) failed.get(routes.get(ConnectionPool.getDefault()))).clear();
        Application app = ApplicationProvider.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // WorkManager keeps its first instance, bound to the first test's application, unless it goes too.
        WorkManagerImpl.setDelegate(null);
        Field first = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        first.setAccessible(true);
        first.set(null, null);
        Robolectric.setupContentProvider(WorkManagerInitializer.class, "com.bravilin.workmanager-init");
        // The app's crash reporter ends the process on an uncaught exception; here it fails the test.
        uncaught = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught = e);
    }

    /**
     * Logs in through the login screen and runs the service the login starts, until its start is over
     * (QliqConnect up, the SIP account added), so that stopping it finds the SIP stack whole.
     */
    public static QliqService logIn(String user, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_sign_in).performClick();
        Application app = ApplicationProvider.getApplicationContext();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        boolean[] started = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                started[0] = true;
            }
        }, new IntentFilter("com.bravilin.ACTION_QLIQ_SERVICE_STARTED"));
        service = Robolectric.buildService(QliqService.class, start).create().startCommand(0, 1);
        waitFor(() -> started[0] && QliqService.isRunning() && QliqService.getInstance().getConnect() != null
                && Session.getInstance().isSessionStarted() && QliqUserDAO.getMyUser() != null);
        return QliqService.getInstance();
    }

    /**
     * The end of the test's process: the app's process ends and the servers stop, so that the next
     * test finds them as seeded.
     */
    public static void stop() throws Exception {
        endApp();
        Backend.stop();
        if (uncaught != null) {
            throw new AssertionError("uncaught exception in the app", uncaught);
        }
    }

    /**
     * The end of the app's process alone: the service stops, the database closes, the signed-in
     * statics and the screens' local receivers go; the servers keep their state for the user who
     * signs in next.
     */
    public static void endApp() throws Exception {
        if (service != null) {
            service.destroy();
            service = null;
        }
        DbUtil.close();
        Field instance = DbUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        QliqUserDAO.setMyUser(null);
        Session.getInstance().setCredentials(null);
        LoginActivity.loginAttempts = 0;
        // The next application sets up its crash reporter anew.
        Field crashReporter = ACRA.class.getDeclaredField("mApplication");
        crashReporter.setAccessible(true);
        crashReporter.set(null, null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // The file provider's roots are the ended app's folders.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /** Runs the main looper until the condition holds (60 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
