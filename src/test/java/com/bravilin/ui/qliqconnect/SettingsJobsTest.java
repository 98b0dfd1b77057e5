/*
 * Robolectric tests that drive the app's settings, login, lock and wipe flows through its real
 * activities while AppHost runs for each test. Most tests log in through AppHost, open
 * SettingsActivity from MainActivity's menu, click views, and answer each started activity by
 * passing its intent back through receiveResult. They then poll with AppHost.waitFor until the
 * local DAOs, preferences or Backend.state() show the change. Every started activity is taken from
 * the application's shadow queue by next(), so a step that starts an activity must be followed by
 * next() or a later call would return the wrong intent.
 */
package com.bravilin.ui.qliqconnect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import com.bravilin.AppHost;
import com.bravilin.MainActivity;
import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.backend.Backend;
import com.bravilin.backend.BackendState;
import com.bravilin.models.common.UserSettings;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.models.qliqconnect.EscalatedCallInfo;
import com.bravilin.models.qliqconnect.SettingsSoundFile;
import com.bravilin.models.qliqconnect.SoundSetting;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.db.SoundSettingsDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.ui.common.login.LockLoginActivity;
import com.bravilin.ui.common.login.LoginActivity;
import com.bravilin.ui.common.login.SetPasswordActivity;
import com.bravilin.ui.common.login.SetPinActivity;
import com.bravilin.ui.common.main.SplashActivity;
import com.bravilin.ui.qliqconnect.fragments.SettingsSupportFragment;
import com.bravilin.utils.SecurityUtils;
import com.bravilin.utils.UserNotifications;
import com.google.gson.JsonObject;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings jobs, from MainActivity's settings menu item against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Application context shared by all tests: it holds the granted permissions, the cache and
     * content resolver used to make picker results, and the queue of started intents that next()
     * reads.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void startHost() throws Exception {
        // Paired with AppHost.stop() in stopHost, so each test starts from a freshly started host.
        AppHost.start();
        // Grants the four permissions on the application's shadow up front, so permission checks
        // the app makes during these flows report them as granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
    }

    @After
    public void stopHost() throws Exception {
        AppHost.stop();
    }

    @Test
    public void newAvatarIsCroppedAndUploaded() throws Exception {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.settings_avatar).performClick();
        // Picks the first entry of the avatar chooser dialog, which starts the image pick that
        // next() returns.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = next();
        // A real 40x30 PNG in the cache gives the picker result a file Uri whose content can be
        // decoded and cropped.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivering the pick result to the settings screen makes it start the crop activity, so
        // the following next() returns the crop intent.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = next();
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        // The crop screen's confirm control is found by the platform's OK text rather than by id.
        click(cropper.getWindow().getDecorView(), cropper.getString(android.R.string.ok));
        // Passes the cropper's own result code and intent back, as the system would on finishing
        // it.
        shadowOf(settings).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The avatar URL of user 1001 holding the avatars path with that id shows the upload
        // finished and the local user record was updated.
        AppHost.waitFor(() -> QliqUserDAO.getUserWithId("1001").avatarUrl.contains("/avatars/1001-"));
    }

    @Test
    public void syncContactsFetchesTheServersChangesAndLogOutAsksFirst() throws Exception {
        SettingsActivity settings = openSettings();
        // Waits until user 1002 is stored locally, so the sync below updates an existing row
        // rather than the first load supplying the name.
        AppHost.waitFor(() -> QliqUserDAO.getUserWithId("1002") != null);
        // Only the server-side record is changed, so the local last name can match only after the
        // sync fetches it.
        Backend.state().users.get("1002").lastName = "Moreau";
        Toolbar bottom = settings.findViewById(R.id.toolbar_bottom);
        bottom.getMenu().performIdentifierAction(R.id.settings_sync_row, 0);
        AppHost.waitFor(() -> "Moreau".equals(QliqUserDAO.getUserWithId("1002").lastName));

        // Logout asks for confirmation first; the positive button confirms, the login screen
        // starts and the stored own user is cleared.
        settings.findViewById(R.id.settings_logout_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(QliqUserDAO.getMyUser());
    }

    @Test
    public void pinIsTurnedOnChangedAndOff() throws Exception {
        SettingsActivity settings = openSettings();
        open(settings, R.id.settings_security_row);
        CheckBox usePin = checkBox(settings, R.id.settings_security_use_pin_row);
        // Checking the use-PIN box starts the PIN setup screen rather than changing the setting
        // directly.
        usePin.performClick();
        Intent set = next();
        // Setup takes the new PIN twice, once to enter and once to confirm, before the screen
        // finishes with SET_PIN_ACTION_OK.
        shadowOf(settings).receiveResult(set, SetPinActivity.SET_PIN_ACTION_OK, enterPins(set, "2468", "2468"));
        assertTrue(SecurityUtils.getPinLogon());

        settings.findViewById(R.id.settings_security_reset_pin_row).findViewById(R.id.settings_linear_name).performClick();
        Intent change = next();
        // Changing the PIN takes three entries: the current one, then the new one and its
        // confirmation.
        shadowOf(settings).receiveResult(change, SetPinActivity.SET_PIN_ACTION_OK, enterPins(change, "2468", "1357", "1357"));
        assertEquals("1357", QliqPreferences.getPin());

        // Unchecking turns PIN logon off at once, with no PIN screen in between.
        usePin.performClick();
        assertFalse(SecurityUtils.getPinLogon());
    }

    @Test
    public void pinSetupPutOffLeavesTheLockScreenOnThePassword() throws Exception {
        SettingsActivity settings = openSettings();
        open(settings, R.id.settings_security_row);
        checkBox(settings, R.id.settings_security_use_pin_row).performClick();
        Intent set = next();
        SetPinActivity screen = Robolectric.buildActivity(SetPinActivity.class, set).setup().get();
        // The set-later button finishes the PIN screen, and its result is forwarded unchanged to
        // the settings screen.
        screen.findViewById(R.id.setPinLater).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(settings).receiveResult(set, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // With no PIN chosen, the lock screen asks for the password, not a PIN.
        LockLoginActivity lock = Robolectric.buildActivity(LockLoginActivity.class).setup().get();
        // Runs pending main-thread work so the lock screen's fragment transactions have completed
        // before looking for the PIN fragment.
        idle();
        assertNull(lock.getSupportFragmentManager().findFragmentByTag("pin"));
        assertFalse(QliqPreferences.isPinLogin(QliqPreferences.getQliqId()));
    }

    @Test
    public void passwordResetIsRequestedForTheUsersAddress() throws Exception {
        SettingsActivity settings = openSettings();
        open(settings, R.id.settings_security_row);
        settings.findViewById(R.id.settings_security_password_row).findViewById(R.id.settings_linear_name).performClick();
        // Confirms the reset request; the second dialog's message is then polled until it equals
        // the report string.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // String.valueOf turns a missing message into the text "null", which never matches, so the
        // wait keeps polling instead of failing on null.
        AppHost.waitFor(() -> settings.getString(R.string.settings_forget_report_dialog_message)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void deleteAllDataWipesTheUsersFilesAndLogsOut() throws Exception {
        SettingsActivity settings = openSettings();
        File attachment = new File(QliqConnect.getAttachmentsDirectory(app), "scan.pdf");
        // createNewFile returns true only when the file did not exist, so the attachment is known
        // to be new before the wipe.
        assertTrue(attachment.createNewFile());
        open(settings, R.id.settings_security_row);
        settings.findViewById(R.id.settings_delete_data_row).findViewById(R.id.settings_linear_name).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the delete starts the splash screen, which must then show the wiped
        // description.
        Intent splash = next();
        assertFalse(attachment.exists());
        SplashActivity wiped = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        assertEquals(wiped.getString(R.string.wiped_description), ((TextView) wiped.findViewById(R.id.splash_device_lock_text)).getText().toString());
    }

    @Test
    public void soundPickedForAnEventIsSaved() throws Exception {
        SettingsActivity settings = openSettings();
        open(settings, R.id.settings_sounds_row);
        Toolbar bottom = settings.findViewById(R.id.toolbar_bottom);
        // Resetting to defaults first gives the event list a known set of profiles before one is
        // picked.
        bottom.getMenu().performIdentifierAction(R.id.settings_sound_reset_defaults, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView events = settings.findViewById(R.id.settings_sound_profiles_list);
        AppHost.waitFor(() -> events.getAdapter().getCount() > 1);
        SoundSetting first = (SoundSetting) events.getAdapter().getItem(0);
        shadowOf(events).performItemClick(0);
        idle();
        ListView sounds = settings.findViewById(R.id.settings_sound_files_list);
        // More than two sounds are needed because index 2 is picked below.
        AppHost.waitFor(() -> sounds.getAdapter().getCount() > 2);
        SettingsSoundFile sound = (SettingsSoundFile) sounds.getAdapter().getItem(2);
        // getView with no recycled view builds a fresh row for index 2, and clicking that row
        // saves the choice for the event opened above.
        sounds.getAdapter().getView(2, null, sounds).performClick();
        // The saved profile is looked up by the first event's event and priority, the same pair
        // the event list showed.
        assertEquals(sound.getFilePath(), SoundSettingsDAO.getSoundSetting(first.getEvent(), first.getEventPriority()).getProfile().getSoundFilePath());
    }

    @Test
    public void escalationNumberIsSavedAtTheServerFirst() throws Exception {
        SettingsActivity settings = openEscalationSettings();
        EditText number = settings.findViewById(R.id.settings_escalation_phone_number_edit_text);
        number.setText("+15551234567");
        ((CheckBox) settings.findViewById(R.id.settings_escalation_weekends_checkbox)).setChecked(true);
        settings.findViewById(R.id.settings_escalation_save_button).performClick();
        // Waits for the stored escalation info to hold the typed number, then checks the weekend
        // flag saved with it.
        AppHost.waitFor(() -> "+15551234567".equals(EscalatedCallInfo.load(settings).getEscalationNumber()));
        assertTrue(EscalatedCallInfo.load(settings).isEscalateWeekends());
    }

    @Test
    public void escalationSaveEndingAfterTheScreenTurnedIsKeptWithoutACrash() throws Exception {
        SettingsActivity settings = openEscalationSettings();
        ((EditText) settings.findViewById(R.id.settings_escalation_phone_number_edit_text)).setText("+15557654321");
        settings.findViewById(R.id.settings_escalation_save_button).performClick();
        // Recreating the screen while the save is still running checks that its completion neither
        // crashes nor loses the value.
        settings.recreate();
        // Loads through the application context because the activity that started the save has
        // been destroyed.
        AppHost.waitFor(() -> "+15557654321".equals(EscalatedCallInfo.load(app).getEscalationNumber()));
    }

    @Test
    public void leavingPushModeSwitchesToNonGcmModeAndLogsOut() throws Exception {
        SettingsActivity settings = openSettings();
        open(settings, R.id.settings_general_row);
        CheckBox push = checkBox(settings, R.id.settings_security_use_gcm_row);
        // Push mode is on after login; clicking it off must switch to non-GCM mode and start the
        // login screen.
        assertTrue(push.isChecked());
        push.performClick();
        assertTrue(UserNotifications.isNonGcmMode(settings));
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void supportSetsTheLogLevelAndShowsTheDisconnect() throws Exception {
        SettingsActivity settings = openSettings();
        open(settings, R.id.settings_support_row);
        // The level-three button sets the stored log level to 3 straight away, without a server
        // round trip.
        settings.findViewById(R.id.log_level_three).performClick();
        assertEquals(3, UserSettings.getLogLevel(settings));
        settings.findViewById(R.id.settings_disconnect_button).performClick();
        TextView status = settings.findViewById(R.id.settings_server_status);
        // After disconnecting, the status text is polled until it starts with the offline string;
        // further text may follow it.
        AppHost.waitFor(() -> status.getText().toString().startsWith(settings.getString(R.string.server_offline)));
    }

    @Test
    public void errorReportAndFeedbackReachSupport() throws Exception {
        SettingsActivity settings = openSettings();
        open(settings, R.id.settings_support_row);
        settings.findViewById(R.id.settings_support_report_error_button).performClick();
        // Runs pending work so the error report form has replaced the support screen before its
        // fields are filled.
        idle();
        ((EditText) settings.findViewById(R.id.settings_support_error_report_subject)).setText("Crash");
        ((EditText) settings.findViewById(R.id.settings_support_error_report_comments)).setText("The list froze");
        settings.findViewById(R.id.report_button).performClick();
        // Sending returns to the support fragment, which marks the report as done before the
        // received list is read.
        AppHost.waitFor(() -> settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsSupportFragment);
        // The list is read once and reused by the wait below, which counts on
        // Backend.state().feedback being the list later feedback is added to.
        List<JsonObject> received = Backend.state().feedback;
        assertEquals("The list froze", received.get(0).get("message").getAsString());

        // Feedback uses the same form and report button as the error report, but without a
        // subject.
        settings.findViewById(R.id.settings_support_send_feedback_button).performClick();
        idle();
        ((EditText) settings.findViewById(R.id.settings_support_error_report_comments)).setText("Works well");
        settings.findViewById(R.id.report_button).performClick();
        AppHost.waitFor(() -> received.size() == 2);
        assertEquals("Works well", received.get(1).get("message").getAsString());
    }

    @Test
    public void photoPickedForTheErrorReportReachesSupportInTheZip() throws Exception {
        SettingsActivity settings = openSettings();
        open(settings, R.id.settings_support_row);
        settings.findViewById(R.id.settings_support_report_error_button).performClick();
        idle();
        settings.findViewById(R.id.settings_error_report_camera_button).performClick();
        // Bytes written as the picked image's content; the upload counts only if a zip entry holds
        // exactly these bytes.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "screen.png");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserting a MediaStore row gives a content Uri, so the report reads the photo through
        // the content resolver, not from a file path.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        try (OutputStream out = app.getContentResolver().openOutputStream(picked)) {
            out.write(bytes);
        }
        // The camera button started a picker; answering its intent with the inserted Uri attaches
        // the photo to the report.
        shadowOf(settings).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(picked));
        ((EditText) settings.findViewById(R.id.settings_support_error_report_comments)).setText("See the screen");
        settings.findViewById(R.id.report_button).performClick();
        // Waits until the incident upload has arrived, then opens the first uploaded file as a
        // zip.
        AppHost.waitFor(() -> !Backend.state().incidentFiles.isEmpty());
        List<String> zipped = new ArrayList<>();
        boolean photoSent = false;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Backend.state().incidentFiles.get(0)))) {
            // Each entry's name is recorded in the loop's update step, after its bytes were read
            // and compared, so the names list appears in the failure message.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; zipped.add(e.getName())) {
                photoSent |= Arrays.equals(bytes, zip.readAllBytes());
            }
        }
        assertTrue("the photo among " + zipped, photoSent);
    }

    @Test
    public void profileEditsAreSentToTheServer() throws Exception {
        // Only logs in; the profile screen is built directly, so no MainActivity is created.
        logIn();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.settings_city)).setText("Springfield");
        profile.findViewById(R.id.report_save_button).performClick();
        // The profile screen finishes once the save has completed, after which the server and
        // local records should both hold the new city.
        AppHost.waitFor(profile::isFinishing);
        assertEquals("Springfield", Backend.state().users.get("1001").city);
        assertEquals("Springfield", QliqUserDAO.getUserWithId("1001").city);
    }

    @Test
    public void temporaryPasswordIsReplacedAndTheLoginGoesOn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("carol@northside.test");
        ((EditText) login.findViewById(R.id.login_password)).setText("Carol#2024");
        // Signing in with a temporary password starts the set-password screen instead of the main
        // screen.
        login.findViewById(R.id.login_sign_in).performClick();
        Intent change = next();
        SetPasswordActivity set = Robolectric.buildActivity(SetPasswordActivity.class, change).setup().get();
        ((EditText) set.findViewById(R.id.login_password)).setText("Carol#2025new");
        ((EditText) set.findViewById(R.id.confirm_password)).setText("Carol#2025new");
        set.findViewById(R.id.change_password).performClick();
        AppHost.waitFor(set::isFinishing);
        // The new password is checked at the server before the result reaches the login screen.
        assertEquals("Carol#2025new", Backend.state().userByEmail("carol@northside.test").password);
        // Forwarding the set-password result lets the login carry on and start MainActivity.
        shadowOf(login).receiveResult(change, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordOpensTheResetPageInTheAppsWebView() throws Exception {
        // Stores the test user's name as the saved user name before the login screen is built.
        QliqPreferences.setUserName(AppHost.ALICE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_password).performClick();
        QliqWebActivity web = Robolectric.buildActivity(QliqWebActivity.class, next()).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        // The reset page URL is built from Backend.WEB_HOST and loaded inside the app's own web
        // screen.
        assertEquals("http://" + Backend.WEB_HOST + "/users/password/new", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void phoneLinkTappedOnTheWebPageOpensInThePhoneApp() throws Exception {
        QliqPreferences.setUserName(AppHost.ALICE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_password).performClick();
        QliqWebActivity web = Robolectric.buildActivity(QliqWebActivity.class, next()).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        String page = shadowOf(view).getLastLoadedUrl();
        // Returning true means the WebView does not load the tel link itself; the page URL stays
        // the same and a view intent is started instead.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:5551234"));
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // Read directly rather than with next(), because the dial intent was started during the
        // call above.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:5551234"), dial.getData());
    }

    @Test
    public void deviceLockedAtTheServerLocksTheAppUntilUnlocked() throws Exception {
        Robolectric.buildActivity(MainActivity.class, logIn()).setup();
        // The server's device record for user 1001 and this device's UUID; the test moves its lock
        // state and watches the app answer.
        BackendState.Device device = Backend.state().device(Backend.state().users.get("1001"), Device.getUuid(app));
        device.lockState = "locking";
        // The change notification makes the app query the device, see the locking state, start the
        // splash screen and report the device as locked.
        Backend.changeNotification("1001", "device", Map.of("device_uuid", Device.getUuid(app)));
        Intent splash = next();
        assertEquals("locked", device.lockState);
        SplashActivity locked = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        assertEquals(View.VISIBLE, locked.findViewById(R.id.splash_device_lock_text).getVisibility());
        // With the server record set to unlocking, the unlock button leads to the login screen and
        // the server records the device as unlocked.
        device.lockState = "unlocking";
        locked.findViewById(R.id.splash_unlock_button).performClick();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("unlocked", device.lockState);
    }

    @Test
    public void lockOutEndsWithTheCountdown() throws Exception {
        // Starts the lock timer 299000 ms in the past and marks the app as not first run, so the
        // splash screen opens on the lockout countdown.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SplashActivity.IS_FIRST_TIME_KEY, false)
                .putBoolean(SplashActivity.LOCK_TIMER_SPLASH_SCREEN_KEY, true)
                .putLong(SplashActivity.LOCKING_TIME_KEY, System.currentTimeMillis() - 299000).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the clock by 100 ms lets the countdown update once, showing the one second the
        // assertion expects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView countdown = splash.findViewById(R.id.splash_time_to_unlock_text);
        assertTrue(countdown.getText().toString().contains(splash.getString(R.string.time_second, "1")));
        // next() keeps advancing the clock in 50 ms steps, so the last second runs out inside it
        // and the login screen starts.
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(View.GONE, countdown.getVisibility());
    }

    @Test
    public void deviceWipedAtTheServerLosesItsDataAndLogsOut() throws Exception {
        // The wipe state is set after login but before MainActivity is built, so the wipe is found
        // as the main screen starts.
        Intent main = logIn();
        BackendState.Device device = Backend.state().device(Backend.state().users.get("1001"), Device.getUuid(app));
        device.wipeState = "wiping";
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("wiped", device.wipeState);
        // The stored wipe flag tells the splash screen to show its wiped state.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(SplashActivity.WIPE_DEVICE_SPLASH_SCREEN, false));
    }

    /** Logs Alice in and opens the settings from the main screen's menu. */
    private SettingsActivity openSettings() throws Exception {
        // MainActivity is built from the intent the login started, so it starts with the logged-in
        // session.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn()).setup().get();
        // The settings menu item starts SettingsActivity, and next() returns that intent.
        shadowOf(main).clickMenuItem(R.id.setting);
        return Robolectric.buildActivity(SettingsActivity.class, next()).setup().get();
    }

    /** Logs Alice in; returns the main screen's intent the login started. */
    private Intent logIn() throws Exception {
        // AppHost.logIn signs in with the test user's credentials; the login then starts the main
        // screen, whose intent next() takes.
        AppHost.logIn(AppHost.ALICE, AppHost.ALICE_PASSWORD);
        return next();
    }

    /** The escalation screen, the last row of the sound settings. */
    private SettingsActivity openEscalationSettings() throws Exception {
        SettingsActivity settings = openSettings();
        open(settings, R.id.settings_sounds_row);
        ListView events = settings.findViewById(R.id.settings_sound_profiles_list);
        // The list loads on its own, so at least one row must appear before the last one can be
        // picked.
        AppHost.waitFor(() -> events.getAdapter().getCount() > 0);
        // Picks the last row of the sound profiles list, which opens the escalation screen.
        shadowOf(events).performItemClick(events.getAdapter().getCount() - 1);
        idle();
        return settings;
    }

    private static void open(SettingsActivity settings, int row) {
        // Clicking a row replaces the fragment; idle() runs that transaction so the row's views
        // can be found afterwards.
        settings.findViewById(row).performClick();
        idle();
    }

    private static CheckBox checkBox(Activity activity, int row) {
        // Requires a row whose first child is a ViewGroup with the check box as its second child;
        // any other layout throws a ClassCastException.
        return (CheckBox) ((ViewGroup) ((ViewGroup) activity.findViewById(row)).getChildAt(0)).getChildAt(1);
    }

    /** Types the PINs on the PIN screen the intent starts and returns the screen's result. */
    private static Intent enterPins(Intent start, String... pins) throws InterruptedException {
        SetPinActivity screen = Robolectric.buildActivity(SetPinActivity.class, start).setup().get();
        // The PIN screen may first show a next button; it is clicked only when shown, so the same
        // helper serves setup and change.
        if (screen.findViewById(R.id.pinNext).isShown()) {
            screen.findViewById(R.id.pinNext).performClick();
        }
        for (String pin : pins) {
            for (char digit : pin.toCharArray()) {
                // Each digit key is found by a tag equal to the digit's text.
                screen.findViewById(R.id.digits_layout).findViewWithTag(String.valueOf(digit)).performClick();
            }
            // Advancing the clock 200 ms after each full PIN lets the screen move to its next step
            // before more digits are typed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // The screen must have finished after the last PIN; its result intent is then passed to
        // receiveResult by the caller.
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getResultIntent();
    }

    private static void idle() {
        // Runs only tasks already due on the main looper, without moving the clock on, unlike the
        // timed idling in next().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app starts, while the app's timers run. */
    private Intent next() throws InterruptedException {
        AppHost.waitFor(() -> {
            // Each poll advances the main looper's clock by 50 ms, so delayed tasks and timers
            // that start the activity can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // peekNextStartedActivity leaves the intent queued; only getNextStartedActivity below
            // removes it, so each started activity is returned once.
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        return shadowOf(app).getNextStartedActivity();
    }

    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects every view under root whose text matches, then clicks the first; with no match,
        // get(0) throws IndexOutOfBoundsException.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
