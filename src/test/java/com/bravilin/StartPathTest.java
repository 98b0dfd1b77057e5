/*
 * Drives the app's start-up screens under Robolectric. A MainActivity with no session hands off to
 * SplashActivity, the splash either waits for a button or opens the login after a delay, and the
 * login form signs in against the AppHost started before each test. From there the main screen,
 * the PIN lock and the logout menu item are checked. Android never starts screens here: each step
 * reads the intent the last screen asked for through next() and builds the following activity from
 * it. idle() advances the main looper's clock and also sleeps a tenth of that span, so background
 * sign-in work gets real time to finish.
 */
package com.bravilin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.bravilin.ui.common.login.LockLoginActivity;
import com.bravilin.ui.common.login.LoginActivity;
import com.bravilin.ui.common.main.SplashActivity;
import com.bravilin.utils.SecurityUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start path of the README's launcher: splash, login, main screen, lock screen, logout. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    /**
     * Typed by the logIn helper; the wrong-password test reuses the same user with a bad password.
     */
    private static final String USER = "alice@northside.test";
    private static final String PASSWORD = "Alice#2024";

    @Before
    public void startHost() throws Exception {
        // Started before every test because the login screens sign in against it; the @After
        // method stops it even when a test fails.
        AppHost.start();
    }

    @After
    public void stopHost() throws Exception {
        AppHost.stop();
    }

    @Test
    public void loggedOutStartGoesThroughSplashToLogin() {
        // Built with no logged-in session, the main activity finishes at once and asks for the
        // splash, so this intent is the splash's start intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertStarted(SplashActivity.class, splash);

        // The first start waits for a choice; a later one shows the login after three seconds.
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // Five seconds is past the three-second delay of a later start, so a null next screen here
        // shows that the first start really waits for a button.
        idle(Duration.ofSeconds(5));
        assertNull(next(first));
        assertEquals(View.VISIBLE, first.findViewById(R.id.splash_register_button).getVisibility());
        first.findViewById(R.id.splash_login_button).performClick();
        assertStarted(LoginActivity.class, next(first));

        // A second splash built from the same intent takes the later-start path, timed on both
        // sides of three seconds: nothing after 2 s, then the login after 4 s.
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        idle(Duration.ofSeconds(2));
        assertNull(next(later));
        idle(Duration.ofSeconds(2));
        assertStarted(LoginActivity.class, next(later));
    }

    @Test
    public void loginLandsOnTheConversationsPage() {
        MainActivity main = logIn();
        assertFalse(main.isFinishing());
        assertEquals(MainActivity.PAGE_CONVERSATIONS, main.mViewPager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.filter_conversation).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.filter_contacts).getVisibility());
    }

    @Test
    public void wrongPasswordsAreCountedUntilTheSplashLocksTheLogin() {
        // The first-start flag is cleared so that the splash reached after the lock-out does not
        // take the first-start path.
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit()
                .putBoolean(SplashActivity.IS_FIRST_TIME_KEY, false).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first four wrong passwords each show an error and set the static counter to the
        // attempt number (attempt 1 gives 1, and so on); the fifth one starts the splash instead
        // of showing a dialog.
        int max = 5;
        for (int attempt = 1; attempt < max; attempt++) {
            signIn(login, USER, "wrong");
            // waitForDialog skips progress dialogs, so this is the error shown once sign-in ends,
            // not the spinner shown while it runs.
            AlertDialog error = waitForDialog();
            assertTrue(shadowOf(error).getMessage().toString().contains("Invalid"));
            // Dismissed so that the next waitForDialog cannot return this same dialog, since it
            // only takes one that is showing.
            error.dismiss();
            assertEquals(attempt, LoginActivity.loginAttempts);
        }
        signIn(login, USER, "wrong");
        Intent splash = waitForStart(login);
        assertStarted(SplashActivity.class, splash);
        // The splash counts the lock-out time down instead of showing the login.
        SplashActivity locked = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // Four seconds would be past the normal three-second delay, so a null here shows that the
        // lock-out keeps the login from opening.
        idle(Duration.ofSeconds(4));
        assertNull(next(locked));
        // Only the unlock is offered while locked.
        assertEquals(View.GONE, locked.findViewById(R.id.splash_login_button).getVisibility());
        assertEquals(View.GONE, locked.findViewById(R.id.splash_register_button).getVisibility());
        // The countdown text names the five failed attempts that caused the lock.
        assertTrue(((TextView) locked.findViewById(R.id.splash_time_to_unlock_text)).getText().toString().contains("5 times"));
    }

    @Test
    public void lockScreenOpensOnlyWithThePin() {
        logIn();
        // Saved after login so it belongs to the current user; 1357 below is then a wrong PIN and
        // 2468 the right one.
        SecurityUtils.saveCurrentUserPin("2468");
        LockLoginActivity lock = Robolectric.buildActivity(LockLoginActivity.class).setup().get();
        // A wrong PIN leaves the lock screen open and shows a dialog, which is dismissed before
        // the right PIN is typed.
        enterPin(lock, "1357");
        assertFalse(lock.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        enterPin(lock, "2468");
        assertTrue(lock.isFinishing());
    }

    @Test
    public void logoutReturnsToLogin() {
        MainActivity main = logIn();
        // The click goes through the activity's options-item handling, as a real tap would; the
        // splash intent may appear only after later looper passes, hence waitForStart rather than
        // next.
        shadowOf(main).clickMenuItem(R.id.log_out);
        Intent splash = waitForStart(main);
        assertStarted(SplashActivity.class, splash);
        assertTrue(main.isFinishing());
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // Clicked at once, without waiting for any timer, so the login intent comes from the
        // button alone.
        s.findViewById(R.id.splash_login_button).performClick();
        assertStarted(LoginActivity.class, next(s));
    }

    /**
     * Signs in with the valid credentials, waits for the main-screen intent and builds
     * MainActivity from it, so the activity gets whatever extras the login put in.
     */
    private static MainActivity logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, USER, PASSWORD);
        Intent next = waitForStart(login);
        assertStarted(MainActivity.class, next);
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * Both fields are filled before the click, since the click handler is what reads them.
     */
    private static void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_sign_in).performClick();
    }

    private static void enterPin(LockLoginActivity lock, String pin) {
        // The keypad is the fragment tagged "pin", and each key is a view tagged with its digit,
        // so "2468" clicks the keys tagged 2, 4, 6 and 8 in that order.
        View pad = lock.getSupportFragmentManager().findFragmentByTag("pin").getView();
        for (char digit : pin.toCharArray()) {
            pad.findViewWithTag(String.valueOf(digit)).performClick();
        }
        // Two seconds of looper time let the PIN check run, and the finish or dialog happen,
        // before the caller asserts.
        idle(Duration.ofSeconds(2));
    }

    /** Runs the main looper until the login's background work has started the next screen (60 s at most). */
    private static Intent waitForStart(Activity activity) {
        // The 60 s cap is measured in wall-clock time. Each pass advances the looper 100 ms and
        // sleeps 10 ms, so slow background threads get real time to post their results.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            idle(Duration.ofMillis(100));
            Intent next = next(activity);
            if (next != null) return next;
        }
        throw new AssertionError("no activity started");
    }

    private static Intent next(Activity activity) {
        // A null result is read as "no screen started yet", which is what the assertNull checks
        // rely on.
        return LaunchApp.nextActivity(activity, ApplicationProvider.getApplicationContext());
    }

    private static AlertDialog waitForDialog() {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            idle(Duration.ofMillis(100));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so the sign-in spinner would match without the
            // instanceof check. A dismissed dialog can stay the latest one, hence isShowing.
            if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) return dialog;
        }
        throw new AssertionError("no dialog shown");
    }

    private static void idle(Duration duration) {
        // idleFor runs every main-looper task that falls due within the span, which is how the
        // splash's seconds pass at once. The sleep of a tenth of the span gives real threads time
        // too: for example, idling 5 s sleeps 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        try {
            Thread.sleep(duration.toMillis() / 10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void assertStarted(Class<? extends Activity> expected, Intent intent) {
        // Compares class names through the intent's component, so an intent without an explicit
        // component fails with a NullPointerException, not an assertion error.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }
}
