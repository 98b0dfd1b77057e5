/*
 * Robolectric tests of LoginService against the backend started by AppHost for each test. A login
 * with the right password must return qliq id 1001, the user's last name and the backend's SIP
 * port, and must leave stored feature info with on-call groups enabled. A login with a wrong
 * password must throw QliqWebError with INVALID_CREDENTIALS.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.util.Base64;

import androidx.test.core.app.ApplicationProvider;

import com.bravilin.AppHost;
import com.bravilin.backend.Backend;
import com.bravilin.models.qliqconnect.UserFeatureInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** LoginService against the backend stand-in, for a seeded user. */
@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {

    @Before
    public void startHost() throws Exception {
        AppHost.start();
    }

    @After
    public void stopHost() throws Exception {
        AppHost.stop();
    }

    private static LoginService.Result login(String password) throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // The service takes the password Base64-encoded without line wrapping. getBytes() uses the
        // platform default charset, which for these ASCII passwords gives the same bytes as UTF-8.
        return new LoginService(context).login("alice@northside.test", Base64.encodeToString(password.getBytes(), Base64.NO_WRAP));
    }

    @Test
    public void rightPasswordGivesUserSipServerAndFeatures() throws Exception {
        LoginService.Result result = login("Alice#2024");
        assertEquals("1001", result.qliqId);
        assertEquals("Carter", result.user.lastName);
        // Compared with the port the backend reports rather than a fixed number.
        assertEquals(Backend.sipPort(), result.sipServerInfo.port.intValue());
        // Login is expected to store the feature info, which is read back here from the
        // application context.
        assertTrue(UserFeatureInfo.load(ApplicationProvider.getApplicationContext()).oncall_groups);
    }

    @Test
    public void wrongPasswordGivesInvalidCredentials() throws Exception {
        try {
            login("Alice#2025");
            // Reached only if login returns instead of throwing.
            fail("logged in with a wrong password");
        } catch (QliqWebError e) {
            assertEquals(QliqWebError.INVALID_CREDENTIALS, e.getErrorCode());
        }
    }
}
